/*
 * Stand-in for the installer host's API (com.zerog.ia.api.pub), which can't be had here: only the
 * members the installer's actions and rule call. The host program itself is not rebuilt.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;

/** The host's registry service, kept in memory: no Windows registry is reached. */
public class SimpleRegistryManager
{
    private final Map<String, Object> values = new HashMap<String, Object>();

    public boolean setRegistryKeyValue(String key, String name, Object value)
    {
        values.put(key + "\\" + name, value);
        // Always reports success here, whereas the host reports a failed registry write as false.
        return true;
    }

    public boolean deleteRegistryKeyValue(String key, String name)
    {
        return values.remove(key + "\\" + name) != null;
    }
}
