/*
 * Stand-in for the Oracle thin JDBC driver (no Oracle runs here): jdbc:oracle:thin:@host:port:SID
 * reaches an H2 database in Oracle mode; see stubs.jdbc.H2ServerDriver.
 */
package oracle.jdbc.driver;

import java.util.regex.Pattern;

import stubs.jdbc.H2ServerDriver;

public class OracleDriver extends H2ServerDriver
{
    /** A tablespace is an H2 schema whose data file is the H2 file; users are H2 users. */
    private static final String[] CATALOG = {
        "CREATE VIEW PUBLIC.DBA_TABLESPACES(TABLESPACE_NAME) AS SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE VIEW PUBLIC.DBA_DATA_FILES(FILE_NAME, TABLESPACE_NAME) AS SELECT DATABASE_PATH() || '.mv.db', SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE VIEW PUBLIC.DBA_USERS(USERNAME) AS SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS",
        "CREATE VIEW PUBLIC.USER_TABLES(TABLE_NAME) AS SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'BASE TABLE'",
        "GRANT SELECT ON PUBLIC.DBA_TABLESPACES, PUBLIC.DBA_DATA_FILES, PUBLIC.DBA_USERS, PUBLIC.USER_TABLES TO PUBLIC"
    };

    static
    {
        register(new OracleDriver());
    }

    public OracleDriver()
    {
        // Only @host:port:SID is accepted, not Oracle's @//host:port/service form, and the DBA_
        // views here are readable by every login, unlike Oracle's.
        super(Pattern.compile("(?i)jdbc:oracle:thin:@([^:/]+):(\\d+):(\\w+)"), "oracle", "MODE=Oracle", "Oracle", 10, CATALOG);
    }
}
