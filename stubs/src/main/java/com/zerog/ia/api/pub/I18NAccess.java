/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

public interface I18NAccess
{
    /** The installer's resource text for the key, or null when there is none. */
    String getValue(String key);
}
