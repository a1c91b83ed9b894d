/*
 * Stand-in for the maker's application code (com.mitebex.apex), which can't be had here: only the
 * members the installer calls.
 */
package com.mitebex.apex.exceptions;

public class AlarmPointDatabaseException extends RuntimeException
{
    public AlarmPointDatabaseException(String message)
    {
        super(message);
    }

    public AlarmPointDatabaseException(Throwable cause)
    {
        super(cause);
    }
}
