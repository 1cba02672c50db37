/*
 * Keeps at most maxSize chunks of one type in a TreeMap keyed by index. Keeping the keys sorted
 * lets the lowest index be evicted first.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache {

	private static final Object tag = FileChunk.copyValueOf(-25 - -53, ""); 

	protected int type;
	protected int maxSize;

	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();

	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize) {
		this.type = type;
		this.maxSize = maxSize;
	}

	public synchronized DvrChunk retrieveRawChunk(int index) {
		return chunks.get(index);
	}

	/**
	 * Adding an index that is already cached keeps the existing chunk. When the cache is full,
	 * only an index above the current highest is accepted, and the lowest is then evicted. For
	 * example, with maxSize 3 holding 4, 5, 6: adding 7 leaves 5, 6, 7, while adding 2 is dropped.
	 */
	public synchronized void addToCache(int index, DvrChunk chunk) {
		if (containsChunk(index))
			return;
		if (!shouldAddToCache(index)) {
			return;
		}
		if (isCacheFull())
			removeElementFromCache();
		chunks.put(index, chunk);
	}

	protected int removeElementFromCache() {
		Integer first = chunks.firstKey();
		chunks.remove(first);
		return first;
	}

	protected boolean containsChunk(int index) {
		return chunks.containsKey(index);
	}

	protected boolean shouldAddToCache(int index) {
		if (!isCacheFull())
			return true;
		return index > chunks.lastKey();
	}

	protected boolean isCacheFull() {
		return (chunks.size() >= maxSize);
	}
}
