/*
 * Binds a string to one placeholder as a character stream spanning the whole text.
 */
package com.mitebex.installer.support.jdbc;

import java.io.StringReader;
import java.sql.PreparedStatement;

/**
 * Text bound as a character stream, so it may exceed the driver's string literal limits.
 */
public class ClobParameter implements SQLParameter
{
    private String value = null;

    public ClobParameter(String value)
    {
        this.value = value;
    }

    public void setParameter(int index, PreparedStatement statement) throws Exception
    {
        // The length passed is the string's char count; a null value fails with
        // NullPointerException.
        statement.setCharacterStream(index, new StringReader(value), value.length());
    }
}
