/*
 * Renames an existing install directory to the first free name with a numeric suffix and reports
 * the outcome through installer variables. USER_BACKUP_DIR receives the new path, an empty string
 * when there was nothing to move, or "fail" when the rename failed. In the failure case
 * USER_RENAME_DIR_ERROR is also set to FAIL. Unlike the other actions, this class extends
 * CustomCodeAction directly and has no property manager.
 */
package com.mitebex.installer.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class IntegAgentBackupExistingInstall extends CustomCodeAction {
	private static final int INT_MAX_DIR_EXTENSION = Integer.MAX_VALUE;

	public void install(InstallerProxy installerProxy) 
	throws InstallException {     
		String ret = new String("");
		// Cleared first so that a value left by an earlier run does not survive a successful one.
		installerProxy.setVariable("USER_RENAME_DIR_ERROR","");
		String installPath = installerProxy.substitute("$USER_INSTALL_DIR$");			
		
		if(new File(installPath).exists())
			ret = backupDir(installPath);
		
		if(ret.equals("fail")){
				installerProxy.setVariable("USER_RENAME_DIR_ERROR","FAIL");
		}
		installerProxy.setVariable("USER_BACKUP_DIR",ret);
	}
	
	private String backupDir(String installPath){
		
		
		String ret = new String("");
		File oldPath = null;
		String newInstallPath = installPath;
		
		int pathLength = installPath.length();
		char [] installPathArray = installPath.toCharArray();
		
		// i counts how many trailing characters have been stripped from the original path. For
		// example, "/opt/app//" (length 10) becomes "/opt/app/" and then "/opt/app".
		int i = 0;
		
		//TODO: What if they install to a disk with no directory
		//i.e. D:\ Should never happen.
		
		while(newInstallPath.matches(".*\\$")||newInstallPath.matches(".*/$")){
			//Remove the '$' or '/' at the end of a path and loop again.
			newInstallPath = String.copyValueOf(installPathArray,0,pathLength-1-i);
			i++;			
		}
		
		// Skips suffixes that already exist and stops at the first free one, whether or not the
		// rename succeeds. The original, unstripped path is the one that gets renamed.
		for(i=0;i < INT_MAX_DIR_EXTENSION;i++){
			String fullNewPath = newInstallPath + "." + i;
			File tmpDir = new File(fullNewPath);
			if(tmpDir.exists()){
				//path already exists, try the next one
				continue;
			}
			else{
				oldPath = new File(installPath);
				System.out.println("Renaming " + installPath + " to " + fullNewPath);
				if(oldPath.renameTo(tmpDir))
					ret = fullNewPath;
				else
					ret = "fail";
					
				break;
			}
		}		
		
		
		return ret;
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
		
	}

	public String getInstallStatusMessage() {
		return "Backing up previous install";
	}

	public String getUninstallStatusMessage() {
		return "";
	}
}
