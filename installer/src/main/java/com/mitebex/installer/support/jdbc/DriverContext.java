/*
 * Base description of a JDBC driver choice: an id, a display title, the driver class name, a URL
 * prefix type and the connection URL a subclass builds. Either a class loader is supplied or one
 * is made over a driver jar. load then instantiates the driver class through that loader and
 * registers it with DriverManager.
 */
package com.mitebex.installer.support.jdbc;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;

public abstract class DriverContext
{
	private int id = 0;
	private ClassLoader classLoader = null;
	private String driverTitle = null;
	private String className = null;
	private String driverType = null;
	private String connectString = null;

	public DriverContext(int id, String title, ClassLoader classLoader, String className, String type)
	{
		this.id = id;
		this.driverTitle = title;
		this.classLoader = classLoader;
		this.className = className;
		this.driverType = type;
		this.connectString = "";
	}

	public DriverContext(int id, String title, String jarFile, String className, String type)
	{
		this(id, title, ClassLoader.getSystemClassLoader(), className, type);
		try
		{
			// The delegated constructor first sets the system loader, and this line replaces it
			// with a loader over the jar's root, such as "jar:file:/opt/db2jcc.jar!/". A malformed
			// path surfaces as an unchecked exception.
			classLoader =
				new URLClassLoader((new URL[]{
					(new URL("jar:file:" + jarFile + "!/")
					 )}));
		} catch (MalformedURLException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public String toFullString()
	{
		return (
			 "ID: " + this.getID() + ", Title: " + this.getTitle() + ", Classname: " + this.getClassName() +
				  ", driverType: " + driverType + ", ConnectString: " + this.getConnectString()
		);
	}

	@Override
	public String toString()
	{
		return (this.getTitle());
	}

	public void load() throws Exception
	{
		Driver driver =
			(Driver)Class.forName(className,
				true, classLoader).newInstance();

		// DriverManager only hands out drivers whose class the caller's loader can see, so the
		// driver loaded from the jar is registered through a DynamicDriver wrapper from this
		// package.
		DriverManager.registerDriver(new DynamicDriver(driver));
	}

	public int getID()
	{
		return (id);
	}

	public String getTitle()
	{
		return (driverTitle);
	}

	public String getClassName()
	{
		return (className);
	}

	public String getType()
	{
		return (driverType);
	}

	/**
	 * Implementations store the URL with setConnectString and return it.
	 */
	public abstract String buildConnectString(String server, String port, String[] targets);

	public String getConnectString()
	{
		return (connectString);
	}

	public void setConnectString(String connectString)
	{
		this.connectString = connectString;
	}
}
