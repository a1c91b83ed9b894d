/*
 * Stand-in for the jTDS SQL Server JDBC driver (no SQL Server runs here): jdbc:jtds:sqlserver://host:port
 * reaches an H2 database in MSSQLServer mode; see stubs.jdbc.H2ServerDriver.
 */
package net.sourceforge.jtds.jdbc;

import java.util.regex.Pattern;

import stubs.jdbc.H2ServerDriver;

public class Driver extends H2ServerDriver
{
    /** A database is an H2 schema; logins are H2 users. */
    static final String[] CATALOG = {
        "CREATE VIEW PUBLIC.SYSDATABASES(NAME) AS SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE VIEW PUBLIC.SYSLOGINS(NAME) AS SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS",
        "GRANT SELECT ON PUBLIC.SYSDATABASES, PUBLIC.SYSLOGINS TO PUBLIC"
    };

    static
    {
        register(new Driver());
    }

    public Driver()
    {
        this(Pattern.compile("(?i)jdbc:jtds:sqlserver://([^:/;]+)(?::(\\d+))?(?:[/;].*)?"));
    }

    protected Driver(Pattern url)
    {
        super(url, "sqlserver", "MODE=MSSQLServer;IGNORE_CATALOGS=TRUE", "Microsoft SQL Server", 8, CATALOG);
    }
}
