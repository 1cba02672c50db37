/*
 * Presents a remote HTTP resource as a random-access file. init builds the URL from the uri, the
 * extension and an optional base path, then sends one header-only request through HTTPByteReader
 * to learn the status, length and last-modified time. open validates those values, and each read
 * fetches exactly the requested range starting at the current position.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String basePath = null;
	private String sourceUrl = null;
    private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String reqPath = null;
	private boolean opened = false;
	private long status = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String refId, String uri, String ext)
	{
		super.init(appInstance, stream, refId, uri, ext);

		// An empty base-path property is treated as unset.
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			basePath = props.getPropertyStr(FileChunk.copyValueOf(330 / 57, ""), basePath);
			if (basePath!=null && basePath.length()<=0)
				basePath = null;
		}
		
		int lastSlashPos = uri.lastIndexOf("");
		int lastDotPos = uri.lastIndexOf("");
		
		boolean addExt = false;
		
		if (lastDotPos < 0)
			addExt = true;
		else if (lastSlashPos >= 0 && lastDotPos < lastSlashPos)
			addExt = true;
		
		if (addExt)
			uri = uri + "" + ext;
		
		sourceUrl = uri;
		
		if (basePath != null)
		{
			sourceUrl = basePath + "" + uri;
		}
		
		try 
		{
			URL urlSource = new URL(sourceUrl);
			if (urlSource != null)
			{
				this.host = urlSource.getHost();
				// getPort returns -1 when the URL names no port, which keeps the default of 80.
				if(urlSource.getPort() != -1)
					this.port = urlSource.getPort();
				this.reqPath = urlSource.getPath();
				// The query string is appended so that it is sent with every request.
				if(urlSource.getQuery() != null)
					this.reqPath=reqPath+""+urlSource.getQuery();
				byteReader = new HTTPByteReader(host, port);
				
				if (byteReader != null)
				{
					// If the header request fails, status stays 200 and contentLength stays -1, so
					// open later rejects the source on its length.
					long[] headReq = byteReader.head(reqPath);
					if (headReq != null)
					{
						status = headReq[HTTPByteReader.HEADINDEX_STATUS];
						contentLength = headReq[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
						lastModifiedTime = headReq[HTTPByteReader.HEADINDEX_LASTMODIFIED];
					}
				}
			}
		}
		catch (Exception e) 
		{
			// A malformed URL is logged and leaves byteReader null, which makes open throw.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.copyValueOf(26 - -28, "") + e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
		// The checks run in order: no reader, not found, any other non-2xx status, then a missing
		// or zero length.
		if (this.byteReader == null)
			throw new IOException(FileChunk.copyValueOf(24 - 35, "") + sourceUrl);
		
		if (this.status == 404)
			throw new IOException(Base64.valueOf("", 29 * 27) + sourceUrl);
		
		if (this.status < 200 || this.status >= 300)
			throw new IOException(FileChunk.copyValueOf(39 * 61, "") + this.status + FileChunk.copyValueOf(269 / 52, "") + sourceUrl);
		
		if (this.contentLength <= 0)
			throw new IOException(Base64.valueOf("", 90 + 92) + this.contentLength + FileChunk.copyValueOf(118 - 116, "") + sourceUrl);
		
		opened = true;
	}
	
	@Override
	public boolean isOpen()
	{
		return opened;
	}
	
	@Override
	public void close() throws IOException
	{
		// byteReader is kept. After open is called again, reads reconnect, because HTTPByteReader
		// reconnects whenever its socket is closed.
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		return this.status >= 200 && this.status < 300;
	}

	@Override
	public long lastModified()
	{
		return this.lastModifiedTime;
	}

	@Override
	public long length()
	{
		return this.contentLength;
	}

	@Override
	public String getPath()
	{
		return sourceUrl;
	}
	
	/**
	 * Returns 0, not -1, when the reader is not open, at the end of the data, or on any fetch
	 * failure.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) 
	{
		int totalBytes = 0;
		
		if (!opened)
			return totalBytes;
		
		if (byteReader == null)
			return totalBytes;
		
		// Clips the request to the remaining bytes: with length 1000, pos 900 and 200 requested,
		// 100 are fetched.
		if (pos+length > this.contentLength)
			length = (int)(this.contentLength - pos);
		
		if (length <= 0)
			return totalBytes;
		
		HTTPByteReaderResult ret = byteReader.read(reqPath, pos, length);
		
		if (ret == null)
			return totalBytes;
		
		if (ret.buffer == null)
			return totalBytes;

		if (ret.contentLength <= 0)
			return totalBytes;
		
    	// The body follows the header in the returned buffer, so copying starts at headerLength,
    	// and pos advances by the bytes delivered.
    	System.arraycopy(ret.buffer, (int)ret.headerLength, buffer, offset, (int)ret.contentLength);
    	pos += (int)ret.contentLength;
    	totalBytes += (int)ret.contentLength;

		return totalBytes;
	}

}
