/*
 * Reads characters from the file at basePath/mediaName through a FileReader that open creates and
 * close releases. fileLock serializes open, read, ready and close. While no reader is open, read
 * returns 0 and ready returns false. Their IOExceptions reach the caller. exists, length and
 * lastModified query the file itself and need only init.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	public DirectTextFileReader()
	{		
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Unlike the random access classes, the path is built directly from basePath and
		// mediaName, not resolved through the stream.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				close();
			// FileReader decodes bytes with the platform default charset.
			fileReader = new FileReader(file);
		}
	}

	public int read(char cbuf[], int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// This 0 is not end of stream; FileReader reports that with -1, so callers must tell
			// the two apart.
			if (fileReader == null)
				return 0;
			return fileReader.read(cbuf, off, len);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
			return fileReader.ready();
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileReader != null;
		}		
	}

	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 35 * 9)+e.toString());
		}
		
		// Returned after a logged failure; File.lastModified also gives 0 for a missing file.
		return 0L;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(1176 / 253, "")+e.toString());
		}
		
		return 0L;
	}

	public String getPath()
	{
		return fullPath;
	}
}
