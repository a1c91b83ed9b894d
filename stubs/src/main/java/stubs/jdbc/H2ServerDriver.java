/*
 * Stand-in for the database servers the installer talks to (Microsoft SQL Server, Oracle, DB2), none
 * of which runs here. The JDBC drivers under the vendors' class names extend this class: each server
 * address (host:port, and the SID for Oracle) is an H2 database in that vendor's compatibility mode,
 * kept in files under the folder named by -Dstubs.db.dir (a temporary folder by default), so one
 * program's run is seen by the next. Nothing is contacted over the network.
 */
package stubs.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The work shared by the stand-in drivers. Users and passwords are H2's own: the first login to a
 * new server becomes its administrator, and a wrong password is refused. A login's default schema
 * is the one named like the login, where it exists. The metadata reports the vendor's product name
 * and a major version (-Dstubs.db.&lt;vendor&gt;.version). Only the vendor statements H2 can't run are
 * rewritten: LOCK TABLE ... IN EXCLUSIVE MODE and SELECT ... WITH (HOLDLOCK, TABLOCKX), USE,
 * CREATE / DROP DATABASE, and sp_addlogin, sp_droplogin, sp_grantdbaccess, sp_addrolemember with
 * or without EXEC; a vendor's catalog names may point at the stand-in's views (see catalog).
 */
public abstract class H2ServerDriver implements Driver
{
    public static final String DATA_DIR = "stubs.db.dir";

    private static final Pattern LOCK_TABLE = Pattern.compile("(?is)LOCK\\s+TABLE\\s+(\\S+)\\s+IN\\s+EXCLUSIVE\\s+MODE");
    private static final Pattern LOCK_HINTS = Pattern.compile("(?is)SELECT\\s+\\*\\s+FROM\\s+(\\S+)\\s+WITH\\s*\\(\\s*HOLDLOCK\\s*,\\s*TABLOCKX\\s*\\)");
    private static final Pattern USE = Pattern.compile("(?is)USE\\s+(\\S+)");
    private static final Pattern CREATE_DATABASE = Pattern.compile("(?is)CREATE\\s+DATABASE\\s+([^\\s;]+).*");
    private static final Pattern DROP_DATABASE = Pattern.compile("(?is)DROP\\s+DATABASE\\s+([^\\s;]+)");
    private static final Pattern PROCEDURE = Pattern.compile("(?is)(?:EXEC(?:UTE)?\\s+)?(sp_addlogin|sp_droplogin|sp_grantdbaccess|sp_addrolemember)\\s+(.*)");
    private static final Pattern ARGUMENT = Pattern.compile("'((?:[^']|'')*)'|[Nn][Uu][Ll][Ll]");

    private final Pattern url;
    private final String vendor;
    private final String mode;
    private final String productName;
    private final int defaultVersion;
    private final String[] catalogViews;

    /**
     * @param url the vendor's URL; its groups are the parts of the server address
     * @param vendor names the server files and the version setting
     * @param mode the H2 compatibility mode and settings
     * @param productName what the metadata reports
     * @param defaultVersion the major version reported when no setting gives one
     * @param catalogViews the vendor's catalog, created over H2's own state on a new server
     */
    protected H2ServerDriver(Pattern url, String vendor, String mode, String productName, int defaultVersion, String... catalogViews)
    {
        this.url = url;
        this.vendor = vendor;
        this.mode = mode;
        this.productName = productName;
        this.defaultVersion = defaultVersion;
        this.catalogViews = catalogViews;
    }

    protected static void register(Driver driver)
    {
        try
        {
            DriverManager.registerDriver(driver);
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean acceptsURL(String address)
    {
        return address != null && url.matcher(address).matches();
    }

    public Connection connect(String address, Properties info) throws SQLException
    {
        Matcher m = url.matcher(address == null ? "" : address);
        if (!m.matches())
            return null;

        StringBuilder server = new StringBuilder(vendor);
        for (int i = 1; i <= m.groupCount(); i++)
            server.append('_').append(m.group(i) == null ? "" : m.group(i).replaceAll("[^A-Za-z0-9.-]", "_"));
        File folder = new File(System.getProperty(DATA_DIR, new File(System.getProperty("java.io.tmpdir"), "stubs-db").getPath()));
        folder.mkdirs();
        File file = new File(folder, server.toString());
        boolean fresh = !new File(file.getPath() + ".mv.db").exists();

        Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + file.getAbsolutePath() + ";" + mode,
            info.getProperty("user", ""), info.getProperty("password", ""));
        Statement statement = h2.createStatement();
        try
        {
            if (fresh)
            {
                for (String view : catalogViews)
                    statement.execute(view);
            }
            try
            {
                statement.execute("SET SCHEMA " + identifier(info.getProperty("user", "")));
            }
            catch (SQLException noSchemaOfThatName)
            {
                // the login keeps the PUBLIC schema
            }
            statement.execute("SET SCHEMA_SEARCH_PATH " + identifier(h2.getSchema()) + ", PUBLIC");
        }
        finally
        {
            statement.close();
        }
        return wrap(Connection.class, h2, null);
    }

    /** An upper-case quoted identifier, as the servers store unquoted names. */
    private static String identifier(String name)
    {
        return "\"" + name.replaceAll("^\\[|\\]$", "").toUpperCase().replace("\"", "\"\"") + "\"";
    }

    private static String literal(String text)
    {
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * The statement H2 runs for a vendor statement; other statements are returned as written.
     */
    protected String rewrite(String sql, Connection h2) throws SQLException
    {
        String text = catalog(sql).trim();
        Matcher m;
        if ((m = LOCK_TABLE.matcher(text)).matches() || (m = LOCK_HINTS.matcher(text)).matches())
            return "SELECT * FROM " + m.group(1) + " FOR UPDATE";
        if ((m = USE.matcher(text)).matches())
            return "SET SCHEMA " + identifier(m.group(1));
        if ((m = CREATE_DATABASE.matcher(text)).matches())
            return "CREATE SCHEMA " + identifier(m.group(1));
        if ((m = DROP_DATABASE.matcher(text)).matches())
            return "DROP SCHEMA " + identifier(m.group(1)) + " CASCADE";
        if (!(m = PROCEDURE.matcher(text)).matches())
            return catalog(sql);

        String procedure = m.group(1).toLowerCase();
        List<String> arguments = new ArrayList<String>();
        Matcher argument = ARGUMENT.matcher(m.group(2));
        while (argument.find())
            arguments.add(argument.group(1) == null ? null : argument.group(1).replace("''", "'"));
        if (procedure.equals("sp_addlogin"))
            return "CREATE USER " + identifier(arguments.get(0)) + " PASSWORD " + literal(arguments.size() > 1 && arguments.get(1) != null ? arguments.get(1) : "");
        if (procedure.equals("sp_droplogin"))
            return "DROP USER " + identifier(arguments.get(0));
        // SQL Server's sp_grantdbaccess only adds a database user, but here it also grants read
        // and write on the current schema.
        if (procedure.equals("sp_grantdbaccess"))
            return "GRANT SELECT, INSERT, UPDATE, DELETE ON SCHEMA " + identifier(h2.getSchema()) + " TO " + identifier(arguments.get(0));
        // sp_addrolemember: db_owner may change the database's objects, other roles only its data
        if (arguments.get(0).equalsIgnoreCase("db_owner"))
            return "GRANT ALTER ANY SCHEMA TO " + identifier(arguments.get(1));
        // Every role other than db_owner, db_datareader included, gets read and write here,
        // whereas SQL Server gives each role its own rights. db_owner's ALTER ANY SCHEMA here
        // reaches every schema of the file, not one database.
        return "GRANT SELECT, INSERT, UPDATE, DELETE ON SCHEMA " + identifier(h2.getSchema()) + " TO " + identifier(arguments.get(1));
    }

    /**
     * The statement with the vendor's catalog names pointed at the stand-in's views; as written here.
     */
    protected String catalog(String sql)
    {
        return sql;
    }

    /**
     * Hands calls on to H2's object: SQL text passes through rewrite, statements and metadata are
     * wrapped in turn, and the metadata names the vendor.
     */
    @SuppressWarnings("unchecked")
    private <T> T wrap(Class<T> type, final Object target, final Object connection)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
        {
            // a batch is rewritten statement by statement as it runs, so that USE applies to what follows
            private final List<String> batch = new ArrayList<String>();

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                String name = method.getName();
                if (target instanceof Statement && !(target instanceof java.sql.PreparedStatement))
                {
                    if (name.equals("addBatch"))
                    {
                        batch.add((String) args[0]);
                        return null;
                    }
                    if (name.equals("clearBatch"))
                    {
                        batch.clear();
                        return null;
                    }
                    if (name.equals("executeBatch"))
                    {
                        // Statements run one by one, so a failing one throws its own SQLException
                        // after the earlier ones have taken effect. JDBC drivers throw a
                        // BatchUpdateException carrying the counts so far.
                        int[] counts = new int[batch.size()];
                        for (int i = 0; i < counts.length; i++)
                        {
                            Statement h2 = (Statement) target;
                            counts[i] = h2.execute(rewrite(batch.get(i), h2.getConnection())) ? Statement.SUCCESS_NO_INFO : h2.getUpdateCount();
                        }
                        batch.clear();
                        return counts;
                    }
                }
                Object self = connection == null ? proxy : connection;
                if (target instanceof DatabaseMetaData)
                {
                    if (name.equals("getDatabaseProductName"))
                        return productName;
                    if (name.equals("getDatabaseMajorVersion"))
                        return majorVersion();
                    if (name.equals("getDatabaseMinorVersion"))
                        return 0;
                    // The minor version is always 0 and the product version is the major version
                    // plus ".0", whatever release the real server would report.
                    if (name.equals("getDatabaseProductVersion"))
                        return majorVersion() + ".0";
                    if (name.equals("getConnection"))
                        return self;
                }
                else if (name.equals("getConnection"))
                    return self;
                if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.startsWith("prepare") || name.equals("nativeSQL")))
                {
                    Connection h2 = target instanceof Connection ? (Connection) target : ((Statement) target).getConnection();
                    args[0] = rewrite((String) args[0], h2);
                }
                Object result;
                try
                {
                    result = method.invoke(target, args);
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
                Class<?> returned = method.getReturnType();
                if (result != null && returned.isInterface() && (Statement.class.isAssignableFrom(returned) || returned == DatabaseMetaData.class))
                    return wrap(returned, result, self);
                return result;
            }
        });
    }

    private int majorVersion()
    {
        return Integer.getInteger("stubs.db." + vendor + ".version", defaultVersion);
    }

    public DriverPropertyInfo[] getPropertyInfo(String address, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
