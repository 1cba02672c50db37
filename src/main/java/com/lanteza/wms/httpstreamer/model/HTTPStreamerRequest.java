/*
 * Wraps an RTMP-carried request message as an IHTTPRequest. The constructor copies the raw buffer
 * into header and body byte arrays and parses the header lines into a string map. It then takes
 * one header value as path plus query and parses that query into a parameter map. Body parameters
 * are parsed only when parseBodyForParams is called, at most once per instance, and they merge
 * into the same parameter map. The remaining accessors read these maps or pass connection details
 * such as port, address and SSL through to the wrapped message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest;
	/**
	 * Names from lines after the request line are stored lowercased; getHeader lowercases its
	 * argument, so lookups match only keys that were stored in lowercase.
	 */
	private Map<String, String> headers;
	/**
	 * Each name maps to all of its values in arrival order; a name seen without a value still gets
	 * an empty list.
	 */
	private Map<String, List<String>> parameters;
	/**
	 * Set before any parsing, so a body that is empty or fails to parse is never parsed a second
	 * time.
	 */
	private boolean bodyParsed;
	private byte[] headerBytes;
	private byte[] bodyBytes;
	/**
	 * These three stay empty strings rather than null when no path-and-query header value is
	 * found.
	 */
	private String queryString;
	private String requestUrl;
	private String requestUri;
	
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = null;
		this.headers = new HashMap<String, String>();
		this.parameters = new HashMap<String, List<String>>();
		this.bodyParsed = false;
		this.headerBytes = null;
		this.bodyBytes = null;
		this.queryString = "";
		this.requestUrl = "";
		this.requestUri = "";
		
		this.rtmpRequest = rtmpRequest;
		// Parsing runs after the defaults above, so whatever it finds overwrites them.
		parseRequest(rtmpRequest);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	/**
	 * Reads from position 0 of the message buffer: the first headerLength bytes are the header
	 * block and the next contentLength bytes are the body. A buffer shorter than their sum makes
	 * get fail.
	 */
	private void parseRequest(RtmpRequestMessage request)
	{
		ByteBuffer body = request.getBody();

		// Get the header length and body length
		int headerLength = request.getHeaderLength();
		int bodyLength = request.getContentLength();

		// Allocate byte arrays for the header and body
		headerBytes = new byte[headerLength];
		bodyBytes = new byte[bodyLength];
		
		// Get the header and body bytes
		body.position(0);
		body.get(headerBytes);
		body.get(bodyBytes);
		
		// Parse the header
		parseHeaders(headerBytes);

		// If the path-and-query value is missing or empty, the URL, query string and parameters
		// all keep their empty defaults.
		String pathAndQueryString = headers.get(FileChunk.copyValueOf(63 * 41, ""));
		if (pathAndQueryString == null || pathAndQueryString.length() == 0)
			return;
		
		// Text before the found index becomes the URL and text after it the query string; a
		// negative index means the whole value is the URL.
		int paramIndex = pathAndQueryString.indexOf("");
		if (paramIndex < 0)
			requestUrl = pathAndQueryString;
		else
		{
			queryString = pathAndQueryString.substring(paramIndex+1);
			requestUrl = pathAndQueryString.substring(0, paramIndex);
		}
		
		// Query parameters are always URL-decoded, while for body parameters the caller chooses.
		parseParams(queryString, true);
	}
	
	/**
	 * Turns the body bytes into a string with a fixed charset and parses them in the same format
	 * as the query. Parameters added before any failure stay in the map.
	 */
	private void parseBody(boolean decode)
	{
		if (bodyParsed)
			return;
		bodyParsed = true;
		
		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;
		
		try
		{
			parseParams(new String(bodyBytes, FileChunk.copyValueOf(825 / 122, "")), decode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 76)+e.toString());
		}
	}
	
	/**
	 * Only the first call does any work; later calls do nothing, even with a different decode
	 * flag.
	 */
	public void parseBodyForParams(boolean decode)
	{
		parseBody(decode);
	}
	
	/**
	 * Leaves names and values undecoded.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	/**
	 * On failure the input is returned unchanged and the error is logged, so one bad entry does
	 * not stop the rest from parsing.
	 */
	private String decodeValue(String param)
	{
		try
		{
			param = URLDecoder.decode(param, Base64.valueOf("", -29));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(728 / 203, "") + param + FileChunk.copyValueOf(652 / 153, "") + e.toString());
		}
		
		return param;
	}

	/**
	 * Splits the set into entries, then splits each entry into name and value at a found index.
	 * For example, an index of 3 gives the name from characters 0 to 2 and the value from
	 * character 4 on. An index of 0 means an empty name, so the entry is dropped. A negative index
	 * makes the whole entry a name with no value.
	 */
	private void parseParams(String paramSet, boolean decode)
	{
		try
		{
			String paramArray[] = paramSet.split(Base64.valueOf("", 22 - -11));
			for (int i = 0; i < paramArray.length; i++)
			{
				if (paramArray[i].length() == 0)
					continue;
				
				String name = null;
				String value = null;
				int idx = paramArray[i].indexOf("");
				if (idx > 0)
				{
					name = paramArray[i].substring(0, idx);
					value = paramArray[i].substring(idx+1);
				}
				else if (idx < 0)
					name = paramArray[i];

				if (name != null && decode)
					name = decodeValue(name);
				if (value != null && decode)
					value = decodeValue(value);
				
				// Repeated names append to one list, so getParameter returns the first value and
				// getParameterValues returns them all.
				if (name != null)
				{
					List<String> list = parameters.get(name);
					if (list == null)
					{
						list = new ArrayList<String>();
						parameters.put(name, list);
					}
					if (value != null)
						list.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 100 + 76)+e.toString());
		}
	}
	
	/**
	 * Carriage returns are turned into newlines before splitting, so a line ending becomes an
	 * extra empty line, which the loop skips.
	 */
	private void parseHeaders(byte[] headers)
	{
		String[] lines = null;
		try
		{
			lines = new String(headers, Base64.valueOf("", 1103 / 202)).replace(FileChunk.copyValueOf(62 - 61, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 47 * 49)+e.toString()+"\n"+DebugUtils.formatBytes(headers));
		}
		
		if (lines == null)
			return;
		
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;
			
			// Only index 0 is read as the request line, so if the block starts with an empty line,
			// no request-line entries are stored.
			if (i == 0)
			{
				try
				{
					// The request line is split on spaces into method, path and protocol; the
					// method is uppercased and the path loses its first character. With only one
					// part, the map entries are still stored, then parts[1] throws, so requestUri
					// stays empty and the error is logged.
					String[] parts = lines[i].split(" ");
					
					this.headers.put(Base64.valueOf("", 25 * 25), lines[i]);
					this.headers.put(Base64.valueOf("", 9 + 106), parts[0].toUpperCase());
					this.headers.put(Base64.valueOf("", 230 / 34), parts.length > 1 ? parts[1].substring(1) : "");
					this.headers.put(FileChunk.copyValueOf(2745, ""), parts.length > 2 ? parts[2] : "");
					this.requestUri = parts[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", -10 - -21)+lines[i]+FileChunk.copyValueOf(1299 / 201, "")+e.toString());
				}
			}
			else
			{
				try
				{
					// If the first split does not give exactly two parts, a second split is tried,
					// and lines still not in two parts are ignored.
					String[] parts = lines[i].split(Base64.valueOf("", 21 * 57));
					if (parts.length != 2)
						parts = lines[i].split("");
					
					if (parts.length == 2)
						this.headers.put(parts[0].toLowerCase(), parts[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 39 * 45)+lines[i]+Base64.valueOf("", 785 / 117)+e.toString());
				}
			}
		}
	}

	@Override
	public Map<String, String> getHeaderMap()
	{
		// Returns a copy, so a caller's changes do not reach the parsed headers.
		Map<String, String> out = new HashMap<String, String>();
		out.putAll(headers);
		return out;
	}

	@Override
	public String getHeader(String key)
	{
		return headers.get(key.toLowerCase());
	}

	@Override
	public int getIntHeader(String key)
	{
		try
		{
			// A missing value and a non-numeric value both give 0, so 0 cannot be told apart from
			// an absent header.
			String value = headers.get(key.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	public Set<String> getHeaderNames()
	{
		Set<String> out = new HashSet<String>();
		out.addAll(headers.keySet());
		return out;
	}

	@Override
	public String getMethod()
	{
		return getHeader(Base64.valueOf("", 41 * 51));
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}

	@Override
	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}

	@Override
	public String getRequestURI()
	{
		return requestUri;
	}
	
	@Override
	public String getRequestURL()
	{
		return requestUrl;
	}

	@Override
	public String getContentType()
	{
		return getHeader(Base64.valueOf("", 763 / 129));
	}

	@Override
	public String getParameter(String name)
	{
		// A name that has an empty list, from an entry without a value, yields null just as an
		// unknown name does.
		List<String> list = parameters.get(name);
		if (list != null)
		{
			if (list.size() > 0)
				return list.get(0);
			return null;
		}
		
		return null;
	}

	@Override
	public Set<String> getParameterNames()
	{
		Set<String> out = new HashSet<String>();
		out.addAll(parameters.keySet());
		return out;
	}

	@Override
	public String[] getParameterValues(String name)
	{
		List<String> list = parameters.get(name);
		if (list != null)
		{
			String[] array = new String[list.size()];
			int i = 0;
			for (String value : list)
			{
				array[i] = value;
				i++;
			}
			return array;
		}
		
		return null;
	}

	@Override
	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, unlike the header accessors, so a caller's changes affect later
		// parameter lookups.
		return parameters;
	}

	@Override
	public InputStream getInputStream()
	{
		// Each call gives a new stream that reads the same body bytes from the start.
		return new ByteArrayInputStream(bodyBytes);
	}

	@Override
	public String getProtocol()
	{
		return getHeader(Base64.valueOf("", 37 * 27));
	}

	@Override
	public String getScheme()
	{
		return FileChunk.copyValueOf(812/174, "");
	}

	@Override
	public String getServerName()
	{
		// Built from the product name, release version and build number, not from the request.
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.valueOf("", 61 * 25)+ReleaseInfo.getBuildNumber();
	}

	@Override
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getPath()
	{
		// Comes from the wrapped message, not from the parsed request line.
		return rtmpRequest.getPath();
	}

	@Override
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	@Override
	public String getRemoteHost()
	{
		// Gives the same IP address as getRemoteAddr; no host-name lookup is done.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	@Override
	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	@Override
	public Locale getLocale()
	{
		// The whole header value becomes the language, with no parsing of lists or weights; a
		// fixed default is used when the header is missing.
		String language = getHeader(FileChunk.copyValueOf(640 / 180, ""));
		if (language == null)
			language = Base64.valueOf("", 722 / 109);
		return new Locale(language);
	}

}
