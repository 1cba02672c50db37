/*
 * Reads one remote chunk over HTTP from a URL made of an optional base and a path. init splits the
 * URL into host, port and request path, creates an HTTPDvrByteReader and makes a HEAD request
 * whose status, length and last-modified time it stores. open checks those stored values and only
 * marks the reader open, while read fetches the whole body in one request and cuts the header off.
 * exists, length and lastModified report what the HEAD request returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String requestPath = null;

	private boolean open = false;
	/**
	 * Starts at 200, so exists reports true until a HEAD reply says otherwise.
	 */
	private long statusCode = 200;
	/**
	 * Starts at -1, so open fails if no HEAD reply set a length.
	 */
	private long contentLength = -1;
	private long lastModified = -1;

	public void init(String baseUrl, String urlPath)
	{
		this.baseUrl = baseUrl;
		this.url = urlPath;
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + urlPath;

		try
		{
			URL uri = new URL(url);
			host = uri.getHost();

			int curPort = uri.getPort();
			// getPort is -1 when the URL names no port, and then 80 stays in use.
			if (curPort != -1)
				port = curPort;

			requestPath = uri.getPath();

			String qs = uri.getQuery();
			if (qs != null)
				requestPath += "" + qs;

			byteReader = new HTTPDvrByteReader(host, port);

			if (byteReader != null)
			{
				long[] headReq = byteReader.head(requestPath);
				if (headReq != null)
				{
					statusCode = headReq[HTTPDvrByteReader.HEADINDEX_STATUS];
					contentLength = headReq[HTTPDvrByteReader.HEADINDEX_CONTENTLENGTH];
					lastModified = headReq[HTTPDvrByteReader.HEADINDEX_LASTMODIFIED];
				}
			}
		}
		catch (Exception e)
		{
			// If parsing the URL fails, byteReader stays null and a later open throws.
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 2 - -18) + e.toString());
		}
	}

	public void open() throws IOException
	{
		// Checked in this order, so a missing reader, a 404, any other non-2xx status and then a
		// length of zero or less each give their own message.
		if (byteReader == null)
		{
			throw new IOException(FileChunk.copyValueOf(7 * 31, "") + url);
		}
		else if (statusCode == 404)
		{
			throw new IOException(FileChunk.copyValueOf(5 + 30, "") + url);
		}
		else if (statusCode < 200 || statusCode >= 300)
		{
			throw new IOException(Base64.valueOf("", 83 + 71) + statusCode + FileChunk.copyValueOf(599 / 86, "") + url);
		}
		else if (contentLength <= 0)
		{
			throw new IOException(Base64.valueOf("", 70 + 16) + contentLength + Base64.valueOf("", -54 - 61) + url);
		}

		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close() throws IOException
	{
		// Marked closed before the byte reader is closed, so the flag is cleared even if that
		// close throws.
		open = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return !(statusCode < 200 || statusCode >= 300);
	}

	public long lastModified()
	{
		return lastModified;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] buf = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult byteReaderResult = byteReader.readDirect(requestPath);
			// The body must fit after the header: with a 1500-byte buffer and a 300-byte header,
			// contentLength can be at most 1200. Otherwise, or when the read fails, null is
			// returned.
			if (byteReaderResult != null && (byteReaderResult.buffer != null && byteReaderResult.contentLength > 0)
					&& byteReaderResult.headerLength >= 0
					&& byteReaderResult.contentLength <= (long) byteReaderResult.buffer.length - byteReaderResult.headerLength)
			{
				buf = new byte[(int) byteReaderResult.contentLength];
				System.arraycopy(byteReaderResult.buffer, (int) byteReaderResult.headerLength, buf, 0, (int) byteReaderResult.contentLength);
			}
		}
		return buf;
	}
}
