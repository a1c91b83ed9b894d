/*
 * Moves an existing, non-empty install directory aside to the first free sibling name with a
 * numeric suffix. It then copies a fixed set of configuration files from that backup into the
 * install path, which is now empty. backupDir does the rename and returns the new path; install
 * checks that the rename took effect and then calls preserveFile once for each file. Any failure
 * is caught in install and recorded through propertyManager rather than thrown, so the installer
 * carries on.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class BackupInstallFolder extends CustomCodeActionCommon {
	private static final String STR_EXTENSION = ".";
	/**
	 * Upper bound on the numeric suffix that backupDir tries.
	 */
	private static final int INT_MAX_DIR_EXTENSION = Integer.MAX_VALUE;


	// Preserve the specified file in the target install directory.
	protected void preserveFile(String fileName, String backupPath, String installPath)
		throws Exception {
			
		File srcObject = new File(FileUtils.removeTrailingSlash(backupPath) + File.separator + fileName);
		if (!srcObject.exists()) 
			return;

		File destObject = new File(FileUtils.removeTrailingSlash(installPath) + File.separator + fileName);	
		// mkdirs creates the missing parent directories and also the leaf itself as a directory.
		// The delete then removes that empty leaf so copyFile can create a plain file there. If
		// the destination already exists as a file, mkdirs creates nothing and the delete removes
		// the old file.
		destObject.mkdirs();
		destObject.delete();
		
		FileUtils.copyFile(srcObject, destObject);
	}
	
	// Rename the input directory to backupDir<.nn>
	protected String backupDir(String path) throws Exception {
		String outputObject;

		// Tries path.0, path.1 and so on, and renames to the first name that does not exist. For
		// example, if /opt/app.0 is taken, /opt/app becomes /opt/app.1. The rename result is not
		// checked here, so the caller tests the returned path.
		for (int i = 0; i < INT_MAX_DIR_EXTENSION; i++) {
			path = FileUtils.removeTrailingSlash(path);
			
			outputObject = path + STR_EXTENSION + i;
			File destObject = new File(outputObject);
			if (!destObject.exists()) {
				new File(path).renameTo(destObject);
				return(outputObject);
			}
			
		}

		// Reached only when every suffix up to Integer.MAX_VALUE is taken.
		return null;
	}
	

	public void install(InstallerProxy proxy) 
	throws InstallException {
		propertyManager.clearError();
	
		try {
			String installPath = installerProxy.substitute("$USER_INSTALL_DIR$");			
			if (!new File(installPath).exists() || FileUtils.isEmpty(installPath))
				return;
				
			IASys.out.println(propertyManager.getResource("BackupInstallFolder") + " - " + installPath);				   
			
			String backedPath = null;
			if ((backedPath = backupDir(installPath)) == null) {
				throw new Exception(propertyManager.getResource("NoDirNames"));			   
			}
				
			// backupDir returns the new name even when the rename failed, so this check catches
			// that case.
			if (!new File(backedPath).exists()) {
				throw new Exception(propertyManager.getResource("BackupFailed"));
			}
				
			String srcRoot = FileUtils.removeTrailingSlash(backedPath) + File.separator;
			String destRoot = FileUtils.removeTrailingSlash(installPath) + File.separator;

			preserveFile("installer.properties", srcRoot + "common", destRoot + "common");
			preserveFile("createdb.sql", srcRoot + "common", destRoot + "common");
			preserveFile("createuser.sql", srcRoot + "common", destRoot + "common");
			preserveFile("dropall.sql", srcRoot + "common", destRoot + "common");
			preserveFile("common.properties", srcRoot + "common", destRoot + "common");
			
			preserveFile("node.properties", srcRoot + "node" + File.separator + "assets" + File.separator + "config", 
						 destRoot + "node" + File.separator + "assets" + File.separator + "config");
			
			// In the backup the source folder is webserver/conf, while the destination is
			// webserver/etc.
			preserveFile("jetty.xml", srcRoot + "webserver" + File.separator + "conf", 
						 destRoot + "webserver" + File.separator + "etc");
						
		} catch(Exception e) {
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}		
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
		
	}

	public String getInstallStatusMessage() {
		return "BackupInstallFolder";
	}

	public String getUninstallStatusMessage() {
		return "BackupInstallFolder";
	}
}
