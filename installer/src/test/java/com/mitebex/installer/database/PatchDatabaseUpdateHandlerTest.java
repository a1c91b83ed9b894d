/*
 * Exercises PatchDatabaseUpdateHandler against one SQL Server database, prepared once with an
 * installed 4.0.0 release, a change log holding patch 12 and two mutex tables. Each test writes
 * patch scripts under a temporary folder and points the handler at it through the
 * patch.db.update.base.dir property. It then checks whether the scripts ran, whether the
 * database_update folder was removed and what the change log holds. The mutex.table property picks
 * the lock table, and both properties are cleared after every test. Tests share the database, so
 * rows added by one test stay there for the others.
 */
package com.mitebex.installer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.quartz.PersistentSchedulerManager;
import com.mitebex.apex.dao.AlarmPointDataSource;
import com.mitebex.apex.exceptions.AlarmPointDatabaseException;
import com.mitebex.installer.Servers;
import com.mitebex.installer.support.jdbc.SQLBuilder;
import com.mitebex.installer.support.jdbc.SQLConnection;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class PatchDatabaseUpdateHandlerTest
{
    private static final Servers SERVER = Servers.SQLSERVER;
    private static final int PORT = 1500;
    /**
     * Results take the form changelog/12.xml;changelog/13.xml; with every filename followed by a
     * semicolon.
     */
    private static final String CHANGELOG = "SELECT FILENAME FROM DATABASECHANGELOG ORDER BY FILENAME";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void installedDatabase() throws Exception
    {
        Servers.useNewDataFolder();
        // Creates the database and login, then the tables the handler reads: release history, the
        // change log with patch 12, PATCH_UPDATE_MUTEX with one row and an empty OTHER_MUTEX.
        SERVER.execute(PORT, SQLConnection.ConnectionType.CONNECTION_DBA, SERVER.createDatabaseAndLogin());
        SERVER.execute(PORT, SQLConnection.ConnectionType.CONNECTION_ALARMPOINT,
            "CREATE TABLE RELEASE_HISTORY (DB_VERSION VARCHAR(20), STATUS VARCHAR(20))",
            "INSERT INTO RELEASE_HISTORY VALUES ('4.0.0', 'INSTALLED')",
            "CREATE TABLE DATABASECHANGELOG (ID VARCHAR(40), FILENAME VARCHAR(200))",
            "INSERT INTO DATABASECHANGELOG VALUES ('12', 'changelog/12.xml')",
            "CREATE TABLE PATCH_UPDATE_MUTEX (ID INT)",
            "INSERT INTO PATCH_UPDATE_MUTEX VALUES (1)",
            "CREATE TABLE OTHER_MUTEX (ID INT)");
    }

    @After
    public void clear()
    {
        // Both properties are JVM-wide, so leaving them set would redirect the base folder or the
        // lock table of later tests.
        System.clearProperty("patch.db.update.base.dir");
        System.clearProperty("mutex.table");
    }

    /**
     * Builds a jTDS data source as the application login, and dbPatchVersion is the value
     * shouldPatch weighs against the last applied patch id.
     */
    private AlarmPointDataSource dataSource(int dbPatchVersion)
    {
        AlarmPointDataSource dataSource = new AlarmPointDataSource();
        dataSource.setDriverClassName("net.sourceforge.jtds.jdbc.Driver");
        dataSource.setUrl(SERVER.context(PORT).getConnectString());
        dataSource.setUsername(Servers.LOGIN);
        dataSource.setPassword(Servers.LOGIN_PASSWORD);
        dataSource.setDbPatchVersion(dbPatchVersion);
        return dataSource;
    }

    /** database_update/4.1.x/sqlserver under the base folder, holding the given 1.sql and a finalize.sql. */
    private File updates(String baseDir, String script) throws Exception
    {
        // The property names the base folder; the scripts go under
        // database_update/4.1.x/sqlserver, and the returned folder's removal shows the patches
        // were applied.
        System.setProperty("patch.db.update.base.dir", baseDir);
        Servers.write(folder.getRoot(), "database_update/4.1.x/sqlserver/1.sql", script);
        // finalize.sql marks the release installed after 1.sql has run.
        Servers.write(folder.getRoot(), "database_update/4.1.x/sqlserver/finalize.sql", "UPDATE RELEASE_HISTORY SET STATUS = 'INSTALLED';\n");
        return new File(folder.getRoot(), "database_update");
    }

    @Test
    public void schedulerConstructorSchedulesTheJobAndAppliesThePatches() throws Exception
    {
        Properties quartz = new Properties();
        quartz.setProperty("org.quartz.scheduler.instanceName", "patchTest");
        quartz.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        quartz.setProperty("org.quartz.threadPool.threadCount", "1");
        // A one-thread Quartz scheduler, never started here, is used only to register the job and
        // is shut down at the end.
        Scheduler scheduler = new StdSchedulerFactory(quartz).getScheduler();
        PersistentSchedulerManager manager = new PersistentSchedulerManager(scheduler);
        SchedulableAPEJobs job = SchedulableAPEJobs.DELETE_EXPIRED_SIMPLE_RESPONSE_CHOICES;

        // the base folder may end in a separator
        File updates = updates(folder.getRoot().getPath() + File.separator, "INSERT INTO DATABASECHANGELOG VALUES ('13', 'changelog/13.xml');\n");
        // The scheduler constructor schedules the job and applies 1.sql, which adds patch 13 to
        // the change log, and database_update is then deleted.
        new PatchDatabaseUpdateHandler(dataSource(12), manager).updateDatabase();
        assertNotNull(scheduler.getJobDetail(job.getBeanName(), job.getGroup()));
        assertFalse(updates.exists());
        assertEquals("changelog/12.xml;changelog/13.xml;", SERVER.query(PORT, CHANGELOG));

        // the job is left alone once there, and with no database_update nothing changes
        new PatchDatabaseUpdateHandler(dataSource(12), manager).updateDatabase();
        // A second run finds the job already scheduled and no database_update, so the job still
        // has one trigger and the change log is unchanged.
        assertEquals(1, scheduler.getTriggersOfJob(job.getBeanName(), job.getGroup()).length);
        assertEquals("changelog/12.xml;changelog/13.xml;", SERVER.query(PORT, CHANGELOG));
        scheduler.shutdown();

        // the highest applied patch against the data source's patch version
        assertEquals(13, new PatchDatabaseUpdateHandler(dataSource(12)).findLastAppliedPatchId());
        // With 13 as the last applied id, a patch version of 12 gives false and 13 gives true.
        assertFalse(new PatchDatabaseUpdateHandler(dataSource(12)).shouldPatch());
        assertTrue(new PatchDatabaseUpdateHandler(dataSource(13)).shouldPatch());
    }

    @Test
    public void existingConnectionConstructorPatchesWithTheMutexTableGiven() throws Exception
    {
        String url = SERVER.context(PORT).getConnectString();
        File updates = updates(folder.getRoot().getPath(), "INSERT INTO DATABASECHANGELOG VALUES ('20', 'changelog/20.xml');\n");
        // With a mutex table that does not exist, the update throws and database_update is kept.
        System.setProperty("mutex.table", "NO_SUCH_MUTEX");
        try
        {
            // This constructor takes the URL, the credentials and an already open connection
            // instead of a data source.
            new PatchDatabaseUpdateHandler(url, Servers.LOGIN, Servers.LOGIN_PASSWORD,
                DriverManager.getConnection(url, Servers.LOGIN, Servers.LOGIN_PASSWORD)).updateDatabase();
            fail("no mutex table");
        }
        catch (AlarmPointDatabaseException e)
        {
            assertTrue(updates.exists());
        }

        // OTHER_MUTEX holds no rows, yet naming it is enough for the patch to go through and
        // remove database_update.
        System.setProperty("mutex.table", "OTHER_MUTEX");
        new PatchDatabaseUpdateHandler(url, Servers.LOGIN, Servers.LOGIN_PASSWORD,
            DriverManager.getConnection(url, Servers.LOGIN, Servers.LOGIN_PASSWORD)).updateDatabase();
        assertFalse(updates.exists());
        assertTrue(SERVER.query(PORT, CHANGELOG).contains("changelog/20.xml;"));
    }

    @Test
    public void runDoesNotPassTheMutexAnotherSessionHolds() throws Exception
    {
        String url = SERVER.context(PORT).getConnectString();
        File updates = updates(folder.getRoot().getPath(), "INSERT INTO DATABASECHANGELOG VALUES ('30', 'changelog/30.xml');\n");
        Connection other = DriverManager.getConnection(url, Servers.LOGIN, Servers.LOGIN_PASSWORD);
        // The other session takes the lock inside an open transaction with the vendor's mutex
        // query and holds it until it is closed.
        other.setAutoCommit(false);
        other.createStatement().execute(SQLBuilder.DBType.SQLSERVER.getMutexQuery("PATCH_UPDATE_MUTEX"));
        try
        {
            // While another session holds the mutex the handler throws and leaves the updates in
            // place.
            new PatchDatabaseUpdateHandler(dataSource(12)).updateDatabase();
            fail("the mutex is held");
        }
        catch (AlarmPointDatabaseException e)
        {
            assertTrue(updates.exists());
        }
        finally
        {
            // Closing the other session ends its transaction and frees the lock for later tests.
            other.close();
        }
    }

    @Test
    public void failingScriptLeavesTheUpdatesAndEmptyFolderDoesNothing() throws Exception
    {
        File updates = updates(folder.getRoot().getPath(), "INSERT INTO NO_SUCH_TABLE VALUES (1);\n");
        try
        {
            // 1.sql inserts into a table that does not exist, so the update fails and
            // database_update is kept.
            new PatchDatabaseUpdateHandler(dataSource(12)).updateDatabase();
            fail("the script fails");
        }
        catch (AlarmPointDatabaseException e)
        {
            assertTrue(updates.exists());
        }

        // an empty database_update is not even locked for
        new File(updates, "4.1.x/sqlserver/1.sql").delete();
        // Files go before their folders because File.delete removes only empty directories,
        // leaving database_update empty.
        new File(updates, "4.1.x/sqlserver/finalize.sql").delete();
        new File(updates, "4.1.x/sqlserver").delete();
        new File(updates, "4.1.x").delete();
        // Locking on a missing table would fail, so this quiet run shows an empty database_update
        // is skipped without taking the lock and is left in place.
        System.setProperty("mutex.table", "NO_SUCH_MUTEX");
        new PatchDatabaseUpdateHandler(dataSource(12)).updateDatabase();
        assertTrue(updates.exists());
    }

    @Test
    public void patchIdIsTheNumberOfAChangelogFile() throws Exception
    {
        PatchDatabaseUpdateHandler handler = new PatchDatabaseUpdateHandler(dataSource(12));
        // The id is the number between the folder part and .xml, e.g. changelog/42.xml gives 42,
        // and a name with no folder part throws with the input in its message.
        assertEquals(42, handler.isolatePatchId("changelog/42.xml"));
        try
        {
            handler.isolatePatchId("42.xml");
            fail("no folder before the number");
        }
        catch (IllegalStateException e)
        {
            assertTrue(e.getMessage().contains("42.xml"));
        }
    }
}
