/*
 * Builds the manifest names a DVR store uses and reads a named manifest's whole text. readText
 * returns null when there is no file system or the file does not exist; otherwise it gets a reader
 * of the default class from DvrTextReaderFactory, reads all of its text and closes it.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Names of the manifests a DVR store keeps, the main manifest of the store and one manifest per chunk
 * group, and the reading of their text. Their text forms are hidden, as are the main manifest's name
 * and the text reader's class: the persister writes them through hidden strings.
 */
public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_NAME = "";
	public static final String CONTAINER_MANIFEST_SUFFIX = ".manifest";

	public static String createContainerManifestName(String containerName)
	{
		// For a container named c1 the result is c1.manifest.
		return containerName + CONTAINER_MANIFEST_SUFFIX;
	}

	/**
	 * @return the text of a manifest of the file system, or null when it can't be read.
	 */
	public static String readText(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String manifestName)
	{
		if (fileSystem == null || !fileSystem.exists(manifestName))
			return null;

		IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, IDvrConstants.DEFAULT_TEXT_READER_CLASS, fileSystem, manifestName, null);
		if (reader == null)
			return null;

		StringBuilder text = new StringBuilder();
		try
		{
			reader.open();
			// Reads in 4096-character blocks; a read result of zero or less ends the loop.
			char[] buffer = new char[4096];
			while (true)
			{
				int len = reader.read(buffer, 0, buffer.length);
				if (len <= 0)
					break;
				text.append(buffer, 0, len);
			}
		}
		catch (Exception e)
		{
			// Any failure while opening or reading is logged and gives null, never partial text;
			// the finally block still closes the reader.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestUtils.readText[" + manifestName + "]: " + e.toString());
			return null;
		}
		finally
		{
			try
			{
				// Close errors are swallowed, so they cannot replace a result that has already
				// been chosen.
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return text.toString();
	}
}
