/*
 * Text writer counterpart for DVR containers: init hands the container directory from getBasePath
 * and mediaName to DirectTextFileWriter.init, stores the file system, and then rebuilds file and
 * fullPath.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectTextFileWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrTextFileWriter extends DirectTextFileWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;

	public DvrTextFileWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		super.init(appInstance, stream, fileSystem.getBasePath(), mediaName);
		this.fileSystem = fileSystem;
		// Set after super.init so these two fields end up as basePath joined with mediaName.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
}
