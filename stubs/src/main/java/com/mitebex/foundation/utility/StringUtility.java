/*
 * Stand-in for the maker's foundation library (com.mitebex.foundation), which can't be had here:
 * only the members the installer calls.
 */
package com.mitebex.foundation.utility;

public class StringUtility
{
    /** True for null or "". */
    public static boolean isEmptyString(String value)
    {
        return value == null || value.length() == 0;
    }
}
