/*
 * Edits a Spring bean file of the Quartz scheduler in memory. setJobstoreSQL replaces the lock SQL
 * and driver delegate entries under the quartzProperties property. deleteQuartzProperties removes
 * those two entries from anywhere in the document. write saves the result over the file that was
 * read.
 */
package com.mitebex.installer.support.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * The Spring bean file of the Quartz scheduler. Its quartzProperties hold the jobstore settings
 * that differ by database: the lock SQL and the driver delegate.
 */
public class SchedulerUtilityContextXML extends JDOMDocument
{
	private static final String SELECT_WITH_LOCK_SQL = "org.quartz.jobStore.selectWithLockSQL";
	private static final String DRIVER_DELEGATE_CLASS = "org.quartz.jobStore.driverDelegateClass";

	private String filename = null;

	public SchedulerUtilityContextXML(String filename) throws Exception
	{
		super(filename);

		this.filename = filename;
	}

	/**
	 * Sets both jobstore properties: any already in the quartzProperties props are removed, then both
	 * are added again.
	 */
	public void setJobstoreSQL(String sql, String delegate) throws Exception
	{
		// Removing first means repeated calls never leave duplicate keys; if the props element is
		// then missing, the removal has already happened in memory, though nothing reaches disk
		// until write.
		deleteQuartzProperties();

		Element props = null;
		Iterator properties = getRootElement().getDescendants(new ElementFilter("property"));
		while (properties.hasNext() && props == null)
		{
			Element property = (Element) properties.next();
			if ("quartzProperties".equals(property.getAttributeValue("name")))
			{
				// Looked up in the property's own namespace; the loop condition stops at the first
				// quartzProperties property found.
				props = property.getChild("props", property.getNamespace());
			}
		}
		if (props == null)
		{
			throw new Exception("No quartzProperties props in " + filename);
		}

		// New prop elements take the props namespace so they match their siblings; the two entries
		// end up last, lock SQL before delegate.
		props.addContent(new Element("prop", props.getNamespace()).setAttribute("key", SELECT_WITH_LOCK_SQL).setText(sql));
		props.addContent(new Element("prop", props.getNamespace()).setAttribute("key", DRIVER_DELEGATE_CLASS).setText(delegate));
	}

	/**
	 * Removes both jobstore properties wherever they are set.
	 */
	public void deleteQuartzProperties()
	{
		List<Element> found = new ArrayList<Element>();
		Iterator props = getRootElement().getDescendants(new ElementFilter("prop"));
		while (props.hasNext())
		{
			Element prop = (Element) props.next();
			String key = prop.getAttributeValue("key");
			if (SELECT_WITH_LOCK_SQL.equals(key) || DRIVER_DELEGATE_CLASS.equals(key))
			{
				found.add(prop);
			}
		}
		// Detaching happens after the walk because removing elements while the descendant iterator
		// runs would change the tree it is walking.
		for (Element prop : found)
		{
			prop.detach();
		}
	}

	public void write() throws Exception
	{
		outputXML(filename);
	}
}
