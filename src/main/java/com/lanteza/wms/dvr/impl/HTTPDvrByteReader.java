/*
 * HTTP byte reader that fetches a whole response over a kept connection. readDirect builds the
 * request text in msgBuf, then tries up to maxRetries times, reconnecting when the socket is
 * closed, until sendRequest returns a 2xx reply with a body buffer. sendRequest writes the request
 * and reads into a buffer that grows until the header is parsed, then is sized to header plus
 * content length. The connection is closed after a failed read, a reply without keep-alive, or
 * maxUsesBeforeReconnect calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String requestPath)
	{
		// Cleared first so a reused reader does not prepend its previous request.
		msgBuf.setLength(0);
		msgBuf.append(Base64.valueOf("", 51 + 123) + getRequestPath(requestPath, host, port) + FileChunk.copyValueOf(3 * 45, "") + FileChunk.copyValueOf(1234 / 199, ""));
		// Host and port, and userAgent when set, are placed between fixed pieces of text.
		msgBuf.append(FileChunk.copyValueOf(-39 - -34, "") + host + "" + port + Base64.valueOf("", 7 - -7));
		if (userAgent != null)
			msgBuf.append(FileChunk.copyValueOf(127 - 76, "") + userAgent + Base64.valueOf("", 476 / 143));
		msgBuf.append(Base64.valueOf("", -1 - 33));
		msgBuf.append(FileChunk.copyValueOf(20 - 50, ""));
		msgBuf.append(FileChunk.copyValueOf(43 - -6, ""));
	}

	public HTTPByteReaderResult readDirect(String requestPath)
	{
		HTTPByteReaderResult ret = null;

		this.reqPath = requestPath;
		getGetCommand(requestPath);

		byte[] srcBuf = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			// The attempt number is part of the debug prefix, so log lines from each retry can be
			// told apart.
			debugPrefix = Base64.valueOf("", -25 - -47) + i + FileChunk.copyValueOf(39 * 57, "");
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult result = sendRequest(srcBuf, 0, false);
				// Only a status from 200 to 299 with a buffer counts; anything else moves on to
				// the next attempt.
				if (result != null && (result.buffer != null && result.status >= 200) && result.status < 300)
				{
					ret = new HTTPByteReaderResult();
					ret.buffer = result.buffer;
					ret.contentLength = result.contentLength;
					ret.headerLength = result.headerLength;
				}

				if (ret != null)
					break;
			}
		}

		// Counted on every call, successful or not; after maxUsesBeforeReconnect calls the
		// connection is dropped and the next call opens a fresh one.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return ret;
	}

	public SendResult sendRequest(byte[] msgBytes, int bufsize, boolean headerOnly)
	{
		SendResult ret = null;
		if (socket == null)
			return ret;

		OutputStream out = null;
		InputStream in = null;

		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return ret;
		}

		if (out == null || in == null)
			return ret;

		ret = new SendResult();
		// The first 4096 bytes are room for the header; bufsize adds room for the body when it is
		// known.
		ret.buffer = new byte[4096 + bufsize];

		try
		{
			out.write(msgBytes);
			int offset = 0, readLen = 0, bufLen;
			do
			{
				bufLen = ret.buffer.length - offset;
				// Before the header is parsed the buffer is full, so it grows by 1024 bytes and
				// keeps what was read.
				if (bufLen <= 0)
				{
					byte[] buf = new byte[ret.buffer.length + 1024];
					System.arraycopy(ret.buffer, 0, buf, 0, ret.buffer.length);
					ret.buffer = buf;
					bufLen = ret.buffer.length - offset;
				}

				readLen = in.read(ret.buffer, offset, bufLen);
				// End of stream before the reply is complete makes the whole reply fail.
				if (readLen == -1)
				{
					ret = null;
					break;
				}
				offset += readLen;

				if (!ret.gotHeader)
				{
					parseHeader(ret, ret.buffer, 0, offset, headerOnly);
					if (ret.gotHeader)
					{
						// Rejects a negative length and one that would overflow the int size: with
						// 5000 bytes read, contentLength may be at most Integer.MAX_VALUE - 5000.
						if (ret.contentLength < 0 || ret.contentLength > Integer.MAX_VALUE - offset)
						{
							ret = null;
							break;
						}
						// The new buffer holds what has been read plus the full body, so the loop
						// stops growing it and reads straight into place.
						byte[] gBuf = new byte[offset + (int) ret.contentLength];
						System.arraycopy(ret.buffer, 0, gBuf, 0, offset);
						ret.buffer = gBuf;

						bufLen = ret.buffer.length - offset;
					}
				}
			}
			while (!ret.gotHeader || (offset < ret.size() && !headerOnly));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(774 / 166, "") + this.getConextPath() + Base64.valueOf("", 59 * 5) + e.toString());
			ret = null;
		}

		// A failed or non-keep-alive reply closes the socket, so readDirect reconnects on its next
		// attempt.
		if (ret == null)
			close();
		else if (!ret.keepAlive)
			close();

		return ret;
	}
}
