package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.io.SecuredPersistentProperties;
import com.mitebex.installer.support.xml.WebConfigXML;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

// The class extends CustomCodeActionCommon to provide common functionality for setting installer status.
public class WriteProperties extends CustomCodeActionCommon
{
	/**
	 * This function is run during installation and writes the configuration for the components
	 * that the user has selected. 
	 */
	public void install(InstallerProxy ip) throws InstallException
	{
		// Clear any earlier error first, so the error state set in the catch below comes only from
		// this run.
		propertyManager.clearError();
		try
		{
            Logger.getLogger("global").log(Level.ALL, "Saving properties.");			

			// A component counts as selected whenever its variable substitutes to any non-empty
			// text, so even the value "false" selects it.
			boolean bWebserverInstalled = installerProxy.substitute("$USER_INSTALL_WEBSERVER$").length() > 0;
			boolean bNodeInstalled = installerProxy.substitute("$USER_INSTALL_NODE$").length() > 0;
			boolean bSDEIntInstalled = installerProxy.substitute("$USER_INSTALL_SDEI$").length() > 0;
			
            // If we're installing the webserver directly, write the port so that the web server is 
            // configured correctly.
            if(bWebserverInstalled)
            {
            	// The saves run in the order webserver, node, service desk; an exception in one
            	// skips the remaining ones and goes to the catch below.
            	saveWebserverProperties();
            }
            
            // If we're installing the node, we need to modify specific properties to match
            // the user installation.
            if(bNodeInstalled)
            {
            	saveNodeProperties();
            }

            // If we're installing the service desk integration, we need to write those properties
            // as well.
            if(bSDEIntInstalled)
            {
            	saveSDEIProperties();
            }
		}
		catch(Exception ex)
		{
			// Failures are recorded rather than rethrown, so the installer carries on after this
			// action.
			System.out.println(FileUtils.formatError(ex));		
			propertyManager.logAndSetError(ex);
		}
	}

	/**
	 * This function is run during uninstall. This method is not implemented as there is nothing
	 * to be done during the uninstall.
	 */
	public void uninstall(UninstallerProxy up) throws InstallException
	{
		// Files written during install are left in place on uninstall.
		return;
	}

	
	/**
	 * This function specifies the message that is displayed on the screen during install.
	 */
	public String getInstallStatusMessage()
	{
		return "WriteProperties";
	}
	
	/**
	 * This function specifies the message that is displayed on the screen during uninstall.
	 */
	public String getUninstallStatusMessage()
	{
		return "WriteProperties";
	}
	
    protected void saveWebserverProperties() throws Exception
    {
        String sWebPort = installerProxy.substitute("$USER_WEBSERVER_PORT$");
        // jetty.xml under the install directory is edited in place; only the port is changed.
        String sConfigPath = installerProxy.substitute("$USER_INSTALL_DIR$") + "/webserver/etc/jetty.xml";

        // Point the DTD at an empty file so that no external DTD is validated on read
        WebConfigXML.emptyDTD = installerProxy.substitute("$INSTALLER_TEMP_DIR$$/$empty.dtd");

        // Set the value of the web setting and write the updated XML file.
        WebConfigXML webConfig = new WebConfigXML(sConfigPath);
        webConfig.setPort(sWebPort);
        webConfig.write();
    }

    protected void saveSDEIProperties() throws Exception
    {
        // The file at $USER_PROP_SAVE_PATH$ is replaced with exactly the three keys set below.
        String sPathToSave = installerProxy.substitute("$USER_PROP_SAVE_PATH$");
    	String sAPWSUser = installerProxy.substitute("$USER_APWS_UN$");
    	String sAPWSUrl = installerProxy.substitute("$USER_APWS_URL$");
    	String sAPWSPass = installerProxy.substitute("$USER_APWS_PW$");
    	
    	Properties props = new Properties();
		// Properties rejects null keys and values, so each substituted value must be non-null
		// here.
		props.setProperty("username", sAPWSUser);
		props.setProperty("password", sAPWSPass);
		props.setProperty("url", sAPWSUrl);
		
		File propFile = new File(sPathToSave);
		
		try 
		{
            FileOutputStream fs = new FileOutputStream(propFile);
            // With a null comment, store writes only its date line ahead of the entries.
            props.store(fs, null);
            fs.close();
		} 
		catch (Exception e) 
		{
			// Errors are handled here and not passed back to install().
			e.printStackTrace();
			
			System.out.println(FileUtils.formatError(e));		
			propertyManager.logAndSetError(e);
		}
   }

    /**
     * Loads node.properties, overwrites the keys below and writes the file back; keys not set here
     * keep their existing values.
     */
    protected void saveNodeProperties() throws Exception
    {
        String sOSType = installerProxy.substitute("$USER_OS_TYPE$");    
        // Only "true", in any letter case, skips the phone engine setting.
        boolean bSkipPhone = installerProxy.substitute("$USER_SKIP_PHONE$").compareToIgnoreCase("true") == 0;

        String sPhoneEngineDirectory = installerProxy.substitute("$USER_INSTALL_DIR$$/$node$/$phone-engine");
        String sLogDirectory = installerProxy.substitute("$USER_INSTALL_DIR$$/$logs");
        String sVersion = installerProxy.substitute("$USER_VERSION_LABEL_INFORMATION$");
		String sResourceDirectory = installerProxy.substitute("$USER_INSTALL_DIR$$/$node$/$assets$/$resources$/$runtime");
	    String sNodeID = installerProxy.substitute("$USER_NODE_ID$");

        String sNodeProperties = installerProxy.substitute("$USER_INSTALL_DIR$") + "/node/assets/config/node.properties";

        SecuredPersistentProperties nodeProps = new SecuredPersistentProperties(sNodeProperties);
        
        Properties props = nodeProps.getProperties();
        
        /*
         * Change properties in the property file.
         */
        props.setProperty("LM_LOG_DIRECTORY", sLogDirectory);
        // Both log directory keys point at the same logs folder.
        props.setProperty("SCRIPT_LOG_DIRECTORY", sLogDirectory);
        props.setProperty("VERSION", sVersion);
        props.setProperty("RB_RESOURCE_DIRECTORY", sResourceDirectory);
        
        // An empty node ID leaves any NODE_ID already in the file unchanged.
        if(sNodeID != null && sNodeID.length() > 0)
        {
        	props.setProperty("NODE_ID", sNodeID);
        }
        
        // The OS names must match exactly, case included, the values PlatformSetupRule stores in
        // $USER_OS_TYPE$.
        if((sOSType.compareTo("Windows") == 0 || sOSType.compareTo("Linux") == 0) && !bSkipPhone)
        {
        	props.setProperty("PHONE_ENGINE_DIRECTORY", sPhoneEngineDirectory);
        }

    	nodeProps.write();
    }
}
