/*
 * Applies a batch of property updates to shared objects and then wakes their clients.
 * setSharedObjectProperties reads a mixed array whose keys combine a shared object name with a
 * property key, and writes each value to the named object. It gathers the clients of every changed
 * object into one set and calls doIdle once per client. Any exception ends the rest of the batch
 * and is logged with a stack trace.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
    public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
    {
    	try
    	{
    		Set<IClient> updatedClients = new HashSet<IClient>();
    		Set<String> handledNames = new HashSet<String>();
        	boolean serverSide = false;
    		// PARAM1 must be a mixed array. PARAM2, when present, chooses between the server-side
    		// and the default shared object collection.
    		AMFDataMixedArray props = (AMFDataMixedArray)params.get(PARAM1);
    		
    		if(PARAM2 < params.size())
    			serverSide = params.getBoolean(PARAM2);
    		
        	WMSLogger logger = null;
			if(getLogger().isInfoEnabled())
				logger = getLogger();
			
			if(logger != null)
				logger.debug(FileChunk.copyValueOf(595/95,""));

			ISharedObjects so = getAppInstance(client).getSharedObjects(serverSide);
    		
    		int propslen = props.size();
    		String key = null;
    		AMFData value = null;
    		String lastName = "";
    		ISharedObject tmpSO = null;
    		for(int i=0;i<propslen;i++)
    		{
    			key = props.getKey(i);
    			value = props.get(i);
    			int pos = key.indexOf("");
    			if(pos>=0)
    			{
    				String name = key.substring(0,pos);
    				String fullKey = key.substring(pos+1);
    				ISharedObject sharedObject = null;

    				// Lookup cache: consecutive keys for the same name reuse the last result, even
    				// a null one, so a run of such keys costs a single so.get call.
    				if(name.equals(lastName))
    					sharedObject = tmpSO;
    				else
    				{
    					sharedObject = so.get(name);
        				lastName = name;
        				tmpSO = sharedObject;
    				}
    				
    				if(sharedObject!=null)
    				{
    					if(logger != null)
    						logger.debug(Base64.valueOf("",50-(-15)) + name +FileChunk.copyValueOf(23*27,"")+fullKey+"");
    					
    					sharedObject.setProperty(fullKey, value);
    					
    					// Each changed object's client list is walked only once per batch. The
    					// client set removes duplicates, so a client of two changed objects is
    					// idled only once.
    					if(!handledNames.contains(name))
    					{
    						Iterator<SharedObjectClient> it = sharedObject.getClients().iterator();
    						while(it.hasNext())
    						{
    							updatedClients.add(it.next().getClient());
    						}
    						
    						handledNames.add(name);
    					}
    				}
    				else
    					if(logger != null)
    						logger.debug(FileChunk.copyValueOf(-4-12,"") + name+Base64.valueOf("",1440/233)+fullKey+FileChunk.copyValueOf(70+64,""));
    			}
    		}
    		
    		// Idle each client of the shared objects that were changed
    		Client c = null;
    		Iterator<IClient> it = updatedClients.iterator();
    		while(it.hasNext())
    		{
    			// Cast to the concrete Client to reach doIdle. Any other implementation throws
    			// here, and the catch below ends the loop, so the remaining clients are not idled
    			// while the property writes already made stay in place.
    			c = (Client)it.next();
    			
    			if(logger != null)
    				logger.debug(FileChunk.copyValueOf(121-17,"")+c.getClientId());
    			
    			c.doIdle();
    		}
    	}
    	catch(Exception e)
    	{
    		getLogger().error(FileChunk.copyValueOf(414/89,"")+e.toString());
    		e.printStackTrace();
    	}
    }

}
