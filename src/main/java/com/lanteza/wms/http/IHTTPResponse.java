/*
 * Lists what a provider can do to an HTTP response: write the body through the output stream, set
 * and read headers, set the response code and content length, and choose whether the header is
 * sent.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();

	public boolean containsHeader(String name);

	public void setHeader(String name, String value);

	public void setIntHeader(String name, int value);

	public Map getHeaders();

	public String getHeader(String name);

	public void setResponseCode(int value);

	public int getIntHeader(String name);

	public int getHeaderSize();

	public void setContentLength(long contentLength);

	public void setSendHeader(boolean sendHeader);
}
