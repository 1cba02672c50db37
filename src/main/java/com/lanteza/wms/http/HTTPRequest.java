/*
 * Wraps a raw request message as an IHTTPRequest. The constructor copies the message buffer into
 * header and body byte arrays. It parses the header lines into a map, where the first line yields
 * method, path and protocol entries, then splits the URL entry into URL and query string and
 * parses the query into decoded parameters. Body parameters are added to the same map only when
 * parseBodyForParams is called, and at most once. Getters read these maps or delegate to the
 * wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest {

	/**
	 * Kept for the getters that delegate: content length, port, remote address, SSL and path.
	 */
	private RtmpRequestMessage message = null;
	/**
	 * Keys from ordinary header lines are lowercased, and getHeader lowercases its argument to
	 * match them.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to all of its values in arrival order; a name seen without a value has an
	 * empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
    private byte []headerBytes = null;
	private byte []bodyBytes = null;
	/**
	 * Set by the first parseBody call, so the body adds its parameters once at most.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";
	
	public HTTPRequest(RtmpRequestMessage msg) {
		message = msg;
		parseMessage(msg);
	}
	
	/**
	 * Reads headerLength bytes and then contentLength bytes from position 0, so the buffer must
	 * hold at least both; a shorter buffer makes get throw out of the constructor.
	 */
	private final void parseMessage(RtmpRequestMessage msg)
	{
		ByteBuffer body = msg.getBody();
		
		int headerLen = msg.getHeaderLength();
        int bodyLen = msg.getContentLength();

        headerBytes = new byte[headerLen];
		bodyBytes = new byte[bodyLen];
		body.position(0);
		body.get(headerBytes);
		body.get(bodyBytes);

		// Headers must be parsed first because the URL is looked up in that map.
		parseHeaders(headerBytes);
		
		String fullUrl = headers.get(FileChunk.copyValueOf(29 - 16, ""));
		if (fullUrl != null && fullUrl.length() != 0)
		{
			// Text after the separator becomes the query string and text before it the URL; with
			// no separator the query string stays empty.
			int queryIndex = fullUrl.indexOf("");
			if (queryIndex < 0)
			{
				requestUrl = fullUrl;				
			}
			else
			{
				queryString = fullUrl.substring(queryIndex + 1);
				requestUrl = fullUrl.substring(0, queryIndex);
			}
			
			// Query parameters are always decoded, unlike body parameters, whose decoding the
			// caller chooses.
			parseParams(queryString, true);			
		}	
	}
	
	/**
	 * bodyParsed is set before the null and empty checks, so an empty body also counts as parsed
	 * and a later call with a different decode flag does nothing.
	 */
	private final void parseBody(boolean bDecodeValues)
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
			String bodyStr = new String(bodyBytes, Base64.valueOf("", 71 - 69));
			// parseParams catches its own errors, so pairs parsed before a failure stay in the
			// map.
			parseParams(bodyStr, bDecodeValues);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 14 + 70) + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean bDecodeValues)
	{
		parseBody(bDecodeValues);
	}
	
	/**
	 * The no-argument form leaves body values undecoded.
	 */
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * On a decoding failure the original text is returned, so a malformed escape keeps the raw
	 * text instead of dropping the parameter.
	 */
	private final String decodeValue(String origStr)
	{
		String newStr = origStr;
        try
        {
            newStr = URLDecoder.decode(origStr, Base64.valueOf("", 19 + 43));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(-25 - 31, "") + origStr + Base64.valueOf("", 98 + 77) + e.toString());
        }
        
        return newStr;
	}
	
	private final void parseParams(String paramSetString, boolean bDecodeValues)
	{
		try
		{
			String [] paramSet = paramSetString.split(Base64.valueOf("", 49 - -17));
			for(int x=0;x<paramSet.length;x++)
			{
				if (paramSet[x].length() == 0)
					continue;
				
				// A separator after the first character splits name and value; no separator makes
				// the whole piece a name without a value; a separator at position 0 leaves name
				// null and the piece is skipped below.
				int equalPos = paramSet[x].indexOf("");
				String name = null;
				String value = null;
				if (equalPos > 0)
				{
					name = paramSet[x].substring(0, equalPos);
					value = paramSet[x].substring(equalPos + 1);	
				}
				else if (equalPos < 0)
				{
					name = paramSet[x];
				}
				
				if (name != null && bDecodeValues)
	                name = decodeValue(name);
				if (value != null && bDecodeValues)
	                value = decodeValue(value);
				
				if (name == null)
					continue;

				// Repeated names append to one list, and body parameters join the same lists as
				// query parameters.
				List<String> nameValues = parameters.get(name);
				if (nameValues == null)
				{
					nameValues = new ArrayList<String>();
					parameters.put(name, nameValues);
				}
				if (value != null)
					nameValues.add(value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", 23 * 63) + e.toString());
		}
	}
	
    /**
     * After the replacements every CR becomes LF, so splitting on LF alone handles all line
     * endings; any blank lines this creates are skipped.
     */
    private final void parseHeaders(byte[] headerBytes)
    {
		String headerStr = null;
		try
		{
			headerStr = new String(headerBytes, FileChunk.copyValueOf(5 * 23, ""));
			headerStr = headerStr.replace(Base64.valueOf("", 107 - 17), "\n");
			headerStr = headerStr.replace("\r", "\n");		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", -58 - -24) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}	
		String headerList [] = null;
		if (headerStr != null)
			headerList = headerStr.split("\n");
		
		if (headerList != null)
		{
			for(int x=0;x<headerList.length;x++)
			{
				if (headerList[x].length() == 0)
					continue;
				
				// The first line is treated as the request line only when it is non-empty, since
				// the empty check runs before this test.
				if (x == 0)
				{
					try
					{
                        String commandSet[] = headerList[x].split(" ");

                        headers.put(Base64.valueOf("", 8 - 31), headerList[x]);
						headers.put(FileChunk.copyValueOf(125 + 5, ""), commandSet[0].toUpperCase());
						// The stored path drops the first character of the second token, e.g.
						// "/live/x" becomes "live/x", while requestUri keeps the full token; with
						// a single token the assignment to requestUri throws after the earlier
						// puts, and this is caught and logged.
						headers.put(Base64.valueOf("", 68 - 44), commandSet.length > 1 ? commandSet[1].substring(1) : "");
                        headers.put(FileChunk.copyValueOf(1004 / 158, ""), commandSet.length > 2 ? commandSet[2] : "");
                        
                        requestUri = commandSet[1];
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.valueOf("", -28 - -31) + headerList[x] + FileChunk.copyValueOf(71 - 9, "") + e.toString());
					}
				}
				else
				{
					try
					{
					    // If the first split does not give exactly two parts, a second separator
					    // is tried; lines that still do not give two parts, such as values
					    // containing the separator, are dropped. Values are stored untrimmed.
					    String headerSplit[] = headerList[x].split(Base64.valueOf("", 724 / 161));
						if (headerSplit.length != 2)
							headerSplit = headerList[x].split("");
						
						if (headerSplit.length == 2)
						{
							headers.put(headerSplit[0].toLowerCase(), headerSplit[1]);
						}
					}
					catch (Exception e)
					{
					    WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.copyValueOf(594 / 126, "") + headerList[x] + FileChunk.copyValueOf(48 - 53, "") + e.toString());
					}
					
				}
			}
		}
		
    }	
    
    public String getHeader(String name) {
        return headers.get(name.toLowerCase());
    }
    
    /**
     * Returns 0 both for a missing header and for a non-numeric one, so the caller cannot tell
     * them apart from a real 0.
     */
    public int getIntHeader(String name) {
        try
        {
            String str = headers.get(name.toLowerCase());
            if (str == null)
                return 0;
            return Integer.parseInt(str);
        }
        catch (Exception e)
        {
            return 0;
        }
    }	

    /**
     * Returns a copy, so changes by the caller do not reach the headers.
     */
    public Set<String> getHeaderNames() {
        Set<String> hdrNames = new HashSet<String>();
        hdrNames.addAll(headers.keySet());
        return hdrNames;
    }
    
    public Map<String, String> getHeaderMap() {
        Map<String, String> hdrs = new HashMap<String, String>();
        hdrs.putAll(headers);
        return hdrs;
    }
    
    public String getMethod() {
        return getHeader(FileChunk.copyValueOf(-22 - 52, ""));
    }
    
    public String getQueryString() {
		return queryString;
    }
    
    public int getContentLength() {
        return message.getContentLength();
    }
    
    public String getRequestURI() {
        return requestUri;
    }
    
    public String getRequestURL() {
        return requestUrl;
    }
    
    public String getContentType() {
        return getHeader(FileChunk.copyValueOf(599 / 160, ""));
    }

    /**
     * Only the first value is returned; null covers both an unknown name and a name without
     * values.
     */
    public String getParameter(String name) {
    	List<String> values = parameters.get(name);
    	if (values != null)
    	{
    		if (values.size() > 0)
    			return values.get(0);
    		else
    			return null;
    	}
    	return null;
    }
    
    public Set<String> getParameterNames() {
        Set<String> paramNames = new HashSet<String>();
        paramNames.addAll(parameters.keySet());
        return paramNames;
    }
    
    /**
     * A name present without values gives an empty array, while an unknown name gives null.
     */
    public String[] getParameterValues(String name) {
    	List<String> values = parameters.get(name);
    	if (values != null)
    	{
    		String[] valuesStr = new String[values.size()];
    		int i=0;
    		Iterator<String> iter = values.iterator();
    		while(iter.hasNext())
    		{
    			valuesStr[i] = iter.next();
    			i++;
    		}
    		return valuesStr;
    	}
    	return null;
    }
    
    /**
     * Unlike the name and header getters, this returns the live map itself.
     */
    public Map<String, List<String>> getParameterMap() {
    	return parameters;
    }
    
    /**
     * Each call returns a new stream over the same body bytes, whether or not the body has been
     * parsed for parameters.
     */
    public InputStream getInputStream() {
    	return new ByteArrayInputStream(bodyBytes);
    }
    
    public String getProtocol() {
        return getHeader(FileChunk.copyValueOf(424 / 67, ""));
    }
    
    public String getScheme() {
        return FileChunk.copyValueOf(27 * 59, "");
    }
    
    /**
     * Returns the server product, version and build number, not a host name.
     */
    public String getServerName() {
        return MediaStreamBase.STR_HEADER_SERVER_PRODUCT + " " + ReleaseInfo.getVersion() + Base64.valueOf("", 33 + 73) + ReleaseInfo.getBuildNumber();
    }
    
    public int getServerPort() {
        return message.getHostPort().getPort();
    }
    
    public String getRemoteAddr() {
        return message.getSessionInfo().getIpAddress();
    }
    
    /**
     * Returns the IP address, the same value as getRemoteAddr, without any name lookup.
     */
    public String getRemoteHost() {
        return message.getSessionInfo().getIpAddress();
    }
    
    public boolean isSecure() {
        return message.isSSL();
    }

    /**
     * A default is used when the header is missing; otherwise the whole header value is passed to
     * Locale as the language.
     */
    public Locale getLocale() {
        String localeStr = getHeader(FileChunk.copyValueOf(62 - 58, ""));
        if (localeStr == null)
            localeStr = Base64.valueOf("", 1112 / 196);
        return new Locale(localeStr);
    }    

    public String getPath() {
	   return message.getPath(); 
    }
}
