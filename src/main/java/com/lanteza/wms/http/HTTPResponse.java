/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by forwarding each call to the wrapped message,
 * which holds the headers, response code, content length and output stream.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
    private RtmpResponseMessage responseMessage = null;
    
    public HTTPResponse(RtmpResponseMessage responseMessage)
    {
    	this.responseMessage = responseMessage;
    	// Header state is prepared once here, before any provider sets or reads headers through
    	// this wrapper.
    	responseMessage.initHeadersHTTP();
    }

    public OutputStream getOutputStream()
    {
    	return responseMessage.getOutputStream();
    }

    public boolean containsHeader(String name)
    {
    	return responseMessage.getHeaders().containsKey(name);
    }

    public void setHeader(String name, String strValue)
    {
    	responseMessage.setHeader(name, strValue);
    }
    
    public void setIntHeader(String name, int value)
    {
    	// Ints are stored as decimal text, e.g. 200 becomes "200", which getIntHeader parses back.
    	responseMessage.setHeader(name, "" + value);
    }
    
	public Map getHeaders()
    {
		return responseMessage.getHeaders();
    }
	
    public String getHeader(String name)
    {
    	return responseMessage.getHeaders().get(name);
    }
    
    public void setResponseCode(int value)
    {
    	responseMessage.setResponseCode(value);
    }
    
    /**
     * Returns 0 both for a missing header and for text that is not an int. For example, "abc"
     * gives 0 and "42" gives 42, so 0 cannot tell absence from a real zero.
     */
    public int getIntHeader(String name)
    {
    	try
    	{
        	String sval = responseMessage.getHeaders().get(name);
        	if (sval == null)
        		return 0;
    		return Integer.parseInt(sval);
    	}
    	catch(Exception e)
    	{
    		return 0;
    	}
    }

    public int getHeaderSize()
    {
    	return responseMessage.getHeaderSize();
    }

    public void setContentLength(long contentLength)
    {
    	// The length goes to the message as a forced content length rather than as a header entry.
    	responseMessage.setForcedContentLength(contentLength);
    }

    public void setSendHeader(boolean sendHeader)
    {
    	responseMessage.setSendHeader(sendHeader);
    }
}
