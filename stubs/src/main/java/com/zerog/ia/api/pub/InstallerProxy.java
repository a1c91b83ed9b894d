/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's proxy: installer variables, the installer's resources and its services.
 */
public class InstallerProxy implements VariableAccess, I18NAccess
{
    private static final Pattern VARIABLE = Pattern.compile("\\$/\\$|\\$([A-Za-z0-9_.\\-]+)\\$");

    private final Map<String, Object> variables = new HashMap<String, Object>();
    private final Properties resources;
    private final SimpleRegistryManager registry = new SimpleRegistryManager();

    public InstallerProxy(Properties resources)
    {
        this.resources = resources;
    }

    /** Variables are named with or without their enclosing $ signs. */
    private static String key(String name)
    {
        return name.replaceAll("^\\$|\\$$", "");
    }

    public Object getVariable(String name)
    {
        return variables.get(key(name));
    }

    public Object setVariable(String name, Object value)
    {
        return variables.put(key(name), value);
    }

    public Map<String, Object> getVariables()
    {
        return variables;
    }

    public String substitute(String text)
    {
        if (text == null)
            return "";
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String value;
            if (m.group(1) == null)
                value = File.separator;
            else
            {
                Object v = variables.get(m.group(1));
                // a value may name other variables in turn
                value = v == null ? "" : substitute(v.toString());
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public String getValue(String key)
    {
        return resources.getProperty(key);
    }

    /** A resource of the installer: a file of that name, else one on the class path. */
    public URL getResource(String name)
    {
        try
        {
            File file = new File(name);
            if (file.isFile())
                return file.toURI().toURL();
        }
        catch (Exception e)
        {
            return null;
        }
        return Thread.currentThread().getContextClassLoader().getResource(name);
    }

    public Object getService(Class<?> service)
    {
        // Any other service class gives null here, while the host also supplies its other
        // services.
        return service == SimpleRegistryManager.class ? registry : null;
    }
}
