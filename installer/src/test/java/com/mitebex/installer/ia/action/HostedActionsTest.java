/*
 * Runs installer actions and the platform rule through the host example, one behaviour per test,
 * each in its own temporary folder. A helper turns alternating name and value arguments into the
 * variable map the host receives and resolves short class names in the action package. Most tests
 * lay out an install folder, run an action, then read the files it wrote, moved or removed. The
 * platform rule keeps a static initialized flag, so it is reset by reflection before each run. The
 * rule also fixes the log file that later actions write to and name in their errors.
 */
package com.mitebex.installer.ia.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitebex.installer.Servers;
import com.mitebex.installer.ia.rule.PlatformSetupRule;
import com.mitebex.installer.support.io.PropertyManager;
import com.mitebex.installer.support.io.SecuredPersistentProperties;
import com.mitebex.installer.support.jdbc.DriverContext;
import com.zerog.ia.api.pub.HostExample;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The classes the installer host creates and calls, run through the host example. */
public class HostedActionsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static InstallerProxy run(String className, String call, Object... nameValues) throws Exception
    {
        Map<String, Object> variables = new HashMap<String, Object>();
        // Arguments come in name and value pairs, e.g. ("A", 1, "B", 2) gives A=1 and B=2, and an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2)
            variables.put((String) nameValues[i], nameValues[i + 1]);
        // A name with a dot is taken as fully qualified, as for the platform rule, and any other
        // name is a class in the action package.
        return HostExample.run(className.contains(".") ? className : "com.mitebex.installer.ia.action." + className, call, variables);
    }

    private String path(String name)
    {
        return new File(folder.getRoot(), name).getPath();
    }

    private String read(String name) throws Exception
    {
        // Reading as UTF-8 keeps the string comparisons the same on every platform.
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
    }

    private InstallerProxy platform(String resourceDir) throws Exception
    {
        // The static flag is set back to false so each call runs the rule as if for the first
        // time.
        Field initialized = PlatformSetupRule.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // The OS comes from the resource folder path, and TEMP_DIR is where the log file goes.
        return run(PlatformSetupRule.class.getName(), "install", "lax.resource.dir", resourceDir, "TEMP_DIR", folder.getRoot().getPath());
    }

    @Test
    public void platformRuleSetsTheOsAndTheGlobalLogThatLogEntriesReach() throws Exception
    {
        InstallerProxy windows = platform("C:\\installer\\Windows\\resource");
        assertEquals(Boolean.TRUE, windows.getVariable("RULE_RESULT"));
        assertEquals("Windows", windows.getVariable("USER_OS_TYPE"));
        assertEquals("exe", windows.getVariable("USER_OS_EXT"));
        // A path that names no known OS makes the rule return false.
        assertEquals(Boolean.FALSE, platform("/opt/installer/Plan9").getVariable("RULE_RESULT"));

        InstallerProxy linux = platform("/opt/installer/Linux/resource");
        assertEquals("Linux", linux.getVariable("USER_OS_TYPE"));
        assertEquals("jre/bin/", linux.getVariable("USER_JAVA_EXEC"));
        // The log file lands in TEMP_DIR, which is the temporary folder root here.
        assertEquals(path("mitebex_installer_logfile.xml"), linux.substitute("$USER_LOGGER_FILENAME$"));

        // AddLogEntry writes to the log the last platform run set up, for both install and
        // uninstall.
        run("AddLogEntry", "install", "LOG_MESSAGE", "installing");
        run("AddLogEntry", "uninstall", "LOG_MESSAGE", "uninstalling");
        String log = read("mitebex_installer_logfile.xml");
        // The log text is the assertion message, so a failure shows what was written.
        assertTrue(log, log.contains("<message>installing</message>") && log.contains("uninstalling"));
    }

    @Test
    public void installFolderBackedUpToTheFirstFreeNameWithItsConfigurationKept() throws Exception
    {
        Servers.write(folder.getRoot(), "app/common/common.properties", "a=1");
        Servers.write(folder.getRoot(), "app/webserver/conf/jetty.xml", "<jetty/>");
        Servers.write(folder.getRoot(), "app/other.txt", "x");
        // app.0 is already taken, so the backup must go to the next free name, app.1.
        folder.newFolder("app.0");
        run("BackupInstallFolder", "install", "USER_INSTALL_DIR", path("app"));
        assertTrue(new File(path("app.1/other.txt")).exists());
        assertEquals("a=1", read("app/common/common.properties"));
        // The configuration is copied back into the new app folder, with jetty.xml moved from
        // webserver/conf to webserver/etc, while other files remain only in the backup.
        assertEquals("<jetty/>", read("app/webserver/etc/jetty.xml"));
        assertFalse(new File(path("app/other.txt")).exists());
    }

    @Test
    public void integrationAgentFolderRenamedEvenWhenNamedWithATrailingSlash() throws Exception
    {
        folder.newFolder("agent");
        // With the trailing slash on the folder the backup is still agent.0 beside it, and an
        // empty USER_RENAME_DIR_ERROR means the rename went through.
        InstallerProxy proxy = run("IntegAgentBackupExistingInstall", "install", "USER_INSTALL_DIR", path("agent") + "/");
        assertEquals(path("agent.0"), proxy.getVariable("USER_BACKUP_DIR"));
        assertEquals("", proxy.getVariable("USER_RENAME_DIR_ERROR"));

        // A relative folder in the working directory, made unique by nanoTime, shows the backup
        // path stays relative too, and the backup is deleted afterwards.
        File relative = new File("agent" + System.nanoTime());
        assertTrue(relative.mkdir());
        proxy = run("IntegAgentBackupExistingInstall", "install", "USER_INSTALL_DIR", relative.getName() + "/");
        File backup = new File(relative.getName() + ".0");
        assertEquals(backup.getPath(), proxy.getVariable("$USER_BACKUP_DIR$"));
        assertTrue(backup.delete());
    }

    @Test
    public void archiveItemsExtractedAndAnItemWithoutDestReported() throws Exception
    {
        Servers.write(folder.getRoot(), "res/a.txt", "hello");
        // $/$ stands for the path separator in dest, so $USER_INSTALL_DIR$$/$out$/$a.txt resolves
        // to app/out/a.txt, and the second item has no dest at all.
        Servers.write(folder.getRoot(), "res/list.xml", "<extract-archive><extract-archive-item src=\"" + path("res/a.txt")
            + "\" dest=\"$USER_INSTALL_DIR$$/$out$/$a.txt\"/><extract-archive-item src=\"" + path("res/a.txt") + "\"/></extract-archive>");
        InstallerProxy proxy = run("ExtractArchive", "install", "USER_EXTRACT_ARCHIVE", path("res/list.xml"), "USER_INSTALL_DIR", path("app"));
        assertEquals("hello", read("app/out/a.txt"));
        // The item without dest is named by its 1-based position, and the first item is still
        // extracted.
        assertTrue(proxy.substitute("$USER_ERROR_MESSAGE$").contains("extract-archive-item[2] missing dest= attribute."));
    }

    @Test
    public void filesSavedToCommonOnUninstallAndRestored() throws Exception
    {
        Servers.write(folder.getRoot(), "app/webserver/etc/jetty.xml", "<jetty/>");
        Servers.write(folder.getRoot(), "app/node/assets/config/node.properties", "k=v");
        // Uninstall copies jetty.xml and node.properties into app/common.
        run("PreserveFilesDuringUninstall", "uninstall", "USER_INSTALL_DIR", path("app"));
        assertEquals("<jetty/>", read("app/common/jetty.xml"));
        assertEquals("k=v", read("app/common/node.properties"));

        new File(path("app/webserver/etc/jetty.xml")).delete();
        // restore puts the copies back in their first places and removes them from common.
        run("PreserveFilesDuringUninstall", "uninstall", "USER_INSTALL_DIR", path("app"), "USER_PRESERVE_OPERATION", "restore");
        assertEquals("<jetty/>", read("app/webserver/etc/jetty.xml"));
        assertFalse(new File(path("app/common/jetty.xml")).exists());
        assertFalse(new File(path("app/common/node.properties")).exists());
    }

    @Test
    public void dialectAndQuartzSettingsFollowTheDatabaseType() throws Exception
    {
        String spring = "app/node/assets/resources/spring/integration/";
        String doctype = "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://www.springframework.org/dtd/spring-beans.dtd\">";
        Servers.write(folder.getRoot(), spring + "dataApplicationContext.xml", doctype + "<beans><bean id=\"f\"><property name=\"hibernateProperties\">"
            + "<props><prop key=\"hibernate.dialect\">x</prop></props></property></bean></beans>");
        Servers.write(folder.getRoot(), spring + "schUtilityContext.xml", doctype + "<beans><bean id=\"s\"><property name=\"quartzProperties\">"
            + "<props><prop key=\"org.quartz.jobStore.class\">y</prop></props></property></bean></beans>");

        // An empty USER_INSTALL_WEBSERVER with the node selected still rewrites the node's Spring
        // files.
        run("SetDatabaseDialect", "install", "USER_INSTALL_DIR", path("app"), "USER_INSTALL_WEBSERVER", "", "USER_INSTALL_NODE", "1", "USER_DATABASE_TYPE", "sqlserver");
        assertTrue(read(spring + "dataApplicationContext.xml").contains(">org.hibernate.dialect.SQLServerDialect<"));
        String quartz = read(spring + "schUtilityContext.xml");
        // The doctype must still be there after the rewrite.
        assertTrue(quartz.contains(doctype));
        // For SQL Server the UPDLOCK lock query and the MSSQL delegate are added, and {0} is the
        // Quartz table prefix placeholder.
        assertTrue(quartz.contains("<prop key=\"org.quartz.jobStore.selectWithLockSQL\">SELECT * FROM {0}LOCKS UPDLOCK WHERE LOCK_NAME = ?</prop>"));
        assertTrue(quartz.contains("<prop key=\"org.quartz.jobStore.driverDelegateClass\">org.quartz.impl.jdbcjobstore.MSSQLDelegate</prop>"));

        // Switching to Oracle replaces the dialect and drops both SQL Server only Quartz
        // properties while keeping the job store class.
        run("SetDatabaseDialect", "install", "USER_INSTALL_DIR", path("app"), "USER_INSTALL_NODE", "1", "USER_DATABASE_TYPE", "Oracle");
        assertTrue(read(spring + "dataApplicationContext.xml").contains(">org.hibernate.dialect.Oracle9Dialect<"));
        quartz = read(spring + "schUtilityContext.xml");
        assertFalse(quartz.contains("selectWithLockSQL") || quartz.contains("driverDelegateClass"));
        assertTrue(quartz.contains("org.quartz.jobStore.class"));
    }

    @Test
    public void bootstrapPropertiesHoldTheDriversJdbcSettingsEncrypted() throws Exception
    {
        // The DB2 context on port 50000 supplies the driver class and the connect string.
        DriverContext driver = Servers.DB2.context(50000);
        run("WriteBootstrapProperties", "install", "USER_INSTALL_DIR", path("app"), "USER_DATABASE_DRIVER", driver,
            "USER_DATABASE_ALARMPOINT_ACCOUNT", "apuser", "USER_DATABASE_ALARMPOINT_PASSWORD", "pw");
        // No JDBC_URL key shows in the raw text, so the settings can only be read back through
        // SecuredPersistentProperties.
        assertFalse(read("app/common/common.properties").contains("JDBC_URL"));
        Properties bootstrap = new SecuredPersistentProperties(path("app/common/common.properties")).getProperties();
        assertEquals("com.ibm.db2.jcc.DB2Driver", bootstrap.getProperty("JDBC_DRIVER_CLASS_NAME"));
        assertEquals(driver.getConnectString(), bootstrap.getProperty("JDBC_URL"));
        assertEquals("apuser", bootstrap.getProperty("JDBC_USERNAME"));
        assertEquals("pw", bootstrap.getProperty("JDBC_PASSWORD"));
    }

    @Test
    public void webserverNodeAndServiceDeskPropertiesWritten() throws Exception
    {
        // The connector port's default is 8080 here, and the action must replace it with the
        // chosen port.
        Servers.write(folder.getRoot(), "app/webserver/etc/jetty.xml", "<Configure class=\"org.mortbay.jetty.Server\"><Call name=\"addConnector\"><Arg>"
            + "<New class=\"org.mortbay.jetty.nio.SelectChannelConnector\"><Set name=\"port\"><SystemProperty name=\"jetty.port\" default=\"8080\"/>"
            + "</Set></New></Arg></Call></Configure>");
        run("WriteProperties", "install", "USER_INSTALL_DIR", path("app"), "USER_INSTALL_WEBSERVER", "1", "USER_WEBSERVER_PORT", "9191",
            "USER_INSTALL_NODE", "1", "USER_OS_TYPE", "Linux", "USER_NODE_ID", "n7", "USER_VERSION_LABEL_INFORMATION", "4.1",
            "USER_INSTALL_SDEI", "1", "USER_PROP_SAVE_PATH", path("sdei.properties"), "USER_APWS_UN", "u", "USER_APWS_PW", "p", "USER_APWS_URL", "http://x");
        assertTrue(read("app/webserver/etc/jetty.xml").contains("default=\"9191\""));
        Properties node = new SecuredPersistentProperties(path("app/node/assets/config/node.properties")).getProperties();
        assertEquals("n7", node.getProperty("NODE_ID"));
        // Node folders come from the install folder, e.g. app/node/phone-engine and app/logs.
        assertEquals(path("app/node/phone-engine"), node.getProperty("PHONE_ENGINE_DIRECTORY"));
        assertEquals(path("app/logs"), node.getProperty("LM_LOG_DIRECTORY"));
        // The colon in the service URL is written escaped with a backslash.
        assertTrue(read("sdei.properties").contains("url=http\\://x"));
    }

    @Test
    public void errorsNameTheLogAndResourcesComeFromUserThenTempFilesFirst() throws Exception
    {
        // a later failing action reports into the same installation's variables, naming the rule's log file
        platform("/opt/installer/Linux/resource");
        // A null driver makes the bootstrap write fail, and the error names in brackets the log
        // file set by the platform run just before.
        InstallerProxy proxy = run("WriteBootstrapProperties", "install", "USER_DATABASE_DRIVER", null);
        assertTrue(proxy.substitute("$USER_ERROR_MESSAGE$").contains("[" + path("mitebex_installer_logfile.xml") + "]"));

        // the user file is $USER_INSTALL_DIR$/common/installer.properties, the temp file lies in $TEMP_DIR$
        proxy = run("AddLogEntry", "install", "USER_INSTALL_DIR", path("app"), "TEMP_DIR", path("temp"), "USER_UPDATE_PROPERTIES", "true");
        PropertyManager manager = PropertyManager.getPropertyManager(proxy, proxy);
        manager.saveVariable("SHARED", "from user");
        manager.saveVariable("TEMP_ONLY", "from temp", true);
        SecuredPersistentProperties user = new SecuredPersistentProperties(path("app/common/installer.properties"));
        // TEMP_ONLY is taken out of the user file so a later lookup can find it only in the temp
        // file.
        user.getProperties().remove("TEMP_ONLY");
        user.write();
        assertTrue(new File(path("temp/mitebex_installer.properties")).exists());

        // A new manager reads the files again: SHARED comes from the user file, TEMP_ONLY from the
        // temp file, and an unknown key falls back to the NoDirNames text.
        manager = PropertyManager.getPropertyManager(proxy, proxy);
        assertEquals("from user", manager.getResource("NoDirNames", "SHARED"));
        assertEquals("from temp", manager.getResource("NoDirNames", "TEMP_ONLY"));
        assertEquals("No free name is left to back up the installation folder.", manager.getResource("NoDirNames", "MISSING"));
    }
}
