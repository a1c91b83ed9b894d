/*
 * Stores the database connection settings in common/common.properties under the install directory
 * and publishes the resulting properties object to the installer. The driver class and URL come
 * from a DriverContext held in USER_DATABASE_DRIVER, and the account and password come from
 * installer variables. Errors are logged and recorded through propertyManager.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.io.SecuredPersistentProperties;
import com.mitebex.installer.support.jdbc.DriverContext;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Properties;

public class WriteBootstrapProperties extends CustomCodeActionCommon {

	public void install(InstallerProxy installerProxy) 
	throws InstallException {   	
		propertyManager.clearError();

		try {
			// The variable must hold a DriverContext object. Any other value raises a
			// ClassCastException, which is caught below.
			DriverContext driver = (DriverContext) installerProxy.getVariable("$USER_DATABASE_DRIVER$"); 
			
			SecuredPersistentProperties bootstrap = new SecuredPersistentProperties(
				installerProxy.substitute("$USER_INSTALL_DIR$$/$common$/$common.properties"));
				
			Properties prop = bootstrap.getProperties();
			
			prop.setProperty("JDBC_DRIVER_CLASS_NAME", driver.getClassName());

			prop.setProperty("JDBC_URL",	 driver.getConnectString());
			prop.setProperty("JDBC_USERNAME", installerProxy.substitute("$USER_DATABASE_ALARMPOINT_ACCOUNT$"));
			prop.setProperty("JDBC_PASSWORD", installerProxy.substitute("$USER_DATABASE_ALARMPOINT_PASSWORD$"));

			// The file is written before the object is published, so later actions that read
			// USER_INSTALLER_BOOTSTRAP see settings that are already on disk.
			bootstrap.write();
			
			// E.g. $USER_INSTALLER_BOOTSTRAP$.getProperty(JDBC_DRIVER_CLASS_NAME);
			installerProxy.setVariable("$USER_INSTALLER_BOOTSTRAP$", bootstrap);
		
		} catch(Exception e) {
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}		
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
		
	}

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}
}
