/*
 * Keeps the state of one HTTP streaming session: an opened and indexed media index for each stream
 * name, and the play position taken from the chunks it serves. getIndex builds an index on the
 * first request for a name and caches it, calling the streamer context's VOD listeners at each
 * stage; shutdown releases all of them through closeIndexes. The log methods move the session's
 * stream position under the inherited lock, and logVODChunk tells sequential chunks from jumps by
 * their chunk numbers.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionCupertino> loggerClass = HTTPStreamerSessionCupertino.class;

	/**
	 * The cache is keyed by stream name alone, and every access holds this map's monitor, so
	 * building an index and clearing the cache never overlap.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk number of the last VOD chunk logged; -1 means none yet, so the first chunk never
	 * counts as a jump.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();

		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	/**
	 * Detaches every index while holding the lock, then notifies listeners and closes each index
	 * outside it, so listener code and close never run while the map is held. Any later getIndex
	 * call already finds the map empty. A listener that fails is logged, and its index is still
	 * closed.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> values = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			values.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : values)
		{
			try
			{
				IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
				if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error("HTTPStreamerSessionCupertino.closeIndexes: " + e.toString());
			}
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are released before the base class shuts down, and the disconnect event is
		// logged only for sessions that passed validation.
		closeIndexes();

		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Builds an unconnected stream from the resolved name and extension; here it is used only to
	 * find the file through the stream's file lookup.
	 */
	private static IMediaStream createFileStream(IApplicationInstance appInstance, String streamExt, String resolvedName)
	{
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(resolvedName, null, streamExt, null, 0.0, -1.0, 1);
		return stream;
	}

	/**
	 * Whether the file (or playlist) behind a requested stream is on the application's content path.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName)
	{
		boolean exists = false;
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			File file = createFileStream(appInstance, streamExt, resolvedName).getStreamFileForRead();
			// True only for an existing regular file: a directory or a null file gives false, and
			// so does any exception, which is logged.
			exists = file != null && file.exists() && file.isFile();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn("HTTPStreamerSessionCupertino.doesFileExist[" + streamName + "]: " + e.toString());
		}
		return exists;
	}

	/**
	 * If an index is already cached for the stream name, it is returned and playStart and
	 * playDuration are ignored. Otherwise one is built while the cache lock is held, so concurrent
	 * requests for the same name wait and then share it.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;

		synchronized(indexes)
		{
			index = indexes.get(streamName);
			if (index != null)
				return index;

			boolean isSuccess = false;
			HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = null;
			// Listeners are notified only when the context is the Cupertino streamer context; any
			// other context still gets a working index.
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

			try
			{
				IApplicationInstance appInstance = appContext.getAppInstance();

				// content type 2 is a playlist of renditions
				if (appInstance.getMediaReaderContentType(streamExt) == 2)
					index = new HTTPStreamerCupertinoIndexPlaylist();
				else
					index = new HTTPStreamerCupertinoIndexFile();

				// The order is fixed: create, init, open, then indexFile, each followed by its
				// listener notification. An exception at any step skips all later steps.
				if (cupertinoContext != null)
					cupertinoContext.notifyVODListenerOnCreate(index, appContext, httpSession, streamName, streamExt, resolvedName);

				index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
				if (cupertinoContext != null)
					cupertinoContext.notifyVODListenerOnInit(index, appContext, httpSession, streamName, streamExt, resolvedName);

				index.open();
				if (cupertinoContext != null)
					cupertinoContext.notifyVODListenerOnOpen(index, appContext, httpSession, streamName, streamExt, resolvedName);

				index.indexFile(httpSession);
				if (cupertinoContext != null)
					cupertinoContext.notifyVODListenerOnIndex(index, appContext, httpSession, streamName, streamExt, resolvedName);

				// The index is cached only after every step has succeeded, so a failed build is
				// never reused and the next request tries again.
				indexes.put(streamName, index);
				isSuccess = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn("HTTPStreamerSessionCupertino.getIndex[" + streamName + "]: " + e.toString());
			}

			// On failure the partly built index is closed, any close error is ignored, and null is
			// returned.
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

	/**
	 * The live position is the end of the chunk: a chunk that starts at 10000 with duration 6000
	 * sets the position to 16000.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	/**
	 * Example: after chunk 4, chunk 5 only sets its end position. Chunk 9, or chunk 4 again,
	 * counts as a jump: the position is first set to that chunk's start, a seek is logged if a
	 * stream is attached, and then the end position is set.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				boolean isValidSeek = lastChunkIndex < 0 || chunkIndex == (lastChunkIndex + 1);
				lastChunkIndex = chunkIndex;

				if (!isValidSeek)
				{
					setStreamPosition(startTimecode);
					if (stream != null)
						WMSLoggerFactory.getLogger(loggerClass).info(null, stream, "", "seek", 200, stream.getName());
				}

				setStreamPosition(startTimecode + chunk.getDuration());
			}
		}
	}
}
