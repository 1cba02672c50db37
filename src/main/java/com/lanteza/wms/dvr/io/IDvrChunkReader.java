/*
 * Defines how one named chunk of a DVR file system is read: init binds the reader to an
 * application, stream, file system and media name, then come open, length and read, and close ends
 * it.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a chunk artifact of a DVR file system.
 */
public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);

	public String getMediaName();

	public void open() throws IOException;

	public long length();

	public int read(byte data[], int doff, int len);

	public void close() throws IOException;
}
