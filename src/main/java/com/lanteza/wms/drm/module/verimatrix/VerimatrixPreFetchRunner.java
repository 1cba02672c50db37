/*
 * Caches Verimatrix keys per name, resource id and position. getKey fills the cache on demand, and
 * preFetchKey fills it ahead of time by queuing misses and calling runIfNeeded, which submits this
 * runnable to the thread pool. run then drains the queue, asking the key server for each item and
 * caching the good keys. The queue, the cache and the isRunning and active flags are guarded by
 * lock. trim evicts entries idle longer than trimTimeout, deactivate stops new runs and trimming,
 * and init must supply the pool and module before any fetch.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	
	/**
	 * Keyed by getPositionId, so name "live", id 12 and position 3 are stored under "live:12:3".
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	
	// milliseconds
	protected int trimTimeout = 600000;
	
	public VerimatrixPreFetchRunner()
	{
	}
	
	public void init(ThreadPool threadPoolValue, ModuleDRMVerimatrix moduleVerimatrix)
	{
		threadPool = threadPoolValue;
		module = moduleVerimatrix;
	}
	
	/**
	 * Checks the cache first. On a miss it blocks on a server request and caches the result only
	 * if it is a good key. It returns null when the server is unavailable, the key is bad or the
	 * request throws. A cache hit here does not refresh lastAccess.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String name)
	{
		VerimatrixResource resource = null;
		String key = VerimatrixResource.getPositionId(resourceId, position, name);
		
		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(key);
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.valueOf("",15*3) + key);
		}
		
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, name, position);
					if (response.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId, position, name);
						resource.key = response.key;
						resource.location = response.location;
						resource.locationBase = response.locationBase;
						resource.lastAccess = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(key, resource);
						}		
					}
				}
			}
			catch (Exception e)			
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.copyValueOf(1400/249, "")	+ e.toString());
			}
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.valueOf("",17*11) + key);
		}
		
		if (resource == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.valueOf("",189/35) + key);
		}
		
		return resource;
	}
	
    public void preFetchKey(long resourceId, long position, String name)
    {
    	preFetchKey(new VerimatrixResource(resourceId, position, name));
    }
	
    /**
     * A cache hit only refreshes lastAccess so that trim keeps the entry, while a miss is queued.
     * runIfNeeded is called in both cases while the lock is still held, which is allowed because
     * Java monitors are reentrant.
     */
    public void preFetchKey(VerimatrixResource verimatrixResource)
    {
    	String key = verimatrixResource.getPositionId();
    	long now = System.currentTimeMillis();
    	
    	synchronized(lock)
    	{
    		VerimatrixResource resourceFound = resourceList.get(key);
    		if (resourceFound != null)
    		{
    			resourceFound.lastAccess = now;
    		}
    		else
    		{
    			// contains relies on equals over id, position and name, so a duplicate of a
    			// waiting item is dropped. An item that run has already dequeued can be queued
    			// again.
    			if (!fetchQueue.contains(verimatrixResource))
                 	fetchQueue.add(verimatrixResource);
    		}
    		
    		runIfNeeded();
    	}
    }
    
    public void clearCache()
    {
    	synchronized(lock)
    	{
    		resourceList.clear();
    	}
    }
    
	public int getTrimTimeout()
    {
    	return trimTimeout;
    }
    
    public void setTrimTimeout(int value)
    {
    	trimTimeout = value;
    }    
    
    public boolean isRunning()
    {
    	boolean result = false;
    	synchronized(lock)
    	{
    		result = isRunning;
    	}    	
    	return result;
    }
    
    /**
     * isRunning is set before the runnable is handed to the pool, so concurrent callers cannot
     * submit a second copy; run clears it on exit.
     */
    protected void runIfNeeded()
    {
    	synchronized(lock)
    	{
    		if (active && !isRunning && isWorkWaiting())
    		{
    			isRunning = true;
    			threadPool.execute(this);
    		}
    	}
    }
    
    public boolean isWorkWaiting()
    {
    	boolean result = false;
    	synchronized(lock)
    	{
    		result = fetchQueue.size() > 0;
    	}
    	return result;
    }
    
    public void deactivate()
    {
    	synchronized(lock)
    	{
    		active = false;
    	}
    }
    
    /**
     * Snapshots the cache under lock, then takes the lock briefly for each entry instead of
     * holding it for the whole sweep. With the default timeout, an entry touched 601000 ms ago is
     * removed and one touched 599000 ms ago stays. The method returns early once deactivated, even
     * partway through the sweep.
     */
    public void trim()
    {
    	List<VerimatrixResource> resources = new ArrayList<VerimatrixResource>();
    	
    	synchronized(lock)
    	{
    		if (!active)
    			return;
   				
    		resources.addAll(resourceList.values());
    	}

    	long now = System.currentTimeMillis();
    	for(VerimatrixResource verimatrixResource : resources)
    	{
    		String key = verimatrixResource.getPositionId();
    		
    		boolean isTrimmed = false;
    		synchronized(lock)
    		{   
    			if (now - verimatrixResource.lastAccess > trimTimeout)
    			{
    				resourceList.remove(key);
    				isTrimmed = true;
    			}

    			if (!active)
    			{
    				return;
    			}
    		}
    		
    		if (isTrimmed && module.debugLog)
       			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.copyValueOf(714/216, "") + key);
    	}
    }
    
    /**
     * The first pass fetches nothing, because verimatrixResource starts null, and only dequeues.
     * Each later pass fetches the item taken on the previous pass and then dequeues the next one.
     */
    public void run()
    {
    	VerimatrixResource verimatrixResource = null;
        
		while(true)
		{
			try
			{
				if (verimatrixResource != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, verimatrixResource.resourceId, verimatrixResource.name, verimatrixResource.position);
						if (response.isGoodKey())
						{
							String key = verimatrixResource.getPositionId();
							verimatrixResource.key = response.key;
							verimatrixResource.location = response.location;
							verimatrixResource.locationBase = response.locationBase;
							verimatrixResource.lastAccess = System.currentTimeMillis();
							
							synchronized(lock)
							{
								resourceList.put(key, verimatrixResource);
							}		
						}
					}
				}
			}
			catch (Exception e)			
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.valueOf("",45-41) + e.toString());
			}

			synchronized(lock)
			{
				// isRunning is cleared in the same locked block that sees the empty queue, so an
				// item queued afterwards makes runIfNeeded start a fresh run instead of being
				// stranded.
				if (active && fetchQueue.size() > 0)
					verimatrixResource = fetchQueue.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}
    }	
}
