/*
 * Loads a Jetty server configuration file, reads or changes the default attribute of the
 * jetty.port SystemProperty element found by an XPath, and writes the document back in compact
 * format to the loaded file or another path.
 */
package com.mitebex.installer.support.xml;

import java.util.ArrayList;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.xpath.XPath;

public class WebConfigXML extends JDOMDocument 
{
	private String filename = null;
	
	public WebConfigXML (String filename) throws Exception
	{
		super(filename, false);
	
		this.filename = filename;
		
		setFormatter(Format.getCompactFormat());
	}
	
	public String getFilename ()
	{
		return filename;
	}
	
	public void write (String outfile) throws Exception
	{
		outputXML(outfile);
	}
	
	public void write () throws Exception
	{
		outputXML(filename);
	}
	
	protected Element getPortElement () throws Exception
	{
		ArrayList list = (ArrayList) XPath.selectNodes(getRootElement(), 
			"/Configure[@class=\"org.mortbay.jetty.Server\"]/" +
			"Call[@name=\"addConnector\"]/" +
			"Arg/New[@class=\"org.mortbay.jetty.nio.SelectChannelConnector\"]/" +
			"Set[@name=\"port\"]/" +
			"SystemProperty[@name=\"jetty.port\"]");
		
		// Throws when the path matches nothing, which getPort and setPort catch: getPort then
		// falls back to 8888 and setPort leaves the document unchanged.
		return (Element) list.get(0);
	}
	
	public String getPort () 
	{
		try
		{			
			return getPortElement().getAttributeValue("default");
		}
		catch (Exception e)
		{
			//This is the default port if we can't figure it out.
			return "8888";
		}
	}
	
	public void setPort (String port)
	{
		try
		{			
			getPortElement().setAttribute("default", port);
		}
		catch (Exception e)
		{
			//Do nothing
		}
	}	
}
