/*
 * Copies files bundled as installer resources to disk, driven by an XML manifest. install takes
 * the manifest name from USER_EXTRACT_ARCHIVE, copies that resource into the installer temp
 * directory and parses it. For every extract-archive-item element it then copies the resource
 * named by the src attribute to the path in the dest attribute, both after variable substitution.
 * extractResource performs each copy. The first item that fails stops the loop, and the error is
 * logged and recorded through propertyManager instead of being thrown.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.xml.JDOMDocument;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

public class ExtractArchive extends CustomCodeActionCommon {
	private static final String STR_ARCHIVE_NAME	= "$USER_EXTRACT_ARCHIVE$";	
	/**
	 * substitute resolves this to a path inside the installer temp directory, where the manifest
	 * copy is written.
	 */
	private static final String STR_ARCHIVE_TEMP	= "$INSTALLER_TEMP_DIR$$/$ia-extract-archive.xml";
	private static final String STR_ARCHIVE_ITEM	= "extract-archive-item";
	private static final String STR_SRC				= "src";
	private static final String STR_DEST			= "dest";


	public void install(InstallerProxy installerProxy) 
	throws InstallException {
		propertyManager.clearError();

		String xmlSource   = installerProxy.substitute(STR_ARCHIVE_NAME);
		String xmlTempFile = installerProxy.substitute(STR_ARCHIVE_TEMP);

		// An empty manifest name means there is nothing to extract, so the action does nothing.
		if (xmlSource.length() == 0)
			return;		

		try {
			Logger.getLogger("global").log(Level.ALL, "Retrieving archive resource[" + xmlSource + "] to [" + xmlTempFile + "]");

			URL sourceURL = installerProxy.getResource(xmlSource);
			if (sourceURL == null)
				throw new Exception("Unable to retrieve archive resource [" + xmlSource + "].");
			
			// The manifest is copied to a file first because JDOMDocument is built from a file
			// path here.
			extractResource(sourceURL, xmlTempFile);
			
			JDOMDocument archiveDocument = new JDOMDocument(xmlTempFile);
			Element rootElement = archiveDocument.getDocument().getRootElement();
			
			if (rootElement == null)
				return;

			List	archiveList = rootElement.getChildren(STR_ARCHIVE_ITEM);
			Iterator iterator = archiveList.iterator();
			Element	archiveItem;

			// i counts items from 1 and is used only to label error messages. For example, a third
			// item with an empty src reports extract-archive-item[3].
			for (int i=1; iterator.hasNext(); i++) {
				archiveItem = (Element) iterator.next();
				
				String sourceFile = installerProxy.substitute(archiveItem.getAttributeValue(STR_SRC));
				String destFile   = installerProxy.substitute(archiveItem.getAttributeValue(STR_DEST));					
			
				if (sourceFile.length() == 0)
					throw new Exception(STR_ARCHIVE_ITEM + "[" + i + "] missing src= attribute.");
				if (destFile.length() == 0)
					throw new Exception(STR_ARCHIVE_ITEM + "[" + i + "] missing dest= attribute.");
					
				Logger.getLogger("global").log(Level.ALL, "Retrieving archive resource[" + sourceFile + "] to [" + destFile + "]");

				sourceURL = installerProxy.getResource(sourceFile);
				if (sourceURL == null)
					throw new Exception("Unable to retrieve archive resource [" + sourceFile + "].");
				
				extractResource(sourceURL, destFile);
			}
			
		} catch(Exception e) {
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}		
	}

	public void uninstall(UninstallerProxy uninstallerProxy) 
	throws InstallException {
	
	}

	public String getInstallStatusMessage() {
		return "ExtractArchive";
	}

	public String getUninstallStatusMessage() {
		return "ExtractArchive";
	}

	/**
	 * Extract the contents of the specified URL to the target file.
	 * Creates the subdirectories needed as well.
	 * @param sourceURL		URL to resource.
	 * @param targetFile	Target file.
	 * @throws Exception	File system access exceptions.
	 */
	public static void extractResource(URL sourceURL, String targetFile)
		throws Exception {

		// Creates the directory that FileUtils.getPath derives from the target, so the target's
		// parent exists before the file is written.
		File destPath = new File(FileUtils.getPath(targetFile));
		if (!destPath.exists())
			destPath.mkdirs();

		File destFile = new File(targetFile);
		InputStream  streamIn  = null;
		OutputStream streamOut = null;

		try {		
			// Any existing file at the target is removed and replaced.
			if (destFile.exists()) 
                destFile.delete();
                
			streamIn  = sourceURL.openStream();
			streamOut = new FileOutputStream(destFile);			
			FileUtils.copyStream(streamIn, streamOut);
			
			streamOut.flush();
			streamOut.close();
			
			streamIn.close();
		} catch(IOException ioe) {
			// Both catch blocks rethrow as a plain IOException that carries only the message, so
			// callers always see one exception type.
			throw new IOException(ioe.getMessage());
        } catch (Exception e) {
            throw new IOException(e.getMessage());
		} finally {
			// Closes the streams when an earlier step threw before the closes in the try block
			// were reached. On success they are closed a second time here.
			if (streamOut != null) {
				streamOut.flush();
				streamOut.close();
			}
			if (streamIn != null)
				streamIn.close();
		}		
	}
	
}
