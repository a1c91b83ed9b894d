/*
 * Stand-in for the maker's foundation library (com.mitebex.foundation), which can't be had here:
 * only the members the installer calls.
 */
package com.mitebex.foundation;

import com.mitebex.foundation.log.LogMessages;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/** Base class whose log calls fill a message pattern with their arguments and log it through log4j. */
public class FoundationObject
{
    protected void logWarn(LogMessages message, Object... arguments)
    {
        Logger.getLogger(getClass()).warn(MessageFormat.format(message.getLogMessage(), arguments));
    }

    protected void logError(LogMessages message, Object... arguments)
    {
        Logger.getLogger(getClass()).error(MessageFormat.format(message.getLogMessage(), arguments));
    }
}
