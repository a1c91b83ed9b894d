/*
 * Writes the text of the installer variable LOG_MESSAGE to the global java.util.logging logger at
 * Level.ALL, both on install and on uninstall. Both status messages are just the class name.
 */
package com.mitebex.installer.ia.action;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AddLogEntry extends CustomCodeActionCommon {

	public void install(InstallerProxy proxy) 
	throws InstallException {     
		// Reads the variable through the inherited installerProxy field, not through the method
		// parameter.
		Logger.getLogger("global").log(Level.ALL, installerProxy.substitute("$LOG_MESSAGE$"));
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
        Logger.getLogger("global").log(Level.ALL, installerProxy.substitute("$LOG_MESSAGE$"));
	}

	public String getInstallStatusMessage() {
		return "AddLogEntry";
	}

	public String getUninstallStatusMessage() {
		return "AddLogEntry";
	}
}
