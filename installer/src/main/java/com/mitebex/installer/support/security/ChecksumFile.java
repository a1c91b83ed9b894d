/*
 * Collects checksum items for one folder in the order they are added and writes them as a
 * pretty-printed XML file whose root records the folder path and hash name.
 */
package com.mitebex.installer.support.security;

import com.mitebex.installer.support.xml.JDOMDocument;

import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;

/**
 * The checksums of the files of one folder, saved as XML:
 * &lt;checksums path="folder" hash="MD5"&gt;&lt;checksum file="name" value="hex"/&gt;...&lt;/checksums&gt;
 */
public class ChecksumFile
{
	private String path = null;
	/**
	 * Duplicates are kept; nothing checks that file names are unique.
	 */
	private ArrayList<ChecksumFileItem> items = new ArrayList<ChecksumFileItem>();

	public ChecksumFile(String path)
	{
		this.path = path;
	}

	public void addChecksum(ChecksumFileItem item)
	{
		items.add(item);
	}

	public int size()
	{
		return items.size();
	}

	public void saveToFile(String fileName, String hashType) throws Exception
	{
		Element root = new Element("checksums");
		root.setAttribute("path", path);
		root.setAttribute("hash", hashType);
		for(ChecksumFileItem item : items)
			root.addContent(new Element("checksum").setAttribute("file", item.getName()).setAttribute("value", item.getChecksum()));

		JDOMDocument document = new JDOMDocument(new Document(root));
		document.setFormatter(Format.getPrettyFormat());
		document.outputXML(fileName);
	}
}
