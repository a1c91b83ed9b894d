/*
 * Accepts only files whose name is a non-empty run of digits followed by a listed extension, such
 * as "12.sql" when "sql" is listed. accept splits the name with parseExtension and
 * parseFilenameMinusExtension, then checks the base with isNumericOnly.
 */
package com.mitebex.installer.support.jdbc.filenamefilters;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class ExtensionFilter implements FilenameFilter {

	public ExtensionFilter(List<String> extentions) {
		setExtentions(extentions);
	}

	@Override
	public boolean accept(File dir, String name) {

		// A null extension list rejects every name instead of throwing.
		if (null == name || null == getExtentions()) {
			return false;
		}

		String fileExtension = parseExtension(name);
		String fileNameMinusExtension = parseFilenameMinusExtension(name);

		if (getExtentions().contains(fileExtension) && fileNameMinusExtension.length() > 0 && isNumericOnly(fileNameMinusExtension)) {
			return true;
		}
		return false;
	}

	/**
	 * An empty string counts as numeric, so accept checks the length first.
	 */
	public static boolean isNumericOnly(String value) {
		for (Character c : value.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	public static String parseExtension(String filename) {

		String fileExtension = "";

		int lastIndexOfPeriod = filename.lastIndexOf(".");
		// A leading period, as in ".sql", gives no extension, and "a." gives an empty one.
		if (lastIndexOfPeriod > 0 && lastIndexOfPeriod < filename.length()) {
			fileExtension = filename.substring(lastIndexOfPeriod + 1);
		}

		return fileExtension;
	}

	public static String parseFilenameMinusExtension(String filename) {

		// For "12.sql" this finds ".sql" at index 2 and returns "12"; a name without a period
		// returns an empty string.
		int lastIndex = filename.lastIndexOf("." + parseExtension(filename));

		if (lastIndex > 0 && lastIndex < filename.length()) {
			return filename.substring(0, lastIndex);
		}

		return new String();
	}
	
	private List<String> extentions;

	public List<String> getExtentions() {
		return extentions;
	}

	public void setExtentions(List<String> extentions) {
		this.extentions = extentions;
	}
}
