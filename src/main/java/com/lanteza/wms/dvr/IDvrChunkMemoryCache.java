package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache extends IDvrRawChunkProvider
{
	public void init(IDvrStreamStore store);
	
	/**
	 * Returns a cached raw {@code DvrChunk}.
	 * 
	 * @param mce
	 *        the manifest chunk entry representing the chunk.
	 * 
	 * @return
	 *        the found chunk otherwise null.
	 */
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry mce);
	
	/**
	 * Add a raw {@code DvrChunk} to the cache for retrieval later.
	 *  
	 * @param mce
	 *        the manifest chunk entry belonging to the chunk.
	 * @param chunk
	 *        the chunk to add to the chunk cache.
	 */
	public void addToCache(DvrManifestChunkEntry mce, DvrChunk chunk);


}
