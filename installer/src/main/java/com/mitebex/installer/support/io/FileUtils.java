/*
 * Static helpers for the installer's file work: building or removing per-directory checksum XML
 * files across a directory tree, copying files and trees, reshaping path strings, reading text
 * files, appending log records, testing whether a directory is empty and turning exceptions into
 * text. copyFile sends every byte through copyStream, which reuses one lazily allocated static
 * buffer and is synchronized for that reason. Both text readers resolve their file through the
 * one-argument normalizePath. generateChecksums and removeChecksums recurse the same way and key
 * on the same checksum file name.
 */
package com.mitebex.installer.support.io;

import com.mitebex.installer.support.security.ChecksumFile;
import com.mitebex.installer.support.security.ChecksumFileItem;
import com.mitebex.installer.support.security.MessageHash;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FileUtils
{
    /**
     * Charset names passed to InputStreamReader; stringFromFile defaults to ISO-8859-1 and
     * stringArrayFromFile defaults to UTF-8.
     */
    public final static String FORMAT_ISO_8859_1 = "ISO-8859-1";
    public final static String FORMAT_UTF8 = "UTF-8";
    
	private final static char CHAR_BACK_SLASH = '\\';
	private final static char CHAR_FORWARD_SLASH = '/';
	private final static String STR_BACK_SLASH = "\\";
	private final static String STR_FORWARD_SLASH = "/";
	private final static String EMPTY_STRING = ""; 
	private final static String STR_LF = "\n";
	/**
	 * Name of the checksum file kept in each directory; generateChecksums writes it and skips it
	 * when hashing, and removeChecksums deletes it.
	 */
	private final static String STR_CHECKSUM_FILE = ".checksum.mitebex.xml";
	private final static int MAX_BUFFER_SIZE = 8196;

	/**
	 * Allocated on the first copyStream call and reused afterwards; it is only touched inside the
	 * synchronized copyStream.
	 */
	private static byte[] streamBuffer = null;
	
	/*
	 * Default constructor is private because all methods are static
	 */
	private FileUtils()
	{
		super();
	}
	
	
	/**
	 * Deletes every file named STR_CHECKSUM_FILE anywhere under thePath. It returns at once when
	 * thePath is not a directory, including when it does not exist, and ignores the result of
	 * delete, so an undeletable file stays without notice.
	 */
	public static void removeChecksums(File thePath) throws Exception
	{
		if(!thePath.isDirectory())
			return;
		
		String                  theCanonicalPath;
		String[]                theFileList;
		File                    theObject;
		int                     intIndex;
		
		// Children are built from the canonical path, so recursion works on absolute names however
		// thePath was given.
		theCanonicalPath = thePath.getCanonicalPath();		
		theFileList = thePath.list();
		
		for(intIndex = 0; intIndex < theFileList.length; intIndex++)
		{
			// Filtering the dot entries keeps the recursion from walking back into this directory
			// or its parent.
			if(theFileList[intIndex].compareTo(".") != 0 && theFileList[intIndex].compareTo("..") != 0)
			{
				theObject = new File(theCanonicalPath + File.separator + theFileList[intIndex]);
				
				if(theObject.isDirectory())
					removeChecksums(theObject);
				else
				{
					if(theFileList[intIndex].compareTo(STR_CHECKSUM_FILE) == 0)
						theObject.delete();
				}
			}
		}		
	}
	
	
	/**
	 * Writes one checksum file into each directory of the tree that directly holds regular files,
	 * listing those files by bare name with their MD5 hex digest. Subdirectories get their own
	 * file through the recursive call. For example, dir/a.txt and dir/sub/b.txt produce a dir file
	 * listing a.txt and a sub file listing b.txt.
	 */
	public static void generateChecksums(File thePath) throws Exception
	{
		if(!thePath.isDirectory())
			return;
		
		String                  theCanonicalPath;
		String[]                theFileList;
		File                    theObject;
		int                     intIndex;
		ChecksumFile            theChecksumFile;
		MessageHash             md5Hash;
		
		theCanonicalPath = thePath.getCanonicalPath();		
		theFileList = thePath.list();

		theChecksumFile = new ChecksumFile(theCanonicalPath);
		
		for(intIndex = 0; intIndex < theFileList.length; intIndex++)
		{
			if(theFileList[intIndex].compareTo(".") != 0 && theFileList[intIndex].compareTo("..") != 0)
			{
				// Skipping the existing checksum file keeps a rerun from hashing its own earlier
				// output.
				if(theFileList[intIndex].compareTo(STR_CHECKSUM_FILE) != 0)
				{
					theObject = new File(theCanonicalPath + File.separator + theFileList[intIndex]);
					
					if(theObject.isDirectory())
						generateChecksums(theObject);
					else
					{
						md5Hash = new MessageHash(new File(theCanonicalPath + File.separator + theFileList[intIndex]), MessageHash.HASH_MD5);
						theChecksumFile.addChecksum(new ChecksumFileItem(theFileList[intIndex], md5Hash.toHexString()));
					}
				}
			}
		}
		
		// A directory holding only subdirectories gets no new checksum file, and any older one
		// there is left as it was.
		if(theChecksumFile.size() == 0)
			return;
		
		theChecksumFile.saveToFile(theCanonicalPath + File.separator + STR_CHECKSUM_FILE, MessageHash.HASH_MD5);
	}
	
	
	/**
	 * Synchronized because every caller shares streamBuffer. It copies until read returns -1 and
	 * neither flushes nor closes either stream, so the caller owns both.
	 */
	public synchronized static void copyStream(InputStream streamIn, OutputStream streamOut) throws Exception
	{
		int intBytesRead = 0;
		
		if(streamBuffer == null)
			streamBuffer = new byte[MAX_BUFFER_SIZE];
			
		while((intBytesRead = streamIn.read(streamBuffer)) > -1)
			streamOut.write(streamBuffer, 0, intBytesRead);		
	}
	
	
	/**
	 * For a directory, this creates the destination and its parents when missing, then recurses
	 * into each child. The result merges into an existing destination and leaves extra files in
	 * place. For a file, it deletes any existing destination and then copies the bytes.
	 */
	public static void copyFile(File sourceObject, File destObject) throws Exception
	{
		String          theSourcePath;
		String          theDestPath;
		String[]        theFileList;
		int             intIndex;
		FileInputStream streamIn;
		FileOutputStream streamOut;
		
		
		if(sourceObject.isDirectory())
		{
			if(!destObject.exists())
				destObject.mkdirs();

			theSourcePath = sourceObject.getCanonicalPath();
			theDestPath = destObject.getCanonicalPath();
			
			theFileList = sourceObject.list();
		
		
			for(intIndex = 0; intIndex < theFileList.length; intIndex++)
			{
				if(theFileList[intIndex].compareTo(".") != 0 && theFileList[intIndex].compareTo("..") != 0)
				{
					File sourceFile = new File(theSourcePath + File.separator + theFileList[intIndex]);
                    File destFile = new File(theDestPath + File.separator + theFileList[intIndex]);
					copyFile(sourceFile, destFile);
				}
			}
		}
		else
		{
			if(destObject.exists())
				destObject.delete();
			
			streamIn = new FileInputStream(sourceObject);
			streamOut = new FileOutputStream(destObject);
			
			copyStream(streamIn, streamOut);
			
			streamIn.close();
			streamOut.close();
		}		
	}
	

	/**
	 * Given a path string ending with a slash, remove the slash.
	 *
	 * @param inPath The path string to remove a trailing slash from
	 *
	 * @return String Returns the path string with the trailing slash removed
	 */
	public static String removeTrailingSlash(String inPath) throws Exception
	{
		// Only one trailing separator is removed, so "a//" becomes "a/". An empty string comes
		// back unchanged.
		if(inPath.length() > 0 &&
			(inPath.lastIndexOf(STR_FORWARD_SLASH) == inPath.length()-1 ||
			inPath.lastIndexOf(STR_BACK_SLASH) == inPath.length()-1))
			
			return inPath.substring(0, inPath.length()-1);
		else
			return inPath;
	}
	
	
	/**
	 * Both parts pass through the one-argument normalizePath, so each gains a trailing platform
	 * separator. An empty root or sub path normalizes to "", and the charAt calls then throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String combinePaths(String rootPath, String subPath) throws Exception
	{
		String  normalizedRoot;
		String  normalizedSubPath;
		String	delimStr = EMPTY_STRING;
		
		
		normalizedRoot = normalizePath(rootPath);
		normalizedSubPath = normalizePath(subPath);
		
		if(normalizedSubPath.charAt(0) == CHAR_FORWARD_SLASH)
			normalizedSubPath = normalizedSubPath.substring(1, normalizedSubPath.length()-1);

                // A "/" is inserted only when the normalized root ends in neither kind of slash.
                if(normalizedRoot.charAt(normalizedRoot.length()-1) != CHAR_FORWARD_SLASH && normalizedRoot.charAt(normalizedRoot.length()-1) != CHAR_BACK_SLASH)
                    	delimStr = STR_FORWARD_SLASH;

		return normalizedRoot + delimStr + normalizedSubPath;
	}
	
		
	/**
	 * Turns every backslash into a forward slash. A file path is then returned as is, and a
	 * directory path gets exactly one trailing "/": "C:\temp" with false gives "C:/temp/". Null or
	 * empty input gives "".
	 */
	public static String normalizePath(String filePath, boolean isFilePath) throws Exception
	{
		String			outPath;
		StringBuffer	normalizedPath;
		int				intIndex;
		
		outPath = filePath;
		intIndex = 0;
		
		if(outPath != null && outPath.length() != 0)
		{
			normalizedPath = new StringBuffer(outPath);
			
			for(intIndex = 0; intIndex < normalizedPath.length(); intIndex++)
			{
				if(normalizedPath.charAt(intIndex) == CHAR_BACK_SLASH)
					normalizedPath.setCharAt(intIndex, CHAR_FORWARD_SLASH);
			}
			
			outPath = normalizedPath.toString();
			
                        if(isFilePath)
                            return outPath;

			if(outPath.lastIndexOf(STR_FORWARD_SLASH) == outPath.length()-1)
				return outPath;
	
			return outPath + STR_FORWARD_SLASH;
		}
		
		return EMPTY_STRING;
	}
	
	
	/**
	 * Unlike the two-argument form, this keeps backslashes and appends the platform File.separator
	 * when neither slash ends the string. "logs" becomes "logs/" on Unix and "logs\" on Windows.
	 */
	public static String normalizePath(String filePath) throws Exception
	{
		if(filePath == null || filePath.length() == 0)
			return EMPTY_STRING;
				
		if(filePath.lastIndexOf(STR_BACK_SLASH) == filePath.length()-1)
			return filePath;
		
		if(filePath.lastIndexOf(STR_FORWARD_SLASH) == filePath.length()-1)
			return filePath;

		
		return filePath + File.separator;
	}

	
	public static String stringFromFile(String filePath, String fileName) throws Exception			
	{
		return stringFromFile(filePath, fileName, FORMAT_ISO_8859_1);
	}

	/**
	 * fileName is appended directly to the normalized directory. Every line is rejoined with "\n",
	 * so CRLF becomes LF and a last line without a newline gains one. Any failure is rethrown as a
	 * plain Exception that carries only the toString text of the cause.
	 */
	public static String stringFromFile(String filePath, String fileName, String format) throws Exception			

	{
		String			lineIn;
		StringBuffer	theStringBuffer;
		BufferedReader	theBufferedReader;
		String			theFilePath;
		
		theStringBuffer = new StringBuffer();
		theBufferedReader = null;
		
		theFilePath = normalizePath(filePath) + fileName;
		
		try
		{
            theBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(theFilePath), format));
			
			while((lineIn = theBufferedReader.readLine()) != null)
				theStringBuffer.append(lineIn + STR_LF);
			
			return theStringBuffer.toString();
		}
		catch (Exception e)
		{
			throw new Exception(e.toString());
		}
		finally
		{
			// A close failure is also rethrown. Because it is thrown from finally, it replaces any
			// exception already propagating.
			try
			{
				if(theBufferedReader != null)
					theBufferedReader.close();
			}
			catch(IOException ex)
			{
				throw new Exception(ex.toString());
			}
		}
	}

	
	public static String[] stringArrayFromFile(String filePath, String fileName) throws Exception			
	{
		return stringArrayFromFile(filePath, fileName, FileUtils.FORMAT_UTF8);
	}

	
	/**
	 * Works like stringFromFile but returns one element per line without terminators; an empty
	 * file yields an empty array.
	 */
	public static String[] stringArrayFromFile(String filePath, String fileName, String format) throws Exception			
	{
		String				lineIn;
		BufferedReader		theBufferedReader;
		String				theFilePath;
		ArrayList<String>   stringArray;
		
		stringArray = new ArrayList<String>();
		theBufferedReader = null;
		
		theFilePath = normalizePath(filePath) + fileName;
		
		try
		{
            theBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(theFilePath), format));
			
			while((lineIn = theBufferedReader.readLine()) != null)
				stringArray.add(lineIn);
			
			return (String[])stringArray.toArray(new String[0]);
		}
		catch (Exception e)
		{
			throw new Exception(e.toString());
		}
		finally
		{
			try
			{
				if(theBufferedReader != null)
					theBufferedReader.close();
			}
			catch(IOException ex)
			{
				throw new Exception(ex.toString());
			}
		}
	}

	
    /**
     * Returns the text before the last slash of either kind, without that slash: "/opt/app/x.txt"
     * gives "/opt/app". With no separator, or one only at index 0 such as "/x", lastIndex stays 0
     * and "" is returned.
     */
    public static String getPath(String filePath)
    {
        String      outPath;
        int         lastIndex;
        int         lastBackSlash;
        int         lastForwardSlash;
        int         lastColon;
        
        outPath = filePath;
        
        if(outPath != null && outPath.length() != 0)
           {
        	lastIndex = 0;
            lastBackSlash = filePath.lastIndexOf(CHAR_BACK_SLASH);
            lastForwardSlash = filePath.lastIndexOf(CHAR_FORWARD_SLASH);
            lastColon = filePath.lastIndexOf(":");
            
            if(lastBackSlash != -1)
            {
                if(lastBackSlash > lastIndex)
                    lastIndex = lastBackSlash;
            }
            
            if(lastForwardSlash != -1)
            {
                if(lastForwardSlash > lastIndex)
                    lastIndex = lastForwardSlash;
            }
            
            // A colon after the last slash is kept, so "C:x.txt" gives "C:". In "C:\x" the
            // backslash at 2 wins, which also gives "C:".
            if(lastColon != -1)
            {
                if(lastColon > lastIndex)
                    lastIndex = lastColon + 1;
            }
            
            return filePath.substring(0, lastIndex);
        }
        
        return EMPTY_STRING;
    }


	public static void appendToLog(String filePath, String outputString)
	{
		FileHandler  handler;

		try
		{
			handler = new FileHandler(filePath, true);
			// FileHandler opens to append, so each call adds one SEVERE record in the default XML
			// format to the file. filePath is a FileHandler pattern, so %t, %h and
			// %u are expanded.
			handler.publish(new LogRecord(Level.SEVERE, outputString));
			// Failures below are printed to stdout and never thrown, so the caller cannot tell
			// whether the record was written.
			handler.flush();
			handler.close();
		}
		catch(Exception e)
		{
            System.out.println(e.getMessage());
            e.printStackTrace();
		}	
	}

	
	/**
	 * This method detects whether the specified directory is empty. An empty directory 
	 * contains neither files nor subdirectories.
	 * @param directory The directory to test for empty
	 * @return true if the directory is empty, otherwise false.
	 * @throws Exception If the argument is null, does not exist or is not a directory.
	 * @throws SecurityException If a security manager exists and its SecurityManager.checkRead(java.lang.String) 
	 * method does not permit information about the directory to be read.
	 */
	public static boolean isEmpty(String directory) throws Exception
	{
		if(directory == null)
			throw new Exception("Directory parameter is null.");
			
		File dir = new File(directory);
		
		if(!dir.exists())
			throw new Exception("Directory [" + directory + "] does not exist.");
			
		if(!dir.isDirectory())
			throw new Exception("[" + directory + "] is NOT a valid directory.");

		// Any entry other than the dot names makes the directory non-empty, so the loop returns
		// false on the first such entry.
		File[] files = dir.listFiles();
		
		for(int i = 0; i < files.length; i++)
		{
			if(files[i].getName().equalsIgnoreCase(".") == true)
				continue;
			if(files[i].getName().equalsIgnoreCase("..") == true)
				continue;
				
			return false;
		}

		return true;
	}
	

	public static String formatError(Exception theError)
	{
		return formatError(theError, false);
	}
	
	
	/**
	 * With the stack trace, the result is toString, a newline, and then the printed trace, whose
	 * first line repeats toString, so the message appears twice. Without it, the result is just
	 * toString, for example "java.io.IOException: msg".
	 */
	public static String formatError(Exception theError, boolean includeStackTrace)
	{
		String				outString = null;
		ByteArrayOutputStream
							byteStream;
		
		
		if(includeStackTrace)
		{
			byteStream = new ByteArrayOutputStream();
				
			theError.printStackTrace(new PrintStream(byteStream));
			
			outString = theError.toString() + "\n" + byteStream.toString();
		}
		else
		{
			outString = theError.toString();
		}
		
		return outString;
	}
}
