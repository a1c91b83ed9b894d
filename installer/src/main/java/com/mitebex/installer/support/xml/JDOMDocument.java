/*
 * Wraps a JDOM Document that is either parsed from a file or supplied ready-made, and writes it
 * out in a chosen format. Every parse installs an entity resolver. The resolver answers each
 * external entity with the file named by the shared static emptyDTD, or with empty content. A
 * DOCTYPE reference is therefore never fetched from where it points.
 */
package com.mitebex.installer.support.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A JDOM document read from a file. Every external DTD or entity resolves to the file named by
 * emptyDTD, or to nothing when that file is not there, so reading never reaches the network.
 */
public class JDOMDocument
{
	/**
	 * Static and shared by every parse in the JVM; it is read at each entity lookup, so it must be
	 * set before a file-based constructor runs.
	 */
	public static String emptyDTD = null;

	private Document document = null;
	/**
	 * Raw format adds no indentation; ChecksumFile switches to pretty format before writing.
	 */
	private Format formatter = Format.getRawFormat();

	public JDOMDocument(String fileName) throws Exception
	{
		this(fileName, false);
	}

	public JDOMDocument(String fileName, boolean validate) throws Exception
	{
		// With validate true the parser validates against whatever the resolver supplies, not
		// against the DTD the document declares.
		this(new SAXBuilder(validate), new File(fileName));
	}

	public JDOMDocument(File fileIn, String parserClass) throws Exception
	{
		this(new SAXBuilder(parserClass), fileIn);
	}

	public JDOMDocument(Document theDocument)
	{
		this.document = theDocument;
	}

	private JDOMDocument(SAXBuilder builder, File fileIn) throws Exception
	{
		builder.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId) throws java.io.IOException
			{
				if (emptyDTD != null && new File(emptyDTD).isFile())
				{
					return new InputSource(new FileInputStream(emptyDTD));
				}
				// An empty reader makes the referenced DTD or entity contribute nothing to the
				// parsed document.
				return new InputSource(new StringReader(""));
			}
		});
		this.document = builder.build(fileIn);
	}

	public Document getDocument()
	{
		return document;
	}

	public Element getRootElement()
	{
		return document.getRootElement();
	}

	public void setFormatter(Format formatter)
	{
		this.formatter = formatter;
	}

	public void outputXML(String fileName) throws Exception
	{
		OutputStream out = new FileOutputStream(fileName);
		try
		{
			new XMLOutputter(formatter).output(document, out);
		}
		finally
		{
			out.close();
		}
	}
}
