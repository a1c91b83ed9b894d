/*
 * Test helper enum with one constant per supported vendor. Each constant builds a driver context
 * and a DatabaseUtilities aimed at a local server on a given port. It also publishes the system
 * properties the installer tools read and writes a small install tree of vendor scripts and two
 * versions. Static helpers run a main class in a child JVM that inherits those properties, and
 * clear them again. execute and query run SQL directly as the admin or the login.
 */
package com.mitebex.installer;

import com.mitebex.installer.database.DB2DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.database.OracleDatabaseUtilities;
import com.mitebex.installer.database.SQLServerDatabaseUtilities;
import com.mitebex.installer.support.jdbc.DB2Context;
import com.mitebex.installer.support.jdbc.DriverContext;
import com.mitebex.installer.support.jdbc.OracleContext;
import com.mitebex.installer.support.jdbc.SQLConnection;
import com.mitebex.installer.support.jdbc.SQLServerContext;
import com.mitebex.installer.support.jdbc.SQLStatement;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: the three vendors on the database stand-ins, their settings and an install tree
 * written in the SQL the stand-ins run.
 */
public enum Servers
{
    /**
     * prefix names the system properties and the per-version subfolder; folder names the vendor
     * folder holding createdb, createuser and dropall, and for SQL Server the two differ.
     */
    SQLSERVER("sqlserver", "mssqlsrv"),
    ORACLE("oracle", "oracle"),
    DB2("db2", "db2");

    /**
     * settings publishes the login lower-cased, while execute and query use it exactly as written
     * here.
     */
    public static final String ADMIN = "SA", ADMIN_PASSWORD = "secret", LOGIN = "APUSER", LOGIN_PASSWORD = "pw";

    public final String prefix;
    public final String folder;

    Servers(String prefix, String folder)
    {
        this.prefix = prefix;
        this.folder = folder;
    }

    /** Every server of the test run keeps its files in one new folder. */
    public static void useNewDataFolder() throws Exception
    {
        // Each call makes a fresh temporary folder; run passes stubs.* to child JVMs and
        // clearSettings leaves it set, so the folder holds for the rest of the run.
        System.setProperty("stubs.db.dir", Files.createTempDirectory("servers").toString());
    }

    public DriverContext context(int port)
    {
        ClassLoader loader = getClass().getClassLoader();
        DriverContext context;
        // Each vendor gets its own context class, driver class name and URL prefix, with classes
        // looked up through this enum's class loader.
        if (this == SQLSERVER)
            context = new SQLServerContext(0, "Microsoft SQL Server", loader, "net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://");
        else if (this == ORACLE)
            context = new OracleContext(0, "ORACLE Database", loader, "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@");
        else
            context = new DB2Context(0, "DB2 Database", loader, "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://");
        // One database name is given: ORCL as the Oracle SID, AP for the other two vendors.
        context.buildConnectString("localhost", String.valueOf(port), new String[] { this == ORACLE ? "ORCL" : "AP" });
        return context;
    }

    public DatabaseUtilities utilities(int port, String loginPassword)
    {
        DriverContext context = context(port);
        // Database AP and the admin credentials are fixed; the login password is a parameter so a
        // test can pass a wrong one.
        if (this == SQLSERVER)
            return new SQLServerDatabaseUtilities((SQLServerContext) context, "AP", ADMIN, ADMIN_PASSWORD, LOGIN, loginPassword);
        if (this == ORACLE)
            return new OracleDatabaseUtilities((OracleContext) context, "AP", ADMIN, ADMIN_PASSWORD, LOGIN, loginPassword);
        return new DB2DatabaseUtilities((DB2Context) context, "AP", ADMIN, ADMIN_PASSWORD, LOGIN, loginPassword);
    }

    /** The system properties SQLBuilder and SQLPackager read for this vendor. */
    public void settings(int port, File tree)
    {
        // Only this vendor's prefix gets a build flag, and nothing here removes another vendor's
        // flag, so clearSettings runs between vendors.
        System.setProperty(prefix + ".build", "true");
        System.setProperty("database.description", "test");
        System.setProperty("installer.sql.path", tree.getPath());
        System.setProperty(prefix + ".driver", "stubs.jar");
        System.setProperty(prefix + ".database.name", "ap");
        System.setProperty(prefix + ".database.file", "ap.dbf");
        System.setProperty(prefix + ".database.host", "localhost");
        System.setProperty(prefix + ".database.port", String.valueOf(port));
        // The SID is set under every vendor's prefix, although only the Oracle context uses ORCL.
        System.setProperty(prefix + ".database.sid", "ORCL");
        System.setProperty(prefix + ".dba.user", ADMIN);
        System.setProperty(prefix + ".dba.password", ADMIN_PASSWORD);
        System.setProperty(prefix + ".login.user", LOGIN.toLowerCase());
        System.setProperty(prefix + ".login.password", LOGIN_PASSWORD);
    }

    /**
     * Runs a program's main in a JVM of its own, with the settings given here and the vendor and
     * stand-in settings of this JVM as -D options; returns "exit N" and a line, then the output.
     */
    public static String run(Class<?> main, String... settings) throws Exception
    {
        // The child uses this JVM's java binary and classpath, so it sees the same classes as the
        // test.
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        // Only keys under the listed prefixes are copied, stubs.* included; a setting a=b passed
        // as an argument becomes -Da=b after the copied options.
        for (Object key : System.getProperties().keySet())
            if (key.toString().matches("(stubs|sqlserver|oracle|db2|database|installer|finalize|version|accepted|conditional|sample)\\..*"))
                command.add("-D" + key + "=" + System.getProperty(key.toString()));
        for (String setting : settings)
            command.add("-D" + setting);
        command.add(main.getName());
        // Standard error is merged into the output, and the output is read to the end before
        // waitFor so a full pipe cannot stall the child; a normal run returns exit 0 followed by
        // the output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        return "exit " + process.waitFor() + "\n" + output;
    }

    public static void clearSettings()
    {
        // The keys are copied to an array first because clearing properties while walking the live
        // key set would change it; stubs.* is not in the pattern, so the data folder survives.
        for (Object key : System.getProperties().keySet().toArray())
            if (key.toString().matches("(sqlserver|oracle|db2|database|installer|finalize|version|accepted|conditional|sample)\\..*"))
                System.clearProperty(key.toString());
    }

    /** The vendor's database, login and the login's schema, as createdb.sql and createuser.sql make them. */
    public String[] createDatabaseAndLogin()
    {
        // Index 0 creates the database and the rest create the login and its schema, the split
        // installTree relies on. SQL Server needs a login, database access, the db_owner role and
        // a schema; the others need only a user and a schema named after it.
        if (this == SQLSERVER)
            return new String[] { "CREATE DATABASE $USER_DATABASE_DB_NAME$",
                "EXEC sp_addlogin '$USER_DATABASE_ALARMPOINT_ACCOUNT$', '$USER_DATABASE_ALARMPOINT_PASSWORD$', '$USER_DATABASE_DB_NAME$'",
                "USE $USER_DATABASE_DB_NAME$",
                "EXEC sp_grantdbaccess '$USER_DATABASE_ALARMPOINT_ACCOUNT$'",
                "EXEC sp_addrolemember 'db_owner', '$USER_DATABASE_ALARMPOINT_ACCOUNT$'",
                "CREATE SCHEMA $USER_DATABASE_ALARMPOINT_ACCOUNT$ AUTHORIZATION $USER_DATABASE_ALARMPOINT_ACCOUNT$" };
        return new String[] { "CREATE SCHEMA $USER_DATABASE_DB_NAME$",
            "CREATE USER $USER_DATABASE_ALARMPOINT_ACCOUNT$ PASSWORD '$USER_DATABASE_ALARMPOINT_PASSWORD$'",
            "CREATE SCHEMA $USER_DATABASE_ALARMPOINT_ACCOUNT$ AUTHORIZATION $USER_DATABASE_ALARMPOINT_ACCOUNT$" };
    }

    /**
     * Writes createdb, createuser and dropall for this vendor, the shared prepdb.sql and
     * finalize.sql, and versions 4.0.0 and 4.1.0 each with 1.sql, 2.xml and finalize.sql; each
     * numbered file records itself in DATABASECHANGELOG as version/file.
     */
    public File installTree(File root) throws Exception
    {
        String[] create = createDatabaseAndLogin();
        write(root, folder + "/createdb.sql", create[0] + ";\n");
        StringBuilder user = new StringBuilder();
        for (int i = 1; i < create.length; i++)
            user.append(create[i]).append(";\n");
        write(root, folder + "/createuser.sql", user.toString());
        // Drops the database or schema first, then the login's schema, then the login itself.
        write(root, folder + "/dropall.sql", (this == SQLSERVER ? "DROP DATABASE $USER_DATABASE_DB_NAME$;\n" : "DROP SCHEMA $USER_DATABASE_DB_NAME$ CASCADE;\n")
            + "DROP SCHEMA $USER_DATABASE_ALARMPOINT_ACCOUNT$ CASCADE;\n"
            + (this == SQLSERVER ? "EXEC sp_droplogin '$USER_DATABASE_ALARMPOINT_ACCOUNT$';\n" : "DROP USER $USER_DATABASE_ALARMPOINT_ACCOUNT$;\n"));
        // prepdb leaves the current version IN-PROGRESS with package and statement indexes of 0,
        // and finalize.sql flips it to INSTALLED; the $USER_...$ tokens stay in the text
        // unreplaced.
        write(root, "prepdb.sql",
            "CREATE TABLE RELEASE_HISTORY (DB_VERSION VARCHAR(20), DESCRIPTION VARCHAR(200), STATUS VARCHAR(20),\n"
          + "  CURRENT_PKG INT, CURRENT_STMT INT);\n"
          + "CREATE TABLE ENCODED_LICENSES (ENCODED_LICENSE_CODE VARCHAR(400), STATUS VARCHAR(20));\n"
          + "CREATE TABLE DATABASECHANGELOG (ID VARCHAR(40), FILENAME VARCHAR(200));\n"
          + "INSERT INTO RELEASE_HISTORY VALUES ('$USER_CURRENT_DATABASE_VERSION$', '$USER_CURRENT_DATABASE_VERSION_DESCRIPTION$', 'IN-PROGRESS', 0, 0);\n"
          + "INSERT INTO ENCODED_LICENSES VALUES ('$USER_LICENSE_INSTALL_DATE$', 'VALIDATOR');\n");
        String finalize = "UPDATE RELEASE_HISTORY SET STATUS = 'INSTALLED' WHERE DB_VERSION = '$USER_CURRENT_DATABASE_VERSION$';\n";
        write(root, "finalize.sql", finalize);
        for (String version : new String[] { "4.0.0", "4.1.0" })
        {
            // For SQLSERVER and 4.0.0 this is 4.0.0/sqlserver/, so that version's files land in
            // 4.0.0/sqlserver/1.sql, 2.xml and finalize.sql.
            String dir = version + "/" + prefix + "/";
            write(root, dir + "1.sql", "INSERT INTO ENCODED_LICENSES VALUES ('" + version + "', 'ACTIVE');\n"
                + "INSERT INTO DATABASECHANGELOG VALUES ('" + version + "-1', '" + version + "/1.sql');\n");
            // The file name reaches DATABASECHANGELOG through a clob sql-param bound to the
            // placeholder, not as text in the SQL.
            write(root, dir + "2.xml", "<sql><sql-execute>INSERT INTO DATABASECHANGELOG VALUES ('41x-16-1', ?)"
                + "<sql-param type=\"clob\">" + version + "/2.xml</sql-param></sql-execute></sql>\n");
            write(root, dir + "finalize.sql", finalize);
        }
        return root;
    }

    public static void write(File root, String name, String text) throws Exception
    {
        File file = new File(root, name);
        // Parent folders are created as needed, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** Runs statements as the admin or the login, with the database, login and password tokens replaced. */
    public void execute(int port, SQLConnection.ConnectionType type, String... statements) throws Exception
    {
        SQLConnection connection = new SQLConnection(context(port), ADMIN, ADMIN_PASSWORD, LOGIN, LOGIN_PASSWORD, type);
        for (String sql : statements)
            connection.execute(new SQLStatement(sql.replace("$USER_DATABASE_DB_NAME$", "AP")
                .replace("$USER_DATABASE_ALARMPOINT_ACCOUNT$", LOGIN)
                .replace("$USER_DATABASE_ALARMPOINT_PASSWORD$", LOGIN_PASSWORD), false), type);
        connection.close();
    }

    /** Runs a query as the login and returns the rows, each as "a,b;". */
    public String query(int port, String sql) throws Exception
    {
        // The DBA user and password are empty because only the login connection is ever opened
        // here.
        SQLConnection connection = new SQLConnection(context(port), "", "", LOGIN, LOGIN_PASSWORD, SQLConnection.ConnectionType.CONNECTION_ALARMPOINT);
        try
        {
            ResultSet rs = connection.executeWithResults(new SQLStatement(sql, false), SQLConnection.ConnectionType.CONNECTION_ALARMPOINT);
            StringBuilder rows = new StringBuilder();
            // Columns are joined with commas and each row ends with a semicolon; a SQL NULL
            // appears as the text null, as in 4.0.0,INSTALLED;4.1.0,null;.
            while (rs.next())
            {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    rows.append(i > 1 ? "," : "").append(rs.getString(i));
                rows.append(";");
            }
            return rows.toString();
        }
        finally
        {
            // Closing the connection also releases the result set and the statement that
            // executeWithResults left open.
            connection.close();
        }
    }
}
