/*
 * Reads the whole file once in the constructor through the named MessageDigest algorithm and keeps
 * the digest, which toHexString renders as text.
 */
package com.mitebex.installer.support.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The digest of a file's bytes.
 */
public class MessageHash
{
	public final static String HASH_MD5 = "MD5";

	private byte[] digest = null;

	public MessageHash(File file, String hashType) throws Exception
	{
		MessageDigest messageDigest = MessageDigest.getInstance(hashType);
		InputStream streamIn = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int intBytesRead;
			// read returns -1 only at end of file; a short read updates the digest with just the
			// bytes actually read.
			while((intBytesRead = streamIn.read(buffer)) > -1)
				messageDigest.update(buffer, 0, intBytesRead);
		}
		finally
		{
			streamIn.close();
		}
		digest = messageDigest.digest();
	}

	/**
	 * Two lower-case hex digits a byte.
	 */
	public String toHexString()
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : digest)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
