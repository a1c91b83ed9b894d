/*
 * Runs the packager's main method against a SQL Server instance from the Servers helper, with
 * every setting given as a system property. It checks the changelog, release history and license
 * rows that the run leaves. The version path lists the version folders to run in order; a fresh
 * install runs every file of each folder, while an upgrade skips files the changelog already
 * holds. Settings stay in the system properties between calls within a test, so the After hook
 * clears them.
 */
package com.mitebex.installer.support.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.installer.Servers;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SQLPackagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The tests use this port, PORT + 1 and PORT + 2, so each works on a database of its own.
     */
    private static final int PORT = 1200;
    private static final String CHANGELOG = "SELECT FILENAME FROM DATABASECHANGELOG ORDER BY FILENAME";

    @After
    public void clear()
    {
        Servers.clearSettings();
    }

    private void settings(int port, File tree, boolean upgrade, String versionPath)
    {
        Servers.SQLSERVER.settings(port, tree);
        // The target version is fixed at 4.1.0, while the version path decides which folders run.
        System.setProperty("database.version", "4.1.0");
        System.setProperty("database.upgrade", String.valueOf(upgrade));
        // Only files with these extensions are picked up from each version folder.
        System.setProperty("accepted.extensions", "sql,xml");
        System.setProperty("version.path", versionPath);
    }

    private void packager(File tree, boolean upgrade)
    {
        settings(PORT, tree, upgrade, "4.0.0,4.1.0");
        SQLPackager.main(new String[0]);
    }

    @Test
    public void freshInstallThenUpgradeRunsOnlyFilesNotYetApplied() throws Exception
    {
        Servers.useNewDataFolder();
        File tree = Servers.SQLSERVER.installTree(folder.getRoot());
        // Both the sample file and the conditional file are named by settings, and after the first
        // install both rows are present.
        Servers.write(tree, "sample/sqlserver/demo.sql", "INSERT INTO ENCODED_LICENSES VALUES ('demo', 'INACTIVE');\n");
        Servers.write(tree, "4.0.0/sqlserver/extra.sql", "INSERT INTO ENCODED_LICENSES VALUES ('extra', 'INACTIVE');\n");
        System.setProperty("sample.file.name", "demo.sql");
        System.setProperty("conditional.updates", "extra.sql");
        packager(tree, false);
        // Every file of both versions is logged, while the release history holds only the target
        // version.
        assertEquals("4.0.0/1.sql;4.0.0/2.xml;4.1.0/1.sql;4.1.0/2.xml;", Servers.SQLSERVER.query(PORT, CHANGELOG));
        assertEquals("4.1.0,INSTALLED;", Servers.SQLSERVER.query(PORT, "SELECT DB_VERSION, STATUS FROM RELEASE_HISTORY"));
        assertEquals("demo;extra;", Servers.SQLSERVER.query(PORT, "SELECT ENCODED_LICENSE_CODE FROM ENCODED_LICENSES WHERE STATUS = 'INACTIVE' ORDER BY 1"));

        // a fresh install over an installed database runs every file again, applied or not
        System.clearProperty("sample.file.name");
        System.clearProperty("conditional.updates");
        packager(tree, false);
        // The changelog still has the four entries once each, not doubled.
        assertEquals("4.0.0/1.sql;4.0.0/2.xml;4.1.0/1.sql;4.1.0/2.xml;", Servers.SQLSERVER.query(PORT, CHANGELOG));

        // an upgrade skips what DATABASECHANGELOG holds: 3.sql runs, 1.sql (which would record itself twice) does not
        Servers.write(tree, "4.1.0/sqlserver/3.sql", "INSERT INTO DATABASECHANGELOG VALUES ('4.1.0-3', '4.1.0/3.sql');\n");
        packager(tree, true);
        assertEquals("4.0.0/1.sql;4.0.0/2.xml;4.1.0/1.sql;4.1.0/2.xml;4.1.0/3.sql;", Servers.SQLSERVER.query(PORT, CHANGELOG));
    }

    @Test
    public void versionPathOfOnlyTheFirstVersionRunsItsFilesOnce() throws Exception
    {
        Servers.useNewDataFolder();
        File tree = Servers.SQLSERVER.installTree(folder.getRoot());
        settings(PORT + 1, tree, false, "4.0.0");
        SQLPackager.main(new String[0]);
        // Nothing from 4.1.0 runs, although the target version is still 4.1.0.
        assertEquals("4.0.0/1.sql;4.0.0/2.xml;", Servers.SQLSERVER.query(PORT + 1, CHANGELOG));
    }

    @Test
    public void failedRunEndsWithAnErrorStatus() throws Exception
    {
        Servers.useNewDataFolder();
        File tree = Servers.SQLSERVER.installTree(folder.getRoot());
        // Replacing 4.1.0/1.sql with an insert into a missing table makes the run fail, and the
        // captured output of the run begins with exit status 1.
        Servers.write(tree, "4.1.0/sqlserver/1.sql", "INSERT INTO NO_SUCH_TABLE VALUES (1);\n");
        settings(PORT + 2, tree, false, "4.0.0,4.1.0");
        assertTrue(Servers.run(SQLPackager.class).startsWith("exit 1\n"));
    }
}
