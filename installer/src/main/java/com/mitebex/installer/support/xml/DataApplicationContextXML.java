/*
 * Parses a Spring bean file, changes the text of its hibernate.dialect prop in memory, and writes
 * the document back over the same file on write().
 */
package com.mitebex.installer.support.xml;

import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * The Spring bean file that configures the data source and Hibernate; setDialect sets its
 * hibernate.dialect property (the prop element keyed hibernate.dialect).
 */
public class DataApplicationContextXML extends JDOMDocument
{
	private String filename = null;

	public DataApplicationContextXML(String filename) throws Exception
	{
		super(filename);

		this.filename = filename;
	}

	public void setDialect(String dialect) throws Exception
	{
		// Only the first matching prop in document order is changed; if none matches, the document
		// is left untouched and the exception names the file.
		Iterator props = getRootElement().getDescendants(new ElementFilter("prop"));
		while (props.hasNext())
		{
			Element prop = (Element) props.next();
			if ("hibernate.dialect".equals(prop.getAttributeValue("key")))
			{
				prop.setText(dialect);
				return;
			}
		}

		throw new Exception("No hibernate.dialect property in " + filename);
	}

	public void write() throws Exception
	{
		outputXML(filename);
	}
}
