/*
 * Keeps one shared store of installer settings backed by two property files, a user file and a
 * temp file, whose paths come from localized resource values. getPropertyManager builds or
 * rebuilds the single instance, and initialization opens both files and publishes them as
 * installer variables. Reads check the user file, then the temp file, then the localized
 * resources, and substitute variables into whatever they return. Writes go to both files and to
 * the installer's variables. Variable access forwards to the installer object handed over at the
 * last initialization.
 */
package com.mitebex.installer.support.io;

import com.zerog.ia.api.pub.I18NAccess;
import com.zerog.ia.api.pub.VariableAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertyManager implements VariableAccess
{
	/**
	 * Shared instance, replaced whenever getPropertyManager sees the update flag set.
	 */
	static private PropertyManager instance = null;

	private SecuredPersistentProperties userProperties;
	private SecuredPersistentProperties tempProperties;
	private I18NAccess i18n;
	private VariableAccess variableAccess;

	public static final String USER_PROPERTIES =
			"$USER_PROPERTIES$";
	public static final String USER_UPDATE_PROPERTIES =
			"$USER_UPDATE_PROPERTIES$";
	public static final String USER_TEMP_PROPERTIES =
			"$USER_TEMP_PROPERTIES$";
	public static final String PROPERTIES_FILE =
			"PropertiesFile";
	public static final String TEMP_PROPERTIES_FILE =
			"TempPropertiesFile";

	private PropertyManager()
	{
	}

	private PropertyManager(VariableAccess variableAccess, I18NAccess i18n)
	{
		initPropertyManager(variableAccess, i18n);
	}

	public static PropertyManager getPropertyManager(VariableAccess variableAccess,
			I18NAccess i18n)
	{
		boolean refresh = false;
		// The flag is re-read on every call. A case-insensitive "true" forces a new instance that
		// reloads both files; otherwise the first instance is returned, together with the variable
		// and resource objects it was built with, and the arguments are ignored.
		if (variableAccess.substitute(USER_UPDATE_PROPERTIES).equalsIgnoreCase("true"))
		{
			refresh = true;
		}

		if (instance == null || refresh)
		{
			instance = new PropertyManager(variableAccess, i18n);
		}

		return instance;
	}

	private void initPropertyManager(VariableAccess variableAccess, I18NAccess i18n)
	{
		this.i18n = i18n;
		this.variableAccess = variableAccess;

		try
		{
			// With no property name, getResource reads the path straight from the localized
			// resource of that name and substitutes variables, so it works before userProperties
			// is set.
			this.userProperties =
				 new SecuredPersistentProperties(getResource(PROPERTIES_FILE));
			setVariable(USER_PROPERTIES,
				 userProperties);

			this.tempProperties =
				 new SecuredPersistentProperties(getResource(TEMP_PROPERTIES_FILE));
			setVariable(USER_TEMP_PROPERTIES,
				 tempProperties);
		} catch (Exception e)
		{
			// A failure on either file leaves both stores null, so later reads fall back to
			// resources alone and writes only update installer variables.
			userProperties = null;
			tempProperties = null;
			System.out.println(FileUtils.formatError(e));
			Logger.getLogger("global").log(Level.ALL, e.getMessage());
		}
	}

	public String getResource(String iaVariable)
	{
		return (getResource(iaVariable, null));
	}

	public String getResource(int postfix, String resource, String propertyName)
	{
		// For example, postfix 2, resource "db.host" and property "db.port" become "db.host.2" and
		// "db.port.2".
		String modifiedResourceName = resource + "." + String.valueOf(postfix);
		String modifiedPropertyName = propertyName + "." + String.valueOf(postfix);
		return (getResource(modifiedResourceName, modifiedPropertyName));
	}

	public String getResource(String resource, String propertyName)
	{
		String value;

		// Empty stored values count as absent, so lookup falls through the user file, then the
		// temp file, then the resource.
		if (propertyName != null)
		{
			if (userProperties != null)
			{
				value = userProperties.getProperties().getProperty(propertyName);
				if (value != null && value.length() > 0)
				{
					return (substitute(value));
				}
			}

			if (tempProperties != null)
			{
				value = tempProperties.getProperties().getProperty(propertyName);
				if (value != null && value.length() > 0)
				{
					return (substitute(value));
				}
			}
		}

		return (substitute(i18n.getValue(resource)));
	}

	public void saveVariable(int postfix, String iaVariable, String iaValue)
	{
		saveVariable(iaVariable, iaValue, true);
		// Each call writes both files, so each file is written twice: first under the plain name,
		// then under the name with ".<postfix>" added.
		saveVariable(iaVariable + "." + String.valueOf(postfix), iaValue, true);
	}

	public void saveVariable(String iaVariable, String iaValue)
	{
		saveVariable(iaVariable, iaValue, true);
	}

	public void saveVariable(String iaVariable, String iaValue, boolean saveToGlobal)
	{
		if (userProperties != null)
		{
			userProperties.getProperties().setProperty(iaVariable, iaValue);
			userProperties.write();
		}

		if (saveToGlobal && tempProperties != null)
		{
			tempProperties.getProperties().setProperty(iaVariable, iaValue);
			tempProperties.write();
		}

		// Runs even when neither file is loaded, so the installer variable is set regardless.
		setVariable(iaVariable, iaValue);
	}

	public void clearError()
	{
		setVariable("$USER_ERROR_MESSAGE$", "");
	}

	public void logAndSetError(Exception e)
	{
		// The full formatted error goes to the log, while the user-facing variable gets the
		// shorter form plus the substituted log file name.
		String fullMessage = FileUtils.formatError(e, true);
		String logFile = substitute("$USER_LOGGER_FILENAME$");
		Logger.getLogger("global").log(Level.ALL, fullMessage);
		setVariable("$USER_ERROR_MESSAGE$",
			 FileUtils.formatError(e) +
				  "\n\nPlease see the .xml logfile [" + logFile + "] for complete details and stack trace.");
	}

	@Override
	public Object getVariable(String name)
	{
		return variableAccess.getVariable(name);
	}

	@Override
	public Object setVariable(String name, Object value)
	{
		return variableAccess.setVariable(name, value);
	}

	@Override
	public String substitute(String text)
	{
		return variableAccess.substitute(text);
	}
}
