/*
 * Checks the Oracle, SQL Server and DB2 contexts. Each one builds a JDBC URL from a host, a port
 * and an optional database name, parses such a URL back into prefix, host, port and name, and
 * reports its Hibernate dialect class. Standard output is captured to see that each vendor's usage
 * text names its own settings.
 */
package com.mitebex.installer.support.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DriverContextTest
{
    @Test
    public void connectStringsBuiltAndParsedBack()
    {
        OracleContext oracle = new OracleContext(0, "ORACLE Database", getClass().getClassLoader(), "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@");
        // Oracle joins prefix, host, port and SID with colons; parsing the URL the context keeps
        // gives back four parts, prefix first.
        assertEquals("jdbc:oracle:thin:@db:1521:ORCL", oracle.buildConnectString("db", "1521", new String[] { "ORCL" }));
        assertArrayEquals(new String[] { "jdbc:oracle:thin:@", "db", "1521", "ORCL" }, OracleContext.parseConnectString(oracle.getConnectString()));
        assertEquals("com.mitebex.apex.dao.hibernate.dialect.AlarmPointOracleDialect", oracle.getDialect());

        SQLServerContext sqlserver = new SQLServerContext(0, "Microsoft SQL Server", getClass().getClassLoader(), "net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://");
        // SQL Server takes no database name, so null is accepted, and both the URL and its parse
        // end at the port.
        assertEquals("jdbc:jtds:sqlserver://db:1433", sqlserver.buildConnectString("db", "1433", null));
        assertArrayEquals(new String[] { "jdbc:jtds:sqlserver://", "db", "1433" }, SQLServerContext.parseConnectString(sqlserver.getConnectString()));
        assertEquals("com.mitebex.apex.dao.hibernate.dialect.AlarmPointSQLServerDialect", sqlserver.getDialect());

        DB2Context db2 = new DB2Context(0, "DB2 Database", getClass().getClassLoader(), "com.ibm.db2.jcc.DB2Driver", "jdbc:db2://");
        String url = db2.buildConnectString("db", "50000", new String[] { "AP" });
        // DB2 puts the database after a slash and appends driver options, so only the start of the
        // URL is fixed; parsing still puts the host at index 1 and the database at index 3.
        assertTrue(url.startsWith("jdbc:db2://db:50000/AP:fullyMaterializeLobData=true;"));
        String[] parts = DB2Context.parseConnectString(url);
        assertEquals("db", parts[1]);
        assertEquals("AP", parts[3]);
        assertEquals("com.mitebex.apex.dao.hibernate.dialect.AlarmPointDB2Dialect", db2.getDialect());
    }

    @Test(expected = RuntimeException.class)
    public void oracleServiceNameUrlNotParsed()
    {
        // The service-name form, with a double slash and a slash before the service, is not in the
        // colon-separated layout, and parsing throws.
        OracleContext.parseConnectString("jdbc:oracle:thin:@//db:1521/service");
    }

    @Test
    public void usageListsEachVendorsSettings()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // printUsage writes to System.out, so the stream is swapped for a buffer and restored in
        // finally even if a call throws.
        System.setOut(new PrintStream(out));
        try
        {
            OracleContext.printUsage();
            SQLServerContext.printUsage();
            DB2Context.printUsage();
        }
        finally
        {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("oracle.database.sid"));
        assertTrue(out.toString().contains("sqlserver.file.N"));
        assertTrue(out.toString().contains("db2.login.password"));
    }
}
