/*
 * Runs one long scenario against each of three database vendors, walking a fresh schema through
 * every installed state that DatabaseUtilities reports. Each step changes the database through the
 * DBA or the application login and then asserts what checkInstalledState returns, so the steps
 * depend on one another and must run in order. Later steps read version, status and indexes back
 * from the release history built earlier. They then check the DBMS version gate, the change log
 * lookup and the data file check.
 */
package com.mitebex.installer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.installer.Servers;
import com.mitebex.installer.database.DatabaseUtilities.InstalledState;
import com.mitebex.installer.support.jdbc.SQLConnection;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class DatabaseUtilitiesTest
{
    /**
     * The parameterized runner makes one instance per row, naming each run after its vendor.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> vendors()
    {
        return Arrays.asList(new Object[][] { { Servers.SQLSERVER }, { Servers.ORACLE }, { Servers.DB2 } });
    }

    private final Servers server;
    private final int port;

    public DatabaseUtilitiesTest(Servers server)
    {
        this.server = server;
        // Each vendor gets its own port from its ordinal, e.g. ordinal 1 gives 1301, so the three
        // runs never use the same server.
        this.port = 1300 + server.ordinal();
    }

    /**
     * Runs once for the whole class, before any vendor's test.
     */
    @BeforeClass
    public static void servers() throws Exception
    {
        Servers.useNewDataFolder();
    }

    private void login(String... statements) throws Exception
    {
        // Runs statements over the application login connection, not the DBA one used to create
        // the database and login.
        server.execute(port, SQLConnection.ConnectionType.CONNECTION_ALARMPOINT, statements);
    }

    @Test
    public void connectionsAndEachInstalledStateInTurn() throws Exception
    {
        DatabaseUtilities utilities = server.utilities(port, Servers.LOGIN_PASSWORD);
        assertTrue(utilities.testConnection());
        // Before anything is created the connection test passes but no database exists, the first
        // state.
        assertEquals(InstalledState.NoDatabase, utilities.checkInstalledState("4.0.0"));

        // The first statement creates the database and the rest create the login, so running only
        // create[0] gives NoUser.
        String[] create = server.createDatabaseAndLogin();
        server.execute(port, SQLConnection.ConnectionType.CONNECTION_DBA, create[0]);
        assertEquals(InstalledState.NoUser, utilities.checkInstalledState("4.0.0"));

        server.execute(port, SQLConnection.ConnectionType.CONNECTION_DBA, Arrays.copyOfRange(create, 1, create.length));
        assertTrue(utilities.testConnection(false));
        // A wrong password fails the connection test and keeps the cause for getLastException.
        DatabaseUtilities wrongPassword = server.utilities(port, "wrong");
        assertFalse(wrongPassword.testConnection(false));
        assertNotNull(wrongPassword.getLastException());
        // An empty database with a working login is NoContent, and any unrelated table then makes
        // it NonStandardContent.
        assertEquals(InstalledState.NoContent, utilities.checkInstalledState("4.0.0"));

        login("CREATE TABLE OTHER (ID INT)");
        assertEquals(InstalledState.NonStandardContent, utilities.checkInstalledState("4.0.0"));

        // a failed version makes the install invalid, even while an upgrade is in progress
        login("CREATE TABLE RELEASE_HISTORY (DB_VERSION VARCHAR(20), STATUS VARCHAR(20), CURRENT_PKG INT, CURRENT_STMT INT)",
              "INSERT INTO RELEASE_HISTORY VALUES ('4.0.0', 'FAILED', 0, 0)",
              "INSERT INTO RELEASE_HISTORY VALUES ('4.1.0', 'IN-PROGRESS', 2, 7)");
        assertEquals(InstalledState.InvalidInstall, utilities.checkInstalledState("4.0.0"));

        login("UPDATE RELEASE_HISTORY SET STATUS = 'INSTALLED' WHERE DB_VERSION = '4.0.0'");
        // Once 4.0.0 is INSTALLED, the in-progress 4.1.0 row makes the state PartiallyUpgraded.
        assertEquals(InstalledState.PartiallyUpgraded, utilities.checkInstalledState("4.0.0"));
        // A plain JDBC connection as the login supplies the Statement the per-version getters
        // take, and it stays open until the current version is read below.
        Connection connection = DriverManager.getConnection(server.context(port).getConnectString(), Servers.LOGIN, Servers.LOGIN_PASSWORD);
        Statement statement = connection.createStatement();
        // The getters read the in-progress row back: version 4.1.0 with package index 2 and
        // statement index 7, as inserted.
        assertEquals("4.1.0", utilities.getPartialDBVersion(statement));
        assertEquals("IN-PROGRESS", utilities.getStatus(statement, "4.1.0"));
        assertEquals(2, utilities.getPackageIndex(statement, "4.1.0"));
        assertEquals(7, utilities.getStatementIndex(statement, "4.1.0"));

        // two upgrades in progress is an error, not a state
        login("INSERT INTO RELEASE_HISTORY VALUES ('4.2.0', 'IN-PROGRESS', 0, 0)");
        try
        {
            utilities.checkInstalledState("4.0.0");
            fail("two upgrades in progress");
        }
        catch (Exception e)
        {
            // The error is recognised only by its message text, so that text must keep saying more
            // than one record.
            assertTrue(e.getMessage().contains("more than one record"));
        }

        login("DELETE FROM RELEASE_HISTORY WHERE STATUS = 'IN-PROGRESS'");
        // With only 4.0.0 INSTALLED, asking for 4.1.0 gives RequiresUpgrade and asking for 4.0.0
        // gives FullyInstalled.
        assertEquals(InstalledState.RequiresUpgrade, utilities.checkInstalledState("4.1.0"));
        assertEquals(InstalledState.FullyInstalled, utilities.checkInstalledState("4.0.0"));
        assertEquals("4.0.0", utilities.getCurrentDBVersion(statement));
        connection.close();

        // The DBMS is detected over an admin connection, and its driver keyword is the key of the
        // minimum version map.
        String keyword = utilities.getCurrentDBMS(DriverManager.getConnection(server.context(port).getConnectString(), Servers.ADMIN, Servers.ADMIN_PASSWORD)).getDriverKeyword();
        // The check passes at this number and fails at one more, e.g. 10 and 11 for Oracle, so the
        // reported version must be exactly this number.
        int version = server == Servers.SQLSERVER ? 8 : server == Servers.ORACLE ? 10 : 9;
        assertTrue(utilities.assertSupportedDBMSVersion(Collections.singletonMap(keyword, version)));
        assertFalse(utilities.assertSupportedDBMSVersion(Collections.singletonMap(keyword, version + 1)));

        login("CREATE TABLE DATABASECHANGELOG (ID VARCHAR(40), FILENAME VARCHAR(200))",
              "INSERT INTO DATABASECHANGELOG VALUES ('41x-16-1', 'changelog/12.xml')");
        // An id counts as present only when a DATABASECHANGELOG row holds it, and no row holds
        // 41x-17-1.
        assertTrue(utilities.changeLogIsPresent("41x-16-1"));
        assertFalse(utilities.changeLogIsPresent("41x-17-1"));

        // The file name joins oracle, localhost, the port and ORCL under the stubs.db.dir folder,
        // so it is expected to exist only in the Oracle run.
        String dataFile = new File(System.getProperty("stubs.db.dir"), "oracle_localhost_" + port + "_ORCL.mv.db").getAbsolutePath();
        assertEquals(server == Servers.ORACLE, utilities.dbfFileExists(dataFile));
        assertFalse(utilities.dbfFileExists(dataFile + ".old"));
    }
}
