package com.mitebex.installer.database;

import com.mitebex.installer.support.jdbc.SQLServerContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * SQL Server implementation. Database and login names are checked against server catalogs, and
 * release state is read from RELEASE_HISTORY.
 */
public class SQLServerDatabaseUtilities extends DatabaseUtilities
{

    /**
     * Creates a new <code>SQLServerDatabaseUtilities</code> instance.
     *
     * @param driver The database context used for testing connections.
     * @param database the database name
     * @param adminUser admin user name
     * @param adminPassword admin password
     * @param loginUser login user
     * @param loginPassword user password
     */
    public SQLServerDatabaseUtilities(SQLServerContext driver,
                                      String database,
                                      String adminUser,
                                      String adminPassword,
                                      String loginUser,
                                      String loginPassword)
    {
        super(driver, database, adminUser, adminPassword, loginUser, loginPassword);
    }

    private static String quoteIdentifier(String name)
    {
        // Bracket-quotes a name, doubling any closing bracket inside it. For example, my]db
        // becomes [my]]db].
        return "[" + name.replace("]", "]]") + "]";
    }

    private String releaseHistoryTable()
    {
        // Builds a three-part name whose schema part is the login user name. The trailing space
        // lets "WHERE" be appended directly. For example, database AP and login apuser give
        // [AP].[apuser].RELEASE_HISTORY with a trailing space.
        return quoteIdentifier(this.getDatabase()) + "." + quoteIdentifier(this.getLoginUser()) + ".RELEASE_HISTORY ";
    }

    /**
     * Only the value is bound. Container and column are concatenated into the SQL, so they must be
     * fixed identifiers. Closing the statement in finally also releases its result set.
     */
    private int countRowsMatching(Statement stmt, String container, String column, String value) throws Exception
    {
        PreparedStatement ps = stmt.getConnection().prepareStatement(
                "SELECT Count(*) AS resultSize FROM " + container + " WHERE " + column + " = ?");
        try
        {
            ps.setString(1, value);
            ResultSet resultSet = ps.executeQuery();
            resultSet.next();
            return resultSet.getInt("resultSize");
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Check if the specified database exists.
     *
     * @return the <code>boolean</code> value
     */
    public boolean databaseExists(Statement stmt) throws Exception
    {
        // The name is upper-cased before comparison, so finding a database stored in another case
        // depends on a case-insensitive server collation.
        return countRowsMatching(stmt, "sysdatabases", "name", this.getDatabase().toUpperCase()) > 0 ? true : false;
    }

    /**
     * File checks do not apply to this server, so the answer is always false.
     */
    public boolean dbfFileExists(Statement stmt, String dbfName) throws Exception
    {
        return false;
    }


    /**
     * Check if the specified user exists using the admin connection.
     *
     * @return the <code>boolean</code> value
     */
    public boolean userExists(Statement stmt) throws Exception
    {
        // Looks for a server login, not a database user mapping; the same case rule as
        // databaseExists applies.
        return countRowsMatching(stmt, "syslogins", "name", this.getLoginUser().toUpperCase()) > 0 ? true : false;
    }

    /**
     * Chesk if any AP content exists.
     * @param stmt The db access layer.
     * @return true if AP content exists
     * @throws Exception thrown on data access errors
     */
    public boolean contentExists(Statement stmt) throws Exception
    {
        // The presence of a RELEASE_HISTORY base table marks AP content. information_schema.tables
        // covers only the connection's current database.
        return getRowCount(stmt, "information_schema.tables", "TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME = 'RELEASE_HISTORY'") > 0 ? true : false;
    }

    /**
     * Check if any none AP content exists in the __current context__.
     * If the database is not being tested directly then it will fail on the first
     * none AP content it finds.
     * @param stmt The db access layer.
     * @return true if none AP content exists
     * @throws Exception thrown on data access errors
     */
    public boolean nonStandardContentExists(Statement stmt) throws Exception
    {
        // Any base table counts. In checkInstalledState this runs only after contentExists is
        // false, so any table found is foreign.
        return getRowCount(stmt, "information_schema.tables", "TABLE_TYPE = 'BASE TABLE'") > 0 ? true : false;
    }


    /**
     * Check whether the installation is valid.
     * @param stmt The db access layer.
     * @return true if the install is valid
     * @throws Exception thrown on data access errors
     */
    public boolean installValid(Statement stmt) throws Exception
    {
        // first test, must have one installed version
        int installCount = getRowCount(stmt, "RELEASE_HISTORY", "STATUS = 'INSTALLED'");
        // second test, no version may be in any state other than installed or in-progress
        int invalidCount = getRowCount(stmt, "RELEASE_HISTORY", "STATUS != 'INSTALLED' AND STATUS != 'IN-PROGRESS'");
        // Valid means at least one INSTALLED row and no other status besides IN-PROGRESS.
        // INSTALLED plus IN-PROGRESS passes; INSTALLED plus FAILED does not. Rows with a NULL
        // status match neither count.
        return (installCount > 0 && invalidCount == 0) ? true : false;
    }

    /**
     * Check is there is an upgrade pending but incomplete.
     * @param stmt The db access layer.
     * @return true if an upgrade is in progress but incomplete
     * @throws Exception thrown on data access errors
     */
    public boolean upgradeInProgress(Statement stmt) throws Exception
    {
        int count = getRowCount(stmt, "RELEASE_HISTORY", "STATUS = 'IN-PROGRESS'");
        // More than one IN-PROGRESS row is an error rather than a state, so checkInstalledState
        // fails instead of returning a result.
        if (count > 1) {
            throw new Exception("The release history table contains more than one record with a status of 'IN-PROGRESS'."
                              + "  This is invalid and renders the database unuseable until fixed.");
        }
        return count > 0;
    }

    /**
     * Get the version of the db installed in its entirety.
     * @param statement The db access layer.
     * @return the version
     * @throws Exception thrown on data access errors
     */
    public String getCurrentDBVersion(Statement statement) throws Exception
    {
        String dbVersion = null;

        // get the current version
        String sql = "SELECT * FROM RELEASE_HISTORY WHERE status = 'INSTALLED' ORDER BY DB_VERSION";
        ResultSet resultSet = statement.executeQuery(sql);
        // Rows are sorted by DB_VERSION, and the loop keeps the last, so the highest version in
        // the column's sort order wins. Returns null when nothing is installed.
        while (resultSet.next())
        {
        dbVersion = resultSet.getString("DB_VERSION");
        }

        return dbVersion;
    }

    /**
     * Get the version of the db whose upgrade is in progress.
     * @param statement The db access layer.
     * @return the version
     * @throws Exception thrown on data access errors
     */
    public String getPartialDBVersion(Statement statement) throws Exception
    {
        String dbVersion = null;

        // get the partial version
        String sql = "SELECT * FROM " + releaseHistoryTable()
                        + "WHERE status = 'IN-PROGRESS'";
        // The table is fully qualified here, unlike getCurrentDBVersion. If several rows match,
        // the last one read is returned; null is returned when none does.
        ResultSet resultSet = statement.executeQuery(sql);
        while (resultSet.next())
        {
            dbVersion = resultSet.getString("DB_VERSION");
        }

        return dbVersion;
    }

    /**
     * Get the status for a given upgrade.
     * @param stmt The db access layer.
     * @param version The version.
     * @return the status
     * @throws Exception thrown on data access errors
     */
    public String getStatus(Statement stmt, String version) throws Exception
    {
        // get the status
        String sql = "SELECT STATUS FROM " + releaseHistoryTable()
                        + "WHERE DB_VERSION = ?";
        PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
        try
        {
            ps.setString(1, version);
            ResultSet resultSet = ps.executeQuery();
            // Expects a history row for the version; only the first matching row is read.
            resultSet.next();
            return resultSet.getString("STATUS");
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Get the package index for a given upgrade.
     * @param stmt The db access layer.
     * @param version The version.
     * @return the package index
     * @throws Exception thrown on data access errors
     */
    public int getPackageIndex(Statement stmt, String version) throws Exception
    {
        // get the current package index
        String sql = "SELECT CURRENT_PKG FROM " + releaseHistoryTable()
                + "WHERE DB_VERSION = ?";
        PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
        try
        {
            ps.setString(1, version);
            ResultSet resultSet = ps.executeQuery();
            resultSet.next();
            return resultSet.getInt("CURRENT_PKG");
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Get the statement index for a given upgrade.
     * @param stmt The db access layer.
     * @param version The version.
     * @return the statement index
     * @throws Exception thrown on data access errors
     */
    public int getStatementIndex(Statement stmt, String version) throws Exception
    {
        // get the current statement index
        String sql = "SELECT CURRENT_STMT FROM " + releaseHistoryTable()
                + "WHERE DB_VERSION = ?";
        PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
        try
        {
            ps.setString(1, version);
            ResultSet resultSet = ps.executeQuery();
            resultSet.next();
            return resultSet.getInt("CURRENT_STMT");
        }
        finally
        {
            ps.close();
        }
    }




}
