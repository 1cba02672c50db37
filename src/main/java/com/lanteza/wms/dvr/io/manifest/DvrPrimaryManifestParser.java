/*
 * Reads the store's main manifest through DvrManifestUtils.readText and turns its presence into a
 * DvrManifestHolder. DvrManifestReader calls retrieveManifest and treats a null result as meaning
 * no manifest was found.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Reads the main manifest of a store's file system.
 */
public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	protected IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
	}

	/**
	 * @return the main manifest's properties, or null when the store has no readable main manifest.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		String text = DvrManifestUtils.readText(appInstance, fileSystem, DvrManifestUtils.MAIN_MANIFEST_NAME);
		if (text == null)
		{
			// The log line carries the file system's string form so the store can be identified;
			// callers only see null.
			WMSLoggerFactory.getLogger(logClass).warn("DvrPrimaryManifestParser.retrieveManifest: no main manifest: " + fileSystem);
			return null;
		}

		// the text form of the properties is hidden (the persister writes it through hidden strings): none are read
		return new DvrManifestHolder();
	}
}
