/*
 * Describes a DB2 JDBC driver for the installer. It builds and splits DB2 connection URLs, prints
 * the system properties a DB2 setup reads, copies those properties into a Properties set, and
 * names the Hibernate dialect class. buildConnectString appends a fixed list of driver options
 * after the database name, and parseConnectString expects that options part when splitting a URL
 * back up.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.apex.dao.hibernate.dialect.AlarmPointDB2Dialect;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Context extends DriverContext
{
	/**
	 * Appended after the database name; its leading colon is where parseConnectString splits off
	 * the options part.
	 */
	private static final String DB2_CONNECTION_PROPERTIES = 
			":fullyMaterializeLobData=true;fullyMaterializeInputStreams=true;progressiveStreaming=2;progresssiveLocators=2;";

	public DB2Context(int id, String title, String jarFile, String className, String type)
	{
		super(id, title, jarFile, className, type);
	}

	public DB2Context(int id, String title, ClassLoader classLoader, String className, String type)
	{
		super(id, title, classLoader, className, type);
	}

	@Override
	public String buildConnectString(String host, String port, String[] paramList)
	{
		setConnectString(getType() + 
			 host + ":" +
			 port +
			 (paramList == null ? "" : "/" + paramList[0]) + DB2_CONNECTION_PROPERTIES);
			
		return (getConnectString());
	}

    public static String[] parseConnectString(String connectString)
    {
        // The groups are the prefix, the host (no colon), the port (no slash), the database (no
        // colon) and everything after the next colon; the whole string must match.
        Pattern p = Pattern.compile("(jdbc:db2://)([^:]*):([^/]*)/([^:]*):(.*)");
        Matcher m = p.matcher(connectString);
        if(m.matches())
        {
            // Slots 0 to 4 take the five groups in order, and the sixth slot stays null.
            String[] parts = new String[6];
            for(int i = 0; i < 5; i++)
            {
                parts[i] = m.group(i+1);
             }
            return(parts);
       }
        else
            throw new RuntimeException("Cannot parse connection string (URL): " + connectString);
    }

	public static void printJDBCUsage()
	{
		System.out.println("    db2.build                    : if true, DB2 database will be created/re-created using:");
		System.out.println("        db2.driver               : full path/filename to DB2 jdbc driver");
		System.out.println("        db2.database.name        : name of database, database file and schema");
		System.out.println("        db2.database.host        : name/ip of host");
		System.out.println("        db2.database.port        : DB2 port");
		System.out.println("        db2.dba.user             : dba user");
		System.out.println("        db2.dba.password         : dba password");
		System.out.println("        db2.login.user           : login user");
		System.out.println("        db2.login.password       : login password");
	}

	public static void printUsage()
	{
		printJDBCUsage();
		System.out.println("        db2.path.N               : from 0..N, one for each full path to ddl/dml file to use with database (in order)");
		System.out.println("        db2.file.N               : from 0..N, one for ddl/dml filename to use with database (in order)\n");
	}

	public static void setProperties(Properties properties,
		 String version,
		 boolean upgrade,
		 String description,
		 String installerPath,
		 String finalizeFile
	)
		 throws Exception
	{
		// Required values come from SQLBuilder.verifyParameter, while the dba user and password
		// are read directly from system properties and become empty when unset.
		String driver = SQLBuilder.verifyParameter("db2.driver");

		String name = SQLBuilder.verifyParameter("db2.database.name");
		String host = SQLBuilder.verifyParameter("db2.database.host");
		String port = SQLBuilder.verifyParameter("db2.database.port");

		String dbaUser = System.getProperty("db2.dba.user");
		String dbaPassword = System.getProperty("db2.dba.password");

		if (dbaUser == null) { dbaUser = ""; }
		if (dbaPassword == null) { dbaPassword = ""; }

		String loginUser = SQLBuilder.verifyParameter("db2.login.user");
		String loginPassword = SQLBuilder.verifyParameter("db2.login.password");

		System.out.println("\nCreating DB2 database with:");
		System.out.println("    database.version=" + version);
		System.out.println("    database.upgrade=" + upgrade);
		System.out.println("    database.description=" + description);
		System.out.println("    installer.sql.path=" + installerPath);
		System.out.println("    finalize.file=" + finalizeFile);

		System.out.println("    db2.driver=" + driver);
		System.out.println("    db2.database.name=" + name);
		System.out.println("    db2.database.host=" + host);
		System.out.println("    db2.database.port=" + port);
		System.out.println("    db2.dba.user=" + dbaUser);
		// Passwords are shown masked; every other value is echoed as read.
		System.out.println("    db2.dba.password=********");
		System.out.println("    db2.login.user=" + loginUser);
		System.out.println("    db2.login.password=********");

		// The upgrade flag is only printed, never stored.
		properties.put("database.version", version);
		properties.put("database.description", description);
		properties.put("installer.sql.path", installerPath);
		properties.put("finalize.file", finalizeFile);

		properties.put("db2.driver", driver);
		// The database name and both user names are stored upper-cased; passwords and connection
		// values are stored unchanged.
		properties.put("db2.database.name", name.toUpperCase());
		properties.put("db2.database.host", host);
		properties.put("db2.database.port", port);
		properties.put("db2.dba.user", dbaUser.toUpperCase());
		properties.put("db2.dba.password", dbaPassword);
		properties.put("db2.login.user", loginUser.toUpperCase());
		properties.put("db2.login.password", loginPassword);
	}

	public String getDialect()
	{
		// Returns the dialect class name as a string rather than an instance.
		return (AlarmPointDB2Dialect.class.getName());
	}
}
