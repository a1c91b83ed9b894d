/*
 * Holds one regular expression and one replacement value and applies them to SQL text.
 */
package com.mitebex.installer.support.jdbc;

import java.util.regex.Matcher;

/**
 * A token to replace in SQL text: a regular expression and the value that replaces each match.
 */
public class SQLToken
{
    private String regex = null;
    private String value = null;

    public SQLToken(String regex, String value)
    {
        this.regex = regex;
        this.value = value;
    }

    /**
     * The value is inserted literally, so '$' and '\' in it need no escaping.
     */
    public String replaceAll(String text)
    {
        // The regex is used exactly as given, so the caller escapes its own metacharacters; a
        // value of a$1 is inserted as a$1, not read as a group reference.
        return text.replaceAll(regex, Matcher.quoteReplacement(value));
    }
}
