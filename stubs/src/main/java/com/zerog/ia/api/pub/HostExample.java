/*
 * The short host example: it stands in for the installer host program, which is not rebuilt, and does
 * the host's part only. It sets the proxy that actions and rules read (installerProxy, ruleProxy)
 * before it creates the class, hands over the installer's resources as the host's I18NAccess, calls
 * install, uninstall or evaluateRule and prints the variables afterwards.
 *
 *   java ... com.zerog.ia.api.pub.HostExample <class> install|uninstall [NAME=value ...]
 */
package com.zerog.ia.api.pub;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class HostExample
{
    /** The installer's resources, on the class path. */
    public static final String RESOURCES = "com/mitebex/installer/ia/installer.properties";

    /** Like the host, one set of variables for the whole installation: all calls in this JVM share it. */
    private static UninstallerProxy proxy;

    /**
     * Creates the action or rule and calls it with the installation's proxy, which the first call
     * makes with the host's own $TEMP_DIR$ and $INSTALLER_TEMP_DIR$; each call adds the given
     * variables. Returns the proxy; a rule's result is in its variable RULE_RESULT.
     */
    public static synchronized InstallerProxy run(String className, String call, Map<String, ?> variables) throws Exception
    {
        if (proxy == null)
        {
            Properties resources = new Properties();
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(RESOURCES);
            if (in != null)
            {
                resources.load(in);
                in.close();
            }

            // Install is handed this UninstallerProxy as well, whereas the host gives install an
            // InstallerProxy.
            proxy = new UninstallerProxy(resources);
            proxy.setVariable("TEMP_DIR", System.getProperty("java.io.tmpdir"));
            proxy.setVariable("INSTALLER_TEMP_DIR", System.getProperty("java.io.tmpdir"));
        }
        for (Map.Entry<String, ?> variable : variables.entrySet())
            proxy.setVariable(variable.getKey(), variable.getValue());

        CustomCodeAction.installerProxy = proxy;
        CustomCodeRule.ruleProxy = proxy;
        Object target = Class.forName(className).getDeclaredConstructor().newInstance();
        if (target instanceof CustomCodeRule)
            proxy.setVariable("RULE_RESULT", ((CustomCodeRule) target).evaluateRule());
        else if ("uninstall".equalsIgnoreCase(call))
            ((CustomCodeAction) target).uninstall(proxy);
        else
            ((CustomCodeAction) target).install(proxy);
        return proxy;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("USAGE: HostExample <action or rule class> install|uninstall [NAME=value ...]");
            return;
        }
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++)
        {
            int equals = args[i].indexOf('=');
            variables.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }

        InstallerProxy proxy = run(args[0], args[1], variables);
        for (Map.Entry<String, Object> variable : new TreeMap<String, Object>(proxy.getVariables()).entrySet())
            System.out.println("$" + variable.getKey() + "$=" + variable.getValue());
    }
}
