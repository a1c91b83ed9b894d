/*
 * Stand-in for Microsoft's SQL Server JDBC driver (no SQL Server runs here):
 * jdbc:microsoft:sqlserver://host:port reaches the same H2 server as the jTDS URL of that host:port.
 */
package com.microsoft.jdbc.sqlserver;

import java.util.regex.Pattern;

public class SQLServerDriver extends net.sourceforge.jtds.jdbc.Driver
{
    static
    {
        register(new SQLServerDriver());
    }

    public SQLServerDriver()
    {
        // As with jTDS here, leaving out the port does not mean port 1433.
        super(Pattern.compile("(?i)jdbc:microsoft:sqlserver://([^:/;]+)(?::(\\d+))?(?:[/;].*)?"));
    }
}
