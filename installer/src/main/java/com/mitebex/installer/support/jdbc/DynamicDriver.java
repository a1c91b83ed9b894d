/*
 * Wraps a JDBC Driver so that a class from this loader can be registered with DriverManager. Every
 * method forwards its call unchanged to the wrapped driver and returns or throws whatever that
 * driver does.
 */
package com.mitebex.installer.support.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands every call on to the driver it wraps. DriverManager only accepts drivers that its caller's
 * class loader can see, and this class always is; the wrapped one may come from another loader.
 */
public class DynamicDriver implements Driver
{
    private Driver driver = null;

    public DynamicDriver(Driver driver)
    {
        this.driver = driver;
    }

    /**
     * Under the Driver contract the wrapped driver returns null for a URL it does not handle, and
     * this call passes that null on.
     */
    public Connection connect(String url, Properties info) throws SQLException
    {
        return driver.connect(url, info);
    }

    public boolean acceptsURL(String url) throws SQLException
    {
        return driver.acceptsURL(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        return driver.getPropertyInfo(url, info);
    }

    public int getMajorVersion()
    {
        return driver.getMajorVersion();
    }

    public int getMinorVersion()
    {
        return driver.getMinorVersion();
    }

    public boolean jdbcCompliant()
    {
        return driver.jdbcCompliant();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // A driver without parent logger support throws SQLFeatureNotSupportedException, which
        // passes through unchanged.
        return driver.getParentLogger();
    }
}
