package com.mitebex.installer.support.jdbc;

import com.mitebex.apex.dao.hibernate.dialect.AlarmPointSQLServerDialect;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * provides a non-GUI method to login to the database
 */
public class SQLServerContext extends DriverContext
{
    /**
     * constructor
     * @param id            integer ID
     * @param driverTitle   string driver title
     * @param jarFile       string path to jar file
     * @param className     full class name of this driver
     * @param driverType    string JDBC URL type
     */
    public SQLServerContext
        (int id, String driverTitle, String jarFile, String className, String driverType)
    {
        super(id,driverTitle,jarFile,className,driverType);
    }// end constructor
        
    /**
     * constructor
     * @param driverTitle   string driver title
     * @param id            integer ID
     * @param classLoader loader class loader to allow for non-command-line loading of drivers
     * @param className full class name of this driver
     * @param driverType   the type of driver used (e.g. oci or ldap:// dependend on driver)
     */
    public SQLServerContext(int id, String driverTitle, ClassLoader classLoader, String className, String driverType)
    {
        super(id, driverTitle, classLoader, className, driverType);
    }// end constructor

    /**
     * builds a jdbc connect string from specified args
     * @param host      string hostname
     * @param port      string port number
     * @param args      String[] additional arguments (unused)
     * @return string target connect string
     */
    @Override
    public String buildConnectString (String host, String port, String[] args)
    {
        this.setConnectString(this.getType() + host + ':' + port);
        return this.getConnectString();
    }// end buildConnectString

    /**
     * parse the connection string (URL) into a string array
     * @param cs        string connection string
     * @return string[] elements of cs array
     */
    public static String[] parseConnectString(String cs)
    {
        // The groups are the jTDS prefix, the host and the port. Host and port may be empty. The
        // port takes everything after the colon, so any second colon fails the whole match.
        Pattern p = Pattern.compile("(jdbc:jtds:sqlserver://)([^:]*):([^:]*)");
        Matcher m = p.matcher(cs);
        // the whole string has to match
        if(m.matches()){
            String[] group = new String[3];
            for (int j = 0; j < group.length; j++)
                group[j] = m.group(j+1);
            return (group);
        }
        else {
            throw new RuntimeException("Cannot parse connection string (URL): "+cs);
        }

    }// end parseConnectString

    /**
     * print JDBC properties
     */
    public static void printJDBCUsage()
    {
        System.out.println("    sqlserver.build              : if true, SQL Server database will be created/re-created using:");
        System.out.println("        sqlserver.driver         : full path/filename to SQLServer jdbc driver");
        System.out.println("        sqlserver.database.name  : name of database, database file and schema");
        System.out.println("        sqlserver.database.file  : <drive:>\\path\\filename");
        System.out.println("        sqlserver.database.host  : name/ip of host");
        System.out.println("        sqlserver.database.port  : oracle port");
        System.out.println("        sqlserver.dba.user       : dba user");
        System.out.println("        sqlserver.dba.password   : dba password");
        System.out.println("        sqlserver.login.user     : login user");
        System.out.println("        sqlserver.login.password : login password");
    }// end printJDBCUsage

    /**
     * prints the command line switches for the SQLServerContext class
     */
    public static void printUsage()
    {
        SQLServerContext.printJDBCUsage();
        System.out.println("        sqlserver.path.N         : from 0..N, one for each full path to ddl/dml file to use with database (in order)");
        System.out.println("        sqlserver.file.N         : from 0..N, one for ddl/dml filename to use with database (in order)\n");
    }// end printUsage
    
    /**
     * sets the jvm properties pertaining to sql server
     * @param properties properties to put hooks into
     * @param version database version
     * @param upgrade boolean
     * @param description description of db
     * @param installerPath full path for installer
     * @param finalizeFile what finalize file to use
     * @throws Exception on any error
     */
    public static void setProperties(Properties properties, String version, boolean upgrade, String description, String installerPath, String finalizeFile) throws Exception
    {
        // get driver
        String driver = SQLBuilder.verifyParameter("sqlserver.driver");
        
        // get name
        String name =SQLBuilder.verifyParameter("sqlserver.database.name");

        // get file
        String file =SQLBuilder.verifyParameter("sqlserver.database.file");

        // get host
        String host =SQLBuilder.verifyParameter("sqlserver.database.host");

        // get port
        String port =SQLBuilder.verifyParameter("sqlserver.database.port");

        // get DBA user
        String dbaUser = System.getProperty("sqlserver.dba.user");

        // get DBA password
        String dbaPassword = System.getProperty("sqlserver.dba.password");

        // temp clean on nulls
        dbaUser = (dbaUser == null) ? "" : dbaUser;
        // Unlike the other settings, the DBA credentials are optional. They default to empty
        // strings because Properties.put rejects null.
        dbaPassword = (dbaPassword == null) ? "" : dbaPassword;

        // get login user
        String loginUser =SQLBuilder.verifyParameter("sqlserver.login.user");

        // get login password
        String loginPassword =SQLBuilder.verifyParameter("sqlserver.login.password");

        System.out.println("\nCreating SQL Server database with:");
        System.out.println("    database.version=" + version);
        System.out.println("    database.upgrade=" + upgrade);
        System.out.println("    database.description=" + description);
        System.out.println("    installer.sql.path=" + installerPath);
        System.out.println("    finalize.file=" + finalizeFile);
        System.out.println("    sqlserver.driver=" + driver);
        System.out.println("    sqlserver.database.name=" + name);
        System.out.println("    sqlserver.database.file=" + file);
        System.out.println("    sqlserver.database.host=" + host);
        System.out.println("    sqlserver.database.port=" + port);
        System.out.println("    sqlserver.dba.user=" + dbaUser);
        // passwords are masked in the output
        System.out.println("    sqlserver.dba.password=********");
        System.out.println("    sqlserver.login.user=" + loginUser);
        System.out.println("    sqlserver.login.password=********");

        // These keys are the same names as SQLPackager's version, description, installer path and
        // finalize file properties.
        properties.put("database.version",version);
        properties.put("database.description",description);
        properties.put("installer.sql.path",installerPath);
        properties.put("finalize.file", finalizeFile);
        properties.put("sqlserver.driver",driver);
        // The database name and both user names are stored upper-cased, though they are printed as
        // given. Passwords, paths, host and port are stored unchanged.
        properties.put("sqlserver.database.name",name.toUpperCase());
        properties.put("sqlserver.database.file",file);
        properties.put("sqlserver.database.host",host);
        properties.put("sqlserver.database.port",port);
        properties.put("sqlserver.dba.user",dbaUser.toUpperCase());
        properties.put("sqlserver.dba.password",dbaPassword);
        properties.put("sqlserver.login.user",loginUser.toUpperCase());
        properties.put("sqlserver.login.password",loginPassword);
    }// end setProperties

	/**
	 * The Hibernate dialect for this driver.
	 *
	 * @return the driver's Hibernate dialect as a String
	 */
	public String getDialect() {
		// Returns the dialect's class name, not an instance.
		return AlarmPointSQLServerDialect.class.getName();
	}// end getDialect()


}// end SQLServerContext
