/*
 * Command-line step that edits two Spring XML context files under a node home to match the chosen
 * database. main reads three system properties, then calls updateDialect and then
 * updateUtilityContext. Each method builds an object for its file, changes it according to use.db
 * and calls write. Both methods first set the static emptyDTD path on DataApplicationContextXML.
 * The process exits with 0 on success, and with 1 when a step fails after all properties were
 * read.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.installer.support.xml.DataApplicationContextXML;
import com.mitebex.installer.support.xml.SchedulerUtilityContextXML;

public class SQLSetter
{
    public static final String ORACLE_DIALECT = "org.hibernate.dialect.Oracle9Dialect";
    public static final String SQLSERVER_DIALECT = "org.hibernate.dialect.SQLServerDialect";
    
    /**
     * Passed with the delegate class to setJobstoreSQL, only when use.db is sqlserver.
     */
    private static final String SQLSERVER_JOBSTORE_SQL = "SELECT * FROM {0}LOCKS UPDLOCK WHERE LOCK_NAME = ?";
    private static final String SQLSERVER_DRIVER_DELEGATE = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
    
    
    protected static void usage()
    {
        System.out.println( "\n" );
        System.out.println( "USAGE: SQLSetter -Duse.db=<value> -Dnode.home=<path> -Dinstaller.home=<path>" );
        System.out.println( "WHERE property=value is as follows:" );
        System.out.println( "    use.db           : [oracle|sqlserver] : sets config files to work with ORACLE database" );
        System.out.println( "    node.home        : path to node home\n" );
        System.out.println( "    installer..home  : path to node home\n" );
    }


    /**
     * Reads a JVM system property given with -D, not an entry of args. A null or empty value
     * throws an Exception naming the property, which main answers with the usage text.
     */
    protected static String verifyParameter( String option )
    	throws Exception
    {
        String value = System.getProperty( option );
        
        if ( value==null || value.length()==0 )
        	throw new Exception(option+" parameter required.");

        return value;
     }

    
    public static void main(String[] args)
    {
        // Stays true until all three properties are read, so a missing property prints usage
        // rather than a stack trace and exits with 0.
        boolean showUsage = true;
        int result = 0;
        System.out.println("SQLSetter v1.0 - Copyright 2006 - Northwind Software Ltd.\n");
        try
        {
            SQLSetter setter = new SQLSetter();
            String db = verifyParameter("use.db");
            String node = verifyParameter("node.home");
            String installer = verifyParameter("installer.home");
            // every setting was given: a failure from here on is reported as an error
            showUsage = false;
            // With node.home=/opt/n this edits
            // /opt/n/assets/resources/spring/integration/dataApplicationContext.xml.
            setter.updateDialect(db, installer, node+"/assets/resources/spring/integration/" + "dataApplicationContext.xml");
            setter.updateUtilityContext(db, installer, node+"/assets/resources/spring/integration/" + "schUtilityContext.xml");
            System.out.println("Default database set to " + db + "\n" );
        }
        catch (Exception e)
        {
            if(showUsage)
            {
                usage();
                System.out.println(e);
            }
            else
            {
                System.out.println("\n\n");
                System.out.println(e);
                e.printStackTrace();
                result = 1;
            }
        }
        System.exit(result);
    }
    protected void updateDialect(String dbType, String installerDir, String contextFile) throws Exception
    {
        // Static, so the value is set before the constructor runs and stays set for later
        // constructions.
        DataApplicationContextXML.emptyDTD = installerDir+"/common/packages/empty.dtd";
        DataApplicationContextXML contextConfig = new DataApplicationContextXML(contextFile);
        
        // Case is ignored, so Oracle or ORACLE also match. Any other value leaves the dialect
        // unchanged, but the file is still written.
        if ( dbType.compareToIgnoreCase( "oracle" )==0 ) 
        {
            contextConfig.setDialect(ORACLE_DIALECT);
        }
        else if ( dbType.compareToIgnoreCase( "sqlserver" )==0 ) 
        {
            contextConfig.setDialect(SQLSERVER_DIALECT);
        }

        contextConfig.write();
    }
    
    protected void updateUtilityContext(String dbType, String installerDir, String contextFile) throws Exception
    {
        DataApplicationContextXML.emptyDTD = installerDir+"/common/packages/empty.dtd";
        SchedulerUtilityContextXML utilityContent = new SchedulerUtilityContextXML(contextFile);
        
        if ( dbType.compareToIgnoreCase( "oracle" )==0 ) 
        {
            // For oracle the Quartz properties are removed rather than set.
            utilityContent.deleteQuartzProperties();
        }
        else if ( dbType.compareToIgnoreCase( "sqlserver" )==0 ) 
        {
            //change jobsstore.selectWithLockSQL to:
            //SELECT * FROM {0}LOCKS UPDLOCK WHERE LOCK_NAME = ?
            //add org.quartz.jobStore.driverDelegateClass=org.quartz.impl.jdbcjobstore.MSSQLDelegate
            utilityContent.setJobstoreSQL(SQLSERVER_JOBSTORE_SQL, SQLSERVER_DRIVER_DELEGATE);
        }

        // Runs for every use.db value, even one matching neither branch.
        utilityContent.write();
    }
}
