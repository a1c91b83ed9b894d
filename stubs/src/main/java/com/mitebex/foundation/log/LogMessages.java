/*
 * Stand-in for the maker's foundation library (com.mitebex.foundation), which can't be had here:
 * only the members the installer calls.
 */
package com.mitebex.foundation.log;

/** A message pattern in java.text.MessageFormat form. */
public interface LogMessages
{
    String getLogMessage();
}
