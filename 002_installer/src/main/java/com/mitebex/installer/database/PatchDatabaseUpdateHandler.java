package com.mitebex.installer.database;

import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.mitebex.apex.dao.AlarmPointDataSource;
import com.mitebex.apex.exceptions.AlarmPointDatabaseException;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.utility.StringUtility;
import com.mitebex.installer.support.jdbc.SQLBuilder;
import com.mitebex.installer.support.jdbc.SQLConnection;
import com.mitebex.installer.support.jdbc.SQLPackage;
import com.mitebex.installer.support.jdbc.SQLPackager;
import com.mitebex.installer.support.jdbc.helper.DatabaseReader;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

/**
 * Applies the SQL and XML patch packages found in the database_update directory to the connected
 * database while holding a table mutex, then deletes that directory. Each instance is single use,
 * since updateDatabase always closes the connection.
 */
public class PatchDatabaseUpdateHandler extends FoundationObject {

    private static final String DATABSE_UPDATE_DIR_NAME = "database_update";

    private static final String USER_DIR="user.dir";

    private static final String PATCH_DB_UPDATE_BASE_DIR = "patch.db.update.base.dir";

    private static final String FILE_SEPARATOR = "file.separator";

    private static final String MUTEX_TABLE = "PATCH_UPDATE_MUTEX";

    private static final String UPDATE_PATH = "4.1.x";

    private SQLBuilder.DBType dbType;

    private Connection connection;

    private Logger logger = Logger.getLogger(this.getClass());

    private Properties properties;

    private DatabaseReader dbReader;
    
    private final PersistentSchedulerManager persistentScheduleManager;
    
    private boolean byPassScheduleChecks = false;

/**
 * Constructor for the Database Update Handler.
 * @param alarmPointDataSource the  AlarmPoint data source
 */

    public PatchDatabaseUpdateHandler(AlarmPointDataSource alarmPointDataSource) {
    	// No scheduler manager is given, so updateDatabase must skip the job check, which would
    	// otherwise dereference this null manager.
    	persistentScheduleManager = null;
    	byPassScheduleChecks = true;
        try {
            this.connection = alarmPointDataSource.getConnection();
            // Autocommit is off, so the lock taken by the mutex query stays in the open
            // transaction until updateDatabase closes the connection.
            this.connection.setAutoCommit(false);
            // dbType must be set before addConnectionSpecificProperties, which branches on it and
            // throws for any other DBMS.
            this.dbType = getDBType(this.connection);

            Properties properties = new Properties();
            addConnectionSpecificProperties(alarmPointDataSource, properties);
            addPatchSpecificProperties(properties);
            this.properties = properties;

            this.dbReader = new DatabaseReader(this.dbType, properties, true);
        } catch (Exception ex) {
                                // On any setup failure the connection is closed and the cause is
                                // rethrown wrapped. A failing close is ignored so the original
                                // cause is the one reported.
                                logWarn(LogMessages.DATABASE_UPDATE_FAILED, new Object[] { ex });
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (SQLException sqle) {}
            }
            throw new AlarmPointDatabaseException(ex);
        }
    }
    
    /**
     * With a scheduler manager the bypass flag stays false, and updateDatabase makes sure the
     * expired-choices job is scheduled before patching.
     */
    public PatchDatabaseUpdateHandler(AlarmPointDataSource alarmPointDataSource, PersistentSchedulerManager schedulerManager) {
    	persistentScheduleManager = schedulerManager;
        try {
            this.connection = alarmPointDataSource.getConnection();
            this.connection.setAutoCommit(false);
            this.dbType = getDBType(this.connection);

            Properties properties = new Properties();
            addConnectionSpecificProperties(alarmPointDataSource, properties);
            addPatchSpecificProperties(properties);
            this.properties = properties;

            this.dbReader = new DatabaseReader(this.dbType, properties, true);
        } catch (Exception ex) {
                                logWarn(LogMessages.DATABASE_UPDATE_FAILED, new Object[] { ex });
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (SQLException sqle) {}
            }
            throw new AlarmPointDatabaseException(ex);
        }
    }
    
    /**
     * Constructor for the Database Update Handler.
     * @param url the  database URL
     * @param username the database username loginName
     * @param password the database password loginPassword
     * @param connection the live connection
     */
    public PatchDatabaseUpdateHandler(String url, String username, 
    		String password, Connection connection) {
    	persistentScheduleManager = null;
    	byPassScheduleChecks = true;
        try {
            // The caller's connection is taken over: it is switched to manual commit and is closed
            // here on failure or at the end of updateDatabase.
            this.connection = connection;
            this.connection.setAutoCommit(false);
            this.dbType = getDBType(this.connection);
            Properties properties = new Properties();
            addConnectionSpecificProperties(url, username, password, properties);
            addPatchSpecificProperties(properties);
            this.properties = properties;
            this.dbReader = new DatabaseReader(this.dbType, properties, false);
        } catch (Exception ex) {
            logWarn(LogMessages.DATABASE_UPDATE_FAILED, new Object[] { ex });
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (SQLException sqle) {}
            }
            throw new AlarmPointDatabaseException(ex);
        }
    }

    public List<SQLPackage> buildPackages() throws Exception {
        SQLPackager packager = new SQLPackager(this.dbType, this.properties, getDatabaseReader());
        SQLPackage packages[] = packager.buildPackages();
        return new ArrayList<>(Arrays.asList(packages));
    }

    public Properties addConnectionSpecificProperties(AlarmPointDataSource dataSource, Properties properties) {
        String url = dataSource.getUrl();
        String username = dataSource.getUsername();
        String password = dataSource.getPassword();
        return addConnectionSpecificProperties(url, username, password, properties);
    }
    
    /**
     * For every supported DBMS the login username doubles as the database name. The DBA user and
     * password are always blank, and SQLConnection in updateDatabase receives them that way.
     */
    public Properties addConnectionSpecificProperties(String url, String username,
    		String password, Properties properties) {
        properties.setProperty("jdbc.url", url);
        if (this.dbType == SQLBuilder.DBType.ORACLE) {
            properties.setProperty("oracle.database.name", username);
        } else if (this.dbType == SQLBuilder.DBType.SQLSERVER) {
            properties.setProperty("sqlserver.database.name", username);
        } else if (this.dbType == SQLBuilder.DBType.DB2) {
            properties.setProperty("db2.database.name", username);
        } else {
            throw new AlarmPointDatabaseException(LogMessages.UNKNOWN_DBMS.getLogMessage());
        }
        String prefix = this.dbType.getPrefix();
        properties.setProperty(prefix + ".dba.user", "");
        properties.setProperty(prefix + ".dba.password", "");
        properties.setProperty(prefix + ".login.user", username);
        properties.setProperty(prefix + ".login.password", password);
        return properties;
    }

    public Properties addPatchSpecificProperties(Properties properties) {
        properties.setProperty("database.patch", "true");
        properties.setProperty("database.upgrade", "false");
        properties.setProperty("accepted.extensions", "sql,xml");
        // A non-empty version.path system property replaces the default 4.1.x.
        String versionPath = System.getProperty("version.path");
        if(!StringUtility.isEmptyString(versionPath)) {
            properties.setProperty("version.path", versionPath);
        }
        else {
            properties.setProperty("version.path", UPDATE_PATH);
        }
        properties.setProperty("conditional.updates", "");
        properties.setProperty("installer.sql.path", getDatabaseUpdateDirectory());
        return properties;
    }

    public void updateDatabase() {
        try {
        	if (!byPassScheduleChecks) {
        		// Cron fields: second 0 of every minute.
        		this.verifyDeleteExpiredSimpleResponseChoicesJob(SchedulableAPEJobs.DELETE_EXPIRED_SIMPLE_RESPONSE_CHOICES, "0 * * * * ?");
        	}
            String folderName = getDatabaseUpdateDirectory();
            File updateFolder = new File(folderName);
            // isDirectory is checked first so list() is never called on a missing path, where it
            // would return null. A missing or empty folder ends the run before the mutex is taken,
            // and the connection is still closed in finally.
            if (!updateFolder.isDirectory() || updateFolder.list().length < 1) {
                return;
            }
            // The mutex is held across package building and processing.
            this.acquireMutex(this.dbType, this.connection);
            List<SQLPackage> packageList = buildPackages();
            SQLPackage[] packages = new SQLPackage[packageList.size()];
            packageList.toArray(packages);

            String prefix = this.dbType.getPrefix();
            SQLConnection.ConnectionType connectionType = SQLConnection.ConnectionType.CONNECTION_ALARMPOINT;
            SQLConnection connection = new SQLConnection(this.dbReader.getDriver(), this.properties.getProperty(prefix + ".dba.user"), this.properties
                    .getProperty(prefix + ".dba.password"), this.properties.getProperty(prefix + ".login.user"), this.properties.getProperty(prefix
                    + ".login.password"), connectionType);

            SQLBuilder sb = new SQLBuilder();
            sb.processPackages(connection, packages, this.logger, true);
            // The folder is removed only after every package processed without an exception, so a
            // failed run leaves the update files in place.
            if (delete(updateFolder)) {
                logWarn(LogMessages.DATABASE_UPDATE_FILE_DELETED, new Object[]{});
            } else {
                // delete throws IOException rather than returning false when something cannot be
                // removed. That exception lands in the catch and reports the whole update as
                // failed, even though the packages were already applied.
                logWarn(LogMessages.DATABASE_UPDATE_FILE_DELETE_FAILED, new Object[]{});
            } 
        } catch(Exception ex) {
            logWarn(LogMessages.DATABASE_UPDATE_FAILED, new Object[] { ex });
            throw new AlarmPointDatabaseException(ex);
        }
        finally {
            // Runs on every path, including the early return, so MUTEX_RELEASED is logged even
            // when no mutex was acquired.
            if ((this.connection != null)) {
                try {
                    this.connection.close();
                } catch (SQLException sqle) {}
                logWarn(LogMessages.MUTEX_RELEASED, new Object[] {});
            }            
        }
    }
    
    /**
	 * Checks to see if the job has been created and schedules it if not.
	 * @param type  - enum type of the job
	 * @param cronTrigger  - the cron trigger for the given job
	 * @throws SchedulerException
	 * @throws ParseException
	 */
	private void verifyDeleteExpiredSimpleResponseChoicesJob(SchedulableAPEJobs type, String cronTrigger) 
		throws ParseException, SchedulerException {

		String jobName = type.getBeanName();
		String groupName = type.getGroup();

		// Check to see if the job has already been created
		if (null == persistentScheduleManager.getJobDetail(jobName, groupName)) {
				
			JobDetail detail = new org.quartz.JobDetail(jobName, groupName, type.getJobClass());
			detail.setRequestsRecovery(false);

			// Set the data the job will need during execution
			detail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), jobName);

			CronTrigger trigger = new CronTrigger("DeleteExpiredSimpleResonseChoicesJobTrigger", groupName, cronTrigger);
			trigger.setJobName(jobName);
			trigger.setJobGroup(groupName);
			// Fires missed while the scheduler was down are skipped rather than run on startup.
			trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			// The trigger shares the job's data map, so the BEAN_NAME entry is also visible
			// through the trigger.
			trigger.setJobDataMap(detail.getJobDataMap());

			// Schedule the new job
			persistentScheduleManager.scheduleNewJob(detail, trigger);
		}
	}    

    private void acquireMutex(SQLBuilder.DBType dbType, Connection connection) throws SQLException {
        logWarn(LogMessages.MUTEX_ACQUIRING, new Object[] {});
        String mutexTable = MUTEX_TABLE;
        // A non-empty mutex.table system property replaces PATCH_UPDATE_MUTEX.
        String mutexTableOverride = System.getProperties().getProperty("mutex.table");
        if ((mutexTableOverride != null) && (mutexTableOverride.length() > 0)) {
            mutexTable = mutexTableOverride;
            logWarn(LogMessages.MUTEX_OVERRIDE, new Object[] { mutexTable });
        }
        connection.createStatement().execute(dbType.getMutexQuery(mutexTable));
        logWarn(LogMessages.MUTEX_ACQUIRED, new Object[] {});
    }

    private SQLBuilder.DBType getDBType(Connection connection) throws SQLException {
        String productName = connection.getMetaData().getDatabaseProductName();
        // Matching uses contains and the first hit wins, checked in the order DB2, Oracle, SQL
        // Server.
        if (productName.contains(SQLBuilder.DBType.DB2.getProductName())) {
            return SQLBuilder.DBType.DB2;
        }
        if (productName.contains(SQLBuilder.DBType.ORACLE.getProductName())) {
            return SQLBuilder.DBType.ORACLE;
        }
        if (productName.contains(SQLBuilder.DBType.SQLSERVER.getProductName())) {
            return SQLBuilder.DBType.SQLSERVER;
        } else {
            throw new RuntimeException(LogMessages.UNKNOWN_DBMS.getLogMessage());
        }
    }

    /**
     * Example: patch.db.update.base.dir "/opt/app/" with separator "/" gives
     * "/opt/app/database_update/". One trailing slash or backslash is dropped and the result
     * always ends with the separator. Without the property, user.dir is the base.
     */
    private String getDatabaseUpdateDirectory() {
        StringBuffer buffer = new StringBuffer();
        String fileSeparator = System.getProperty(FILE_SEPARATOR);
        String explicitBaseDir = System.getProperty(PATCH_DB_UPDATE_BASE_DIR);
        String dir = new String();
        if(!StringUtility.isEmptyString(explicitBaseDir)) {
            dir = explicitBaseDir;
        }
        else {
            dir = System.getProperty(USER_DIR);
        }
        if (dir.endsWith("\\") || dir.endsWith("/")) {
            buffer.append(dir.substring(0, dir.length() - 1));
        }
        else {
            buffer.append(dir);
        }
        buffer.append(fileSeparator);
        buffer.append(DATABSE_UPDATE_DIR_NAME);
        buffer.append(fileSeparator);
        return buffer.toString();
    }

    /**
     * Returns false when the path does not exist and true once it is removed. Directories are
     * emptied depth-first, because a directory must be empty before it can be deleted. Any entry
     * that cannot be removed aborts with IOException.
     */
    public boolean delete(File path) throws IOException {
        if(!path.exists()) {
            return false;
        }
        else if (path.isFile()) {
            if (path.delete()) {
                return true;
            }
            else {
                logWarn(LogMessages.CANNOT_DELETE_FOLDER, new Object[] {path.getAbsolutePath()});
                throw new IOException(MessageFormat.format(LogMessages.CANNOT_DELETE_FOLDER.getLogMessage(), path.getAbsolutePath()));
            }
        }
        else {
            for(File file : path.listFiles()) {
                this.delete(file);
            }
            if (path.delete()) {
                return true;
            }
            else {
                logWarn(LogMessages.CANNOT_DELETE_FOLDER, new Object[] {path.getAbsolutePath()});
                throw new IOException(MessageFormat.format(LogMessages.CANNOT_DELETE_FOLDER.getLogMessage(), path.getAbsolutePath()));
            }
        }
    }

    private DatabaseReader getDatabaseReader() throws Exception {
        if (this.dbReader == null) {
            // Every constructor that returns normally has already set the reader, so this fallback
            // is reached only if the field is cleared.
            this.dbReader = new DatabaseReader(this.dbType, properties);
        }
        return this.dbReader;
    }
}
