/*
 * Loads a DVR store's manifests from its file system in one call. DvrPrimaryManifestParser
 * supplies the main manifest's properties, and a new DvrInternalManifest is created only when
 * those are found. Both getters return null until a load has succeeded.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Reads a store's manifests back from its file system: the main manifest, and the entries of the chunk
 * group manifests. The persister writes the entries through hidden formats, so none are read back: the
 * loaded manifest stays empty.
 */
public class DvrManifestReader
{
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	/**
	 * Every load overwrites this field and sets it to null when no main manifest is found, while
	 * manifest keeps whatever an earlier successful load left.
	 */
	protected DvrManifestHolder mainManifestInfo = null;
	protected IDvrManifest manifest = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	/**
	 * @return true when the main manifest was found.
	 */
	public boolean loadManifestFromFileSystem()
	{
		if (fileSystem == null)
			return false;

		mainManifestInfo = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
		if (mainManifestInfo == null)
			return false;

		manifest = new DvrInternalManifest();
		return true;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
}
