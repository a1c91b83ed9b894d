/*
 * Stand-in for the maker's foundation library (com.mitebex.foundation), which can't be had here:
 * only the members the installer calls.
 */
package com.mitebex.foundation.exceptions;

public class FoundationRuntimeException extends RuntimeException
{
    public FoundationRuntimeException(String message)
    {
        super(message);
    }
}
