package com.mitebex.installer.support.jdbc;

import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.support.jdbc.filenamefilters.ExtensionFilter;
import com.mitebex.installer.support.jdbc.helper.DatabaseReader;
import com.mitebex.installer.support.jdbc.helper.UpdateFolderReader;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * a generalized sql packager used for installation and upgrades
 */
public class SQLPackager
{
    /**
     * Keys of the packager's properties. main takes conditional.updates, database.upgrade and
     * database.patch straight from system properties, and the rest through
     * SQLBuilder.verifyParameter.
     */
    public static final String PROPERTY_SAMPLE_DATA_FILE_PATH ="sample.file.path";
    public static final String PROPERTY_SAMPLE_DATA_FILE      ="sample.file.name";
    public static final String PROPERTY_ACCEPTED_EXTENSIONS   ="accepted.extensions";
    public static final String PROPERTY_CONDITIONAL_UPDATES   ="conditional.updates";
    public static final String PROPERTY_DB_VERSION            ="database.version";
    public static final String PROPERTY_DB_DESCRIPTION        ="database.description";
    public static final String PROPERTY_FINALIZE_FILE         ="finalize.file";
    public static final String PROPERTY_IS_UPGRADE            ="database.upgrade";
    public static final String PROPERTY_IS_PATCH              ="database.patch";
    public static final String PROPERTY_SQL_PATH              ="installer.sql.path";
    public static final String PROPERTY_VERSION_PATH          ="version.path";

    /**
     * Separates entries in version paths, accepted extensions and conditional update lists.
     * Entries are not trimmed, so "4.0.0, 4.1.0" yields " 4.1.0", which then has to match a
     * version key exactly.
     */
    public static final String DELIMITER                      =",";

    /**
     * Base version. Its update files are part of the fresh install list, and an upgrade of a DB
     * with no recorded updates must find it. Outside patch runs it is stripped from the version
     * path, and conditional updates are read from its folder.
     */
    public static final String VERSION_400                    ="4.0.0";

    protected static final String SAMPLE_DIRECTORY_NAME       ="sample";

    protected SQLBuilder.DBType        dbType;
    protected DatabaseReader           dbReader;
    /**
     * Maps each version to the update files found on disk. getUpdatePackages removes already
     * applied files from these lists in place.
     */
    protected LinkedHashMap<String, List<File>> availableUpdateFileMap;
    /**
     * Maps each version to the names of update files recorded in the target DB. It is never null
     * after construction, and it is empty when the DB holds no installation.
     */
    protected LinkedHashMap<String, List<String>> currentUpdateFileMap;
    protected boolean                  isUpgrade;
    protected Properties               properties;
    protected SQLToken[]               sqlTokens;

    /**
     * constructor
     */
    public SQLPackager()
    {
        super();
    }// end constructor

    /**
     * constructor
     * @param dbType DBType of the database getting packages built
     * @param properties Properties based on upgrade or install parameters in the command line
     * @param dbReader DatabaseReader used to inspect the target DB
     * @throws Exception on any error
     */
    public SQLPackager(SQLBuilder.DBType dbType, Properties properties, DatabaseReader dbReader) throws Exception
    {
        // Order matters: properties must be set before the tokens are built and before the folder
        // scan, because both read them.
        super();

        // set the dbType
        setDBType(dbType);

        // set properties created from the command line
        setProperties(properties);

        // check to see what type of install
        boolean isUpgrade = Boolean.parseBoolean(properties.getProperty(PROPERTY_IS_UPGRADE));

        // set upgrade flag
        setUpgrade(isUpgrade);

        // set all tokens in prep of package building
        SQLToken[] tokens = SQLBuilder.buildTokens(getProperties(),getDBType().getPrefix());

        // set tokens
        setSqlTokens(tokens);

        // read available files in the update directories
        readAvailableUpdateFiles();

        // The reader must be in place before readCurrentUpdates, which calls it directly.
        // readAvailableUpdateFiles above needs only dbType and properties.
        setDbReader(dbReader);

        // read current installed updates
        readCurrentUpdates();
    }// end constructor

    /**
     * constructor using a new DatabaseReader for the given type and properties
     * @param dbType DBType of the database getting packages built
     * @param properties Properties based on upgrade or install parameters in the command line
     * @throws Exception on any error
     */
    public SQLPackager(SQLBuilder.DBType dbType, Properties properties) throws Exception
    {
        // Builds its own reader from the same type and properties. buildPackages and main reuse
        // that reader for their connections.
        this(dbType,properties,new DatabaseReader(dbType,properties));
    }// end constructor

    /**
     * builds individual packages from all files found for the versions listed.  THIS DOES NOT BUILD AN INSTALLATION
     * PACKAGE!!!  Solely used for patching
     * @param patchDBUpdatePath comma delimited version path used to locate the patch update files
     * @return all SQLPackage objects based on patchDBUpdatePath
     * @throws Exception on any error
     */
    public SQLPackage[] buildAllPackagesInSQLPath(String patchDBUpdatePath) throws Exception
    {
        // create a list of sqlPackages
        List<SQLPackage> packageList = new ArrayList<SQLPackage>();

        // set version path
        String versionPath = patchDBUpdatePath;

        //set the new version path to the patch server
        getProperties().setProperty(PROPERTY_VERSION_PATH,versionPath);

        // read the files in the directories using new properties.
        readAvailableUpdateFiles();

        // The version path set above stays in the shared properties after this returns. Versions
        // are visited in path order, so packages come out in that order.
        String[] versions = versionPath.split(DELIMITER);

        for (String version: versions)
        {
            // Versions with no entry in the available map are skipped.
            if (getAvailableUpdateFileMap().get(version) != null)
            {
                // Every file is packaged. Unlike getUpdatePackages, nothing already applied to the
                // DB is filtered out.
                for (File file : getAvailableUpdateFileMap().get(version))
                {
                    // The extension is lower-cased, so an upper-case extension such as TXT is
                    // treated as txt.
                    String extension = ExtensionFilter.parseExtension(file.getName());

                    //to account for checking in .TXT files
                    extension = extension.toLowerCase();

                    // build a packages
                    SQLPackage pkg = new SQLPackage(file.getParent(), file.getName(), "alarmpoint",
                                                    extension, isUpgrade(), getSqlTokens());

                    // add package to list
                    packageList.add(pkg);
                } // end for
            } // end if
        } // end for ( array versions )

        // Returns an empty array, never null, when no listed version has files.
        return packageList.toArray(new SQLPackage[]{});
    }// end buildAllPackagesInSQLPath

    /**
     * reads update files found currently on the filesystem
     * @throws Exception on any error
     */
    protected void readAvailableUpdateFiles() throws Exception
    {
        // Reads the fields directly rather than through the getters, so dbType and properties must
        // already be set. The result replaces the whole map, which discards any earlier in-place
        // removals.
        UpdateFolderReader folderReader = new UpdateFolderReader(dbType, properties);

        // set the files read in from the update folders
        setAvailableUpdateFileMap(folderReader.readUpdateFiles());
    }// end readAvailableUpdateFiles

    /**
     * reads current installed updates found in the alarmpoint target DB
     * @throws Exception on any error
     */
    protected void readCurrentUpdates() throws Exception
    {
        // current state of the target DB
        DatabaseUtilities.InstalledState state = dbReader.getDBInstallationState();

        // create object to hold updates
        LinkedHashMap<String, List<String>> updateFileMap = new LinkedHashMap<String, List<String>>();

        // leave this list blank unless the target DB already holds an installation,
        // in which case pick up the list of applied update files
        if((state == DatabaseUtilities.InstalledState.FullyInstalled) || (state == DatabaseUtilities.InstalledState.NoContent) ||
           (state == DatabaseUtilities.InstalledState.RequiresUpgrade) || (state == DatabaseUtilities.InstalledState.PartiallyUpgraded))
        {
            // read update files applied to the DB
            updateFileMap = dbReader.parseUpdateFiles();
        } // end if

        // set the map
        setCurrentUpdateFileMap(updateFileMap);
    }// end readCurrentUpdates

    /**
     * runs SQLPackager as an application
     * @param args runtime args
     */
    public static void main(String[] args)
    {
        try
        {
            // see if any additional separate updates are supplied
            String conditionalUpdates = System.getProperty(PROPERTY_CONDITIONAL_UPDATES);
            // An absent list becomes "", which buildFreshInstallPackages treats as no conditional
            // updates.
            conditionalUpdates = (conditionalUpdates == null) ? "" : conditionalUpdates;

            // get type
            boolean upgrade = Boolean.parseBoolean(System.getProperty(PROPERTY_IS_UPGRADE));

            // get path
            String installerPath = SQLBuilder.verifyParameter(PROPERTY_SQL_PATH);

            // get version
            String version = SQLBuilder.verifyParameter(PROPERTY_DB_VERSION);

            // get the accepted extensions
            String acceptedExtensions = SQLBuilder.verifyParameter(PROPERTY_ACCEPTED_EXTENSIONS);

            // get version path
            String versionPath = SQLBuilder.verifyParameter(PROPERTY_VERSION_PATH);

            // get description
            String description = SQLBuilder.verifyParameter(PROPERTY_DB_DESCRIPTION);

            // create properties to hold the database settings
            Properties properties = new Properties();

            // get database type
            SQLBuilder.DBType dbType = SQLBuilder.whichDB();

            // set only those parmeters that are DB specific
            if (dbType == SQLBuilder.DBType.ORACLE)
            {
                // Each context fills in version, description, installer path and its own
                // connection settings. The finalize file is always passed as empty here.
                OracleContext.setProperties
                    (properties,version,upgrade,description,installerPath,"");
            } // end if
            else if (dbType == SQLBuilder.DBType.SQLSERVER)
            {
                SQLServerContext.setProperties
                    (properties,version,upgrade,description,installerPath,"");
            } // end else if
            else if (dbType == SQLBuilder.DBType.DB2)
            {
                DB2Context.setProperties
                    (properties,version,upgrade,description,installerPath,"");
            } // end else if
            else
            {
                // An unrecognized type stops the process with status -1 before any package is
                // built or any connection is made.
                System.out.println("Unknown Database Type.");
                usage();
                System.exit(-1);
            } // end else

            // get the patch status as it's needed to be set as a property for sampe data
            // and possibly any other installations that might need special processing during
            // patch and fresh installs
            boolean patch = Boolean.parseBoolean(System.getProperty(PROPERTY_IS_PATCH));

            // set whether this is a patch run
            properties.setProperty(PROPERTY_IS_PATCH,Boolean.toString(patch));

            // set whether this is an upgrade
            properties.setProperty(PROPERTY_IS_UPGRADE,Boolean.toString(upgrade));

            // set extensions
            properties.setProperty(PROPERTY_ACCEPTED_EXTENSIONS, acceptedExtensions);

            // set version paths
            properties.setProperty(PROPERTY_VERSION_PATH, versionPath);

            // process any additional ExtraUpdates
            properties.setProperty(PROPERTY_CONDITIONAL_UPDATES, conditionalUpdates);

            // pass on the sample data file and its path, when given
            for (String sampleKey : new String[] {PROPERTY_SAMPLE_DATA_FILE, PROPERTY_SAMPLE_DATA_FILE_PATH})
                if (System.getProperty(sampleKey) != null)
                    properties.setProperty(sampleKey, System.getProperty(sampleKey));

            // print all applicable properties
            String tab = "    ";
            // Only these two settings are echoed here.
            System.out.println(tab + PROPERTY_ACCEPTED_EXTENSIONS + "=" + acceptedExtensions);
            System.out.println(tab + PROPERTY_VERSION_PATH + "=" + versionPath);

            // create our new packager
            SQLPackager packager = new SQLPackager(dbType,properties);

            // now that everything is set , build the packages
            SQLPackage[] packages = packager.buildPackages();

            // prefix of the database specific property keys
            String prefix = dbType.getPrefix();

            // default to dba connection ( fresh install scenario )
            SQLConnection.ConnectionType connectionType = SQLConnection.ConnectionType.CONNECTION_DBA;

            // upgrade scenario.  pick other set of creds.
            if (packager.isUpgrade())
            {
                // Upgrades connect with the other credential set. Both the DBA and login
                // credentials are handed to SQLConnection either way.
                connectionType = SQLConnection.ConnectionType.CONNECTION_ALARMPOINT;
            } // end if

            // create new sql connection
            SQLConnection connection =
                    new SQLConnection(packager.getDBReader().getDriver(),
                                      properties.getProperty(prefix + ".dba.user"),
                                      properties.getProperty(prefix + ".dba.password"),
                                      properties.getProperty(prefix + ".login.user"),
                                      properties.getProperty(prefix + ".login.password"),
                                      connectionType);

            // create a new instance of sqlbuilder
            SQLBuilder sb = new SQLBuilder();

            // process all packages
            sb.processPackages(connection,packages);

            // run validaion
            DatabaseUtilities.updateValidator(connection);

        } // end try
        catch (Exception ex)
        {
            // Failures are printed and the process exits with status 1. Usage is printed for every
            // exception except SQLException and its subclasses.
            ex.printStackTrace();

            System.out.println(ex.toString());

            // spit out expected params
            if (!(ex instanceof SQLException))
                usage();

            // tell the calling installer that the run failed
            System.exit(1);
        } // end catch
    } // end main

    /**
     * builds a list of packages based on a fresh installation.  The order in which the packages are added into
     * the list denote their order of operation.
     * @param state InstalledState state of target DB
     * @param installerPath The path to the client installed files
     * @return List of packages
     * @throws Exception on any error
     */
    public List<SQLPackage> buildFreshInstallPackages(DatabaseUtilities.InstalledState state, String installerPath) throws Exception {

        // get directory of main installation resource SQL files
        String dbFolder = getDBType().getPrefix();

        //MSSQL folder is called MSSQLSRV
        if (getDBType() == SQLBuilder.DBType.SQLSERVER)
            dbFolder = "mssqlsrv";

        // build the path
        String path = installerPath + File.separator + dbFolder;

        // list to hold all packages
        List<SQLPackage> packages = new ArrayList<SQLPackage>();

        // depending on the dbState , build a dropall package
        if ((state == DatabaseUtilities.InstalledState.FullyInstalled) ||
            (state == DatabaseUtilities.InstalledState.InvalidInstall) ||
            (state == DatabaseUtilities.InstalledState.PartiallyUpgraded) ||
            (state == DatabaseUtilities.InstalledState.RequiresUpgrade) ||
            (state == DatabaseUtilities.InstalledState.NoContent) ||
            (state == DatabaseUtilities.InstalledState.NonStandardContent))
        {

            // build dropall package
            SQLPackage packageDropAll = new SQLPackage(path, "dropall.sql", "admin",
                                                       "sql", isUpgrade(), getSqlTokens());

            // add
            packages.add(packageDropAll);
        } // end if

        // build createdb package
        SQLPackage packageCreateDB = new SQLPackage(path, "createdb.sql", "admin",
                                                   "sql", isUpgrade(), getSqlTokens());

        // add package to the list
        packages.add(packageCreateDB);

        // build user package
        SQLPackage packageCreateUser = new SQLPackage(path, "createuser.sql", "admin",
                                                   "sql", isUpgrade(), getSqlTokens());

        // add package to the list
        packages.add(packageCreateUser);

        // build prepdb packaege ( creates non-db specific tables )
        SQLPackage packagePrepDB = new SQLPackage(installerPath, "prepdb.sql", "alarmpoint",
                                                   "sql", isUpgrade(), getSqlTokens());

        // add package to the list
        packages.add(packagePrepDB);

        // add all packages as read from the update file map
        packages.addAll(getUpdatePackages());

        // check if any sample data is supplied
        String sampleDataFile = getProperties().getProperty(PROPERTY_SAMPLE_DATA_FILE);
        String sampleDataPath = getProperties().getProperty(PROPERTY_SAMPLE_DATA_FILE_PATH);

        // Sample data is added only when a non-empty file name is given. The path property on its
        // own adds nothing.
        if ((sampleDataFile != null) && (sampleDataFile.length() > 0))
        {
            // build the path
            StringBuilder buffer = new StringBuilder();

            // A missing or empty sample path falls back to installerPath.
            if ((sampleDataPath != null) && (sampleDataPath.length() > 0))
            {
                // append path passed in from property
                buffer.append(sampleDataPath);
            } // end if
            else
            {
                // append original default SQL path
                buffer.append(installerPath);
            } // end else

            // construct path
            buffer.append(File.separator);
            // For example, installerPath /opt/sql gives /opt/sql/sample/<prefix>. This folder
            // always uses the prefix, even for SQL Server, whose main scripts live under mssqlsrv.
            buffer.append(SAMPLE_DIRECTORY_NAME);
            buffer.append(File.separator);
            buffer.append(getDBType().getPrefix());

            // point the file path to installer path / database name
            String sampleDataFilePath = buffer.toString();

            // create a conditional package
            SQLPackage packageConditional = new SQLPackage(sampleDataFilePath, sampleDataFile, "alarmpoint",
                                                           "sql", isUpgrade(), getSqlTokens());

            // add the package to the updated list
            packages.add(packageConditional);
        } // end if

        // check if project wants to process additional ExtraUpdate files
        String conditionalUpdates = getProperties().getProperty(PROPERTY_CONDITIONAL_UPDATES);

        // Conditional updates always come from installerPath/4.0.0/<prefix>, never from the sample
        // path. Names are used in list order, exactly as split, without trimming.
        if ((conditionalUpdates != null) && (conditionalUpdates.length() > 0))
        {
            // build the path
            StringBuilder buffer = new StringBuilder();
            buffer.append(installerPath);
            buffer.append(File.separator);
            buffer.append(VERSION_400); // set fixed version path
            buffer.append(File.separator);
            buffer.append(getDBType().getPrefix());

            // point the file path to installer path / database name
            String conditionalUpdatePath = buffer.toString();

            // split into file names and such
            String[] updates = conditionalUpdates.split(DELIMITER);

            // now process all files
            for (String update : updates)
            {
                // create a conditional package
                SQLPackage packageConditional = new SQLPackage(conditionalUpdatePath, update, "alarmpoint",
                                                               "sql", isUpgrade(), getSqlTokens());

                // add the package to the updated list
                packages.add(packageConditional);
            } // end for
        } // end if

        // The list order is the execution order: dropall (only when the DB already holds
        // something), createdb and createuser from the DB folder, prepdb from installerPath
        // itself, the 4.0.0 updates, sample data, then conditional updates.
        return packages;
    }// end buildFreshInstallPackages

    /**
     * builds the list of packages to process depending on the state of the DB and whether or not this is an upgrade
     * @return array of SQLPackages
     * @throws Exception on any error
     */
    public SQLPackage[] buildPackages() throws Exception
    {
        // determine whether this is a patch
        boolean isPatch = Boolean.parseBoolean(getProperties().getProperty(PROPERTY_IS_PATCH));

        // determine the installerPath
        String installerPath = getProperties().getProperty(PROPERTY_SQL_PATH);

        // get the current state of the target DBMS
        DatabaseUtilities.InstalledState state = getDBReader().getDBInstallationState();

        // create a list to build our package list
        List<SQLPackage> packages = new ArrayList<SQLPackage>();

        // get version path
        String versionPath = getProperties().getProperty(PROPERTY_VERSION_PATH);

        // based on dbState and whether or not upgrading, this determines the package list
        if (!isPatch)
        {
            // if not already upgrading, then create fresh
            if (!isUpgrade())
            {

                // reset update map to empty: the database is rebuilt, so no update counts as applied
                setCurrentUpdateFileMap(new LinkedHashMap<String,List<String>>());

                // FRESH INSTALLATION!! start out by cleaning everything and building piece by piece
                packages = buildFreshInstallPackages(state, installerPath);
            } // end if
            else if (state == DatabaseUtilities.InstalledState.FullyInstalled && isUpgrade())
            {
                // Only a fully installed DB gets the version check on upgrade. Other states go
                // straight to the update packages.
                Connection conn = getDBReader().createDBConnection();

                Statement stmt = conn.createStatement();

                // get current version
                String currentVersion = getDBReader().getUtil().getCurrentDBVersion(stmt);

                // an existing install without recorded updates must be at version 4.0.0
                if (getCurrentUpdateFileMap().size() == 0 && !VERSION_400.equals(currentVersion))
                {
                    conn.close();
                    throw new Exception("Minimum version " + VERSION_400 + " not met. Found: " + currentVersion);
                }

                conn.close();
            } // end else

            // remove the first element ( 4.0 ) from the version path
            versionPath = (versionPath + DELIMITER).replace(VERSION_400 + DELIMITER, "");
        } // end if ( not a patch )

        // Outside patch runs "4.0.0" and its comma have already been removed, so "4.0.0,4.1.0"
        // becomes "4.1.0," and "4.0.0" becomes "". Patch runs use the path unchanged.
        // Each version's packages are appended after any fresh install packages.
        String[] versions = versionPath.split(DELIMITER);

        // add the outstanding update packages of every version in the path
        for (String version : versions)
            packages.addAll( getUpdatePackages(version) );

        // now return the array
        return (packages.toArray(new SQLPackage[]{}));
    }// end buildPackages

    /**
     * gets all not yet applied update SQLPackages for version 4.0.0
     * @return List of SQLPackages
     * @throws Exception on any error
     */
    public List<SQLPackage> getUpdatePackages() throws Exception
    {
        // Same as getUpdatePackages("4.0.0"). The fresh install list uses it.
        return (getUpdatePackages(VERSION_400));
    }// end getUpdatePackages

    /**
     * gets all not yet applied update SQLPackages for the target version
     * @param targetVersion version whose update files are packaged
     * @return List of SQLPackages
     * @throws Exception on any error
     */
    public List<SQLPackage> getUpdatePackages(String targetVersion) throws Exception
    {
        // list to hold the update packages
        List<SQLPackage> packages = new ArrayList<SQLPackage>();

        // get the available update files
        List<File> availableUpdateFiles = getAvailableUpdateFileMap().get(targetVersion);

        // if there are no available update files, then return empty list (nothing to do)
        if (availableUpdateFiles == null)
            return packages;

        // get the files applied to the local DB
        List<String> currentAppliedUpdates  = getCurrentUpdateFileMap().get(targetVersion);

        // When nothing is recorded as applied for the version, every available file is packaged.
        if (currentAppliedUpdates != null) {
            // remove all applied files from the availableFileList
            for (String applied : currentAppliedUpdates) {
                // go through updated Files and remove all
                Iterator<File> iter = availableUpdateFiles.iterator();

                // Removes every available file matching the applied name, not just the first. The
                // removal changes the list held in availableUpdateFileMap, so it persists across
                // calls until the files are read again.
                while (iter.hasNext()) {
                    //grab the update file
                    File f = iter.next();

                    // strip the extensions from the version held on
                    // the systems and the sql file names.
                    String appliedStripExtension = ExtensionFilter.parseFilenameMinusExtension(applied);
                    // Names are compared without extensions and case-sensitively, so an applied
                    // "u1.sql" also excludes an available "u1.xml".
                    String availableStripExtension = ExtensionFilter.parseFilenameMinusExtension(f.getName());

                    // as long as the names match, then the file has been "updated"
                    if (appliedStripExtension.equals(availableStripExtension))
                        // now remove the update
                        iter.remove();
                }
            }
        }
        // go through the remaining files and build what's needed by the installer
        for (File file : availableUpdateFiles)
        {
            // get file extension to detect package type ( sql, xml etc )
            String extension = ExtensionFilter.parseExtension(file.getName());

            //to account for checking in .TXT files
            extension = extension.toLowerCase();

            // packageName. just put "alarmpoint" user
                SQLPackage pkg = new SQLPackage(file.getParent(), file.getName(), "alarmpoint",
                                                extension, isUpgrade(), getSqlTokens());

                // add package to list
                packages.add(pkg);
        }// end for

        // return the list
        return packages;
    }// end getUpdatePackages

    /**
     * prints the usage
     */
    protected static void usage()
    {
        System.out.println("\n");

        System.out.println("USAGE: SQLPackager [-Doptions=value]");
        System.out.println("WHERE options=values are the following:");
        System.out.println("    " + PROPERTY_IS_UPGRADE + "             : if set (default=false), SQLBuilder will NOT execute drop, create or finalize scripts");
        System.out.println("    " + PROPERTY_SQL_PATH + "           : path to installer accessible sql directory");
        System.out.println("    " + PROPERTY_ACCEPTED_EXTENSIONS + "          : accepted extensions of update files delimieted by a single comma '" + DELIMITER + "'. ie sql,xml");
        System.out.println("    " + PROPERTY_VERSION_PATH + "                 : a comma delimited list of all major releases, from oldest to latest. ie 4.0.0,4.1.0");
        System.out.println("    " + PROPERTY_CONDITIONAL_UPDATES + "          : a comma delimited list of extra update files");

        // print usage for jdbc
        OracleContext.printJDBCUsage();
        SQLServerContext.printJDBCUsage();
        DB2Context.printJDBCUsage();
    }// end usage

    /**
     * gets the available update file map
     * @return LinkedHashMap
     */
    public LinkedHashMap<String, List<File>> getAvailableUpdateFileMap()
    {
        // Returns the live map; getUpdatePackages edits its lists in place.
        return availableUpdateFileMap;
    }// end getAvailableUpdateFileMap

    /**
     * sets the available update file Map
     * @param availableUpdateFileMap LinkedHashMap
     */
    public void setAvailableUpdateFileMap(LinkedHashMap<String, List<File>> availableUpdateFileMap)
    {
        this.availableUpdateFileMap = availableUpdateFileMap;
    }// end setAvailableUpdateFileMap

    /**
     * gets the dbType
     * @return dbType
     */
    public SQLBuilder.DBType getDBType()
    {
        return dbType;
    }// end getDBType

    /**
     * sets the dbType
     * @param dbType dbType
     */
    public void setDBType(SQLBuilder.DBType dbType)
    {
        this.dbType = dbType;
    }// end setDBType

    /**
     * gets the properties
     * @return Properties
     */
    public Properties getProperties()
    {
        // Created on first use, so this getter never returns null. readAvailableUpdateFiles reads
        // the field itself and does not get this default.
        if (properties == null)
            properties = new Properties();

        return properties;
    }// end getProperties

    /**
     * sets the properties
     * @param properties Properties
     */
    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }// end setProperties

    /**
     * gets the currentUpdateFile map
     * @return currentUpdateFileMap
     */
    public LinkedHashMap<String, List<String>> getCurrentUpdateFileMap()
    {
        return currentUpdateFileMap;
    }// end getCurrentUpdateFileMap

    /**
     * sets the currentUpdateFileMap
     * @param currentUpdateFileMap LinkedHashMap
     */
    public void setCurrentUpdateFileMap(LinkedHashMap<String, List<String>> currentUpdateFileMap)
    {
        this.currentUpdateFileMap = currentUpdateFileMap;
    }// end setCurrentUpdateFileMap

    /**
     * gets the tokens used for replacing
     * @return tokens sqlTokens
     */
    public SQLToken[] getSqlTokens()
    {
        return sqlTokens;
    }// end getSqlTokens

    /**
     * sets the tokens used for replacing
     * @param sqlTokens sqlTokens
     */
    public void setSqlTokens(SQLToken[] sqlTokens)
    {
        this.sqlTokens = sqlTokens;
    }// end setSqlTokens

    /**
     * gets upgrade
     * @return upgrade
     */
    public boolean isUpgrade()
    {
        return isUpgrade;
    }// end isUpgrade

    /**
     * sets the upgrade
     * @param upgrade upgrade
     */
    public void setUpgrade(boolean upgrade)
    {
        isUpgrade = upgrade;
    }// end setUpgrade

    /**
     * gets the dbReader
     * @return DatabaseReader dbReader
     */
    public DatabaseReader getDBReader()
    {
        return dbReader;
    }// end getDBReader

    /**
     * sets the dbReader
     * @param dbReader DatabaseReader
     */
    public void setDbReader(DatabaseReader dbReader)
    {
        this.dbReader = dbReader;
    }// end setDbReader
}// end SQLPackager
