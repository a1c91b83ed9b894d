/*
 * Creates a SQL Server login for the application and makes it owner of the application database.
 * install reads the port, sa password, database name and account details from installer variables.
 * It connects as sa to localhost on that port and runs the setup statements as one batch. Values
 * are escaped by quoteLiteral and quoteIdentifier before they go into the SQL text, and errors are
 * logged and recorded through propertyManager rather than thrown.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class MSDECreateAccount extends CustomCodeActionCommon {

	public void install(InstallerProxy installerProxy) 
	throws InstallException {   		
		propertyManager.clearError();
        
		try {
			// Loads the driver class so that DriverManager can serve the jdbc:microsoft:sqlserver
			// URL.
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
            
            String  instancePort = installerProxy.substitute("$USER_MSDE_INSTANCE_PORT$");
			String  saPassword   = installerProxy.substitute("$USER_MSDE_SA_PASSWORD$");
			
            String  dbName       = installerProxy.substitute("$USER_MSDE_DATABASE$");
            String  apeAccount   = installerProxy.substitute("$USER_MSDE_ACCOUNT$");
            String  apePassword  = installerProxy.substitute("$USER_MSDE_PASSWORD$");
	
			String  connectString = "jdbc:microsoft:sqlserver://localhost:" + instancePort;
			Connection theConnection = DriverManager.getConnection(connectString, "sa", saPassword);
			
			Statement theStatement = theConnection.createStatement();
			
            // USE must run first so that sp_grantdbaccess and sp_addrolemember act in the target
            // database. sp_addlogin also sets that database as the login's default.
            theStatement.addBatch("USE " + quoteIdentifier(dbName));
			theStatement.addBatch("sp_addlogin '" + quoteLiteral(apeAccount) + "', '" + quoteLiteral(apePassword) + "', '" + quoteLiteral(dbName) + "'");
            theStatement.addBatch("sp_grantdbaccess '" + quoteLiteral(apeAccount) + "'");
			theStatement.addBatch("sp_addrolemember 'db_owner', '" + quoteLiteral(apeAccount) + "'");

			theStatement.executeBatch();
			theConnection.close();
			
		} catch(Exception e) {
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}		
	}

	// Escape a value for use inside a T-SQL string literal.
	private static String quoteLiteral(String value) {
		// Doubles single quotes, so O'Neil becomes O''Neil; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	// Wrap a value as a bracketed T-SQL identifier.
	private static String quoteIdentifier(String value) {
		// Doubles closing brackets and wraps the result in brackets, so a]b becomes [a]]b].
		return value == null ? null : "[" + value.replace("]", "]]") + "]";
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
		
	}

	public String getInstallStatusMessage() {
		return "MSDECreateAccount";
	}

	public String getUninstallStatusMessage() {
		return "MSDECreateAccount";
	}
	
}
