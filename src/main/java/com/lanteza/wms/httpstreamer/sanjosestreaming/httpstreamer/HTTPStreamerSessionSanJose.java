/*
 * Per-client San Jose streaming session that caches one index per URL id. It creates a live or VOD
 * index on the first request for a URL id and closes all of them at shutdown. It also turns
 * delivered chunks into stream position updates, treating a VOD chunk whose index is not one more
 * than the previous chunk's as a seek. It also records which streams have already had their first
 * ABST request. The constructor sets the connection type, the protocol and a session timeout of
 * 20,000 ms.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by URL id; holds one open index for each stream this session has requested.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk always counts as sequential.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Stream names whose first ABST request has been recorded.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();

		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	/**
	 * Copies and clears the map under its lock, then closes each index after the lock is released.
	 */
	private final void closeIndexes()
	{
 		List<IHTTPStreamerSanJoseIndex> values = new ArrayList<IHTTPStreamerSanJoseIndex>();

		synchronized (indexes)
		{
			values.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSanJoseIndex hsindex : values)
			hsindex.close();
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The disconnect is logged only for validated
		// sessions, with the logging values set just before the call and cleared just after it.
		closeIndexes();

		super.shutdown();

		if (this.isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.valueOf("", 39 + 113), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String urlId)
	{
		return indexes.containsKey(urlId);
	}

	/**
	 * Builds, opens and indexes a live index. On any exception it logs a warning, closes the
	 * partly built index (ignoring errors from close) and returns null. It does not touch any
	 * session's cache.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpStreamerSession, String appName, String appInstanceName, String urlId)
	{
		IHTTPStreamerSanJoseIndex hsIndex = null;
		boolean isSuccess = false;

		try
		{
			hsIndex = new HTTPStreamerSanJoseLiveIndex();
			hsIndex.init(applicationContext, httpStreamerSession, appName, appInstanceName, urlId, 0, -1);
			hsIndex.open();
			hsIndex.indexFile(httpStreamerSession);
			isSuccess = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.valueOf("", 7 - 58) + e.toString());
		}

		if (!isSuccess)
		{
			try
			{
				if (hsIndex != null)
					hsIndex.close();
			}
			catch (Exception e)
			{
			}

			hsIndex = null;
		}

		return hsIndex;
	}

	/**
	 * Returns the cached index, or creates one. A failed creation is not cached, so the next call
	 * tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpStreamerSession, String appName, String appInstanceName, String urlId)
	{
		IHTTPStreamerSanJoseIndex index = null;

		index = indexes.get(urlId);
		if (index == null)
		{
			index = createIndexLive(applicationContext, httpStreamerSession, appName, appInstanceName, urlId);
			if (index != null)
				indexes.put(urlId, index);
		}

		return index;
	}
	
	/**
	 * The start and stop timecodes only matter when the index is first created for a URL id. Later
	 * calls with other timecodes get the cached index.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpStreamerSession, String appName, String appInstanceName, String urlId, long startTimecode, long stopTimecode)
	{
		IHTTPStreamerSanJoseIndex index = null;

		applicationContext.getAppInstance();

		index = indexes.get(urlId);
		if (index == null)
		{
			boolean isSuccess = false;

			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(applicationContext, httpStreamerSession, appName, appInstanceName, urlId, startTimecode, stopTimecode);
				index.open();
				index.indexFile(httpStreamerSession);
				// Cached only after indexFile has succeeded.
				indexes.put(urlId, index);
				isSuccess = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.copyValueOf(15 * 61, "") + e.toString());
			}

			if (!isSuccess)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{
				}

				index = null;
			}
		}

		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(58 + 75, ""), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * For live chunks the position simply moves to the end of the chunk.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				boolean isValidSeek = false;
				
				// Example: with a last index of 4, chunk 5 is sequential and the position moves to
				// its end. Chunk 9, or a repeat of chunk 4, counts as a seek: the position is
				// first set to the chunk start and a seek is logged, then the position moves to
				// the chunk end.
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex == (lastChunkIndex + 1))
						isValidSeek = true;
				}
				else
					isValidSeek = true;
				
				lastChunkIndex = chunkIndex;
				
				if (!isValidSeek)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.valueOf("", 898 / 168), "seek", 200, this.stream.getName());
				}
									
				setStreamPosition(startTimecode + chunkDuration);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called for the name. Both methods lock the
	 * same set.
	 */
	public boolean isFirstABSTRequest(String streamName)
	{
		synchronized (firstABSTRequests)
		{
			return !firstABSTRequests.contains(streamName);
		}
	}
	
	public void addFirstABSTRequest(String streamName)
	{
		synchronized (firstABSTRequests)
		{
			firstABSTRequests.add(streamName);
		}
	}
}
