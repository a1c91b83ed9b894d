package com.mitebex.installer.database;

import com.mitebex.installer.support.jdbc.SQLServerContext;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The SQL Server Database Utilities are used by the installer to determine the
 * state of the installation and/or database when attempting an install or upgrade.
 *
 */
public class SQLServerDatabaseUtilities extends DatabaseUtilities {

	/**
	 * Initializes the object.
	 * @param driver the driver used to connect the database.
	 * @param database the name of the database.
	 * @param adminUser the user with DBA rights
	 * @param adminPassword the password for the DBA
	 * @param loginUser the database username
	 * @param loginPassword the password for the login
	 */
	public SQLServerDatabaseUtilities(SQLServerContext driver, String database, String adminUser,
				String adminPassword, String loginUser, String loginPassword) {

		super(driver, database, adminUser, adminPassword, loginUser, loginPassword);
	}

	/**
     * Returns true if the database exists, false otherwise.
     *
     * @return
     * @throws Exception
     */
    public boolean databaseExists(Statement stmt) throws Exception {

        // The name is uppercased before it is compared, so finding a mixed-case database relies on
        // the server comparing names case-insensitively.
        return this.getRowCount(stmt, "sysdatabases", "name = '" + getDatabase().toUpperCase() + "'") > 0;
    }

    /**
     * SQL Server doesn't use a DBF file, so this always returns false.
     *
     * @param stmt
     * @param dbfName
     * @return
     * @throws Exception
     */
    public boolean dbfFileExists(Statement stmt, String dbfName) throws Exception {
    	return false;
    }

    /**
     * Returns true if the user exists, false otherwise.
     *
     * @return
     * @throws Exception
     */
    public boolean userExists(Statement stmt) throws Exception {
    	return this.getRowCount(stmt, "syslogins", "name = '" + getLoginUser().toUpperCase() + "'") > 0;
    }

    /**
     * Returns true if AlarmPoint content exists on the database.
     * @return
     * @throws Exception
     */
    public boolean contentExists(Statement stmt) throws Exception {
        // Looks for a RELEASE_HISTORY base table in any schema of the named database.
        return this.getRowCount(stmt, "[" + getDatabase() + "].information_schema.tables",
        		"TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME = 'RELEASE_HISTORY'") > 0;
    }

    /**
     * Returns true if non-standard content exists on the database.
     * @return
     * @throws Exception
     */
	public boolean nonStandardContentExists(Statement stmt) throws Exception {
		 // Any base table counts, RELEASE_HISTORY included, so this is true whenever contentExists
		 // is true.
		 return this.getRowCount(stmt, "[" + getDatabase() + "].information_schema.tables",
		 		"TABLE_TYPE = 'BASE TABLE'") > 0;
	}

    /**
     * Returns true if the AlarmPoint database is installed, false otherwise.
     * @param stmt
     * @return
     * @throws Exception
     */
    public boolean installValid(Statement stmt) throws Exception {

        // Three-part name: the login user serves as the schema holding RELEASE_HISTORY.
        int installed = this.getRowCount(stmt, "[" + getDatabase() + "].[" + this.getLoginUser() + "]."
        		+ "RELEASE_HISTORY", "STATUS = 'INSTALLED'");

        int invalid = this.getRowCount(stmt, "[" + getDatabase() + "].[" + this.getLoginUser() + "]."
        		+ "RELEASE_HISTORY", "STATUS != 'INSTALLED' AND STATUS != 'IN-PROGRESS'");

        // Example: rows INSTALLED and IN-PROGRESS give true; INSTALLED and FAILED give false; an
        // empty table gives false. A NULL status satisfies neither condition, so it is counted in
        // neither total.
        return installed > 0 && invalid == 0;
    }

    /**
     * Returns true if the database upgrade is in progress (STATUS in (IN-PROGRESS)).  More than one
     * IN-PROGRESS record is treated as an error.
     * @param stmt
     * @return
     * @throws Exception
     */
    public boolean upgradeInProgress(Statement stmt) throws Exception {
        int count = this.getRowCount(stmt, "[" + getDatabase() + "].[" + this.getLoginUser() + "].RELEASE_HISTORY", "STATUS = 'IN-PROGRESS'");

        // Zero rows gives false, one gives true, more than one throws.
        if (count > 1) {
            throw new Exception("The release history table contains more than one record with a status of 'IN-PROGRESS'.  This " +
                "is invalid and renders the database unuseable until fixed.");
        }

        return count > 0;
    }

    /**
     * Returns the current db version if available.
     *
     * @return
     * @throws Exception
     */
    public String getCurrentDBVersion(Statement statement) throws Exception {
        String dbVersion = null;
        String sql = "SELECT * FROM [" + getDatabase() + "].[" + this.getLoginUser() + "].RELEASE_HISTORY "
            + "WHERE status = 'INSTALLED' "
            + "ORDER BY DB_VERSION";

        ResultSet resultSet = statement.executeQuery(sql);
        // Rows come in ascending DB_VERSION order, and the loop keeps the last one, so the result
        // is the highest version in the column's sort order. It is null when nothing is installed.
        while (resultSet.next()) {
        	dbVersion = resultSet.getString("DB_VERSION");
        }

        return dbVersion;
    }

    /**
     * Returns the in-progress db version if available.
     *
     * @return
     * @throws Exception
     */
    public String getPartialDBVersion(Statement statement) throws Exception {
        String dbVersion = null;
        String sql = "SELECT * FROM [" + getDatabase() + "].[" + this.getLoginUser() + "].RELEASE_HISTORY "
            + "WHERE status = 'IN-PROGRESS'";

        ResultSet resultSet = statement.executeQuery(sql);
        // There is no ORDER BY here. upgradeInProgress allows at most one such row, and with none
        // the result is null.
        while (resultSet.next()) {
        	dbVersion = resultSet.getString("DB_VERSION");
        }

        return dbVersion;
    }

    /**
     * Returns the status for a given version.
     *
     * @param version
     * @return
     * @throws Exception
     */
    public String getStatus(Statement stmt, String version) throws Exception {
    	String sql = "SELECT STATUS FROM [" + getDatabase() + "].[" + this.getLoginUser() + "].RELEASE_HISTORY "
	        + "WHERE DB_VERSION = '" + version + "'";
    	ResultSet resultSet = stmt.executeQuery(sql);
    	// The result of next() is not checked, so a version with no row makes the read fail with
    	// SQLException instead of returning null.
    	resultSet.next();
    	return resultSet.getString("STATUS");
    }

    /**
     * Returns the current package index for a given version.
     *
     * @param version
     * @return
     * @throws Exception
     */
    public int getPackageIndex(Statement stmt, String version) throws Exception {
    	String sql = "SELECT CURRENT_PKG FROM [" + getDatabase() + "].[" + this.getLoginUser() + "].RELEASE_HISTORY "
	        + "WHERE DB_VERSION = '" + version + "'";
    	ResultSet resultSet = stmt.executeQuery(sql);
    	resultSet.next();
    	// getInt yields 0 when CURRENT_PKG is NULL.
    	return resultSet.getInt("CURRENT_PKG");
    }

    /**
     * Returns the current statement index for a given version.
     *
     * @param version
     * @return
     * @throws Exception
     */
    public int getStatementIndex(Statement stmt, String version) throws Exception {
    	String sql = "SELECT CURRENT_STMT FROM [" + getDatabase() + "].[" + this.getLoginUser() + "].RELEASE_HISTORY "
	        + "WHERE DB_VERSION = '" + version + "'";
    	ResultSet resultSet = stmt.executeQuery(sql);
    	resultSet.next();
    	return resultSet.getInt("CURRENT_STMT");
    }
}
