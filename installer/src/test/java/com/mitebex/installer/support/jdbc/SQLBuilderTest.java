/*
 * Runs the database builder against a live server of each vendor in turn, reached through the
 * Servers helper. It checks what a fresh install, a rebuild and an upgrade leave in the release
 * history, license and changelog tables. All settings reach the builder as system properties, so
 * each build clears them first and the After hook clears them again. The build helper sets the
 * vendor's properties, loads the numbered files and calls the vendor's own build method.
 */
package com.mitebex.installer.support.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.foundation.licensing.MessageCipher;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.mitebex.installer.Servers;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class SQLBuilderTest
{
    /**
     * The whole class runs once per vendor, and the report names each run after the enum constant.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> vendors()
    {
        return Arrays.asList(new Object[][] { { Servers.SQLSERVER }, { Servers.ORACLE }, { Servers.DB2 } });
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Servers server;
    private final int port;

    public SQLBuilderTest(Servers server)
    {
        this.server = server;
        // Deriving the port from the ordinal gives each vendor run a port of its own.
        this.port = 1100 + server.ordinal();
    }

    @BeforeClass
    public static void servers() throws Exception
    {
        Servers.useNewDataFolder();
    }

    @After
    public void clear()
    {
        Servers.clearSettings();
    }

    /** What SQLBuilder.main does once the settings are read. */
    private void build(int port, String version, boolean upgrade, String... numberedFiles) throws Exception
    {
        // Clearing first drops numbered file settings left by an earlier build in the same test,
        // which may have named more files than this one.
        Servers.clearSettings();
        File tree = server.installTree(folder.getRoot());
        server.settings(port, tree);
        for (int i = 0; i < numberedFiles.length; i++)
        {
            // Index i pairs a folder, under the version and the vendor prefix, with a file name;
            // loadFileProperties later reads these settings by the same prefix.
            System.setProperty(server.prefix + ".path." + i, new File(tree, version + "/" + server.prefix).getPath());
            System.setProperty(server.prefix + ".file." + i, numberedFiles[i]);
        }
        SQLBuilder builder = new SQLBuilder();
        // The arguments are the version, a description, the install tree and a finalize script;
        // the description comes back in RELEASE_HISTORY, as the first assertion of the test shows.
        String[] arguments = { version, "test", tree.getPath(), "finalize.sql" };
        if (server == Servers.SQLSERVER)
            SQLServerContext.setProperties(builder.getProperties(), version, upgrade, arguments[1], arguments[2], arguments[3]);
        else if (server == Servers.ORACLE)
            OracleContext.setProperties(builder.getProperties(), version, upgrade, arguments[1], arguments[2], arguments[3]);
        else
            DB2Context.setProperties(builder.getProperties(), version, upgrade, arguments[1], arguments[2], arguments[3]);
        builder.loadFileProperties(server.prefix);
        // The settings just made must identify this vendor before its build method is chosen.
        assertEquals(server.name(), SQLBuilder.whichDB().name());
        if (server == Servers.SQLSERVER)
            builder.buildSQLServerDB(upgrade);
        else if (server == Servers.ORACLE)
            builder.buildOracleDB(upgrade);
        else
            builder.buildDB2DB(upgrade);
    }

    @Test
    public void freshInstallRebuildAndUpgrade() throws Exception
    {
        // A fresh install records the version, the description and INSTALLED, stores a validator
        // license and logs each numbered file in the changelog.
        build(port, "4.0.0", false, "1.sql", "2.xml");
        assertEquals("4.0.0,test,INSTALLED;", server.query(port, "SELECT DB_VERSION, DESCRIPTION, STATUS FROM RELEASE_HISTORY"));
        MessageCipher cipher = new MessageCipher();
        UniversalTripleDES des = new UniversalTripleDES();
        des.initialize();
        cipher.setCipher(des);
        // The expected license is produced by encoding a fixed text with the same cipher setup, so
        // no encoded value is written into the test.
        assertEquals(cipher.encode("ACTIVE 1 INACTIVE 0") + ";",
            server.query(port, "SELECT ENCODED_LICENSE_CODE FROM ENCODED_LICENSES WHERE STATUS = 'VALIDATOR'"));
        assertEquals("4.0.0/1.sql;4.0.0/2.xml;", server.query(port, "SELECT FILENAME FROM DATABASECHANGELOG ORDER BY FILENAME"));

        // an installed database is dropped and built again
        build(port, "4.0.0", false, "1.sql");
        // Only the rebuild's single file remains, so the earlier 2.xml entry went with the dropped
        // database.
        assertEquals("4.0.0/1.sql;", server.query(port, "SELECT FILENAME FROM DATABASECHANGELOG"));

        // an upgrade runs only the numbered files and finalize
        build(port, "4.1.0", true, "1.sql");
        // The upgrade adds its entry beside the old one, yet the release history still holds one
        // row, for the installed version.
        assertEquals("4.0.0/1.sql;4.1.0/1.sql;", server.query(port, "SELECT FILENAME FROM DATABASECHANGELOG ORDER BY FILENAME"));
        assertEquals("4.0.0,INSTALLED;", server.query(port, "SELECT DB_VERSION, STATUS FROM RELEASE_HISTORY"));
    }

    @Test
    public void upgradeOfAServerWithoutInstallationIsRefused() throws Exception
    {
        try
        {
            // No build in this class has installed on port + 10, so the upgrade finds no
            // installation there.
            build(port + 10, "4.1.0", true, "1.sql");
            fail("upgraded nothing");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("NOT properly installed"));
        }
        // a missing setting is refused before anything runs; main then prints the usage
        Servers.clearSettings();
        // With every setting cleared, no vendor is recognised.
        assertEquals(SQLBuilder.DBType.UNRECOGNIZED, SQLBuilder.whichDB());
        try
        {
            SQLBuilder.verifyParameter("database.version");
            fail("no version given");
        }
        catch (Exception e)
        {
            // The message is the parameter name followed by fixed text.
            assertEquals("database.version parameter required.", e.getMessage());
        }
    }
}
