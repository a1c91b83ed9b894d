/*
 * Rewrites Spring context XML files under the install directory to match the chosen database type.
 * install checks which components are being installed, each signalled by a non-empty variable. It
 * calls updateDialect on the data context of the webserver, the node or both, and
 * updateUtilityContext on the node's scheduler context. Both helpers read USER_DATABASE_TYPE, edit
 * the document and write it back. Errors are logged and recorded through propertyManager rather
 * than thrown.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.xml.DataApplicationContextXML;
import com.mitebex.installer.support.xml.SchedulerUtilityContextXML;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SetDatabaseDialect extends CustomCodeActionCommon {
	public final static String ORACLE_DIALECT    = "org.hibernate.dialect.Oracle9Dialect";
	public final static String SQLSERVER_DIALECT = "org.hibernate.dialect.SQLServerDialect";

	/**
	 * Lock query for the Quartz job store on SQL Server. It uses an UPDLOCK hint and keeps {0} as
	 * a placeholder.
	 */
	private static final String SQLSERVER_JOBSTORE_SQL = "SELECT * FROM {0}LOCKS UPDLOCK WHERE LOCK_NAME = ?";
	private static final String SQLSERVER_DRIVER_DELEGATE = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
	
	
	public void install(InstallerProxy proxy) 
	throws InstallException {     
		propertyManager.clearError();

		try {			
			
			Logger.getLogger("global").log(Level.ALL, "Setting Database Dialect.");
		
			// Any non-empty value counts as selected; the content of the variable is not checked.
			boolean installWebserver = installerProxy.substitute("$USER_INSTALL_WEBSERVER$").length() > 0;
			boolean installNode      = installerProxy.substitute("$USER_INSTALL_NODE$").length() > 0;
		
			if (installWebserver) {
				updateDialect(installerProxy.substitute("$USER_INSTALL_DIR$") + 
							  "/webserver/webapps/cocoon/WEB-INF/classes/resources/" + 
							  "spring/integration/dataApplicationContext.xml");
			}

			if (installNode) {
				updateDialect(installerProxy.substitute("$USER_INSTALL_DIR$") +
							  "/node/assets/resources/spring/integration/" + 
							  "dataApplicationContext.xml");

				updateUtilityContext(installerProxy.substitute("$USER_INSTALL_DIR$") +
								  "/node/assets/resources/spring/integration/" + 
								  "schUtilityContext.xml");			
			}	
			
			
		} catch(Exception e) {
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
		
	}

	public String getInstallStatusMessage() {
		return "SetDatabaseDialect";
	}

	public String getUninstallStatusMessage() {
		return "SetDatabaseDialect";
	}


	// Set the database dialect based on the database type we are installing against.
	protected void updateDialect(String contextFile)
		throws Exception {
		
		String dbType = installerProxy.substitute("$USER_DATABASE_TYPE$");
		
		// emptyDTD is static, so it is set before the document is built and stays set for every
		// later instance.
		DataApplicationContextXML.emptyDTD = installerProxy.substitute("$INSTALLER_TEMP_DIR$$/$empty.dtd");
		DataApplicationContextXML contextConfig = new DataApplicationContextXML(contextFile);
		
		// The comparison ignores case, so ORACLE and Oracle also match. Any other type leaves the
		// dialect unchanged, but the file is still written back.
		if (dbType.compareToIgnoreCase("oracle") == 0) {			
			contextConfig.setDialect(ORACLE_DIALECT);
			
		} else if (dbType.compareToIgnoreCase("sqlserver") == 0) {
			contextConfig.setDialect(SQLSERVER_DIALECT);
		}
		
		contextConfig.write();
	}

	protected void updateUtilityContext(String contextFile)
		throws Exception {
		
		String dbType = installerProxy.substitute("$USER_DATABASE_TYPE$");
		
		SchedulerUtilityContextXML.emptyDTD = installerProxy.substitute("$INSTALLER_TEMP_DIR$$/$empty.dtd");
		SchedulerUtilityContextXML utilityContent = new SchedulerUtilityContextXML(contextFile);
		
		// For Oracle the Quartz properties are removed; for SQL Server the lock query and the
		// MSSQL driver delegate are set instead. Any other type writes the file back unchanged.
		if (dbType.compareToIgnoreCase("oracle") == 0) {			
			utilityContent.deleteQuartzProperties();
			
		} else if (dbType.compareToIgnoreCase("sqlserver") == 0) {
			utilityContent.setJobstoreSQL(SQLSERVER_JOBSTORE_SQL, SQLSERVER_DRIVER_DELEGATE);
		}
		
		utilityContent.write();
	}
}
