/*
 * Adapts an RTMP response message to IHTTPResponse, and every method here forwards to that
 * message. The constructor calls initHeadersMinimal on the message first, so headers set through
 * this wrapper are applied after that. Header lookups pass the key unchanged, unlike the request
 * wrapper, which lowercases keys.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse;
	
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = null;
		
		this.rtmpResponse = rtmpResponse;
		
		rtmpResponse.initHeadersMinimal();
	}

	@Override
	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	@Override
	public boolean containsHeader(String key)
	{
		return rtmpResponse.getHeaders().containsKey(key);
	}

	@Override
	public void setHeader(String key, String value)
	{
		rtmpResponse.setHeader(key, value);
	}

	@Override
	public void setIntHeader(String key, int value)
	{
		// The number is stored as its decimal text.
		rtmpResponse.setHeader(key, value+"");
	}
	
	@Override
	public Map<String, String> getHeaders()
	{
		return rtmpResponse.getHeaders();
	}

	@Override
	public String getHeader(String key)
	{
		return rtmpResponse.getHeaders().get(key);
	}

	@Override
	public void setResponseCode(int value)
	{
		rtmpResponse.setResponseCode(value);
	}

	@Override
	public int getIntHeader(String key)
	{
		try
		{
			// A missing value and a non-numeric value both give 0.
			String value = rtmpResponse.getHeaders().get(key);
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
	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}

	@Override
	public void setContentLength(long contentLength)
	{
		// Goes to the message's forced content length; no header is set here.
		rtmpResponse.setForcedContentLength(contentLength);
	}
	
	public void setProtocolStr(String protocolStr)
	{
		rtmpResponse.setProtocolStr(protocolStr);
	}

	@Override
	public void setSendHeader(boolean sendHeader)
	{
		rtmpResponse.setSendHeader(sendHeader);
	}

}
