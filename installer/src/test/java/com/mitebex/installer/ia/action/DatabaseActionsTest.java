/*
 * Runs two installer actions through the host example against local database servers. The change
 * log check is run once per vendor on a new database holding one change log row, then once with no
 * utilities to cover its error path. The MSDE account action runs once with a valid and once with
 * a wrong administrator password. The new account is proven by logging in with it and creating a
 * table.
 */
package com.mitebex.installer.ia.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.installer.Servers;
import com.mitebex.installer.support.jdbc.SQLConnection;
import com.zerog.ia.api.pub.HostExample;
import com.zerog.ia.api.pub.InstallerProxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The actions that reach a database, run through the host example on the stand-ins. */
public class DatabaseActionsTest
{
    @BeforeClass
    public static void servers() throws Exception
    {
        Servers.useNewDataFolder();
    }

    private static InstallerProxy install(String action, Map<String, Object> variables) throws Exception
    {
        // Actions are given by simple class name and always run their install method with the
        // given variables.
        return HostExample.run("com.mitebex.installer.ia.action." + action, "install", variables);
    }

    @Test
    public void databasePatchedWhenTheChangeLogHoldsTheId() throws Exception
    {
        for (Servers server : Servers.values())
        {
            // One port per vendor by ordinal, e.g. ordinal 0 uses 1400.
            int port = 1400 + server.ordinal();
            server.execute(port, SQLConnection.ConnectionType.CONNECTION_DBA, server.createDatabaseAndLogin());
            server.execute(port, SQLConnection.ConnectionType.CONNECTION_ALARMPOINT,
                "CREATE TABLE DATABASECHANGELOG (ID VARCHAR(40), FILENAME VARCHAR(200))",
                "INSERT INTO DATABASECHANGELOG VALUES ('41x-16-1', 'changelog/12.xml')");
            Map<String, Object> variables = new HashMap<String, Object>();
            variables.put("USER_DATABASE_UTILITIES", server.utilities(port, Servers.LOGIN_PASSWORD));
            // The assertion message names the vendor, so a failure shows which one was not
            // reported as patched.
            assertEquals(server.name(), Boolean.TRUE, install("CheckDatabaseChangeLogAction", variables).getVariable("$DATABASE_PATCHED$"));
        }

        Map<String, Object> noUtilities = new HashMap<String, Object>();
        // A null utilities entry makes the action report false with an error that the database
        // type is unknown.
        noUtilities.put("USER_DATABASE_UTILITIES", null);
        InstallerProxy none = install("CheckDatabaseChangeLogAction", noUtilities);
        assertEquals(Boolean.FALSE, none.getVariable("$DATABASE_PATCHED$"));
        assertTrue(none.substitute("$USER_ERROR_MESSAGE$").contains("Could not figure out which database type is used."));
    }

    @Test
    public void msdeLoginCreatedWithAccessToItsDatabase() throws Exception
    {
        Connection sa = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:1450", "sa", "secret");
        sa.createStatement().execute("CREATE DATABASE MSDEDB");
        sa.close();
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("USER_MSDE_INSTANCE_PORT", "1450");
        variables.put("USER_MSDE_SA_PASSWORD", "secret");
        variables.put("USER_MSDE_DATABASE", "MSDEDB");
        // The account name holds a single quote, so the action must create and accept a login with
        // such a name.
        variables.put("USER_MSDE_ACCOUNT", "msde'user");
        variables.put("USER_MSDE_PASSWORD", "pw");
        assertEquals("", install("MSDECreateAccount", variables).substitute("$USER_ERROR_MESSAGE$"));

        // Logging in as the new account and switching to MSDEDB shows the login exists and can use
        // that database.
        Connection login = DriverManager.getConnection("jdbc:microsoft:sqlserver://localhost:1450", "msde'user", "pw");
        login.createStatement().execute("USE MSDEDB");
        login.createStatement().execute("CREATE TABLE NOTES (ID INT)");
        login.close();

        // A wrong administrator password ends in a reported login error in the variables, and the
        // install call still returns normally.
        variables.put("USER_MSDE_SA_PASSWORD", "wrong");
        assertTrue(install("MSDECreateAccount", variables).substitute("$USER_ERROR_MESSAGE$").contains("Wrong user name or password"));
    }
}
