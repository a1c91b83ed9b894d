/*
 * Checks the tool that rewrites a node's Spring bean files for the chosen database. It sets the
 * Hibernate dialect in one file and the Quartz job store settings in the other. After each run
 * both files are read back, checked to still load as one bean definition, and then searched as
 * text. Switching the same files to SQL Server and then to Oracle shows that the SQL Server-only
 * Quartz properties are added and then removed.
 */
package com.mitebex.installer.support.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.installer.Servers;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

public class SQLSetterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String DOCTYPE = "<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN 2.0//EN\" \"https://www.springframework.org/dtd/spring-beans-2.0.dtd\">\n";
    /**
     * The node's Spring folder, relative to the temporary root, which serves as both node home and
     * installer home.
     */
    private static final String SPRING = "node/assets/resources/spring/integration/";

    private String set(String db) throws Exception
    {
        // The installer home and each file path are passed in directly, so the test needs none of
        // the settings that main reads.
        SQLSetter setter = new SQLSetter();
        String installer = folder.getRoot().getPath();
        setter.updateDialect(db, installer, new File(folder.getRoot(), SPRING + "dataApplicationContext.xml").getPath());
        setter.updateUtilityContext(db, installer, new File(folder.getRoot(), SPRING + "schUtilityContext.xml").getPath());
        return read("dataApplicationContext.xml") + read("schUtilityContext.xml");
    }

    private String read(String name) throws Exception
    {
        File file = new File(folder.getRoot(), SPRING + name);
        // still a Spring bean file
        assertEquals(1, new XmlBeanDefinitionReader(new DefaultListableBeanFactory()).loadBeanDefinitions(new FileSystemResource(file)));
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void nodeSpringFilesSwitchedBetweenOracleAndSqlServer() throws Exception
    {
        // The installer folder given to the setter holds an empty DTD under common/packages,
        // written before the bean files.
        Servers.write(folder.getRoot(), "common/packages/empty.dtd", "");
        Servers.write(folder.getRoot(), SPRING + "dataApplicationContext.xml", DOCTYPE + "<beans><bean id=\"sessionFactory\" class=\"x.Factory\">"
            + "<property name=\"hibernateProperties\"><props><prop key=\"hibernate.dialect\">x</prop></props></property></bean></beans>");
        Servers.write(folder.getRoot(), SPRING + "schUtilityContext.xml", DOCTYPE + "<beans><bean id=\"scheduler\" class=\"x.Scheduler\">"
            + "<property name=\"quartzProperties\"><props><prop key=\"org.quartz.jobStore.class\">y</prop></props></property></bean></beans>");

        String files = set("SQLSERVER");
        // For SQL Server the dialect value is replaced and two Quartz properties are added: a lock
        // query with a {0} table prefix placeholder, and the SQL Server delegate class.
        assertTrue(files.contains(">" + SQLSetter.SQLSERVER_DIALECT + "<"));
        assertTrue(files.contains("<prop key=\"org.quartz.jobStore.selectWithLockSQL\">SELECT * FROM {0}LOCKS UPDLOCK WHERE LOCK_NAME = ?</prop>"));
        assertTrue(files.contains("<prop key=\"org.quartz.jobStore.driverDelegateClass\">org.quartz.impl.jdbcjobstore.MSSQLDelegate</prop>"));

        // Lower-case oracle is accepted. Switching the same files back removes both added
        // properties, while the job store class written at the start stays.
        files = set("oracle");
        assertTrue(files.contains(">" + SQLSetter.ORACLE_DIALECT + "<"));
        assertFalse(files.contains("selectWithLockSQL") || files.contains("driverDelegateClass"));
        assertTrue(files.contains("org.quartz.jobStore.class"));
    }

    @Test
    public void missingSettingRefused() throws Exception
    {
        try
        {
            // The message is the setting name followed by the same fixed text that the builder
            // uses.
            SQLSetter.verifyParameter("use.db");
            fail("no database given");
        }
        catch (Exception e)
        {
            assertEquals("use.db parameter required.", e.getMessage());
        }
    }

    @Test
    public void failureAfterTheSettingsIsAnErrorNotUsage() throws Exception
    {
        // the node has no Spring files to update
        String output = Servers.run(SQLSetter.class, "use.db=oracle", "node.home=" + folder.newFolder("node"), "installer.home=" + folder.getRoot());
        // Exit status 1, with the exception named and no usage text, shows that the settings were
        // accepted and the failure came afterwards.
        assertTrue(output, output.startsWith("exit 1\n") && output.contains("FileNotFoundException") && !output.contains("USAGE"));
    }
}
