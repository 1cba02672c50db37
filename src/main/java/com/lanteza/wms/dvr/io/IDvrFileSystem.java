/*
 * Declares the storage operations the DVR code calls at two levels. The first covers the whole
 * file system and the stream container; the second covers single resources, addressed by name or
 * by container plus name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

/**
 * An interface containing file and directory methods used by other classes
 */
public interface IDvrFileSystem
{
	/**
	 * Takes the running platform's File.separator, "/" on Unix-like systems and "\" on Windows.
	 */
	public final static String separator = File.separator;
	
	/**
	 * DvrFileSystemFactory calls this right after construction, passing on the base path and
	 * stream name it was given.
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamName);

	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean moveFileSystem(String newPath);
	public boolean deleteFileSystem();
	
	public boolean delete(String resource);
	public boolean delete(String container, String resource);
	public boolean exists(String resource);
	public boolean exists(String container, String resource);
	public long getSize(String resource);

	public boolean createContainer(String path);
	public String[] listContainers();
	public String[] listContainerArtifacts(String containerPath);

	public boolean rename(String oldPath, String newPath);
	
	public String getBasePath();
	public String getAbsolutePath(String fileName);
	public String getStreamContainer();
	public boolean doesStreamContainerExist(String streamName);
}
