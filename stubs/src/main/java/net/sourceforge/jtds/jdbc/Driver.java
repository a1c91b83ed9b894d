/*
 * Stand-in for the jTDS SQL Server JDBC driver (no SQL Server runs here): jdbc:jtds:sqlserver://host:port
 * reaches an H2 database in MSSQLServer mode; see stubs.jdbc.H2ServerDriver.
 */
package net.sourceforge.jtds.jdbc;

import java.util.regex.Pattern;

import stubs.jdbc.H2ServerDriver;

public class Driver extends H2ServerDriver
{
    private static final Pattern INFORMATION_SCHEMA_TABLES = Pattern.compile("(?i)(?:\\[?\\w+\\]?\\.)?information_schema\\.tables\\b");

    /** A database is an H2 schema; logins are H2 users; information_schema.tables lists the current database. */
    static final String[] CATALOG = {
        "CREATE VIEW PUBLIC.DATABASE_TABLES AS SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA",
        "CREATE VIEW PUBLIC.SYSDATABASES(NAME) AS SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE VIEW PUBLIC.SYSLOGINS(NAME) AS SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS",
        "GRANT SELECT ON PUBLIC.SYSDATABASES, PUBLIC.SYSLOGINS, PUBLIC.DATABASE_TABLES TO PUBLIC"
    };

    static
    {
        register(new Driver());
    }

    public Driver()
    {
        // Unlike jTDS, a URL without a port gets its own file instead of port 1433's, and the
        // /database part selects no database.
        this(Pattern.compile("(?i)jdbc:jtds:sqlserver://([^:/;]+)(?::(\\d+))?(?:[/;].*)?"));
    }

    protected Driver(Pattern url)
    {
        super(url, "sqlserver", "MODE=MSSQLServer;IGNORE_CATALOGS=TRUE", "Microsoft SQL Server", 8, CATALOG);
    }

    protected String catalog(String sql)
    {
        return INFORMATION_SCHEMA_TABLES.matcher(sql).replaceAll("PUBLIC.DATABASE_TABLES");
    }
}
