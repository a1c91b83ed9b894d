/*
 * Holds up to two JDBC connections to one database, one opened with the DBA credentials and one
 * with the login's, and runs SQLStatement objects on whichever one the caller names. getConnection
 * opens each connection on demand and caches it in its field. Because the constructor calls it,
 * bad credentials for the chosen type fail at construction. execute lets the statement decide
 * through isShouldExecute, passing this object. executeWithResults leaves its statement open for
 * the caller. close releases both connections and clears the fields.
 */
package com.mitebex.installer.support.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Runs SQLStatements over a DBA connection and a login (AlarmPoint) connection to one database.
 * The connection of the type given at construction is opened at once; the other one is opened
 * the first time a call asks for it. Both stay open until close().
 */
public class SQLConnection
{
    /**
     * CONNECTION_DBA selects the DBA user and password; any other value selects the login's.
     */
    public enum ConnectionType
    {
        CONNECTION_DBA,
        CONNECTION_ALARMPOINT
    }

    private DriverContext driver = null;
    private String dbaUser = null;
    private String dbaPassword = null;
    private String loginUser = null;
    private String loginPassword = null;
    private ConnectionType connectionType = null;
    /**
     * Both fields stay null until first requested and are reset to null by close.
     */
    private Connection dbaConnection = null;
    private Connection loginConnection = null;

    public SQLConnection(DriverContext driver,
                         String dbaUser,
                         String dbaPassword,
                         String loginUser,
                         String loginPassword,
                         ConnectionType connectionType) throws Exception
    {
        this.driver = driver;
        this.dbaUser = dbaUser;
        this.dbaPassword = dbaPassword;
        this.loginUser = loginUser;
        this.loginPassword = loginPassword;
        this.connectionType = connectionType;

        getConnection(connectionType);
    }

    /**
     * Returns the open connection of the given type, opening it when needed.
     */
    protected Connection getConnection(ConnectionType type) throws Exception
    {
        // Both connections use the same connect string and differ only in user and password; a
        // null type also falls through to the login connection.
        if (type == ConnectionType.CONNECTION_DBA)
        {
            if (dbaConnection == null)
                dbaConnection = DriverManager.getConnection(driver.getConnectString(), dbaUser, dbaPassword);
            return dbaConnection;
        }

        if (loginConnection == null)
            loginConnection = DriverManager.getConnection(driver.getConnectString(), loginUser, loginPassword);
        return loginConnection;
    }

    /**
     * Runs the statement on the connection of the given type, unless its isShouldExecute says no.
     * A statement with parameters runs as a PreparedStatement.
     */
    public void execute(SQLStatement statement, ConnectionType type) throws Exception
    {
        // The connection is opened before the condition is checked, so even a skipped statement
        // connects, and the condition can query through this same object.
        Connection connection = getConnection(type);

        if (!statement.isShouldExecute(this))
            return;

        // A non-null parameter list selects the prepared path even when it is empty.
        if (statement.getParameters() != null)
        {
            PreparedStatement prepared = connection.prepareStatement(statement.getStatement());
            try
            {
                statement.setParameters(prepared);
                prepared.execute();
            }
            finally
            {
                prepared.close();
            }
        }
        else
        {
            Statement plain = connection.createStatement();
            try
            {
                plain.execute(statement.getStatement());
            }
            finally
            {
                plain.close();
            }
        }
    }

    /**
     * Runs a query on the connection of the given type. The caller closes the result set and its
     * statement.
     */
    public ResultSet executeWithResults(SQLStatement statement, ConnectionType type) throws Exception
    {
        Connection connection = getConnection(type);

        if (statement.getParameters() != null)
        {
            // This prepared statement is not closed here; the caller can close it through the
            // result set's getStatement, or by closing this object.
            PreparedStatement prepared = connection.prepareStatement(statement.getStatement());
            statement.setParameters(prepared);
            return prepared.executeQuery();
        }

        return connection.createStatement().executeQuery(statement.getStatement());
    }

    /**
     * True when the connection of the type given at construction is open and answers.
     */
    public boolean isOpenAndValid()
    {
        try
        {
            Connection connection = (connectionType == ConnectionType.CONNECTION_DBA) ? dbaConnection : loginConnection;
            // isValid(0) applies no timeout; any exception, including a driver that cannot check
            // validity, counts as not valid.
            return connection != null && !connection.isClosed() && connection.isValid(0);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public void close() throws Exception
    {
        if (dbaConnection != null)
            dbaConnection.close();
        if (loginConnection != null)
            loginConnection.close();
        // Clearing the fields makes getConnection open new connections if this object is used
        // again after close.
        dbaConnection = null;
        loginConnection = null;
    }
}
