package com.mitebex.installer.support.jdbc.helper;

import com.mitebex.installer.support.jdbc.SQLBuilder.DBType;
import com.mitebex.installer.support.jdbc.filenamefilters.ExtensionFilter;
import com.mitebex.installer.support.jdbc.filenamefilters.FoldernamesFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class is a helper class that reads the update files from the designated
 * directory structure for an Invoq installation.
 */
public class UpdateFolderReader {

	/**
	 * Constructor.
	 *
	 * @param dbType
	 * @param properties
	 */
	public UpdateFolderReader(DBType dbType, Properties properties) {
		this.properties = properties;
		this.dbType = dbType;
	}

	/**
	 * This method retrieves the contents of the specified directory and returns
	 * a List of Files that are represented by the folder.
	 * 
	 * @param directory
	 * @return
	 * @throws Exception
	 */
	protected List<File> getSortedFolderContent(File directory) throws Exception {
		// get the folder for the specified database type
		File dbDirectory = new File(directory.getAbsolutePath() + "/"
				+ getDbType().getPrefix());
		// verify the directory exists
		if (!dbDirectory.exists()) {
			// Each version folder must contain a subfolder named after the type's prefix.
			throw new Exception(getDbType().getPrefix() + " Folder does not exist. " + dbDirectory.getAbsolutePath());
		}
		// create a list of updates, sorted numerically
		List<File> updateFiles = new ArrayList<File>();
		// get the extensions
		String extensionsString = getProperties().getProperty("accepted.extensions");
		// Extensions are split on commas without trimming, so "sql, ddl" accepts "sql" and " ddl".
		List<String> acceptedExtensions = Arrays.asList(extensionsString.split(","));
		// build an extension filter
		ExtensionFilter extensionFilter = new ExtensionFilter(acceptedExtensions);

		// step through each file in the directory
		for (File file : dbDirectory.listFiles(extensionFilter)) {
			updateFiles.add(file);
		}
		
		// Numeric sort puts "2.sql" before "10.sql", which a name sort would not.
		Collections.sort(updateFiles, new NumericFilenameComparator());
		
		// finalize.sql is always appended last, after the sort, whether or not it exists. Its name
		// is not numeric, so the filter never lists it.
		File finalizeFile = new File(dbDirectory + "/" + "finalize.sql");
		updateFiles.add(finalizeFile);

		// return the update files
		return updateFiles;
	}
	
	/**
	 * Splits the comma separated version path into its versions.
	 * 
	 * @param versionPath
	 * @return
	 */
	public static List<String> parseVersions(String versionPath)
	{
		// A null path gives an empty list. Otherwise the list from Arrays.asList is fixed size, so
		// callers cannot add to it.
		if(versionPath==null)
		{
			// version path was null so return an empty array
			return new ArrayList<String>();
		}
		else
		{
			// return the split properties
			return Arrays.asList(versionPath.split(","));
		}
	}

	/**
	 * 
	 * This method returns the update files from the designated installation
	 * folder.
	 * 
	 * @return
	 * @throws Exception
	 */
	public LinkedHashMap<String, List<File>> readUpdateFiles() throws Exception {
		// get the sql path
		String sqlPath = getProperties().getProperty("installer.sql.path");
		// verify the path is set
		if (null == sqlPath) {
			throw new Exception("SQL Properties not set.");
		}
		
		File sqlFolder = new File(sqlPath);

		// verify the directory exits
		if (!sqlFolder.isDirectory()) {
			throw new Exception("installer.sql.path is not a folder: " + sqlPath);
		}
		
		// get the update path
		String versionPath = getProperties().getProperty("version.path");
		// get the file name filter
		FoldernamesFilter fnf = new FoldernamesFilter(versionPath);
		// get all of the the folders
		File[] files = sqlFolder.listFiles(fnf);

		// this is our final collection
		LinkedHashMap<String, List<File>> updatefileMap = new LinkedHashMap<String, List<File>>();
		
		// build our list of files per folder
		for (File file : files) {
			// create a list of files
			List<File> updateFiles = new ArrayList<File>();
			// add the entries including finalize
			updateFiles.addAll(getSortedFolderContent(file));
			// add the map entries
			updatefileMap.put(file.getName(), updateFiles);
		}

		// Map order follows File.listFiles, which guarantees no order, so version folders are not
		// sorted.
		return updatefileMap;
	}

	/**
	 * Relies on the filter having admitted only digit names. Integer.parseInt throws
	 * NumberFormatException beyond int range, such as "3000000000.sql", and "007.sql" compares
	 * equal to "7.sql".
	 */
	public class NumericFilenameComparator implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			String fileName01 = o1.getName();
			fileName01 = ExtensionFilter.parseFilenameMinusExtension(fileName01);
			
			String fileName02 = o2.getName();
			fileName02 = ExtensionFilter.parseFilenameMinusExtension(fileName02);
			
			Integer fileInt01 = Integer.parseInt(fileName01);
			Integer fileInt02 = Integer.parseInt(fileName02);
			
			// Both values are non-negative, so the difference cannot overflow.
			return fileInt01 - fileInt02;
		}
	}
	
	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return the dbType
	 */
	public DBType getDbType() {
		return dbType;
	}

	/**
	 * @param dbType
	 *            the dbType to set
	 */
	public void setDbType(DBType dbType) {
		this.dbType = dbType;
	}

	/** the databae type */
	private DBType dbType;

	/** the installer properties */
	private Properties properties;
}
