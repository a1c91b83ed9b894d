/*
 * Checks word wrapping, and the checks that ask whether a separator can be reached from a position
 * across whitespace only, looking ahead or behind.
 */
package com.mitebex.installer.support.string;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest
{
    @Test
    public void wrapsAtWordsWithinTheLength() throws Exception
    {
        String nl = System.getProperty("line.separator");
        // With a limit of 10, abcdef and abcd gh do not fit together, so the break falls at the
        // space after abcdef; runs of spaces collapse to one.
        assertEquals("abcdef" + nl + "abcd gh", StringUtils.wrapString("abcdef abcd gh", 10));
        assertEquals("one two", StringUtils.wrapString("one   two", 20));
    }

    @Test
    public void separatorFoundPastWhitespaceOnly()
    {
        assertTrue(StringUtils.SeparatorLookAhead("x \t\n; y", 1, ';', true, false));
        // With the fourth argument false, spaces alone before the separator already give false;
        // with the fifth true, reaching the end or the start of the text counts as found.
        assertFalse(StringUtils.SeparatorLookAhead("x  ; y", 1, ';', false, false));
        assertFalse(StringUtils.SeparatorLookAhead("x  y;", 1, ';', true, false));
        assertTrue(StringUtils.SeparatorLookAhead("x   ", 1, ';', true, true));
        assertTrue(StringUtils.SeparatorLookBehind("a; \n x", 4, ';', true, false));
        assertFalse(StringUtils.SeparatorLookBehind("a b x", 3, ';', true, false));
        assertTrue(StringUtils.SeparatorLookBehind("   x", 2, ';', true, true));
    }
}
