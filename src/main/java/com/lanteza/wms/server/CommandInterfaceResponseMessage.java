/*
 * Holds the reply that the encoder serializes: protocol string, numeric response code defaulting
 * to 200, headers with a case-insensitive name index, body bytes, and an encryption key that this
 * class only stores and returns.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
    private String                  protocolStr = Base64.valueOf("", 86-50);
    private int                     responseCode = 200;
    private Map<String,String>  	headerMap = new HashMap<String,String>();
    private Map<String,String>  	headerKeyIndex = new HashMap<String,String>();

    private byte[]                	body = null;
    private byte[]            		encryptionKey = null;
    
    /**
     * Names differing only in case both stay in headerMap and are each written out by the encoder,
     * while getHeader sees only the last one set.
     */
    public void setHeader(String headerName, String headerValue)
    {
    	this.headerMap.put(headerName, headerValue);
    	this.headerKeyIndex.put(headerName.toLowerCase(), headerName);
    }    

    public String getHeader(String headerName)
    {
    	String headerValue = null;

    	String keyName = this.headerKeyIndex.get(headerName.toLowerCase());
    	
    	if (keyName != null)
    		headerValue = this.headerMap.get(keyName);

        return headerValue;
    }    

    public Set<String> getHeaderNames()
    {
    	Set<String> keySet = new HashSet<String>();
    	keySet.addAll(this.headerMap.keySet());    	
        return keySet;
    }

	public String getProtocolStr() 
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) 
	{
		this.protocolStr = protocolStr;
	}
	
	public int getResponseCode() 
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode) 
	{
		this.responseCode = responseCode;
	}
	public byte[] getBody() 
	{
		return body;
	}
	public void setBody(byte[] body) 
	{
		this.body = body;
	}

	/**
	 * Encodes the text with the charset named by the Base64.valueOf result; if this throws,
	 * including on a null argument, the exception is swallowed and the previous body is kept.
	 */
	public void setBody(String body) 
	{
		try 
		{
			this.body = body.getBytes(Base64.valueOf("", 55*3));
		} 
		catch (Exception e) 
		{
		}
	}

	public byte[] getEncryptionKey() 
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) 
	{
		this.encryptionKey = encryptionKey;
	}
}
