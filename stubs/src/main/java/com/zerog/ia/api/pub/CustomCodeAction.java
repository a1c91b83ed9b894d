/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
    /** Set by the host before it creates the action, so that constructors can read it. */
    protected static InstallerProxy installerProxy;

    public abstract void install(InstallerProxy installerProxy) throws InstallException;

    public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
