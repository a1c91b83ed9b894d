/*
 * Loads a Spring context from the classpath, takes the alarmPointDataSource bean, and prints the
 * database product name and version read through a short-lived connection. The same data source is
 * then handed to PatchDatabaseUpdateHandler, which runs the update. Every message goes to both the
 * log4j debug log and standard out.
 */
package com.mitebex.installer.database;

import com.mitebex.apex.dao.AlarmPointDataSource;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PatchDatabaseUpdateLauncher {

    /**
     * Main method that runs the patch database update.
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        String configFile = "resources/spring/integration/applicationContext.xml";
        ApplicationContext ac = new ClassPathXmlApplicationContext(configFile);
        AlarmPointDataSource datasource = (AlarmPointDataSource) ac.getBean("alarmPointDataSource");
        
        // This connection serves only to read metadata, and it is closed before the update handler
        // is created.
        Connection connection = datasource.getConnection();
        displayConnectionInfo(connection);
        connection.close();

        PatchDatabaseUpdateHandler patchHandler = new PatchDatabaseUpdateHandler(datasource);
        patchHandler.updateDatabase();
    }

    /**
     * Reads the product name, the version string, and the major and minor version numbers from the
     * connection's metadata.
     */
    public static void displayConnectionInfo(Connection conn) throws Exception {
        
        
        displayInformation("Database: " + conn.getMetaData().getDatabaseProductName());
        displayInformation("Version : " + conn.getMetaData().getDatabaseProductVersion());
        displayInformation("Major   : " + conn.getMetaData().getDatabaseMajorVersion());
        displayInformation("Minor   : " + conn.getMetaData().getDatabaseMinorVersion());
    }

    public static void displayInformation(String msg) {
    	
		// Debug level shows only when log4j is configured for it, while the println below always
		// prints.
		Logger.getLogger(PatchDatabaseUpdateLauncher.class).debug(msg);

    	System.out.println(msg);
    }
}
