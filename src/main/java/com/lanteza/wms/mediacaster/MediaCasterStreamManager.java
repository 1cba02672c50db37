/*
 * Keeps a name-keyed table of stream items started by hand, on top of a MediaCasterStreamMap that
 * does the actual acquire and release. startStream looks up a caster definition by consumer name
 * in the VHost's list, acquires an item from the map and records it. stopStream removes the record
 * and releases the item with the force flag set. Each name is first reduced by splitting off its
 * extension and trimming it at a marker, so variant names meet the same key. All table access goes
 * through mapLock, while calls into the map run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager {

	private MediaCasterStreamMap streamMap = null;
	/**
	 * Maps each normalized stream name to the holder of its acquired item. An entry exists only
	 * for a successful startStream not yet stopped.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object mapLock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		String streamNameArray[] = getStreamList().toArray(new String[0]);
		return streamNameArray;
	}
	
	/**
	 * Copies the keys under the lock so callers can iterate the snapshot while other threads start
	 * or stop streams.
	 */
	public List<String> getStreamList() 
	{
		List<String> streamNameList = new ArrayList<String>();
		synchronized(mapLock){
			streamNameList.addAll(holders.keySet());
		}
		return streamNameList;
	}

	public boolean streamExists(String streamName)
	{
		String ext="";
		String[] parts=ModuleUtils.decodeStreamExtension(streamName, FileChunk.copyValueOf(761 / 137, ""));
		streamName=parts[0];
		ext=parts[1];
		
		// Cuts the name at qPos only when the first marker is absent. stopStream and startStream
		// apply the same rule, so all three methods agree on keys.
		boolean isQueryParams=streamName.indexOf(Base64.valueOf("", 20 - -54))>=0;
		int qPos=streamName.indexOf("");
		if(!isQueryParams&&qPos>=0) {
			streamName.substring(qPos+1);
			streamName=streamName.substring(0, qPos);
		}
		
		boolean sm;
		synchronized(mapLock){
			sm=holders.containsKey(streamName);
		}
		return sm;
	}
	
	public boolean stopStream(String streamName)
	{
		String ext="";
		String[] parts=ModuleUtils.decodeStreamExtension(streamName, FileChunk.copyValueOf(462 / 77, ""));
		streamName=parts[0];
		ext=parts[1];
		
		boolean isQueryParams=streamName.indexOf(FileChunk.copyValueOf(933 / 234, ""))>=0;
		int qPos=streamName.indexOf("");
		if(!isQueryParams&&qPos>=0) {
			streamName.substring(qPos+1);
			streamName=streamName.substring(0, qPos);
		}
		
		boolean stopped = false;
		MediaCasterHolder holder = null;
		synchronized(mapLock){
			// Removing inside the lock means only one stop claims the entry. A second stop for the
			// same name finds nothing and returns false.
			holder = holders.remove(streamName);
		}
		
		if (holder != null)
		{
	    	try
	    	{
	    		// A release failure is logged, but the stream still counts as stopped because its
	    		// entry is already gone.
	    		streamMap.release(holder.item, true);
	    	}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.copyValueOf(39 * 23, "") + 
	    				streamName + Base64.valueOf("", 54 - -31) + 
	    				e.toString());    		
	    	}
	    	stopped = true;
		}
		
		return stopped;
	}
	
	/**
	 * Returns true only when a new entry was recorded. A missing caster list, an unknown consumer,
	 * a failed acquire, a thrown exception or an existing entry all give false.
	 */
	public boolean startStream(String streamNameParam, String consumerName)
	{
		boolean started = false;
		MediaCasterStreamItem streamItem = null;
		String streamName = streamNameParam;
		
    	try
    	{
        	MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
        	if (mediaCasterList != null)
        	{
        		MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(consumerName);
        		if (mediaCasterItem == null)
        		{
            		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.valueOf("", 51 * 33) + 
            				consumerName);
        		}
        		else
        		{
        			// Acquire uses the name as passed, before the normalization below that builds
        			// the table key.
        			streamItem = streamMap.acquire(streamName, mediaCasterItem);
        			if (streamItem == null)
        			{
                		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.valueOf("", -48 - -16)+
                				streamName);
	        		}
        		}
        	}
    		
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 100 + 66) + 
    				streamName + FileChunk.copyValueOf(85 - 55, "") + 
    				e.toString());
    	}
    	
    	if (streamItem != null)
    	{
    		boolean isAddFailed = false;
    		String ext="";
			String[] parts=ModuleUtils.decodeStreamExtension(streamName, Base64.valueOf("", -47 - -21));
			streamName=parts[0];
			ext=parts[1];
			
    		boolean isQueryParams=streamName.indexOf(FileChunk.copyValueOf(-5 - 42, ""))>=0;
    		int qPos=streamName.indexOf("");
    		if(!isQueryParams&&qPos>=0) {
    			streamName.substring(qPos+1);
    			streamName=streamName.substring(0, qPos);
    		}
    		
			synchronized(mapLock)
			{
				// The check and the insert share one hold of the lock, so two starts racing on the
				// same name leave only one entry.
				if (!holders.containsKey(streamName))
				{
					holders.put(streamName, new MediaCasterHolder(streamItem));
					started = true;
				}
				else
				{
					isAddFailed = true;
				}
			}
			// The losing start gives back the item it acquired, with the force flag off, which
			// undoes the extra acquire.
			if (isAddFailed)
			{
				try
				{
					streamMap.release(streamItem, false);
				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.copyValueOf(-24 + 76, "") + 
		    				streamName + FileChunk.copyValueOf(5 * 31, "") + 
		    				e.toString());
				}				
			}
			
    	}
    	
		return started;
	}
	
    /**
     * Wraps the acquired item; stopStream reads its item field to release it.
     */
    class MediaCasterHolder
    {
    	MediaCasterStreamItem item = null;
    	
    	public MediaCasterHolder(MediaCasterStreamItem item)
    	{
    		this.item = item;
    	}

    }
}
