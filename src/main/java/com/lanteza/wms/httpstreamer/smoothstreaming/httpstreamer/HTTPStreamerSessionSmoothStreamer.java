/*
 * Tracks one smooth-streaming HTTP session and caches one opened index per root URL. getIndex
 * builds an index on first request: a playlist index for content type 2, a file index otherwise.
 * The index is initialised, opened and indexed before it is cached. shutdown closes every cached
 * index before the base shutdown runs, then logs a disconnect for validated sessions. The live
 * playlist is only stored and returned here.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{

	/**
	 * Keyed by the rootURL passed to getIndex, so containsIndex only matches when it is given that
	 * same key.
	 */
	private Map<String,IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String,IHTTPStreamerSmoothStreamerIndex>();
	
	private SmoothStreamingLivePlaylist livePlaylist = null;
		
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		// Session timeout of 50 * 1000 = 50000 in the base class's units.
		setSessionTimeout(50*1000);
	}
	
	/**
	 * Snapshots and clears the map under its lock, then closes the indexes outside the lock, so
	 * slow close calls do not hold the monitor. A later getIndex builds a fresh index.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> l = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			l.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerSmoothStreamerIndex index : l)
			index.close();
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are released before the base shutdown and before logging.
		closeIndexes();
		super.shutdown();
		
		// Only validated sessions log a disconnect. The global log values are filled just before
		// the entry and cleared right after, so they do not stay attached to later log lines.
		if (isValidated())
		{
			// log the disconnect
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,Base64.valueOf("", 51 + 28),"disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	
	public boolean containsIndex(String streamName)
	{
		return indexes.containsKey(streamName);
	}

	/**
	 * Returns the cached index for rootURL when there is one. Otherwise it builds, initialises,
	 * opens and indexes a new one, and caches it only if every step succeeds. On any exception it
	 * logs a warning, closes the partly built index, and returns null, so callers must handle
	 * null.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpAppCntx, String streamAliasName, String rootURL, long clientId, long connectionId)
	{
		IApplicationInstance appInstance = httpAppCntx.getAppInstance();
		boolean ok = false;
		IHTTPStreamerSmoothStreamerIndex index = null;

		index = indexes.get(rootURL);
		if (index == null)
		{
			try
			{
				int mediaContentType = appInstance.getMediaReaderContentType(streamAliasName);
				
				// content type 2 is a playlist
				if (mediaContentType == 2)
					index = new HTTPStreamerSmoothStreamerIndexPlaylist();
				else
					index = new HTTPStreamerSmoothStreamerIndexFile();

				index.init(httpSession, httpAppCntx, streamAliasName, rootURL, clientId, connectionId);
				index.open();
				index.indexFile();
				// Caching happens only after indexFile returns, so a failed index is never stored.
				indexes.put(rootURL, index);
				ok = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.valueOf("", 53 * 25)+e.toString());
				e.printStackTrace();
			}
			
			if (!ok)
			{
				// Errors from closing a failed index are ignored so the null result is still
				// returned.
				try{if(index != null) index.close();}catch (Exception e) {}
				index=null;
			}
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a global log value labelling this session's protocol on top of the base class's
		// values.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -56 - -20),"http (smooth)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}	

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentFileList)
	{
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentFileList)
	{
	}
	
	/**
	 * Null until setLivePlaylist is called; this class never creates one.
	 */
	public SmoothStreamingLivePlaylist getLivePlaylist() {
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist) {
		this.livePlaylist = livePlaylist;
	}
	
	
}
