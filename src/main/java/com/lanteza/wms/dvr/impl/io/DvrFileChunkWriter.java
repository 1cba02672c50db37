/*
 * Random-access writer for one file inside a DVR stream container. init reads the container
 * directory from fileSystem.getBasePath(), joins mediaName to it, and fills the inherited
 * basePath, file and fullPath fields that DirectRandomAccessWriter works with.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectRandomAccessWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrFileChunkWriter extends DirectRandomAccessWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;
	
	public DvrFileChunkWriter()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
        this.basePath = fileSystem.getBasePath();
        this.mediaName = mediaName;
		// Only fileSystem and mediaName feed the resolved path; appInstance and stream are not
		// read here.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
}
