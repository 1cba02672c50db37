/*
 * Creates a chunk memory cache by reflection from a class name, checks that the instance
 * implements IDvrChunkMemoryCache, and initializes it with the given stream store before returning
 * it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {

	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore provider, String classname)
	{
		// temporary, used as return object
		IDvrChunkMemoryCache dvrCache = null;
		
		// Class.newInstance needs an accessible no-argument constructor; without one an exception
		// is thrown and handled below.
		try
		{
			// try to load the class
			Class<?> cacheClass = Class.forName(classname);
			
			// this is the returned object
			Object dvrCacheObject = cacheClass.newInstance();
			
			// An object of the wrong type is logged and dropped, so the cast below sees null
			// instead of throwing.
			if (!(dvrCacheObject instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(29 * 39, "") + classname + Base64.valueOf("", 80 - 21));
				dvrCacheObject = null;
			}
		
			dvrCache = (IDvrChunkMemoryCache)dvrCacheObject;
			
			if (dvrCache != null)
			{
				dvrCache.init(provider);
			}
		}
		catch (Exception ex)
		{
			// Any failure, such as an unknown class, no usable constructor or an exception from
			// init, leads to a null return.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 35 * 59) + ex.toString());
			ex.printStackTrace();
		}		
		
		return dvrCache;
	}	
}
