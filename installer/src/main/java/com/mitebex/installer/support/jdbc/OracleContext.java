/*
 * Describes an Oracle thin JDBC driver for the installer. It builds and splits host:port:SID style
 * connection URLs, prints the system properties an Oracle setup reads, copies them into a
 * Properties set, and names the Hibernate dialect class. The URL built here and the pattern used
 * to parse one share the same colon-separated layout, so the two must change together.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.apex.dao.hibernate.dialect.AlarmPointOracleDialect;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleContext extends DriverContext
{
	public OracleContext(int id, String title, String jarFile, String className, String type)
	{
		super(id, title, jarFile, className, type);
	}

	public OracleContext(int id, String title, ClassLoader classLoader, String className, String type)
	{
		super(id, title, classLoader, className, type);
	}

	@Override
	public String buildConnectString(String host, String port, String[] paramList)
	{
		// With type "jdbc:oracle:thin:@", host "dbhost", port "1521" and paramList {"ORCL"}, the
		// result is "jdbc:oracle:thin:@dbhost:1521:ORCL". Only paramList[0] is used: a null list
		// omits the ":SID" part, and an empty list throws.
		setConnectString(getType() +
			host + ":" +
			port +
			(paramList == null ? "" : ":" + paramList[0]));
		return (getConnectString());
	}

    public static String[] parseConnectString(String connectString)
    {
        // All three colon-separated parts after the prefix are required. A URL built with a null
        // paramList, such as "jdbc:oracle:thin:@dbhost:1521", fails to match and throws.
        Pattern p = Pattern.compile("(jdbc:oracle:thin:@)([^:]*):([^:]*):([^:]*)");
        Matcher m = p.matcher(connectString);
        if(m.matches())
        {
            // The slots hold the prefix, host, port and SID, in that order.
            String[] parts = new String[4];
            for(int i = 0; i < 4; i++)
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
		System.out.println("    oracle.build                 : if true, ORACLE database will be created/re-created using:");
		System.out.println("        oracle.driver            : full path/filename to ORALCE jdbc driver");
		System.out.println("        oracle.database.name     : name of database and schema");
		System.out.println("        oracle.database.file     : [<drive:>\\path\\]filename");
		System.out.println("        oracle.database.host     : name/ip of host");
		System.out.println("        oracle.database.sid      : oracle SID");
		System.out.println("        oracle.database.port     : oracle port");
		System.out.println("        oracle.dba.user          : dba user");
		System.out.println("        oracle.dba.password      : dba password");
		System.out.println("        oracle.login.user        : login user");
		System.out.println("        oracle.login.password    : login password");
	}

	public static void printUsage()
	{
		printJDBCUsage();
		System.out.println("        oracle.path.N            : from 0..N, one for each full path to ddl/dml file to use with database (in order)");
		System.out.println("        oracle.file.N            : from 0..N, one for ddl/dml filename to use with database (in order)\n");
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
		// Required values come through SQLBuilder.verifyParameter; the database file, dba user and
		// dba password are optional system properties that default to empty.
		String driver = SQLBuilder.verifyParameter("oracle.driver");

		String name = SQLBuilder.verifyParameter("oracle.database.name");
		String file = System.getProperty("oracle.database.file");
		file = file == null ? "" : file;
		String host = SQLBuilder.verifyParameter("oracle.database.host");
		String sid = SQLBuilder.verifyParameter("oracle.database.sid");
		String port = SQLBuilder.verifyParameter("oracle.database.port");

		String dbaUser = System.getProperty("oracle.dba.user");
		String dbaPassword = System.getProperty("oracle.dba.password");

		if (dbaUser == null) { dbaUser = ""; }
		if (dbaPassword == null) { dbaPassword = ""; }

		String loginUser = SQLBuilder.verifyParameter("oracle.login.user");
		String loginPassword = SQLBuilder.verifyParameter("oracle.login.password");

		System.out.println("\nCreating ORACLE database with:");
		System.out.println("    database.version=" + version);
		System.out.println("    database.upgrade=" + upgrade);
		System.out.println("    database.description=" + description);
		System.out.println("    installer.sql.path=" + installerPath);
		System.out.println("    finalize.file=" + finalizeFile);

		System.out.println("    oracle.driver=" + driver);
		System.out.println("    oracle.database.name=" + name);
		System.out.println("    oracle.database.file=" + file);
		System.out.println("    oracle.database.host=" + host);
		System.out.println("    oracle.database.sid=" + sid);
		System.out.println("    oracle.database.port=" + port);
		System.out.println("    oracle.dba.user=" + dbaUser);
		// Passwords are shown masked; all other values are echoed as read.
		System.out.println("    oracle.dba.password=********");
		System.out.println("    oracle.login.user=" + loginUser);
		System.out.println("    oracle.login.password=********");

		// The upgrade flag is only printed, never stored.
		properties.put("database.version", version);
		properties.put("database.description", description);
		properties.put("installer.sql.path", installerPath);
		properties.put("finalize.file", finalizeFile);

		properties.put("oracle.driver", driver);
		// The database name and both user names are stored upper-cased; the file, host, SID, port
		// and passwords are kept as given.
		properties.put("oracle.database.name", name.toUpperCase());
		properties.put("oracle.database.file", file);
		properties.put("oracle.database.host", host);
		properties.put("oracle.database.sid", sid);
		properties.put("oracle.database.port", port);
		properties.put("oracle.dba.user", dbaUser.toUpperCase());
		properties.put("oracle.dba.password", dbaPassword);
		properties.put("oracle.login.user", loginUser.toUpperCase());
		properties.put("oracle.login.password", loginPassword);
	}

	public String getDialect()
	{
		// Returns the dialect class name as a string rather than an instance.
		return (AlarmPointOracleDialect.class.getName());
	}
}
