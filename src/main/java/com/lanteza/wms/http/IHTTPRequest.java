/*
 * Gives providers access to an incoming HTTP request: headers one at a time, as a set of names or
 * as a map, the method, URI, URL and protocol, query and body parameters, the body stream, and
 * client and server addresses. One parseBodyForParams takes a flag for decoding values and the
 * other takes none.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public String getHeader(String name);

	public int getIntHeader(String name);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getRequestURI();

	public String getRequestURL();

	public String getContentType();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public Map<String, List<String>> getParameterMap();

	public InputStream getInputStream();

	public String getProtocol();

	public String getScheme();

	public String getServerName();

	public int getServerPort();

	public String getRemoteAddr();

	public String getRemoteHost();

	public boolean isSecure();

	public Locale getLocale();

	public void parseBodyForParams(boolean bDecodeValues);

	public void parseBodyForParams();
}
