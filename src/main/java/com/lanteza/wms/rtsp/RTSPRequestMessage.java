/*
 * Parses one RTSP request from a byte range. The constructor first calls quickParseHeader to find
 * where the header ends and how long the body is. It then decodes the header as UTF-8, splits the
 * request line into method, URL and version, and stores the other "name: value" lines under
 * lower-cased names. The body is copied only as far as its bytes are actually present in the
 * range. The wrapped RtmpRequestMessage answers the session, vhost and IP lookups, and callers set
 * the session id and defer flags afterwards.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An RTSP request (RFC 2326 section 6): request line, header fields (looked up without regard to
 * case) and the body of the length its header gives. Method and header names are hidden, as the
 * callers pass them: the method stays 0 and the body length 0.
 */
public class RTSPRequestMessage
{
	private RtmpRequestMessage mimeMessage = null;
	private String methodString = "";
	private int method = 0;
	private String url = null;
	private String version = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private byte[] body = null;
	private String sessionId = null;
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage mimeMessage, byte[] buffer, int offset, int len)
	{
		this.mimeMessage = mimeMessage;

		// quickParseHeader returns null when no blank line ends the header. In that case the whole
		// range is taken as header and there is no body.
		int[] headerBodyLen = quickParseHeader(buffer, offset, len);
		int headerLen = headerBodyLen == null ? len : headerBodyLen[0];
		String header = new String(buffer, offset, headerLen, StandardCharsets.UTF_8);
		// The pattern accepts CRLF or bare LF line ends. String.split drops trailing empty
		// strings, so the closing blank line adds no entry.
		String[] lines = header.split("\r?\n");
		if (lines.length > 0)
		{
			String[] requestLine = lines[0].trim().split("\\s+");
			if (requestLine.length > 0)
				methodString = requestLine[0];
			if (requestLine.length > 1)
				url = requestLine[1];
			if (requestLine.length > 2)
				version = requestLine[2];
		}
		// This replaces the map made by the field initializer. When a name appears twice, the
		// later line wins because put overwrites.
		headers = parseHeaderLines(lines, 1);

		if (headerBodyLen != null && headerBodyLen[1] > 0)
		{
			// The body is capped at the bytes actually present. A declared length of 500 with only
			// 200 bytes after the header gives a 200-byte body. A result of 0 or less leaves body
			// null.
			int bodyLen = Math.min(headerBodyLen[1], len - headerLen);
			if (bodyLen > 0)
			{
				body = new byte[bodyLen];
				System.arraycopy(buffer, offset + headerLen, body, 0, bodyLen);
			}
		}
	}

	private static Map<String, String> parseHeaderLines(String[] lines, int start)
	{
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = start; i < lines.length; i++)
		{
			String line = lines[i];
			int pos = line.indexOf(':');
			// pos <= 0 skips lines with no colon and lines with an empty name. Only the first
			// colon splits, so "X: a:b" gives name "x" and value "a:b".
			if (pos <= 0)
				continue;
			headers.put(line.substring(0, pos).trim().toLowerCase(), line.substring(pos + 1).trim());
		}
		return headers;
	}

	/**
	 * Finds the end of the header (empty line) in buffer: returns {header length with the empty line,
	 * body length}, or null while the header is incomplete.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int len)
	{
		int end = offset + len;
		int headerEnd = -1;
		// The scan stops at the first LF that is followed by LF, or by CR LF. For "A\r\n\r\nB" at
		// offset 0, the LF at index 2 is followed by CR and LF, so headerEnd is 5 and the body
		// starts at "B".
		for (int i = offset; i < end; i++)
		{
			if (buffer[i] != '\n')
				continue;
			if (i + 1 < end && buffer[i + 1] == '\n')
			{
				headerEnd = i + 2;
				break;
			}
			// The i + 2 < end bound keeps reads inside the range. A header whose final CRLF has
			// only partly arrived returns null, so the caller can wait for more bytes.
			if (i + 2 < end && buffer[i + 1] == '\r' && buffer[i + 2] == '\n')
			{
				headerEnd = i + 3;
				break;
			}
		}
		if (headerEnd < 0)
			return null;

		int headerLen = headerEnd - offset;
		int contentLength = 0;
		String header = new String(buffer, offset, headerLen, StandardCharsets.UTF_8);
		// A line whose trimmed name matches the compared name sets the length, and the last such
		// line wins. A value that is not a number counts as 0, and Math.max raises a negative
		// value to 0.
		for (String line : header.split("\r?\n"))
		{
			int pos = line.indexOf(':');
			if (pos > 0 && line.substring(0, pos).trim().equalsIgnoreCase(""))
			{
				try
				{
					contentLength = Integer.parseInt(line.substring(pos + 1).trim());
				}
				catch (NumberFormatException e)
				{
					contentLength = 0;
				}
			}
		}
		return new int[] {headerLen, Math.max(contentLength, 0)};
	}

	/**
	 * The header fields of the header in buffer (first line left out), names in lower case.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int len)
	{
		// No end-of-header search happens here. Every line of the given range after the first that
		// has a colon becomes a field, so the range passed in decides what gets parsed.
		String header = new String(buffer, offset, len, StandardCharsets.UTF_8);
		return parseHeaderLines(header.split("\r?\n"), 1);
	}

	public String getHeader(String name)
	{
		// The name is lower-cased to match the stored keys, so "CSeq" and "cseq" find the same
		// field. A null name returns null.
		return name == null ? null : headers.get(name.toLowerCase());
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public int getMethod()
	{
		return method;
	}

	public String getMethodString()
	{
		return methodString;
	}

	public int getCSeq()
	{
		// Returns -1 when the field is absent or is not an integer. Whitespace around the number
		// is trimmed first.
		String cseq = getHeader("");
		try
		{
			return cseq == null ? -1 : Integer.parseInt(cseq.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * The last path segment of the URL: a track as the stream's tracks are keyed (whole, or matched by
	 * its end), or the stream's name when the URL names no track (the track prefix is hidden).
	 */
	public String getTrackId()
	{
		if (url == null)
			return null;
		String path = url;
		int qpos = path.indexOf('?');
		if (qpos >= 0)
			path = path.substring(0, qpos);
		int pos = path.lastIndexOf('/');
		return pos >= 0 ? path.substring(pos + 1) : path;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		// These lookups go through the request passed to the constructor. If that request was
		// null, they throw NullPointerException. getIp guards only against missing session info.
		return mimeMessage.getSessionInfo();
	}

	public IVHost getVHost()
	{
		return mimeMessage.getVHost();
	}

	public String getIp()
	{
		RtmpSessionInfo sessionInfo = getWMSSessionInfo();
		return sessionInfo == null ? null : sessionInfo.getIpAddress();
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		// The output is rebuilt, not copied: names come out lower-cased and in HashMap order, a
		// null url or version prints as "null", and the body is decoded as UTF-8.
		str.append(methodString).append(' ').append(url).append(' ').append(version).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			str.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		str.append("\r\n");
		if (body != null)
			str.append(getBodyAsString());
		return str.toString();
	}
}
