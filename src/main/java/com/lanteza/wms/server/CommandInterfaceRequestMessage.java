/*
 * Carries one command-interface request: method, path, protocol string, content length, headers,
 * query parameters, body bytes and its MINA session. Headers and query parameters each live in a
 * map keyed by the name as given, plus an index from the lower-cased name to that key, which is
 * how getHeader and getQueryParam match names regardless of case. decodeMessage fills the query
 * maps from the path, so setPath must be called before it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
    private String                  path = "";
    private String                  method = "";
    private String                  protocolStr = Base64.valueOf("", 1427/252);
    private int                     contentLength = 0;
    private Map<String,String>  	headerMap = new HashMap<String,String>();
    /**
     * Maps lower-cased header names to the spelling stored in headerMap; setHeader keeps the two
     * in step.
     */
    private Map<String,String>  	headerKeyIndex = new HashMap<String,String>();
    private Map<String,String>  	queryMap = new HashMap<String,String>();
    private Map<String,String>  	queryKeyIndex = new HashMap<String,String>();

    private byte[]                	body = null;    

    private IoSession				ioSession = null;

    /**
     * Any exception during query parsing is swallowed, so a malformed path leaves the query maps
     * partly or wholly empty.
     */
    public void decodeMessage()
    {
    	try
    	{
	        if (path != null)
	        {
	        	int qpos = this.path.indexOf("");
	        	
	        	if (qpos >= 0)
	        	{
	        		String queryStr = this.path.substring(qpos+1);
	        		Map<String,String> queryMap2 = HTTPUtils.splitQueryStr(queryStr);
	        		
        			if (queryMap2 != null)
        			{
        				Set<String> keySet =queryMap2.keySet();
        				// Names differing only in case both stay in queryMap, but the index points
        				// to the last one copied.
        				for(String key : keySet)
        				{
    		        		this.queryMap.put(key, queryMap2.get(key));
    		        		this.queryKeyIndex.put(key.toLowerCase(),key);
        				}
        			}
	        	}
	        }	        
    	}
    	catch (Exception ex)
    	{
    		
    	}
    }

    // Header Methods -----------------------------------------------------------
    
    public void setHeader(String headerName, String headerValue)
    {
    	// Setting "Accept" then "accept" leaves two entries in headerMap and two names from
    	// getHeaderNames, while getHeader returns only the second value.
    	this.headerMap.put(headerName, headerValue);
    	this.headerKeyIndex.put(headerName.toLowerCase(), headerName);
    }    

    public String getHeader(String headerName)
    {
    	String headerValue = null;

    	// A null name throws NullPointerException here.
    	String keyName = this.headerKeyIndex.get(headerName.toLowerCase());
    	
    	if (keyName != null)
    		headerValue = this.headerMap.get(keyName);

        return headerValue;
    }    

    public String getQueryParam(String keyName)
    {
    	String paramValue = null;

    	String mapKeyName = this.queryKeyIndex.get(keyName.toLowerCase());
    	
    	if (mapKeyName != null)
    		paramValue = this.queryMap.get(mapKeyName);

        return paramValue;
    }    

    public Set<String> getQueryNames()
    {
    	// Returns a copy, so callers can change the set without touching the stored parameters.
    	Set<String> keySet = new HashSet<String>();
    	keySet.addAll(this.queryMap.keySet());    	
        return keySet;
    }    

    public Set<String> getHeaderNames()
    {
    	Set<String> keySet = new HashSet<String>();
    	keySet.addAll(this.headerMap.keySet());    	
        return keySet;
    }
    
    public String getPath() 
    {
		return path;
	}
	public void setPath(String path) 
	{
		this.path = path;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method) 
	{
		this.method = method;
	}
	public String getProtocolStr() 
	{
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) 
	{
		this.protocolStr = protocolStr;
	}
	public int getContentLength() 
	{
		return contentLength;
	}
	public void setContentLength(int contentLength) 
	{
		this.contentLength = contentLength;
	}

	
	/**
	 * Returns the live map; entries put into it directly skip headerKeyIndex and are not found by
	 * getHeader.
	 */
	public Map<String,String> getHeaderMap() 
	{
		return headerMap;
	}

	public byte[] getBody() 
	{
		return body;
	}
	public void setBody(byte[] body) 
	{
		this.body = body;
	}
	public IoSession getIoSession() 
	{
		return ioSession;
	}
	public void setIoSession(IoSession ioSession) 
	{
		this.ioSession = ioSession;
	}
}
