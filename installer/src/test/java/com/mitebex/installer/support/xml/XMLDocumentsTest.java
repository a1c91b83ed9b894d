/*
 * Writes small XML files into a temporary folder and reads them back. InstallerXML picks the SQL
 * items of a create or upgrade package by from-version and database type, and it refuses a
 * document with any other root. WebConfigXML reads the Jetty connector port, changes it and writes
 * it back to the same file.
 */
package com.mitebex.installer.support.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.installer.Servers;
import com.mitebex.installer.support.jdbc.SQLItem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLDocumentsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void itemsOfAVersionAndTarget() throws Exception
    {
        Servers.write(folder.getRoot(), "installer.xml", "<db-installer>"
            + "<db-create version=\"4.0.0\"><db-target type=\"oracle\">"
            + "<sql-item path=\"p\" file=\"createdb.sql\" user=\"ADMIN\"/><sql-item path=\"p\" file=\"1.xml\" type=\"xml\" track=\"no\" if=\"a\"/>"
            + "</db-target></db-create>"
            + "<db-upgrade version=\"4.0.0\" to=\"4.1.0\"><db-target type=\"sqlserver\"><sql-item path=\"q\" file=\"2.sql\"/></db-target></db-upgrade>"
            + "</db-installer>");
        InstallerXML xml = new InstallerXML(new File(folder.getRoot(), "installer.xml").getPath());

        // The target is asked for as "Oracle" against type "oracle", so the database type matches
        // without regard to case.
        SQLItem[] create = xml.getPackageItems(InstallerXML.INSTALL_TYPE_CREATE, "4.0.0", "Oracle");
        assertEquals(2, create.length);
        // Attributes that are left out take defaults: type is sql and tracking is on, while
        // track="no" turns tracking off. The user is lower-cased, so ADMIN gives admin.
        assertEquals("admin", create[0].getUser());
        assertEquals("sql", create[0].getType());
        assertTrue(create[0].isTracking());
        assertEquals("xml", create[1].getType());
        assertFalse(create[1].isTracking());
        assertEquals("a", create[1].getIf());
        // getVersionTo follows the last lookup: it is null after a create and gives the to version
        // after an upgrade.
        assertNull(xml.getVersionTo());

        SQLItem[] upgrade = xml.getPackageItems(InstallerXML.INSTALL_TYPE_UPGRADE, "4.0.0", "sqlserver");
        assertEquals("q", upgrade[0].getPath());
        // An item without a user attribute gets alarmpoint.
        assertEquals("alarmpoint", upgrade[0].getUser());
        assertEquals("4.1.0", xml.getVersionTo());
        // An unknown from-version or database type gives null rather than an empty array.
        assertNull(xml.getPackageItems(InstallerXML.INSTALL_TYPE_UPGRADE, "3.0.0", "sqlserver"));
        assertNull(xml.getPackageItems(InstallerXML.INSTALL_TYPE_UPGRADE, "4.0.0", "db2"));
    }

    @Test
    public void documentNotRootedAtDbInstallerRefused() throws Exception
    {
        Servers.write(folder.getRoot(), "other.xml", "<installer/>");
        try
        {
            new InstallerXML(new File(folder.getRoot(), "other.xml"));
            fail("wrong root");
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage().contains("not rooted against db-installer"));
        }
    }

    @Test
    public void jettyPortReadAndSet() throws Exception
    {
        Servers.write(folder.getRoot(), "jetty.xml", "<!DOCTYPE Configure PUBLIC \"-//Mort Bay Consulting//DTD Configure//EN\" \"http://jetty.mortbay.org/configure.dtd\">"
            + "<Configure class=\"org.mortbay.jetty.Server\"><Call name=\"addConnector\"><Arg>"
            + "<New class=\"org.mortbay.jetty.nio.SelectChannelConnector\"><Set name=\"port\"><SystemProperty name=\"jetty.port\" default=\"8080\"/>"
            + "</Set></New></Arg></Call></Configure>");
        String file = new File(folder.getRoot(), "jetty.xml").getPath();
        WebConfigXML config = new WebConfigXML(file);
        // The port is the default of the jetty.port SystemProperty element, and reading the file
        // again after write shows that the change was stored.
        assertEquals("8080", config.getPort());
        config.setPort("9090");
        config.write();
        assertEquals("9090", new WebConfigXML(file).getPort());

        Servers.write(folder.getRoot(), "bare.xml", "<Configure/>");
        // With no connector in the file, the port falls back to 8888.
        assertEquals("8888", new WebConfigXML(new File(folder.getRoot(), "bare.xml").getPath()).getPort());
    }
}
