/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

import java.util.Properties;

/** The proxy handed to uninstall; it offers the same variables and resources as the install one. */
public class UninstallerProxy extends InstallerProxy
{
    public UninstallerProxy(Properties resources)
    {
        super(resources);
    }
}
