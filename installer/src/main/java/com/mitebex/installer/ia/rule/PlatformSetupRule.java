package com.mitebex.installer.ia.rule;

import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.SimpleRegistryManager;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * Detects the platform from the installer's resource directory, sets the platform variables and
 * sets up the global log file. The work runs once per JVM; later evaluations return true.
 */
public class PlatformSetupRule extends CustomCodeRule
{
    private static boolean initialized = false;
    private static String OS_ARCH_PROP = "os.arch";
    
    public boolean evaluateRule()
    {
    	if(initialized)
    		return true;

    	boolean bRtn = true;
    	// The flag is set before anything can fail, so a first evaluation that returns false is
    	// never retried and every later call returns true.
    	initialized = true;
    	
    	try 
    	{
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} 
    	catch (Exception e) 
    	{
    		System.out.println(e.getLocalizedMessage());
    		e.printStackTrace();
    		
			// Returning here leaves every platform variable and the logger unset.
			return false;    			
		}
    	
    	String sInstallerDir = ruleProxy.substitute("$lax.resource.dir$");
        String sArch = System.getProperty(OS_ARCH_PROP);
        
        // os.arch may be absent; upper-casing lets the HP-UX check below match "risc" in any case.
        if(sArch == null)
        	sArch = "";
        else
        	sArch = sArch.toUpperCase();
        
        // Platform names are matched case-sensitively as substrings of the resource directory, and
        // the first match wins.
        if(sInstallerDir.indexOf("Windows") != -1)
        {
            ruleProxy.setVariable("$USER_OS_TYPE$", "Windows");    
            ruleProxy.setVariable("$USER_OS_EXT$", "exe");
            ruleProxy.setVariable("$USER_SQLSERVER_INSTALLED$", "false");
            
            SimpleRegistryManager simpreg = (SimpleRegistryManager)ruleProxy.getService(SimpleRegistryManager.class);
            
            String sKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server";  
            
            String sItem = "MiteBexAlarmPointTestItem";
            
            // The test value is deleted only when the write reported success.
            if(simpreg.setRegistryKeyValue(sKey, sItem, "TEST"))
                simpreg.deleteRegistryKeyValue(sKey, sItem);
        }
        else if(sInstallerDir.indexOf("Solaris") != -1 || sInstallerDir.indexOf("SunOS") != -1)
        {
        	ruleProxy.setVariable("$USER_OS_TYPE$", "Solaris");
            ruleProxy.setVariable("$USER_OS_EXT$", "bin");
            ruleProxy.setVariable("$USER_JAVA_SERVER$", "-server");
            ruleProxy.setVariable("$USER_JAVA_EXEC$", "jre/bin/");
            ruleProxy.setVariable("$USER_PS_OPTIONS$", "");
        }
        else if(sInstallerDir.indexOf("AIX") != -1)
        {
        	ruleProxy.setVariable("$USER_OS_TYPE$", "AIX");
            ruleProxy.setVariable("$USER_OS_EXT$", "bin");
            ruleProxy.setVariable("$USER_JAVA_SERVER$", "");
            ruleProxy.setVariable("$USER_JAVA_EXEC$", "jre/bin/");
            ruleProxy.setVariable("$USER_PS_OPTIONS$", "");
        }
        else if(sInstallerDir.indexOf("Linux") != -1)
        {
        	ruleProxy.setVariable("$USER_OS_TYPE$", "Linux");
            ruleProxy.setVariable("$USER_OS_EXT$", "bin");
            ruleProxy.setVariable("$USER_JAVA_SERVER$", "-server");
            ruleProxy.setVariable("$USER_JAVA_EXEC$", "jre/bin/");
            ruleProxy.setVariable("$USER_PS_OPTIONS$", "");
        }
        else if(sInstallerDir.indexOf("HP-UX") != -1 || sInstallerDir.indexOf("HPUX") != -1)
        {
        	ruleProxy.setVariable("$USER_OS_TYPE$", "HPUX");
            ruleProxy.setVariable("$USER_OS_EXT$", "bin");
            ruleProxy.setVariable("$USER_JAVA_SERVER$", "-server");
            
            /* On the HP-UX platform, we need to find out if we're running on a RISC-based
             * processor or if it's Itanium-based. We'll base this on the "os.arch" 
             * system property. Setting the appropriate value based on this property
             * will allow us to run the java binary installed in the node without having
             * trouble whether the processor is RISC or Itanium processor-based.
             */
            if(sArch.contains("RISC"))
            {
            	ruleProxy.setVariable("$USER_JAVA_EXEC$", "sdk/bin/PA_RISC2.0/"); 
            }
            else
            {
            	// Any architecture without RISC, including an absent os.arch, gets the IA64N path.
            	ruleProxy.setVariable("$USER_JAVA_EXEC$", "sdk/bin/IA64N/"); 
            }
            
            ruleProxy.setVariable("$USER_PS_OPTIONS$", "x");
        }
        else
        {
            // An unknown platform returns false and also skips the logger setup below.
            bRtn = false;
        }
        
        // This section of code will create an initialized FileHandler and Logger object for use
        // throughout the installer.
        if(bRtn == true)
        {
            FileHandler theFileHandler = null;
            Logger theLogger = Logger.getLogger("global");
            // Level.ALL lets messages logged at Level.ALL, such as the one in WriteProperties,
            // through; the default INFO level would drop them.
            theLogger.setLevel(Level.ALL);
            
            // Set the log location of the Java logger log file using installer substitutions.
            String filename = "$TEMP_DIR$$/$" + ruleProxy.getValue("LogFilenamePrefix") + "_installer_logfile.xml";
            // The variable keeps the unsubstituted $TEMP_DIR$ form; only the FileHandler gets the
            // resolved path. If getValue returns null, the name starts with "null".
            ruleProxy.setVariable("$USER_LOGGER_FILENAME$", filename);
            
            // Create a FileHandler to this new file.
            try
            {
            	theFileHandler = new FileHandler(ruleProxy.substitute(filename));
            	theLogger.addHandler(theFileHandler);                                
            }
            catch(Exception ex)
            {
                // On failure the handler stays null, which $USER_LOGGER_FILEHANDLER$ then holds;
                // the rule still returns true.
                System.out.println("An error occured while attempting to create a file handler for global logging. No global logging will be available.");
            }
            
             // Store the pointer to the logger and file handler in the installer so that they
             // can be easily accessed by other custom code steps.
            ruleProxy.setVariable("$USER_LOGGER$", theLogger);
            ruleProxy.setVariable("$USER_LOGGER_FILEHANDLER$", theFileHandler);
        }
        
        return bRtn;
    }
}
