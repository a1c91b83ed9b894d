/*
 * Stand-in for IBM's DB2 JDBC driver (no DB2 runs here): jdbc:db2://host:port/NAME:properties;
 * reaches an H2 database in DB2 mode; see stubs.jdbc.H2ServerDriver.
 */
package com.ibm.db2.jcc;

import java.util.regex.Pattern;

import stubs.jdbc.H2ServerDriver;

public class DB2Driver extends H2ServerDriver
{
    /** SYSCAT over H2's own schemas, users and tables. */
    private static final String[] CATALOG = {
        "CREATE SCHEMA SYSCAT",
        "CREATE VIEW SYSCAT.SCHEMATA(SCHEMANAME) AS SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE VIEW SYSCAT.DBAUTH(GRANTEE) AS SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS",
        "CREATE VIEW SYSCAT.TABLES(TABSCHEMA, TABNAME, TYPE) AS SELECT TABLE_SCHEMA, TABLE_NAME,"
            + " CASE WHEN TABLE_TYPE = 'BASE TABLE' THEN 'T' ELSE 'V' END FROM INFORMATION_SCHEMA.TABLES",
        "GRANT SELECT ON SCHEMA SYSCAT TO PUBLIC"
    };

    static
    {
        register(new DB2Driver());
    }

    public DB2Driver()
    {
        // Unlike IBM's driver, this one ignores the database name after the port, so one host:port
        // is one database.
        super(Pattern.compile("(?i)jdbc:db2://([^:/]+):(\\d+)/[^:;]*(?:[:;].*)?"), "db2", "MODE=DB2", "DB2/LINUXX8664", 9, CATALOG);
    }
}
