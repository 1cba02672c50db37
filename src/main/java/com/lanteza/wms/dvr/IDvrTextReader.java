/*
 * Reads a named text artifact from a DVR file system for an application instance and stream; read
 * fills cbuf from off with up to len chars.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a text artifact (a manifest) of a DVR file system.
 */
public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);

	public boolean exists();

	public void open() throws IOException;

	public int read(char cbuf[], int off, int len) throws IOException;

	public void close() throws IOException;
}
