/*
 * Writes text to the file at basePath/mediaName through a FileWriter that open creates, truncating
 * or appending according to append. The char array and String overloads pass on to their offset
 * and length forms. Those forms write under fileLock and do nothing while no writer is open.
 * Errors inside those writes are logged and printed rather than thrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Read only in open, so setAppend must be called before open to take effect.
	 */
	protected boolean append = false;
	
	public DirectTextFileWriter()
	{		
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				close();
			// With append true, output goes after the existing content; with false, the file is
			// truncated.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			// Closing the FileWriter flushes any buffered characters to the file.
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 96 + 72)+e.toString());
		}
		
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(146 / 35, "")+e.toString());
		}
		
		return 0L;
	}

	public String getPath()
	{
		return fullPath;
	}
	
	public void write(byte data[], int doff, int len)
	{		
	}
	
	public boolean isAppend()
	{
		return append;
	}
	
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array throws NullPointerException here, before the try in the three-argument form
		// can catch it.
		write(cbuf, 0, cbuf.length);
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
				{
					fileWriter.write(cbuf, off, len);
				}
			}
		}
		catch (Exception e)
		{
			// The caller is not told of the failure and cannot tell it from a successful write.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(679 / 215, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void write(String str) throws IOException
	{
		// A null string throws here, outside the try that catches write errors.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
				{
					fileWriter.write(str, off, len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 1551 / 238)+e.toString());
			e.printStackTrace();
		}
	}

}
