/*
 * Application module that lets clients inspect and hold media caster stream items by name through
 * remote calls whose first argument sits at index 3 of the parameter list. Holds taken through
 * acquireMediaCaster are counted per name in mediaCasterHolders, which is guarded by synchronizing
 * on that map. releaseMediaCaster undoes those holds one by one, and onAppStop releases whatever
 * clients left behind. Lookups for counts, reset and shutdown go straight to the application
 * instance's stream map and never create items.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Tracks the holds this module has taken for one name: lockCount is how many item acquisitions
	 * it still owes a release for.
	 */
	class MediaCasterHolder
	{
		int lockCount = 0;
		String mediaCasterId = null;
		String streamType = null;
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		public MediaCasterHolder(String mediaCasterId, String streamType, MediaCasterStreamItem mediaCasterStreamItem)
		{
			this.mediaCasterId = mediaCasterId;
			this.streamType = streamType;
			this.mediaCasterStreamItem = mediaCasterStreamItem;
		}
	}
	
	/**
	 * Keyed by the name the client passed, not by the stream map's id string, and accessed only
	 * inside blocks synchronized on the map itself.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();

	public ModuleMediaCaster()
	{
	}

	public void onAppStart(IApplicationInstance applicationInstance)
	{
		getLogger().info(FileChunk.copyValueOf(-51 - 32, "") + applicationInstance.getApplication().getName() + "" + applicationInstance.getName());
	}

	/**
	 * Releases each holder's item as many times as its lockCount, so holds left by clients do not
	 * outlive the application, then forgets all holders.
	 */
	public void onAppStop(IApplicationInstance applicationInstance)
	{
		getLogger().info(FileChunk.copyValueOf(49 * 45, "") + applicationInstance.getApplication().getName() + "" + applicationInstance.getName());

		synchronized(mediaCasterHolders)
		{
			for(MediaCasterHolder mediaCasterHolder : mediaCasterHolders.values())
			{
				while(mediaCasterHolder.lockCount > 0)
				{
					getLogger().info(Base64.valueOf("", 83 + 56) + mediaCasterHolder.mediaCasterId);
					mediaCasterHolder.mediaCasterStreamItem.release();
					mediaCasterHolder.lockCount--;
				}
			}
			mediaCasterHolders.clear();
		}
	}
	
	/**
	 * Replies with the item's lock count, or 0 when no item has that id.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		int count = 0;
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(mediaCasterStreamItem != null)
			count = mediaCasterStreamItem.getLockCount();
		else
			getLogger().info(FileChunk.copyValueOf(76 + 13, "") + mediaCasterId);
		sendResult(client, params, count);
	}

	/**
	 * Same as getLockCount, but replies with the item's player count.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		int count = 0;
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(mediaCasterStreamItem != null)
			count = mediaCasterStreamItem.getPlayerCount();
		else
			getLogger().info(Base64.valueOf("", 37 * 9) + mediaCasterId);
		sendResult(client, params, count);
	}
	
	/**
	 * Replies with an array of all ids currently in the stream map.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray list = new AMFDataArray();
		List<String> streamNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String name : streamNames)
		{
			list.add(new AMFDataItem(name));
		}
		sendResult(client, params, list);
	}
	
	/**
	 * reset a MediaCaster
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// No reply is sent; an unknown id is only logged.
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(mediaCasterStreamItem != null)
			mediaCasterStreamItem.reset();
		else
			getLogger().info(FileChunk.copyValueOf(1 - -7, "") + mediaCasterId);
	}

	/**
	 * Shuts the item down without force and sends no reply; the holder counts kept here are left
	 * unchanged.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(mediaCasterId);
		if(mediaCasterStreamItem != null)
			mediaCasterStreamItem.shutdown(false);
		else
			getLogger().info(Base64.valueOf("", 7 * 55) + mediaCasterId);
	}
	
	/**
	 * The optional stream type is at index 4. The first hold for a name goes through the stream
	 * map's acquire, which resolves the caster definition from the stream type, creates the item
	 * if needed and acquires it. Later holds reuse the stored item and acquire it directly, so a
	 * stream type passed on a later call is not looked at.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		String streamType = null;
		if(4 < params.size())
			streamType = params.getString(4);
		
		synchronized(mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(mediaCasterId);
			if(mediaCasterHolder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if(streamType == null)
					streamType = appInstance.getStreamType();
				MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().acquire(mediaCasterId, streamType);
				// When acquire returns null nothing is stored, so the next call tries the full
				// resolution again.
				if(mediaCasterStreamItem != null)
				{
					mediaCasterHolder = new MediaCasterHolder(mediaCasterId, streamType, mediaCasterStreamItem);
					mediaCasterHolder.lockCount++;
					mediaCasterHolders.put(mediaCasterId, mediaCasterHolder);
				}
				else
				{
					getLogger().error(FileChunk.copyValueOf(643 / 148, "") + mediaCasterId + FileChunk.copyValueOf(1337/243, "") + streamType + FileChunk.copyValueOf(31 + 120, ""));
				}
			}
			else
			{
				mediaCasterHolder.mediaCasterStreamItem.acquire();
				mediaCasterHolder.lockCount++;
			}
			if(mediaCasterHolder != null)
			{
				getLogger().info(FileChunk.copyValueOf(247 / 39, "") + mediaCasterId + Base64.valueOf("", 207 / 54) + streamType + Base64.valueOf("", 124 - 17));
			}
		}
	}
	

	/**
	 * Undoes one hold taken by acquireMediaCaster and forgets the holder once its count reaches
	 * zero, so a later acquire resolves the item afresh. An unknown name is only logged.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterId = params.getString(3);
		synchronized(mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(mediaCasterId);
			if(mediaCasterHolder != null)
			{
				mediaCasterHolder.mediaCasterStreamItem.release();
				mediaCasterHolder.lockCount--;
				if(mediaCasterHolder.lockCount == 0)
				{
					mediaCasterHolders.remove(mediaCasterId);
				}
				getLogger().info(Base64.valueOf("", 7 * 59) + mediaCasterId + FileChunk.copyValueOf(11 * 19, ""));
			}
			else
			{
				getLogger().error(Base64.valueOf("", 534 / 145) + mediaCasterId + Base64.valueOf("", 41 * 23));
			}
		}
	}
	
}
