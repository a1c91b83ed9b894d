package com.mitebex.installer.support.string;

import java.util.StringTokenizer;

/**
 * String utils for various string functions
 * 
 */
public class StringUtils 
{
	static final char CHAR_SINGLE_QUOTE	= '\'';
	static final char CHAR_DOUBLE_QUOTE	= '"';
	static final char CHAR_SEMICOLON	= ';';
	
	static final char CHAR_FWDSLASH		= '/';
	static final char CHAR_ASTERISK		= '*';
	static final char CHAR_DASH			= '-';
	
	//White space
	static final char CHAR_LF	 = 0x0A;
	static final char CHAR_CR	 = 0x0D;
	static final char CHAR_FF	 = 0x0C;
	static final char CHAR_BKSP	 = 0x08;
	static final char CHAR_TAB	 = 0x09;
	static final char CHAR_SPACE = 0x20;	
	
	/**
	 * This is a utility class.  No need for instantiation.
	 */
	private StringUtils()
	{
		
	}
	
	
	/**
	 * Scans backwards from startPos, skipping whitespace, and reports
	 * whether the separator is the first other character found.
	 */
	public static boolean SeparatorLookBehind(
			String theString, 
			int startPos, 
			char theSeparator,
			boolean ignoreWhitespaceFlag,
			boolean noInvalidIsValid)
	{	
		int intIndex = 0;
		// startPos must be below the string length. A negative startPos skips the scan and counts
		// as running off the start.
		for (intIndex = startPos; intIndex >= 0; intIndex--)
		{
			char theChar = theString.charAt(intIndex);
			if (theChar == theSeparator)
			{
				return true;
			}
		
			// CR, LF, tab, form feed and backspace are always skipped. A space is skipped only
			// when ignoreWhitespaceFlag is set; otherwise it ends the scan.
			if (!ignoreWhitespaceFlag || theChar != CHAR_SPACE)
			{
				if ((theChar != CHAR_CR) &&
					(theChar != CHAR_LF) &&
					(theChar != CHAR_TAB) &&
					(theChar != CHAR_FF) &&
					(theChar != CHAR_BKSP))
				{
					break;
				}
			}
		}
	
		// Reaching the start with only whitespace seen counts as a match only when
		// noInvalidIsValid is set.
		if (noInvalidIsValid && intIndex < 0)
		{
			return true;
		}
			
		return false;		
	}
	
		
	/**
	 * Scans forwards from startPos, skipping whitespace, and reports
	 * whether the separator is the first other character found.
	 */
	public static boolean SeparatorLookAhead(
			String theString, 
			int startPos, 
			char theSeparator,
			boolean ignoreWhitespaceFlag,
			boolean noInvalidIsValid)
	{	
		int intIndex = 0;
		for (intIndex = startPos; intIndex < theString.length(); intIndex++)
		{
			char theChar = theString.charAt(intIndex);
			if (theChar == theSeparator)
			{
				return true;
			}
		
			if (!ignoreWhitespaceFlag || theChar != CHAR_SPACE)
			{
				if ((theChar != CHAR_CR) &&
					(theChar != CHAR_LF) &&
					(theChar != CHAR_TAB) &&
					(theChar != CHAR_FF) &&
					(theChar != CHAR_BKSP))
				{
					break;
				}
			}
		}
	
		// Reaching the end with only whitespace seen counts as a match only when noInvalidIsValid
		// is set.
		if (noInvalidIsValid && intIndex >= theString.length())
		{
			return true;
		}
			
		return false;		
	}

	/**
	 * Allows wrapping of a string with a given maxLength
	 * 
	 * @param theString
	 * @param maxLength
	 * @return the wrapped string
	 */
	public static String wrapString (String theString, int maxLength)
	       throws Exception 
	{
		String lineSeparator = System.getProperty("line.separator");	   
		String outputString = "";
	   
		int columnCount = 0;
	   
		// Splits on spaces only, so runs of spaces collapse and tabs or line breaks stay inside a
		// word.
		StringTokenizer theTokenizer = new StringTokenizer(theString," ");
		while (theTokenizer.hasMoreTokens())
		{
			String nextWord 	= theTokenizer.nextToken();
			
			// The +1 reserves room for the joining space. With maxLength 10, columnCount 6 and the
			// word "abcd", 6+4+1 = 11 > 10, so the word starts a new line. A word at the start of a
			// line stays there, however long.
			if ((columnCount + nextWord.length() + 1) > maxLength && columnCount > 0)
			{
				columnCount = 0;
				outputString += lineSeparator;
			}
			else if (outputString.length() > 0) 
			{
				columnCount++;
				outputString += " ";
			}
			
			outputString += nextWord;
			columnCount += nextWord.length();
			
			// A word that carries a line separator restarts the column count after the first
			// separator. With "\n", the word "ab\ncd" gives 5 - (2+1) = 2.
			int findIndex = nextWord.indexOf(lineSeparator);
			if (findIndex != -1)
			{
				if (nextWord.endsWith(lineSeparator))
				{
					columnCount = 0;
				}
				else
				{
					columnCount = nextWord.length() - 
						(findIndex + lineSeparator.length());
				}
			}		
		}
		
		return outputString;	
	}
}
