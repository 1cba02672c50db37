/*
 * Notes at connect time whether a client asked for a bandwidth check and acts on it at accept.
 * onConnect stores a Boolean in the client's properties, and onConnectAccept reads a Boolean
 * property back and calls a client method when it is true; checkBandwidth makes a client call on
 * demand.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

    public void onConnect(IClient client, RequestFunction function, AMFDataList params) 
    {
    	boolean dobwcheck = false;
    	try
    	{
    		// A boolean first argument sets the flag whatever its value; fewer than four items, or
    		// another type, leaves it false.
    		if(params.size()>3)
    		{
    			AMFData param = params.get(PARAM1);
    			if(param.getType()==AMFData.DATA_TYPE_BOOLEAN)
    				dobwcheck = true;
    		}
    	}
    	catch(Exception e)
    	{
    		getLogger().error(Base64.valueOf("",117/37) + e.toString());
    	}
		
		client.getProperties().put(FileChunk.copyValueOf(-47-(-35),""), new Boolean(dobwcheck));
    }
    
    public void onDisconnect(IClient client) 
    {
    }

    public void onConnectAccept(IClient client) 
    {
    	boolean dobwcheck = false;
    	
    	try
    	{
	    	// A missing property leaves the flag false; a non-Boolean value throws
	    	// ClassCastException, which is logged and also leaves it false.
	    	Boolean b = (Boolean)client.getProperties().get(FileChunk.copyValueOf(105+32,""));
	    	if(b!=null)
	    		dobwcheck = b;
	    	
    	}
    	catch(Exception e)
    	{
    		getLogger().error(Base64.valueOf("",21*53) + e.toString());
    	}

    	if(dobwcheck)
    		client.call(FileChunk.copyValueOf(1419/211,""));
    }
    
    public void onConnectReject(IClient client) 
    {
    }
    
    public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
    {
		client.call(FileChunk.copyValueOf(25*41,""));
    }
}
