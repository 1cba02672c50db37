/*
 * Reads a media file by absolute position. init names the file, open and close bracket the reads,
 * seek sets the next read position, and read copies up to len bytes into data at doff and returns
 * the count.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean exists();

	public long length();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte data[], int doff, int len);

	public void setDirecton(int direction);

	public String getPath();
}
