package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.PropertyManager;
import com.zerog.ia.api.pub.CustomCodeAction;

/**
 * Base class for all custom code actions.  Supplies the default
 * properties manager for use in the derived classes.
 */ 
public abstract class CustomCodeActionCommon extends CustomCodeAction {
	/**
	 * Default property manager.  Allows acess to the default properties.
	 */ 
	protected PropertyManager propertyManager;
	
	/**
	 * Default construction.  Acquires the default property manager.
	 */ 
	public CustomCodeActionCommon() {
		super();
		// Both arguments are the inherited installerProxy field, as it stands when this
		// constructor runs.
		propertyManager = PropertyManager.getPropertyManager(installerProxy, installerProxy);
	}
	
	/**
	 * Report if we are running from the command-line or a GUI installation.
	 * @return	<code>True</code> if the installer is to use the command-line.
	 */ 
	protected boolean isInstallerConsole() {
		// True only when $INSTALLER_UI$ equals CONSOLE, ignoring case.
		return installerProxy.substitute("$INSTALLER_UI$").equalsIgnoreCase("CONSOLE");
	}
}
