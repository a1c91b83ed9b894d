/*
 * Holds a Properties set tied to one file path, read and written through a UniversalTripleDES
 * object. The constructor loads the file if present or starts empty, then drops keys containing
 * characters outside printable ASCII. write stores the current set back to the same path.
 */
package com.mitebex.installer.support.io;

import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecuredPersistentProperties
{
	private UniversalTripleDES cipher = null;
	private Properties properties = null;
	private String filename = null;

	public SecuredPersistentProperties(String filename) throws Exception
	{
		this.filename = filename;

		cipher = new UniversalTripleDES();
		// initialize runs before the cipher loads or stores anything; any failure here or in
		// loading is thrown out of the constructor.
		cipher.initialize();

        // Load properties file if it exists
		if((new File(this.filename)).exists())
        {
            System.out.println("Using existing properties file " + this.filename);
            properties = cipher.loadProperties(this.filename);
        }
        // If not then start a new one
        else
        {
            System.out.println(this.filename + " not found");
            System.out.println("Creating new properties file.");
            properties = new Properties();
        }

		filterProperties();
	}

	public void write()
	{
		try
		{
			// make sure the parent directories exist, then drop the directory created at the file's own path
			File mkdirFile = new File(this.filename);
			mkdirFile.mkdirs();
			mkdirFile.delete();
			// Failures are printed and logged but not rethrown, so callers such as saveVariable
			// carry on as if the write succeeded.
			cipher.storeProperties(this.properties, this.filename);
		} catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			Logger.getLogger("global").log(Level.ALL, e.getMessage());
		}
	}

	protected void filterProperties()
	{
		if (properties == null) { return; }

		Enumeration enumerator = properties.keys();
		while (enumerator.hasMoreElements()) {
			String key = (String)enumerator.nextElement();
			// \p{Print} is printable US-ASCII including space, so a key with a control or
			// non-ASCII character is removed, while an empty key matches and stays.
			if (!key.matches("^\\p{Print}*$"))
			{
				properties.remove(key);
			}
		}
	}
	
	public Properties getProperties()
	{
		return (properties);
	}
    public String getFilename()
	{
		return (filename);
	}
}
