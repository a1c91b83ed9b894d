/*
 * Applies SQL patch scripts from a database_update directory to the application database, then
 * deletes them. Constructors detect the DBMS from connection metadata, then fill one Properties
 * set and build a DatabaseReader from it. updateDatabase may first make sure a quartz job is
 * scheduled, stops when the directory is missing or empty, runs the DBMS's mutex statement on a
 * connection, then packages the scripts with SQLPackager and runs them with SQLBuilder.
 * shouldPatch compares the highest patch id in DATABASECHANGELOG with the data source's patch
 * version. Both findLastAppliedPatchId and updateDatabase reassign and close the connection field.
 */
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;

public class PatchDatabaseUpdateHandler extends FoundationObject {

    private static final String DATABASE_UPDATE_DIR_NAME = "database_update";
    private static final String USER_DIR = "user.dir";
    private static final String PATCH_DB_UPDATE_BASE_DIR = "patch.db.update.base.dir";
    private static final String FILE_SEPARATOR = "file.separator";
    /**
     * Default mutex table name, replaced by the mutex.table system property when that property is
     * set and non-empty.
     */
    private static final String MUTEX_TABLE = "PATCH_UPDATE_MUTEX";
    /**
     * Fallback for the version.path property when the system property of that name is unset or
     * empty.
     */
    private static final String UPDATE_PATH = "4.1.x";


    private SQLBuilder.DBType dbType;
    /**
     * Shared by the constructors, findLastAppliedPatchId and updateDatabase, each of which may
     * replace it and close it, so no later call can rely on it still being open.
     */
    private Connection connection;
    private Logger logger = Logger.getLogger(this.getClass());
    private Properties properties;
    private DatabaseReader dbReader;
    /**
     * Null exactly when byPassScheduleChecks is true, so updateDatabase calls the scheduler only
     * when a manager was given.
     */
    private final PersistentSchedulerManager persistentScheduleManager;
    private boolean byPassScheduleChecks = false;
    private AlarmPointDataSource alarmPointDataSource;

    public static final String DATABASECHANGELOG_QUERY = "SELECT FILENAME FROM DATABASECHANGELOG";
    /**
     * Captures the digits between the last '/' and the trailing xml, so
     * 'changelog/patches/1234.xml' gives 1234, and a name with no '/' does not match.
     */
    public static final String DATABASECHANGELOG_FILENAME_REGEX = ".*/(\\d+).xml";
    public static final Pattern PATCH_VERSION_PATTERN = Pattern.compile(DATABASECHANGELOG_FILENAME_REGEX);


    /**
     * Builds a handler without a scheduler manager; the scheduler checks are bypassed.
     */
    public PatchDatabaseUpdateHandler(AlarmPointDataSource ds) {
        this.persistentScheduleManager = null;
        byPassScheduleChecks = true;
        alarmPointDataSource = ds;

        try {
            connection = ds.getConnection();
            connection.setAutoCommit(false);
            // dbType must be set before addConnectionSpecificProperties runs, because that method
            // picks the database-name key from it and throws UNKNOWN_DBMS when it is null.
            this.dbType = getDBType(connection);
            Properties props = new Properties();
            addConnectionSpecificProperties(ds, props);
            addPatchSpecificProperties(props);
            this.properties = props;
            this.dbReader = new DatabaseReader(this.dbType, props, true);
            // the connection only named the database: updateDatabase and findLastAppliedPatchId open their own
            connection.close();
        } catch (Exception e) {
            // Any failure, including an unrecognised DBMS, closes the connection and is rethrown
            // wrapped, so no half-built handler is returned.
            logWarn(LogMessages.DATABASE_UPDATE_FAILED, e);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e2) {
                }
            }
            throw new AlarmPointDatabaseException(e);
        }
    }

    /**
     * Builds a handler that verifies the scheduled jobs through the given scheduler manager.
     */
    public PatchDatabaseUpdateHandler(AlarmPointDataSource ds, PersistentSchedulerManager pscheduleManager) {
        // byPassScheduleChecks keeps its false default here, so updateDatabase will call the
        // scheduler through pscheduleManager.
        this.persistentScheduleManager = pscheduleManager;
        alarmPointDataSource = ds;
        try {
            connection = ds.getConnection();
            connection.setAutoCommit(false);
            this.dbType = getDBType(connection);
            Properties props = new Properties();
            addConnectionSpecificProperties(ds, props);
            addPatchSpecificProperties(props);
            this.properties = props;
            this.dbReader = new DatabaseReader(this.dbType, props, true);
            // the connection only named the database: updateDatabase and findLastAppliedPatchId open their own
            connection.close();
        } catch (Exception e) {
            logWarn(LogMessages.DATABASE_UPDATE_FAILED, e);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e2) {
                }
            }
            throw new AlarmPointDatabaseException(e);
        }
    }


    /**
     * Builds a handler on an existing connection without a data source; the scheduler checks are bypassed.
     */
    public PatchDatabaseUpdateHandler(String jdbcUrl, String uid, String pwd, Connection connection) {
        this.persistentScheduleManager = null;
        byPassScheduleChecks = true;

        try {


            // The caller's connection stays open after construction, and updateDatabase keeps
            // using it when no data source has been set.
            this.connection = connection;
            this.connection.setAutoCommit(false);
            this.dbType = getDBType(connection);

            Properties props = new Properties();
            addConnectionSpecificProperties(jdbcUrl, uid, pwd, props);
            addPatchSpecificProperties(props);
            this.properties = props;
            this.dbReader = new DatabaseReader(this.dbType, props, false);

        } catch (Exception e) {
            logWarn(LogMessages.DATABASE_UPDATE_FAILED, e);
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (SQLException e2) {
                }
            }
            throw new AlarmPointDatabaseException(e);
        }
    }


    public List<SQLPackage> buildPackages() throws Exception {

        // The packager reads the patch properties, including installer.sql.path and version.path
        // set by addPatchSpecificProperties.
        SQLPackager sp = new SQLPackager(dbType, properties, getDatabaseReader());

        // Copied into an ArrayList so callers get a resizable list rather than a fixed-size view
        // of the array.
        return new ArrayList<SQLPackage>(Arrays.asList(sp.buildPackages()));
    }

    public Properties addConnectionSpecificProperties(AlarmPointDataSource ds, Properties props) {
        return this.addConnectionSpecificProperties(ds.getUrl(), ds.getUsername(), ds.getPassword(), props);
    }

    /**
     * Requires dbType to be set. The user id doubles as the DBMS-specific database name, and the
     * DBA user and password are set to empty strings, which updateDatabase later passes to
     * SQLConnection.
     */
    public Properties addConnectionSpecificProperties(String jdbcUrl, String db_uid, String db_pwd, Properties props) {

        props.setProperty("jdbc.url", jdbcUrl);
        if (dbType == SQLBuilder.DBType.ORACLE) {
            props.setProperty("oracle.database.name", db_uid);
        } else if (dbType == SQLBuilder.DBType.SQLSERVER) {
            props.setProperty("sqlserver.database.name", db_uid);
        } else if (dbType == SQLBuilder.DBType.DB2) {
            props.setProperty("db2.database.name", db_uid);
        } else {
            throw new AlarmPointDatabaseException(LogMessages.UNKNOWN_DBMS.getLogMessage());
        }
        String prefix = dbType.getPrefix();

        props.setProperty(prefix + ".dba.user", "");
        props.setProperty(prefix + ".dba.password", "");
        props.setProperty(prefix + ".login.user", db_uid);
        props.setProperty(prefix + ".login.password", db_pwd);

        return props;
    }

    public Properties addPatchSpecificProperties(Properties props) {
        props.setProperty("database.patch", "true");
        props.setProperty("database.upgrade", "false");
        props.setProperty("accepted.extensions", "sql,xml");


        String versionPath = System.getProperty("version.path");
        // An unset or empty version.path system property falls back to UPDATE_PATH.
        if (!StringUtility.isEmptyString(versionPath)) {
            props.setProperty("version.path", versionPath);
        } else {
            props.setProperty("version.path", UPDATE_PATH);
        }
        props.setProperty("conditional.updates", "");
        // This is the same database_update directory that updateDatabase checks and later deletes.
        props.setProperty("installer.sql.path", getDatabaseUpdateDirectory());
        return props;
    }

    public boolean shouldPatch() {
        int lastPatchId = findLastAppliedPatchId();
        int dbPatchVersion = getDbPatchVersion();
        // True unless the last applied id exceeds the stored version: last 7 with version 7 gives
        // true, and last 8 with version 7 gives false. An empty table or a failed query makes the
        // last id 0.
        return !(lastPatchId > dbPatchVersion);
    }

    public int getDbPatchVersion() {
        return getAlarmPointDataSource().getConnectionInfo().getDbPatchVersion();
    }


    /**
     * Reads every FILENAME in DATABASECHANGELOG on a new data-source connection and returns the
     * largest patch id among them.
     */
    public int findLastAppliedPatchId() {

        // Stays 0 when the table has no rows or the query fails with SQLException.
        int ret = 0;

        try {
            List<Integer> appliedPatchIds = new ArrayList<Integer>();
            connection = getAlarmPointDataSource().getConnection();
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(DATABASECHANGELOG_QUERY);
            while (rs.next()) {
                String filename = rs.getString(1);
                // A filename that does not match the pattern throws IllegalStateException, which
                // is not caught here; the finally block still closes the connection.
                int patchId = isolatePatchId(filename);
                appliedPatchIds.add(patchId);
            }
            if (!appliedPatchIds.isEmpty()) {
                ret = Collections.max(appliedPatchIds);
            }
        } catch (SQLException e) {
            // A failed query is logged and not rethrown, so callers see 0.
            logError(LogMessages.DATABASE_PATCH_VERSION_QUERY_FAILED, e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
            }
        }
        return ret;
    }


    public int isolatePatchId(String fileName) {
        final Matcher matcher = PATCH_VERSION_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            // A digit run too large for an int throws NumberFormatException.
            return Integer.valueOf(matcher.group(1));
        } else {
            throw new IllegalStateException("Couldn't match regex: " + DATABASECHANGELOG_FILENAME_REGEX + " on patch file name: " + fileName);
        }
    }

    public void updateDatabase() {
        try {

            if (!byPassScheduleChecks) {
                //Verify that the job exists on the quartz scheduler.
                verifyDeleteExpiredSimpleResponseChoicesJob(SchedulableAPEJobs.DELETE_EXPIRED_SIMPLE_RESPONSE_CHOICES, "0 * * * * ?");
            }

            //The scripts are located under the database_update directory.
            //If this directory does not exist or has no files then just return
            String updateDirectory = getDatabaseUpdateDirectory();
            File updateDir = new File(updateDirectory);

            // isDirectory is tested first, so list() runs only on a directory. An absent path or
            // an empty directory ends the call, and the finally block still runs.
            if (!(updateDir.isDirectory() && updateDir.list().length >= 1)) {
                return;
            }

            //Create the connection to the database; without a data source the given connection is used.
            if (getAlarmPointDataSource() != null) {
                connection = getAlarmPointDataSource().getConnection();
                connection.setAutoCommit(false);
                // dbType is detected again from the new connection before acquireMutex and the
                // prefix lookup use it.
                dbType = getDBType(connection);
            }

            //Acquire the mutex table.
            acquireMutex(dbType, connection);

            //Build up all the objects to be run.
            List<SQLPackage> pkgs = buildPackages();


            //Create the connection object and process all the packages with it
            SQLPackage[] packages = new SQLPackage[pkgs.size()];
            pkgs.toArray(packages);
            // The prefix selects which credential properties written by
            // addConnectionSpecificProperties are passed to SQLConnection.
            String prefix = dbType.getPrefix();

            SQLConnection.ConnectionType connType = SQLConnection.ConnectionType.CONNECTION_ALARMPOINT;

            SQLConnection sqlCon = new SQLConnection(dbReader.getDriver(),
                    properties.getProperty(prefix + ".dba.user"),
                    properties.getProperty(prefix + ".dba.password"),
                    properties.getProperty(prefix + ".login.user"),
                    properties.getProperty(prefix + ".login.password"),
                    connType);

            SQLBuilder sb = new SQLBuilder();
            sb.processPackages(sqlCon, packages, logger, true);
            // The scripts are removed only after processPackages returns. An exception from it
            // skips the deletion and leaves the scripts in place.
            if (delete(updateDir)) {
                logWarn(LogMessages.DATABASE_UPDATE_FILE_DELETED);
            } else {
                // Reached only when updateDir no longer exists, because delete throws IOException
                // instead of returning false when a removal fails.
                logWarn(LogMessages.DATABASE_UPDATE_FILE_DELETE_FAILED);
            }
        } catch (final Exception e) {
            // Every failure, including an IOException from delete, is logged and rethrown wrapped
            // in AlarmPointDatabaseException.
            logWarn(LogMessages.DATABASE_UPDATE_FAILED, e);
            throw new AlarmPointDatabaseException(e);
        } finally {
            // Runs on every exit, including the early return, so the field is closed and
            // MUTEX_RELEASED is logged whenever the field is non-null.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException se) {
                }
                logWarn(LogMessages.MUTEX_RELEASED);
            }
        }
    }

    /**
     * Schedules the job only when no job detail exists under its bean name and group, so repeated
     * calls add no duplicates. The expression '0 * * * * ?' fires at second 0 of every minute.
     */
    private void verifyDeleteExpiredSimpleResponseChoicesJob(SchedulableAPEJobs scheduledJobType, String cronExpression) throws ParseException, SchedulerException {
        final String name = scheduledJobType.getBeanName();
        final String group = scheduledJobType.getGroup();
        if (persistentScheduleManager.getJobDetail(name, group) == null) {
            JobDetail detail = new JobDetail(name, group, scheduledJobType.getJobClass());
            detail.setRequestsRecovery(false);
            // The bean name goes into the job data map, which the trigger is also given.
            detail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), name);
            CronTrigger trigger = new CronTrigger("DeleteExpiredSimpleResonseChoicesJobTrigger", group, cronExpression);
            trigger.setJobName(name);
            trigger.setJobGroup(group);
            // Missed firings are skipped and the trigger waits for its next scheduled time.
            trigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
            trigger.setJobDataMap(detail.getJobDataMap());
            persistentScheduleManager.scheduleNewJob(detail, trigger);
        }
    }


    /**
     * The connection has auto-commit off, so the mutex statement is not committed here. The
     * statement text comes from dbType for the chosen table name.
     */
    private void acquireMutex(SQLBuilder.DBType dbType, Connection connection) throws SQLException {

        logWarn(LogMessages.MUTEX_ACQUIRING);
        String mutexName = MUTEX_TABLE;
        String mutexOverride = System.getProperties().getProperty("mutex.table");
        if ((mutexOverride != null) && (mutexOverride.length() > 0)) {
            mutexName = mutexOverride;
            logWarn(LogMessages.MUTEX_OVERRIDE, mutexName);
        }
        Statement statement = connection.createStatement();
        statement.execute(dbType.getMutexQuery(mutexName));
        logWarn(LogMessages.MUTEX_ACQUIRED);
    }

    /**
     * Matches by substring of the metadata product name, checked in the order DB2, Oracle, SQL
     * Server, and the first match wins. Anything else throws, which the constructors wrap in
     * AlarmPointDatabaseException.
     */
    private SQLBuilder.DBType getDBType(Connection connection) throws SQLException {
        SQLBuilder.DBType retval = null;
        String productName = connection.getMetaData().getDatabaseProductName();


        if (productName.contains(SQLBuilder.DBType.DB2.getProductName())) {
            retval = SQLBuilder.DBType.DB2;
        } else if (productName.contains(SQLBuilder.DBType.ORACLE.getProductName())) {
            retval = SQLBuilder.DBType.ORACLE;
        } else if (productName.contains(SQLBuilder.DBType.SQLSERVER.getProductName())) {
            retval = SQLBuilder.DBType.SQLSERVER;
        } else {
            throw new RuntimeException(LogMessages.UNKNOWN_DBMS.getLogMessage());
        }

        return retval;
    }


    /**
     * Get the path to the database update files.
     * Base directory can either be the User's current working directory
     * or a more proper system property called "patch.db.update.base.dir".
     * which points to the base directory fo the scripts.
     *
     * @return the update directory path, ending with a file separator
     */

    private String getDatabaseUpdateDirectory() {
        // Create base directory
        StringBuffer basePath = new StringBuffer();

        String fileSeparator = System.getProperty(FILE_SEPARATOR);
        String basePathSystemProperty = System.getProperty(PATCH_DB_UPDATE_BASE_DIR);
        String basePathSystemPropertyOrUserDir = new String();
        if (!StringUtility.isEmptyString(basePathSystemProperty)) {
            basePathSystemPropertyOrUserDir = basePathSystemProperty;
        } else {
            // user.dir is the JVM's working directory.
            basePathSystemPropertyOrUserDir = System.getProperty(USER_DIR);
        }
        // Only one trailing '/' or '\' is dropped before the separator is added. With base
        // '/opt/app/' and separator '/', the result is '/opt/app/database_update/'.
        if (basePathSystemPropertyOrUserDir.endsWith("\\") || basePathSystemPropertyOrUserDir.endsWith("/")) {
            basePath.append(basePathSystemPropertyOrUserDir.substring(0, basePathSystemPropertyOrUserDir.length() - 1));
        } else {
            basePath.append(basePathSystemPropertyOrUserDir);
        }
        basePath.append(fileSeparator);
        // Append directory name
        basePath.append(DATABASE_UPDATE_DIR_NAME);
        // Append last file separator
        basePath.append(fileSeparator);

        return basePath.toString();
    }

    /**
     * Deletes a file, or a directory after recursively deleting its contents. Returns false only
     * when the path does not exist, and throws IOException at the first entry that cannot be
     * removed, leaving the rest in place.
     */
    public boolean delete(File path) throws IOException {
        if (!path.exists()) {
            return false;
        }
        if (path.isFile()) {
            if (!path.delete()) {
                logWarn(LogMessages.CANNOT_DELETE_FOLDER, path.getAbsolutePath());
                throw new IOException(MessageFormat.format(LogMessages.CANNOT_DELETE_FOLDER.getLogMessage(), path.getAbsolutePath()));
            }
            return true;
        }
        // The recursive calls' return values are ignored, but a failure still surfaces through the
        // IOException it throws. Children always go before their parent, so for dir holding
        // sub/b.xml, b.xml and sub are removed before dir.
        for (final File file : path.listFiles()) {
            delete(file);
        }
        if (!path.delete()) {
            logWarn(LogMessages.CANNOT_DELETE_FOLDER, path.getAbsolutePath());
            throw new IOException(MessageFormat.format(LogMessages.CANNOT_DELETE_FOLDER.getLogMessage(), path.getAbsolutePath()));
        }
        return true;
    }


    /**
     * Returns the reader that each constructor builds, and falls back to the two-argument
     * DatabaseReader constructor only when the field is null.
     */
    private DatabaseReader getDatabaseReader() throws Exception {
        if (dbReader == null) {
            dbReader = new DatabaseReader(dbType, properties);
        }

        return dbReader;
    }

    public AlarmPointDataSource getAlarmPointDataSource() {
        return alarmPointDataSource;
    }

    /**
     * Changing the data source changes where updateDatabase and findLastAppliedPatchId open
     * connections and where getDbPatchVersion reads from.
     */
    public void setAlarmPointDataSource(AlarmPointDataSource alarmPointDataSource) {
        this.alarmPointDataSource = alarmPointDataSource;
    }

}
