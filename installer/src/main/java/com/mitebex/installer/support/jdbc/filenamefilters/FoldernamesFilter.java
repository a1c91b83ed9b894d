package com.mitebex.installer.support.jdbc.filenamefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

/**
 * This class is a FilenameFilter object which only accepts file names that
 * are folders and have names that match a designated folder names.
 */
public class FoldernamesFilter implements FilenameFilter {

	/** DELIMITER */
	public static final String DELIMITER = ",";

	private String folderNames;
	/**
	 * Defaults to a comma when the one-argument constructor is used.
	 */
	private String delimiter = DELIMITER;

	/**
	 * Constructor.
	 *
	 * @param folderNames -
	 *            the name of the folders
	 */
	public FoldernamesFilter(String folderNames) {
		this.folderNames = folderNames;
	}
	
	/**
	 * Constructor.
	 *
	 * @param folderNames -
	 *            the delimited folder names
	 * @param delimiter
	 */
	public FoldernamesFilter(String folderNames, String delimiter) {
		this.folderNames = folderNames;
		this.delimiter = delimiter;
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override
	public boolean accept(File dir, String name) {
		
		// The delimiter is a regular expression for String.split, and names are compared exactly.
		// So "a, b" yields " b", and case must match.
		List<String> folderNameList = Arrays.asList(getFolderNames().split(delimiter));
			
		// Only directories are accepted; a plain file with a listed name is rejected.
		File file = new File(dir.getPath() + File.separator + name);

		if (null != file && file.isDirectory() && folderNameList.contains(name)) {
			return true;
		}

		return false;
	}

	/**
	 * Gets the name of the folders.
	 * 
	 * @return the folderName
	 */
	public String getFolderNames() {
		return folderNames;
	}

	/**
	 * Sets the name of the folders.
	 * 
	 * @param folderNames
	 *            the folderName to set
	 */
	public void setFolderNames(String folderNames) {
		this.folderNames = folderNames;
	}
}
