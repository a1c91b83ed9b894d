/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

public interface VariableAccess
{
    Object getVariable(String name);

    Object setVariable(String name, Object value);

    /** Replaces each $NAME$ by the variable (empty when unset) and $/$ by the file separator. */
    String substitute(String text);
}
