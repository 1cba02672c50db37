/*
 * Defines how one named chunk of a DVR file system is written: init binds the writer to an
 * application, stream, file system and media name, then come open, writes of byte ranges, and
 * close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes a chunk artifact of a DVR file system.
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);

	public void open() throws IOException;

	public void write(byte data[], int doff, int len);

	public void close() throws IOException;
}
