/*
 * Stand-in for the maker's application code (com.mitebex.apex), which can't be had here: only the
 * members the installer calls.
 */
package com.mitebex.apex.component.scheduling;

/** Keys of a scheduled job's data map. */
public enum JobParameter
{
    BEAN_NAME
}
