/*
 * An unchangeable pair of a file name and its checksum text, as written into one checksum element
 * by ChecksumFile.
 */
package com.mitebex.installer.support.security;

/**
 * One file's name and checksum.
 */
public class ChecksumFileItem
{
	private String name = null;
	private String checksum = null;

	public ChecksumFileItem(String name, String checksum)
	{
		this.name = name;
		this.checksum = checksum;
	}

	public String getName()
	{
		return name;
	}

	public String getChecksum()
	{
		return checksum;
	}
}
