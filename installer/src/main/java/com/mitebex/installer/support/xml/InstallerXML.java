/*
 * Wraps a JDOM document whose root element must be named db-installer, checked ignoring case after
 * either construction path, and reads SQL install steps from it. getPackageItems picks the root
 * child named by type whose version attribute matches, records its to attribute, then takes that
 * child's db-target whose type attribute matches the database and builds one SQLItem per sql-item
 * child. getVersionTo returns what the latest matching getPackageItems call recorded, so it only
 * has meaning after such a call.
 */
package com.mitebex.installer.support.xml;

import com.mitebex.installer.support.jdbc.SQLItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class InstallerXML extends JDOMDocument 
{
	/**
	 * Stays null until getPackageItems finds a matching element; a later call with no match keeps
	 * the earlier value rather than clearing it.
	 */
	private String versionTo = null;
	
	public static final String INSTALL_TYPE_CREATE = "db-create";
	public static final String INSTALL_TYPE_UPGRADE = "db-upgrade";
	
	public InstallerXML(Document theDocument) 
	       throws Exception
	{
		super(theDocument);
		
		validateRootElement();		
	}
	
	public InstallerXML(String fileName) throws Exception 
	{
		this(fileName, "org.apache.crimson.parser.XMLReaderImpl");
	}
	
	public InstallerXML(String fileName, String parserClass) throws Exception 
	{
		this(new File(fileName), parserClass);
	}
	
	public InstallerXML(File fileIn) throws Exception 
	{
		this(fileIn, "org.apache.crimson.parser.XMLReaderImpl");
	}
	
	public InstallerXML(File fileIn, String parserClass) throws Exception 
	{
		super(fileIn, parserClass);
		
		validateRootElement();		
	}
	
	
	private void validateRootElement () throws Exception
	{
		if (getRootElement().getName().compareToIgnoreCase("db-installer") != 0)
		{
			throw new Exception("Invalid Underlying XML document.  Document is not rooted against db-installer");
		}
	}
	
	/**
	 * Checks only direct children, skips those lacking the attribute, and returns the first whose
	 * value matches ignoring case; a null root gives null, which lets getPackageItems chain the
	 * second lookup without its own null check.
	 */
	public Element getElementWithAttribute (Element root, 
			String element, 
			String attribute, 
			String attributeValue)
	{
		if (root == null)
		{
			return null;
		}
		
		List list = root.getChildren(element);
		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{	
			Element child = (Element) iterator.next();
			Attribute childAttribute =  child.getAttribute(attribute);
			if (childAttribute != null)
			{
				if (childAttribute.getValue().compareToIgnoreCase(attributeValue) == 0)
				{
					return child;
				}
			}
		}
		
		return null;
	}
	
	
	public SQLItem [] getPackageItems(String type, String version, String database) 
			          throws Exception
	{
		Element upgrade = 
			getElementWithAttribute(getRootElement(), type, "version", version);
		
		if (upgrade != null)
		{
			versionTo = upgrade.getAttributeValue("to");
		}
		
		Element target = getElementWithAttribute(upgrade, "db-target","type", database);
		
		if (target == null)
		{
			return null;
		}
		
		List items = target.getChildren("sql-item");
		Iterator iterator = items.iterator();
		
		ArrayList<SQLItem> packages = new ArrayList<SQLItem>();
		
		while (iterator.hasNext())
		{
			Element item = (Element) iterator.next();
			
			packages.add(new SQLItem(
							item.getAttributeValue("path"),
							item.getAttributeValue("file"),
							item.getAttributeValue("user"),
							item.getAttributeValue("type"),
							item.getAttributeValue("if"),
							item.getAttributeValue("unless"),
							item.getAttributeValue("track")));
		}
		
		// A target with no sql-item children gives null, not an empty array, the same result as no
		// matching version or target.
		return packages.size() > 0 ? packages.toArray(new SQLItem[0]) : null;
	}
	
	public String getVersionTo ()
	{
		return versionTo;
	}

}
