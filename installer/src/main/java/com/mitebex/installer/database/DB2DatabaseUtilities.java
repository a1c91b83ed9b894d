/*
 * Answers the installer's questions about a DB2 server through JDBC statements the caller
 * supplies. It checks whether the schema used as the database and the login exist, whether the
 * current schema already holds tables, and what RELEASE_HISTORY records about installed and
 * in-progress versions. Catalog lookups bind one name through countRows. Table and status counts
 * go through the inherited getRowCount. Per-version reads prepare a query on the caller's own
 * connection, with the table qualified by the login's schema. Names are upper-cased before they
 * are compared with the catalog, and dbfFileExists always answers false.
 */
package com.mitebex.installer.database;

import com.mitebex.installer.support.jdbc.DB2Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * DB2 implementation. The database is a schema (SYSCAT.SCHEMATA) and logins are the grantees of
 * database authorities (SYSCAT.DBAUTH). Release state is read from RELEASE_HISTORY.
 */
public class DB2DatabaseUtilities extends DatabaseUtilities
{

    /**
     * Creates a new <code>DB2DatabaseUtilities</code> instance.
     *
     * @param driver The database context used for testing connections.
     * @param database the database name
     * @param adminUser admin user name
     * @param adminPassword admin password
     * @param loginUser login user
     * @param loginPassword user password
     */
    public DB2DatabaseUtilities(DB2Context driver,
                                String database,
                                String adminUser,
                                String adminPassword,
                                String loginUser,
                                String loginPassword)
    {
        super(driver, database, adminUser, adminPassword, loginUser, loginPassword);
    }

    /**
     * Builds the qualified table name with a trailing space so a WHERE clause can follow directly;
     * for login apuser it yields "APUSER".RELEASE_HISTORY plus a space, and any double quote
     * inside the name is doubled so it stays inside the quoted identifier.
     */
    private String releaseHistoryTable()
    {
        // The login user's schema, named in upper case as the server stores unquoted names.
        return "\"" + this.getLoginUser().toUpperCase().replace("\"", "\"\"") + "\".RELEASE_HISTORY ";
    }

    /**
     * Only the value is bound; the SQL around it must be fixed text.
     */
    private int countRows(Statement stmt, String sql, String value) throws Exception
    {
        // Prepared on the caller's connection so the count runs in the same session and with the
        // same rights as stmt; closing ps in finally also closes its result set.
        PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
        try
        {
            ps.setString(1, value);
            ResultSet resultSet = ps.executeQuery();
            // A COUNT(*) query always returns exactly one row, so the outcome of next() needs no
            // check before the value is read.
            resultSet.next();
            return resultSet.getInt(1);
        }
        finally
        {
            ps.close();
        }
    }

    /**
     * Reads one column of the release history row of a version.
     */
    private ResultSet readReleaseHistory(PreparedStatement ps, String version) throws Exception
    {
        // Every query passed here has one placeholder, the DB_VERSION value; the cursor is moved
        // onto the first row so the caller can read a column at once, before its finally block
        // closes ps.
        ps.setString(1, version);
        ResultSet resultSet = ps.executeQuery();
        resultSet.next();
        return resultSet;
    }

    public boolean databaseExists(Statement stmt) throws Exception
    {
        // Schema names are compared in upper case, so a database setting of ap matches the catalog
        // entry AP.
        return countRows(stmt, "SELECT COUNT(*) FROM SYSCAT.SCHEMATA WHERE SCHEMANAME = ?", this.getDatabase().toUpperCase()) > 0;
    }

    public boolean dbfFileExists(Statement stmt, String dbfName) throws Exception
    {
        // DB2 keeps no dbf files.
        return false;
    }

    public boolean userExists(Statement stmt) throws Exception
    {
        // A login counts as existing only while it holds at least one database authority; a user
        // with no such grant is reported as missing.
        return countRows(stmt, "SELECT COUNT(*) FROM SYSCAT.DBAUTH WHERE GRANTEE = ?", this.getLoginUser().toUpperCase()) > 0;
    }

    /**
     * CURRENT_SCHEMA is the session's current schema, so the answer depends on the login behind
     * stmt's connection; TYPE 'T' keeps views and aliases out of the count.
     */
    public boolean contentExists(Statement stmt) throws Exception
    {
        // A RELEASE_HISTORY table in the login user's own schema marks AP content.
        return getRowCount(stmt, "SYSCAT.TABLES", "TABSCHEMA = CURRENT_SCHEMA AND TYPE = 'T' AND TABNAME = 'RELEASE_HISTORY'") > 0;
    }

    public boolean nonStandardContentExists(Statement stmt) throws Exception
    {
        // Any table in the current schema counts, RELEASE_HISTORY included, so this is true
        // whenever contentExists is true.
        return getRowCount(stmt, "SYSCAT.TABLES", "TABSCHEMA = CURRENT_SCHEMA AND TYPE = 'T'") > 0;
    }

    public boolean installValid(Statement stmt) throws Exception
    {
        // at least one installed version, and none in a state other than installed or in-progress
        int installCount = getRowCount(stmt, "RELEASE_HISTORY", "STATUS = 'INSTALLED'");
        // Rows whose STATUS is NULL fail both comparisons and count as neither installed nor
        // invalid; statuses INSTALLED and IN-PROGRESS give true, while a single FAILED row makes
        // the result false.
        int invalidCount = getRowCount(stmt, "RELEASE_HISTORY", "STATUS != 'INSTALLED' AND STATUS != 'IN-PROGRESS'");
        return installCount > 0 && invalidCount == 0;
    }

    public boolean upgradeInProgress(Statement stmt) throws Exception
    {
        // Zero rows gives false and one gives true; two or more raise an exception instead of
        // returning an answer.
        int count = getRowCount(stmt, "RELEASE_HISTORY", "STATUS = 'IN-PROGRESS'");
        if (count > 1) {
            throw new Exception("The release history table contains more than one record with a status of 'IN-PROGRESS'."
                              + "  This is invalid and renders the database unuseable until fixed.");
        }
        return count > 0;
    }

    public String getCurrentDBVersion(Statement statement) throws Exception
    {
        String dbVersion = null;

        // the highest installed version in the column's sort order, null when none is installed
        ResultSet resultSet = statement.executeQuery("SELECT * FROM RELEASE_HISTORY WHERE status = 'INSTALLED' ORDER BY DB_VERSION");
        // Each row overwrites the one before, so with rows 4.0.0 and 4.1.0 in that order the loop
        // ends on 4.1.0.
        while (resultSet.next())
        {
            dbVersion = resultSet.getString("DB_VERSION");
        }

        return dbVersion;
    }

    public String getPartialDBVersion(Statement statement) throws Exception
    {
        String dbVersion = null;

        // upgradeInProgress treats more than one such row as an error; if there were several, the
        // last row read here would win, and none gives null.
        ResultSet resultSet = statement.executeQuery("SELECT * FROM " + releaseHistoryTable() + "WHERE status = 'IN-PROGRESS'");
        while (resultSet.next())
        {
            dbVersion = resultSet.getString("DB_VERSION");
        }

        return dbVersion;
    }

    public String getStatus(Statement stmt, String version) throws Exception
    {
        PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT STATUS FROM " + releaseHistoryTable() + "WHERE DB_VERSION = ?");
        try
        {
            // The column is read inside the try because closing ps in finally closes the result
            // set that readReleaseHistory positioned.
            return readReleaseHistory(ps, version).getString("STATUS");
        }
        finally
        {
            ps.close();
        }
    }

    public int getPackageIndex(Statement stmt, String version) throws Exception
    {
        PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT CURRENT_PKG FROM " + releaseHistoryTable() + "WHERE DB_VERSION = ?");
        try
        {
            // getInt returns 0 for a SQL NULL, so an unset CURRENT_PKG reads the same as package
            // 0.
            return readReleaseHistory(ps, version).getInt("CURRENT_PKG");
        }
        finally
        {
            ps.close();
        }
    }

    public int getStatementIndex(Statement stmt, String version) throws Exception
    {
        PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT CURRENT_STMT FROM " + releaseHistoryTable() + "WHERE DB_VERSION = ?");
        try
        {
            // As with the package index, a NULL CURRENT_STMT comes back as 0.
            return readReleaseHistory(ps, version).getInt("CURRENT_STMT");
        }
        finally
        {
            ps.close();
        }
    }
}
