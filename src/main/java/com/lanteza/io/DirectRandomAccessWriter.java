/*
 * Writes raw bytes to a media stream's file through a RandomAccessFile, with the same lifecycle as
 * the reader class. init resolves the path through the stream, open creates the handle and closes
 * any earlier one, write and seek act on it under randomFileLock, and close releases it. write and
 * seek do nothing while no handle is open and only log their failures. open and close pass
 * IOException on to the caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	/**
	 * Shared key for every log call in this class.
	 */
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public DirectRandomAccessWriter()
	{		
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Resolved through the same stream call the reader uses; open reopens by fullPath, so init
		// must come first.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					return randomFile.getFilePointer();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 72 + 77)+e.toString());
		}
		
		// Returned both when no file is open and after a logged failure.
		return 0L;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0.
			if(pos < 0)
				pos = 0L;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.seek(pos);
				}
			}
		}
		catch (Exception e)
		{
			// Only the first seek failure per writer is logged.
			if (sentSeekError == false)
			{
				String traceString = FileChunk.copyValueOf(223 / 51, "");
				Throwable srcEx = e;
				if (srcEx != null)
				{
					StackTraceElement[] srcExStack = srcEx.getStackTrace();
					if (srcExStack != null && srcExStack.length > 0)
						traceString = srcExStack[0].getClassName()+""+srcExStack[0].getMethodName()+""+srcExStack[0].getFileName()+""+srcExStack[0].getLineNumber()+"";
					traceString = srcEx.toString()+Base64.valueOf("", -15 - 27)+traceString+"";					
				}
				
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(28 - 1, "")+mediaName+""+traceString+FileChunk.copyValueOf(41 - 26, "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes len bytes from data[doff] at the current pointer and advances it; a failure is only
	 * logged, so the caller cannot detect a failed write.
	 */
	public void write(byte data[], int doff, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.write(data, doff, len);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(45 * 11, "")+e.toString());
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Any open handle is closed before a new one is created, so at most one is held.
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.valueOf("", 811 / 225));
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			// Cleared so that isOpen reports false and write and seek do nothing.
			randomFile = null;
		}
	}

	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null;
		}		
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}
	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Uses the resolved file, so it works while no handle is open.
	 */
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(8 + 106, "")+e.toString());
		}
		
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 155 / 37)+e.toString());
		}
		
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		clientIOPerformanceCounter = ioPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		streamIOPerformanceCounter = ioPerformanceCounter;		
	}

}
