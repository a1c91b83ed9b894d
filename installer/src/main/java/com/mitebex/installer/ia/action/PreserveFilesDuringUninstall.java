/*
 * Moves jetty.xml and node.properties between their working folders and the common folder during
 * uninstall. When USER_PRESERVE_OPERATION is RESTORE (case ignored), the files are copied from
 * common back to webserver/etc and node/assets/config, and the copies in common are deleted. Any
 * other value copies them from those folders into common. A non-RESTORE run followed by a RESTORE
 * run therefore round-trips the two files. install does nothing.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class PreserveFilesDuringUninstall extends CustomCodeActionCommon {


	// Preserve the specified file in the target install directory.
	protected void preserveFile(String fileName, String sourcePath, String destPath)
		throws Exception {
			
		File srcObject = new File(FileUtils.removeTrailingSlash(sourcePath) + File.separator + fileName);
		// A missing source file is skipped without error, so absent files do not fail the action.
		if (!srcObject.exists()) 
			return;

		File destObject = new File(FileUtils.removeTrailingSlash(destPath) + File.separator + fileName);	
		// mkdirs builds the parents and also the leaf as a directory, and delete removes that
		// empty leaf so copyFile can write a file there. If the destination already exists as a
		// file, that file is deleted instead.
		destObject.mkdirs();
		destObject.delete();
		
		FileUtils.copyFile(srcObject, destObject);
	}

	public void install(InstallerProxy installerProxy) 
	throws InstallException {
		
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
		propertyManager.clearError();
	
		try {
			String installerDir = FileUtils.removeTrailingSlash(installerProxy.substitute("$USER_INSTALL_DIR$"));			
			boolean restore     = installerProxy.substitute("$USER_PRESERVE_OPERATION$").equalsIgnoreCase("RESTORE");

			String commonPath    = installerDir + File.separator + "common";
			String webserverPath = installerDir + File.separator + "webserver" + File.separator + "etc";
			String nodePath      = installerDir + File.separator + "node"	    + File.separator + "assets" + File.separator + "config";

			if (restore) {
				preserveFile("jetty.xml", commonPath, webserverPath);
				preserveFile("node.properties", commonPath, nodePath);
				
				// The copies in common are deleted only after both files have been copied back. If
				// either copy throws, control goes to the catch block and nothing is deleted.
				new File(commonPath + File.separator + "jetty.xml").delete();
				new File(commonPath + File.separator + "node.properties").delete();

			} else {
				preserveFile("jetty.xml", webserverPath, commonPath);
				preserveFile("node.properties", nodePath, commonPath);
			}
						
		} catch(Exception e) {
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}		
	}

	public String getInstallStatusMessage() {
		return "PreserveProperties";
	}

	public String getUninstallStatusMessage() {
		return "PreserveProperties";
	}
}
