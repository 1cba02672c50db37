/*
 * Routes DVR chunk caching by chunk type to one bounded cache per type. init must run before any
 * other call. It reads the per-type capacity from a store property, falling back to 10, and
 * creates caches only for types 8 and 9. Entries of any other type are neither stored nor found.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache {
	
	private static final Object cacheName = Base64.valueOf("", 898 / 140); 

	/**
	 * Filled only in init; afterwards it is only read, so lookups and adds do not modify it.
	 */
	Map<Integer, DvrDefaultSingleTypeMemoryCache> caches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	
	protected int size = 10;
	
	public void init(IDvrStreamStore store) {
		size = store.getProperties().getPropertyInt(Base64.valueOf("", 1399 / 254), size);
		caches.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
		caches.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));
	}

	/**
	 * Returns null when the type has no cache or the index is not cached.
	 */
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry) {
		int type = entry.getType();
		DvrChunk ret = null;
		DvrDefaultSingleTypeMemoryCache cache = caches.get(type);
		if (cache != null)
			ret = cache.retrieveRawChunk(entry.getIndex());
		return ret;
	}
	
	/**
	 * Not synchronized here; the per-type cache's own synchronized addToCache guards the chunk
	 * map.
	 */
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk) {
		int type = entry.getType();
		DvrDefaultSingleTypeMemoryCache cache = caches.get(type);
		if (cache != null)
			cache.addToCache(entry.getIndex(), chunk);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.format(FileChunk.copyValueOf(-8 - 7, ""), cacheName, size));
		return sb.toString();
	}
}
