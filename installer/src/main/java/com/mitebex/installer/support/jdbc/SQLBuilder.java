/*
 * Builds or upgrades the product database on Oracle, SQL Server or DB2 from the command line,
 * driven entirely by JVM system properties. main picks the target platform with whichDB, copies
 * settings into the shared properties object through the platform's context class and
 * loadFileProperties, then calls the matching build method. Each build method connects, asks the
 * database utilities for the installed state, turns that state into an ordered list of SQL
 * packages with buildPackages, and runs them in order through processPackages. Tokens from
 * buildTokens travel with every package so that placeholders in the scripts receive the configured
 * version, names and credentials.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.foundation.licensing.encryption.LicenseSecurity;
import com.mitebex.installer.database.DB2DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.database.OracleDatabaseUtilities;
import com.mitebex.installer.database.SQLServerDatabaseUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SQLBuilder {
    /**
     * Names of the system properties that whichDB reads; a value of "true" in any letter case
     * selects that platform.
     */
    public static final String ORACLE_BUILD = "oracle.build";
    public static final String SQLSERVER_BUILD = "sqlserver.build";
    public static final String DB2_BUILD = "db2.build";
    /**
     * System property naming a replacement for the default prepdb.sql script, read directly in
     * buildPackages rather than from the properties object.
     */
    public static final String PREDB_FILE = "prepdb.file";

    /**
     * State shared by the whole build: main and loadFileProperties fill it, and every build method
     * and buildPackages read connection settings, file lists and the finalize file from it.
     */
    private Properties properties;

    public SQLBuilder() {
        properties = new Properties();
    }

    public Properties getProperties() {
        return properties;
    }

    


    protected static void usage()
    {
        System.out.println("\n");
        System.out.println("USAGE: SQLBuilder [-Doptions=value]");
        System.out.println("WHERE options=values are the following:");
        System.out.println("    database.version             : database version");
        System.out.println("    database.upgrade             : if set (default=false), SQLBuilder will NOT execute drop, create " +
                "or finalize scripts\n");
        System.out.println("    database.description         : database description");
        System.out.println("    installer.sql.path           : path to installer/common/jdbc/sql directory\n");
        System.out.println("    finalize.file                : name of finalize file to use\n");

        OracleContext.printUsage();
        SQLServerContext.printUsage();
        DB2Context.printUsage();
    }

    /**
     * Copies numbered path and file pairs for one platform prefix from system properties into
     * properties, starting at index 0 and stopping at the first index where both are absent. For
     * example, with oracle.path.0, oracle.file.0 and oracle.path.1 set but oracle.file.1 missing,
     * pair 0 is copied and index 1 throws. Indices must be contiguous, because any pair after a
     * gap is never looked at.
     */
    protected void loadFileProperties(String prefix) throws Exception
    {
        int c = 0;
        while (true)
        {
            String pathKey = prefix + ".path." + String.valueOf(c);
            String path = null;
            String fileKey = prefix + ".file." + String.valueOf(c);
            String file = null;

            path = System.getProperty(pathKey);
            file = System.getProperty(fileKey);

            // Maps each value to 0 when present and 1 when null or empty, so the comparison fails
            // exactly when one key of the pair is set and the other is not.
            if (((path != null && path.length() != 0) ? 0 : 1) != ((file != null && file.length() != 0) ? 0 : 1))
            {
                throw new Exception("Both " + pathKey + " and " + fileKey + " must be present if either one is.");
            }

            if (path == null || path.length() == 0 || file == null || file.length() == 0)
            {
                break;
            }

            properties.put(pathKey, path);
            properties.put(fileKey, file);
            c += 1;
        }
    }

    /**
     * Returns a required system property, treating null and empty alike as missing and naming the
     * parameter in the exception message.
     */
    public static String verifyParameter(String parmName) throws Exception
    {
        String parm = System.getProperty(parmName);
        if (parm == null || parm.length() == 0)
            throw new Exception(parmName + " parameter required.");
        return parm;
    }

    public static void main(String[] args)
    {
        // While true, any exception is treated as bad input and answered with the usage text; each
        // build sets it to false around the build call so that build failures print a stack trace
        // and exit with status 1 instead, while input errors leave the exit status at 0.
        boolean printUsage = true;
        int status = 0;

        System.out.println("SQLBuilder v1.0 - Copyright 2006 - Sample Software Corp.");

        try
        {
            SQLBuilder sqlBuilder = new SQLBuilder();
            String version = SQLBuilder.verifyParameter("database.version");
            // parseBoolean yields false when the property is absent, so a fresh install is the
            // default.
            boolean upgrade = Boolean.parseBoolean(System.getProperty("database.upgrade"));
            String description = SQLBuilder.verifyParameter("database.description");
            String installerPath = SQLBuilder.verifyParameter("installer.sql.path");
            String finalizeFile = System.getProperty("finalize.file");
            // An empty finalize name makes buildPackages add no finalize package.
            if (finalizeFile == null)
                finalizeFile = "";
            
            // Only one platform is returned, so at most one of the following blocks runs;
            // setProperties must come before loadFileProperties and the build, since both read
            // from the same properties object.
            DBType targetDB = whichDB();
            if(targetDB == DBType.ORACLE){
                    Properties oracleParms = sqlBuilder.getProperties();
                    OracleContext.setProperties(oracleParms, version, upgrade, description, installerPath, finalizeFile);
                    sqlBuilder.loadFileProperties("oracle");

                    System.out.println("\n");
                    printUsage = false;
                    sqlBuilder.buildOracleDB(upgrade);
                    printUsage = true;
            }
            if(targetDB == DBType.SQLSERVER){
                    Properties sqlserverParms = sqlBuilder.getProperties();
                    SQLServerContext.setProperties(sqlserverParms, version, upgrade, description, installerPath, finalizeFile);
                    sqlBuilder.loadFileProperties("sqlserver");

                    System.out.println("\n");
                    printUsage = false;
                    sqlBuilder.buildSQLServerDB(upgrade);
                    printUsage = true;
            }
            if(targetDB == DBType.DB2){
                    Properties db2Parms = sqlBuilder.getProperties();
                    DB2Context.setProperties(db2Parms, version, upgrade, description, installerPath, finalizeFile);
                    sqlBuilder.loadFileProperties("db2");

                    System.out.println("\n");
                    printUsage = false;
                    sqlBuilder.buildDB2DB(upgrade);
                    printUsage = true;
            }
            // Reached when no build flag is "true"; thrown while printUsage is still true, so the
            // user sees the usage text.
            if(targetDB == DBType.UNRECOGNIZED) {
                throw new Exception("Invalid arguments.");
            }
        }
        catch(Exception e)
        {
            if (printUsage)
            {
                usage();
                System.out.println(e);
            }
            else
            {
                System.out.println("\n\n");
                System.out.println(e);
                e.printStackTrace();
                status = 1;
            }
        }

        System.exit(status);
    }


    /**
     * Produces the ordered packages to run. An upgrade is allowed only against a FullyInstalled or
     * RequiresUpgrade database and otherwise throws before any package is made. A fresh install
     * adds dropall first when any earlier install state is found, then createdb, createuser and
     * the prep script; createdb, createuser and dropall come from the platform subdirectory and
     * run under the admin user. Both modes then add the numbered platform files and the optional
     * finalize file, in that order, because processPackages executes strictly in list order.
     */
    protected SQLPackage[] buildPackages(boolean upgrade,
                                         DatabaseUtilities.InstalledState state,
                                         String platform,
                                         SQLToken[] tokens,
                                         String libDirectoryPrefix)
            throws Exception {

        String installerPath = properties.getProperty("installer.sql.path");

        ArrayList<SQLPackage> packages = new ArrayList<SQLPackage>();

        if (upgrade) {
            if (state != DatabaseUtilities.InstalledState.FullyInstalled &&
                    state != DatabaseUtilities.InstalledState.RequiresUpgrade)
                throw new Exception("Database is NOT properly installed, " +
                        " can not perform upgrade against invalid database.");
        } else {
            // A state outside these four, or no database at all, skips the drop so a clean
            // database is created directly.
            if (state == DatabaseUtilities.InstalledState.FullyInstalled ||
                    state == DatabaseUtilities.InstalledState.InvalidInstall ||
                    state == DatabaseUtilities.InstalledState.PartiallyUpgraded ||
                    state == DatabaseUtilities.InstalledState.RequiresUpgrade)
                packages.add(new SQLPackage(installerPath + File.separator + libDirectoryPrefix, "dropall.sql", "admin", "sql", upgrade, tokens));

            packages.add(new SQLPackage(installerPath + File.separator + libDirectoryPrefix, "createdb.sql", "admin", "sql", upgrade, tokens));
            packages.add(new SQLPackage(installerPath + File.separator + libDirectoryPrefix, "createuser.sql", "admin", "sql", upgrade, tokens));
            String prepdbFile = System.getProperty(PREDB_FILE);

            // If prepdb.file is specified, install that one; otherwise install the default one.
            if (null != prepdbFile && 0 < prepdbFile.length()) {
                packages.add(new SQLPackage(installerPath, prepdbFile, "alarmpoint", "sql", upgrade, tokens));
            } else {
                packages.add(new SQLPackage(installerPath, "prepdb.sql", "alarmpoint", "sql", upgrade, tokens));
            }
        }

        String prefix;

        int c = 0;
        // Reads the pairs that loadFileProperties stored under the platform key, stopping at the
        // first index missing either value; the loop does not check System properties again.
        while (true) {
            String filePath;
            String fileName;
            prefix = platform;
            String pathKey = prefix + ".path." + String.valueOf(c);
            String storedFilePath = properties.getProperty(pathKey);
            filePath = storedFilePath;
            String fileKey = prefix + ".file." + String.valueOf(c);
            String storedFileFile = properties.getProperty(fileKey);
            fileName = storedFileFile;

            if (filePath == null || filePath.length() == 0 || fileName == null || fileName.length() == 0)
            {
                break;
            }
            String fileType = "sql";
            // Files ending in .xml are tagged as xml; every other extension is treated as sql.
            if ( fileName.endsWith(".xml") )
                fileType = "xml";
            packages.add(new SQLPackage(filePath, fileName, "alarmpoint", fileType, upgrade, tokens));
            c += 1;
        }

        // If a finalize file name is specified, then install that one.
        String finalizeFile = getProperties().getProperty("finalize.file");
        if (finalizeFile != null &&
            finalizeFile.length() > 0) {
            packages.add(new SQLPackage(installerPath, finalizeFile, "alarmpoint", "sql", upgrade, tokens));
        }

        return packages.toArray(new SQLPackage[0]);
    }

    /**
     * Runs every statement of every package in order, numbering packages and statements from 1 in
     * the log. A package whose user equals "admin" ignoring case runs on the DBA connection, any
     * other user on the non-admin connection. Any failing statement throws at once, leaving later
     * statements unrun and the validator not updated.
     */
    public void processPackages(SQLConnection connection, SQLPackage[] packages, Logger logger, boolean skipValidator)
            throws Exception {
        for (int iPackage = 0; iPackage < packages.length; ++iPackage)
        {
            String path = getPackageDisplayPath(packages[iPackage].getFilePath());
            log(logger, "Package " + (iPackage + 1) + " of " + packages.length + " (" +
                        path + "/" + packages[iPackage].getFileName() + ")");

            for (int iStatement = 0; iStatement < packages[iPackage].getStatementCount(); ++iStatement)
            {
                log(logger, "Statement " + (iStatement + 1) + " of " + packages[iPackage].getStatementCount() + ": "
                            + packages[iPackage].getStatement(iStatement).getAction());
                connection.execute(packages[iPackage].getStatement(iStatement),
                        packages[iPackage].getUser().compareToIgnoreCase("admin") == 0 ? SQLConnection.ConnectionType.CONNECTION_DBA : SQLConnection.ConnectionType.CONNECTION_ALARMPOINT);
            }
        }

        if (! skipValidator)
        {
            // Runs only after all packages succeed, so the validator is updated only when the
            // whole list has executed.
            DatabaseUtilities.updateValidator(connection);
        }
    }

    /**
     * Falls back to standard output when no logger is given; with a logger, messages go out at
     * warn level.
     */
    protected void log(Logger logger, String message)
    {
        if (logger == null)
        {
            System.out.println(message);
        }
        else
        {
            logger.warn(message);
        }
    }

    /**
     * Convenience form used by the build methods: logs to standard output and always updates the
     * validator.
     */
    public void processPackages(SQLConnection connection, SQLPackage[] packages) throws Exception
    {
        processPackages(connection, packages, null, false);
    }

    /**
     * Shortens a package path to its last two components for log lines. For example
     * "/opt/inst/sql/oracle" splits on "/" into five parts, the first empty, and yields
     * "sql/oracle". A path with two or fewer components, or with neither delimiter, yields an
     * empty string; when both delimiters occur, "/" wins.
     */
    protected String getPackageDisplayPath(String fullPath)
    {
        String[] pathComponents = null;
        String unixPathDelimiter = "/";
        String windowsPathDelimiter = "\\";
        
        //If path contains linux path Delimiter
        if(fullPath.contains(unixPathDelimiter)) {
        	pathComponents = fullPath.split(unixPathDelimiter);
        }
        //Windows path Delimiter must be escaped for the regex
        else if(fullPath.contains(windowsPathDelimiter)) {
        	// The backslash is doubled because split takes a regular expression, in which a single
        	// backslash is an incomplete escape.
        	pathComponents = fullPath.split(windowsPathDelimiter+windowsPathDelimiter);
        }
        
        String retPath = "";
        
        if (pathComponents != null && pathComponents.length > 2)
        {
            retPath = pathComponents[pathComponents.length - 2] + unixPathDelimiter + pathComponents[pathComponents.length - 1];
        }

        return retPath;
    }
    
    
    /**
     * Builds the Oracle connect string from host, port and SID, reads the installed state for the
     * configured database version, and runs the resulting packages on a connection that starts as
     * DBA. The connection is closed in finally, so it is released even when a statement fails; the
     * exception then reaches main unchanged.
     */
    protected void buildOracleDB(boolean upgrade) throws Exception
    {
        try {
            OracleContext context = new OracleContext(0, "ORACLE Database",
                    properties.getProperty("oracle.driver"),
                    "oracle.jdbc.driver.OracleDriver",
                    "jdbc:oracle:thin:@");


            context.buildConnectString(
                    properties.getProperty("oracle.database.host"),
                    properties.getProperty("oracle.database.port"),
                    new String[] {
                            properties.getProperty("oracle.database.sid")
                    }
            );
            OracleDatabaseUtilities databaseUtils = new OracleDatabaseUtilities(
                            context,
                            properties.getProperty("oracle.database.name"),
                            properties.getProperty("oracle.dba.user"),
                            properties.getProperty("oracle.dba.password"),
                            properties.getProperty("oracle.login.user"),
                            properties.getProperty("oracle.login.password"));
            // Tokens are built before the packages because every package receives them at
            // construction.
            SQLToken[] tokens = buildTokens("oracle");
            SQLPackage[] packages = buildPackages(upgrade,
                    databaseUtils.checkInstalledState(properties.getProperty("database.version")),
                    "oracle",
                    tokens, "oracle");

            SQLConnection connection = new SQLConnection(context,
                                                         properties.getProperty("oracle.dba.user"),
                                                         properties.getProperty("oracle.dba.password"),
                                                         properties.getProperty("oracle.login.user"),
                                                         properties.getProperty("oracle.login.password"),
                                                         SQLConnection.ConnectionType.CONNECTION_DBA);

            try {
                processPackages(connection, packages);
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            throw e;
        }
        
    }

    /**
     * Same flow as the Oracle build, but the connect string takes no extra parameters, and scripts
     * are read from the "mssqlsrv" subdirectory while property keys use the "sqlserver" prefix.
     */
    protected void buildSQLServerDB(boolean upgrade) throws Exception
    {
        try {
            SQLServerContext context = new SQLServerContext(0, "Microsoft SQL Server",
                    properties.getProperty("sqlserver.driver"),
                    "net.sourceforge.jtds.jdbc.Driver",
                    "jdbc:jtds:sqlserver://");

            context.buildConnectString(
                    properties.getProperty("sqlserver.database.host"),
                    properties.getProperty("sqlserver.database.port"),
                    null
            );
            SQLServerDatabaseUtilities databaseUtils = new SQLServerDatabaseUtilities(
                            context,
                            properties.getProperty("sqlserver.database.name"),
                            properties.getProperty("sqlserver.dba.user"),
                            properties.getProperty("sqlserver.dba.password"),
                            properties.getProperty("sqlserver.login.user"),
                            properties.getProperty("sqlserver.login.password"));
            SQLToken[] tokens = buildTokens("sqlserver");
            SQLPackage[] packages = buildPackages(upgrade,
                    databaseUtils.checkInstalledState(properties.getProperty("database.version")),
                    "sqlserver",
                    tokens, "mssqlsrv");

            SQLConnection connection = new SQLConnection(context,
                                                         properties.getProperty("sqlserver.dba.user"),
                                                         properties.getProperty("sqlserver.dba.password"),
                                                         properties.getProperty("sqlserver.login.user"),
                                                         properties.getProperty("sqlserver.login.password"),
                                                         SQLConnection.ConnectionType.CONNECTION_DBA);
            try {
                processPackages(connection, packages);
            } finally {
                connection.close();
            }
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Same flow as the Oracle build, with the DB2 database name passed as the extra connect
     * parameter in place of an SID.
     */
    protected void buildDB2DB(boolean upgrade) throws Exception
    {
        try {
            DB2Context context = new DB2Context(0, "DB2 Database",
                    properties.getProperty("db2.driver"),
                    "com.ibm.db2.jcc.DB2Driver",
                    "jdbc:db2://");


            context.buildConnectString(
                    properties.getProperty("db2.database.host"),
                    properties.getProperty("db2.database.port"),
                    new String[] {
                            properties.getProperty("db2.database.name")
                    }
            );
            DB2DatabaseUtilities databaseUtils = new DB2DatabaseUtilities(
                            context,
                            properties.getProperty("db2.database.name"),
                            properties.getProperty("db2.dba.user"),
                            properties.getProperty("db2.dba.password"),
                            properties.getProperty("db2.login.user"),
                            properties.getProperty("db2.login.password"));
            SQLToken[] tokens = buildTokens("db2");
            SQLPackage[] packages = buildPackages(upgrade,
                    databaseUtils.checkInstalledState(properties.getProperty("database.version")),
                    "db2",
                    tokens, "db2");

            SQLConnection connection = new SQLConnection(context,
                                                         properties.getProperty("db2.dba.user"),
                                                         properties.getProperty("db2.dba.password"),
                                                         properties.getProperty("db2.login.user"),
                                                         properties.getProperty("db2.login.password"),
                                                         SQLConnection.ConnectionType.CONNECTION_DBA);
            try {
                processPackages(connection, packages);
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            throw e;
        }       
    }

/**
 * Uses this builder's own properties, so it must run after main has filled them.
 */
protected SQLToken[] buildTokens( String dbPrefix )
{
    return buildTokens(properties, dbPrefix);
}

/**
 * Pairs each script placeholder with its configured value; any property that is missing becomes an
 * empty string through newToken. The database size is fixed at "10", and the install date value is
 * computed from the current time in milliseconds on each call, so two calls can produce different
 * values.
 */
public static SQLToken[] buildTokens( Properties properties, String dbPrefix )
{
    return new SQLToken[]{
                    newToken("\\x24USER_CURRENT_DATABASE_VERSION\\x24", properties.getProperty("database.version")),
                    newToken("\\x24USER_CURRENT_DATABASE_VERSION_DESCRIPTION\\x24", properties.getProperty("database.description")),
                    newToken("\\x24USER_DATABASE_DB_NAME\\x24", properties.getProperty(dbPrefix + ".database.name")),
                    newToken("\\x24USER_DATABASE_DB_FILE\\x24", properties.getProperty(dbPrefix + ".database.file")),
                    newToken("\\x24USER_DATABASE_DB_SIZE\\x24", "10"),

                    newToken("\\x24USER_DATABASE_ALARMPOINT_ACCOUNT\\x24", properties.getProperty(dbPrefix + ".login.user")),
                    newToken("\\x24USER_DATABASE_ALARMPOINT_PASSWORD\\x24", properties.getProperty(dbPrefix + ".login.password")),
                    newToken("\\x24USER_LICENSE_INSTALL_DATE\\x24", new LicenseSecurity().encodeInstall((new Date()).getTime()))
            };
}


    /**
     * Per-platform constants: the property key prefix, a display name, and a statement that takes
     * an exclusive lock on a given table. UNRECOGNIZED returns null from all three methods, so
     * callers must check for it before using the values.
     */
    public enum DBType {
        ORACLE {
            public String getPrefix() {
                return "oracle";
            }
            public String getProductName() {
                return "Oracle";
            }
            public String getMutexQuery(String tblMutex) {
                return "LOCK TABLE "+ tblMutex +" IN EXCLUSIVE MODE";
            }
        },
        SQLSERVER {
            public String getPrefix() {
                return "sqlserver";
            }
            public String getProductName() {
                return "SQL Server";
            }
            // HOLDLOCK keeps the lock until the transaction ends and TABLOCKX makes it an
            // exclusive table lock, matching the exclusive LOCK TABLE used on Oracle and DB2.
            public String getMutexQuery(String tblMutex) {
                return "SELECT * FROM "+ tblMutex +" WITH (HOLDLOCK, TABLOCKX)";
            }
        },
        DB2 {
            public String getPrefix() {
                return "db2";
            }
            public String getProductName() {
                return "DB2";
            }
            public String getMutexQuery(String tblMutex) {
                return "LOCK TABLE "+ tblMutex +" IN EXCLUSIVE MODE";
            }
        },
        UNRECOGNIZED {
            public String getPrefix() {
                return null;
            }
            public String getProductName() {
                return null;
            }
            public String getMutexQuery(String tblMutex) {
                return null;
            }
        };
        public abstract String getPrefix();
        public abstract String getProductName();
        public abstract String getMutexQuery(String tblMutex);       
    }
    
    /**
     * Checks the flags in fixed order, Oracle, then SQL Server, then DB2, so if several are "true"
     * the earliest wins and the others are ignored.
     */
    public static DBType whichDB() {
        String oracleBuild = System.getProperty(ORACLE_BUILD);
        String sqlserverBuild = System.getProperty(SQLSERVER_BUILD);
        String DB2Build = System.getProperty(DB2_BUILD);
        
        if ( (oracleBuild != null) &&
             (oracleBuild.equalsIgnoreCase("true")) ) {
            return DBType.ORACLE;
        } else
        if ( (sqlserverBuild != null) &&
            (sqlserverBuild.equalsIgnoreCase("true")) ){
            return DBType.SQLSERVER;
        } else
        if ( (DB2Build != null) &&
            (DB2Build.equalsIgnoreCase("true")) ){
            return DBType.DB2;
        } else
        return DBType.UNRECOGNIZED;
    }
    
/**
 * Substitutes an empty string for a null value, so no token ever carries null into the scripts.
 */
public static SQLToken newToken(String token, String value)
{
    return new SQLToken(token, value != null ? value : "");
}
}
