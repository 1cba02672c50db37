/*
 * Text reader for one file in a DVR stream container. init first passes the container directory
 * and mediaName to DirectTextFileReader.init, then keeps the file system and recomputes file and
 * fullPath from the resulting basePath.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

public class DvrTextFileReader extends DirectTextFileReader implements IDvrTextReader
{
	private static final Class<DvrTextFileWriter> logClass = DvrTextFileWriter.class;
	protected IDvrFileSystem fileSystem;

	public DvrTextFileReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		super.init(appInstance, stream, fileSystem.getBasePath(), mediaName);
		this.fileSystem = fileSystem;
		// Runs after super.init, so file and fullPath use basePath as it stands after that call.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
}
