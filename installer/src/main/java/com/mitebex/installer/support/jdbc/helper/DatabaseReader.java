package com.mitebex.installer.support.jdbc.helper;

import com.mitebex.foundation.utility.StringUtility;
import com.mitebex.installer.database.DB2DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities.InstalledState;
import com.mitebex.installer.database.OracleDatabaseUtilities;
import com.mitebex.installer.database.SQLServerDatabaseUtilities;
import com.mitebex.installer.support.jdbc.DB2Context;
import com.mitebex.installer.support.jdbc.DriverContext;
import com.mitebex.installer.support.jdbc.OracleContext;
import com.mitebex.installer.support.jdbc.SQLBuilder.DBType;
import com.mitebex.installer.support.jdbc.SQLServerContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class is a helper class that reads the installation state and the
 * applied update files from the target database of an Invoq installation.
 */
public class DatabaseReader {

	/**
	 * Loads the driver from the configured driver URL property rather than from this class's
	 * loader.
	 */
	public DatabaseReader(DBType dbType, Properties properties) throws Exception{
		this(dbType, properties, false);
	}
	
	/**
	 * Constructor.
	 *
	 * @param dbType
	 * @param properties
	 */
	public DatabaseReader(DBType dbType, Properties properties, boolean useClassLoader) throws Exception {
		// Properties and type must be set first because initDriver reads both. The driver must
		// exist before buildUtility, which passes it to the utility.
		setProperties(properties);
		setDBType(dbType);
		// initialize the driver
		initDriver(useClassLoader);
		// build the utility 
		DatabaseUtilities util = buildUtility();
		// buildUtility returns null for a type it has no branch for.
		if(util == null){
			throw new Exception("Failed to build utility for type: " + dbType);
		}else{
			// set the utility
			setUtil(util);
		}
	}
	
	/**
	 * Builds the database utility for the configured database type.
	 * 
	 * @return the utility, or null for an unsupported type
	 */
	protected DatabaseUtilities buildUtility() {
		// get the database utility
		if (getDBType() == DBType.ORACLE) {
			// build and return the Oracle Database Utilities
			return new OracleDatabaseUtilities(
						(OracleContext) getDriver(), getProperties().getProperty("oracle.database.name"), 
						getProperties().getProperty("oracle.dba.user"), 
						getProperties().getProperty("oracle.dba.password"), 
						getProperties().getProperty("oracle.login.user"), 
						getProperties().getProperty("oracle.login.password")
				);
		} else if (getDBType() == DBType.SQLSERVER) {
			// build and return the SqlServer Database Utilities
			return new SQLServerDatabaseUtilities(
						(SQLServerContext) driver, getProperties().getProperty("sqlserver.database.name"), 
						getProperties().getProperty("sqlserver.dba.user"), 
						getProperties().getProperty("sqlserver.dba.password"), 
						getProperties().getProperty("sqlserver.login.user"), 
						getProperties().getProperty("sqlserver.login.password")
				);
		} else if (getDBType() == DBType.DB2) {
			// build and return the DB2 Database Utilities
			return new DB2DatabaseUtilities(
						(DB2Context) driver, getProperties().getProperty("db2.database.name"), getProperties().getProperty("db2.dba.user"), 
						getProperties().getProperty("db2.dba.password"), 
						getProperties().getProperty("db2.login.user"), 
						getProperties().getProperty("db2.login.password")
				);
		}
		// Only reached for a type with no branch above. The casts above rely on initDriver having
		// created the context class that matches the same type.
		return null;
	}
	
	/**
	 * Creates a connection to the database.  Utilizes the user
	 * specified in the properties.
	 * 
	 * @return
	 * @throws Exception
	 */
	public Connection createDBConnection() throws Exception {
		// read the login credentials for the database type
		String prefix = getDBType().getPrefix();
		// The keys are the type's prefix followed by ".login.user" and ".login.password".
		String user = getProperties().getProperty(prefix+".login.user");
		String password = getProperties().getProperty(prefix+".login.password");
		return createDBConnection(user, password);
	}
	
	/**
	 * Create a database connection for the targeting database
	 * with the user credentials.
	 * 
	 * @param user
	 * @param password
	 * @return
	 * @throws Exception
	 */
	public Connection createDBConnection(String user, String password) throws Exception {
		// get the driver
		DriverContext driver = getDriver();
		// Build the database connection
		Properties properties = new Properties();
		// Properties rejects null values, so a missing user or password fails here with a
		// NullPointerException.
		properties.put("user", user);
		properties.put("password", password);
		return DriverManager.getConnection(driver.getConnectString(), properties);
	}	
	
	/**
	 * Get the installation status from the target database.
	 * 
	 * @return
	 */
	public InstalledState getDBInstallationState() throws Exception{
		// get the values from the properties
		// check if this is an version upgrade or patch
		String isUpgrade = getProperties().getProperty("database.upgrade");
		// Boolean.parseBoolean is true only for "true" in any case, so an absent property counts
		// as false and the admin check runs.
		String isPatch = getProperties().getProperty("database.patch");
		// skip the admin check for an upgrade or patch
		boolean skipAdmin = 
			Boolean.parseBoolean(isUpgrade) || Boolean.parseBoolean(isPatch);
		// check if this database is installed
		return getUtil().checkInstalledState(skipAdmin, properties.getProperty("database.version"));
	}

	/**
	 * Initialize the driver
	 * 
	 * @param useClassLoader 
	 */
	protected void initDriver(boolean useClassLoader) throws Exception {
		
		// driver context
		DriverContext driver = null;
		// parameters for the connect string
		String[] params = null;
		// based on the database type
		// we will build the driver
		if (getDBType() == DBType.ORACLE) {

			String title = "ORACLE Database";
			String className = "oracle.jdbc.driver.OracleDriver";
			String driverType = "jdbc:oracle:thin:@";
			// get the driver Url
			String driverURL = getProperties().getProperty("oracle.driver");
			// With the class loader, the driver class comes from this class's loader and the
			// driver URL property is not used.
			if (useClassLoader) {
				driver = 
					new OracleContext(0, title,
							this.getClass().getClassLoader(), className, driverType
					);
			} else {
				// build the driver
				driver = new OracleContext(0, 
						title, 
						driverURL, className, driverType
				);
			}
			String sid = getProperties().getProperty("oracle.database.sid");
			// The SID is the only connect-string parameter for Oracle; SQL Server passes none,
			// leaving params null.
			params = new String[] { sid }; 
			
		} else if (getDBType() == DBType.SQLSERVER) {
			// SQL Server Driver Information
			String title = "Microsoft SQL Server";
			String className = "net.sourceforge.jtds.jdbc.Driver";
			String driverType = "jdbc:jtds:sqlserver://";
			// get the driver Url
			String driverURL = getProperties().getProperty("sqlserver.driver");
			if (useClassLoader) {
				driver =
					new SQLServerContext(0, title,
							this.getClass().getClassLoader(), className, driverType
					);
			} else {
				// build the driver
				driver = new SQLServerContext(0, 
						title, 
						driverURL, className, driverType
				);
			}
			// nothing else is required
		} else if (getDBType() == DBType.DB2) {

			String title = "DB2 Database";
			String className = "com.ibm.db2.jcc.DB2Driver";
			String driverType = "jdbc:db2://";
			// get the driver Url
			String driverURL = getProperties().getProperty("db2.driver");
			if (useClassLoader) {
				driver = 
					new DB2Context(0, title,
							this.getClass().getClassLoader(), className, driverType
					);
			} else {
				// build the driver
				driver = new DB2Context(0, 
						title, 
						driverURL, className, driverType
				);
			}			
			// DB2 passes the database name as its connect-string parameter.
			String name = getProperties().getProperty("db2.database.name");
			params = new String[] { name };
			
		} else {
			throw new Exception("Unknown DB type.");
		}
		
		// get the host and port
		String prefix = getDBType().getPrefix();
		String host = getProperties().getProperty(prefix+".database.host");
		String port = getProperties().getProperty(prefix+".database.port");
		// load the driver
		driver.load();
		
		// A non-empty jdbc.url replaces the built connect string, so host, port and the
		// type-specific parameters are then ignored. The driver is loaded in both cases.
		if (StringUtility.isEmptyString(getProperties().getProperty("jdbc.url"))) {
			// build the connect string
			driver.buildConnectString(host, port, params);
		} else {
			driver.setConnectString(getProperties().getProperty("jdbc.url"));
		}
		
		// set the driver
		setDriver(driver);
	}
	
	/**
	 * Groups the given update file paths by their version folder.
	 * 
	 * @param files
	 * @return
	 */
	public LinkedHashMap<String, List<String>> parseUpdateFiles(List<String> files){
		// final hash map to return to the caller
		LinkedHashMap<String, List<String>> appliedMap = new LinkedHashMap<String, List<String>>();
		// step through each of the update files
		for(String updateFile:files){
			// create a new file
			File f = new File(updateFile);
			// get the file name
			String fileName = f.getName();
			// get the parent file is the version number
			String versionFolder = f.getParentFile().getParent();
			// get the list of files already in the map if any
			List<String> appliedFiles = appliedMap.get(versionFolder);
			// ensure the applied files are not null
            if (appliedFiles == null) {
            	// initialize the new
            	appliedFiles = new ArrayList<String>();
            }
            // add the file to the map
            appliedFiles.add(fileName);
            // Keys are the grandparent path, so "sql/5.1/oracle/12.sql" adds "12.sql" under
            // "sql/5.1". Re-putting an existing key keeps its first position, so folders stay in
            // the order first seen.
            appliedMap.put(versionFolder, appliedFiles);
		}
		// return the final map
		return appliedMap;
	}
	
	/**
	 * Groups the update files applied to the database by their parent folder.
	 * 
	 * @return
	 */
	public LinkedHashMap<String, List<String>> parseUpdateFiles() throws Exception {
		// final hash map to return to the caller
		LinkedHashMap<String, List<String>> appliedMap = new LinkedHashMap<String, List<String>>();
		// get the current update files if any
		List<String> files = readCurrentUpdateFiles();
		// check the see if there were any files in the returned list
		if (files.size() > 0) {
			// step through each of the update files
			for(String updateFile : files) {
				// create a new file
				File f = new File(updateFile);
				// get the file name
				String fileName = f.getName();
				// get the list of files already in the map if any
				List<String> appliedFiles = appliedMap.get(f.getParentFile().getName());
				// ensure the applied files are not null
	            if (appliedFiles == null) {
	            	// initialize the new
	            	appliedFiles = new ArrayList<String>();
	            }
	            // add the file to the map
	            appliedFiles.add(fileName);
	            // set the map
	            appliedMap.put(f.getParentFile().getName(), appliedFiles);
			}
		}
		// return the final map
		return appliedMap;
	}
	
	/**
	 * This method will read the current update files from a database's change log
	 * table.
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<String> readCurrentUpdateFiles() throws Exception {

		String TABLE_DATABASE_CHANGE_LOG    = "DATABASECHANGELOG";
		String SQL_QUERY_DISTINCT_FILENAMES = "SELECT DISTINCT filename FROM " + TABLE_DATABASE_CHANGE_LOG;
		List<String> descriptions = new ArrayList<String>();

		Connection connection = null;
		try {
			connection = createDBConnection();
			// The table is looked up first so a database without the change log yields an empty
			// list instead of a query error. The upper-case name must match the table name as the
			// database stores it.
			ResultSet tablesRS = connection.getMetaData().getTables(null, null, TABLE_DATABASE_CHANGE_LOG, new String[] {"TABLE"});
			if(tablesRS.next()){
				Statement stmt = connection.createStatement();
				// DISTINCT without ORDER BY leaves row order to the database, so the returned
				// list, and the maps built from it, have no guaranteed order.
				ResultSet rs = stmt.executeQuery(SQL_QUERY_DISTINCT_FILENAMES);
				while (rs.next()) {
					descriptions.add(rs.getString(1));
				}					
			}

			connection.close();

		} catch (Exception e) {
			if (connection != null)
				connection.close();
			throw e;
		}

		return descriptions;
	}
	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the dbType
	 */
	public DBType getDBType() {
		return dbType;
	}

	/**
	 * @param dbType the dbType to set
	 */
	public void setDBType(DBType dbType) {
		this.dbType = dbType;
	}
	
	/**
	 * @return the driver
	 */
	public DriverContext getDriver() {
		return driver;
	}

	/**
	 * @param driver the driver to set
	 */
	protected void setDriver(DriverContext driver) {
		this.driver = driver;
	}

	/**
	 * @return the util
	 */
	public DatabaseUtilities getUtil() {
		return util;
	}

	/**
	 * @param util the util to set
	 */
	public void setUtil(DatabaseUtilities util) {
		this.util = util;
	}

	/** the databae type */
	private DBType dbType;
	
	/** database driver */
	private DriverContext driver;
	
	/** the utility */
	private DatabaseUtilities util;
	
	/** APPLICATION PROPERTIES */
	private Properties properties;
}
