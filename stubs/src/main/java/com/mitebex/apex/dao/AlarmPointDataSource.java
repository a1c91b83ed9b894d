/*
 * Stand-in for the maker's application code (com.mitebex.apex), which can't be had here: only the
 * members the installer calls.
 */
package com.mitebex.apex.dao;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The application's data source: a Spring DriverManagerDataSource that also knows the database
 * patch version the application expects.
 */
public class AlarmPointDataSource extends DriverManagerDataSource
{
    private final ConnectionInfo connectionInfo = new ConnectionInfo();

    public ConnectionInfo getConnectionInfo()
    {
        return connectionInfo;
    }

    public void setDbPatchVersion(int dbPatchVersion)
    {
        connectionInfo.dbPatchVersion = dbPatchVersion;
    }

    public static class ConnectionInfo
    {
        private int dbPatchVersion;

        public int getDbPatchVersion()
        {
            return dbPatchVersion;
        }
    }
}
