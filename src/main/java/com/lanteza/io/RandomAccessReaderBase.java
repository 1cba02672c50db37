/*
 * Keeps the read position that subclasses share. init resets it to zero, seek stores it, and
 * getFilePointer returns it, while subclasses supply opening, length and the actual reads.
 * lastModified is required here on top of the interface.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

// base of readers that keep their own read position
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected long pos = 0;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.pos = 0;
	}

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract boolean exists();

	public abstract long lastModified();

	public abstract long length();

	public abstract int read(byte[] buffer, int offset, int length);

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		// Negative positions clamp to zero, so seek(-5) leaves pos at 0; positions past the end
		// are stored unchanged.
		this.pos = pos < 0 ? 0 : pos;
	}

	// reads go to the position asked in either direction
	public void setDirecton(int direction)
	{
	}
}
