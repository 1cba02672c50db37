/*
 * Holds the state shared by San Jose stream indexes: the application context and its application
 * instance, the session, the stream name and extension, the play window, a chunk duration target
 * and a size limit. The seven-argument init stores the caller's values. The no-argument init later
 * reads the chunk duration target from properties, once, guarded by the init flag. Subclasses use
 * adjustStreamName to resolve a play alias through the application instance and split the
 * extension off before they list stream names.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the no-argument init has read its properties, then is cleared so later
	 * calls skip the lookups.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Kept as 10000 when none of the property keys read in init is present.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Read and changed only through the SMIL size accessors, and 66560 until a caller sets it.
	 */
	protected long maxFileSize = 66560;

	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Only records its arguments; resourcePath is not kept. appContext must be non-null because
	 * its application instance is fetched here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String resourcePath, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	/**
	 * Pairs a sequence number with a string of box data.
	 */
	class ABSTCacheItem
	{
		int sequence = 0;
		String boxdata = null;

		public ABSTCacheItem(int sequence, String boxdata)
		{
			this.sequence = sequence;
			this.boxdata = boxdata;
		}
	}

	/**
	 * Returns null when the application instance resolves no alias for the name. Otherwise it
	 * returns the alias with its extension split off, and cut at a found position unless it
	 * contains the media-list marker.
	 */
	protected String adjustStreamName(String streamName)
	{
		String trackNumber = "";

		String suffix = Base64.valueOf("", 41 * 5);

		// The cast requires appInstance to be the concrete ApplicationInstance; any other
		// implementation throws ClassCastException here.
		String streamNameAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamNameAlias != null)
		{
			String streamNameExt = null;

			String[] streamNameAry = ModuleUtils.decodeStreamExtension(streamNameAlias, suffix);
			streamNameAlias = streamNameAry[0];
			streamNameExt = streamNameAry[1];

			boolean isMediaList = streamNameAlias.indexOf(FileChunk.copyValueOf(-2 - 11, "")) >= 0;

			int pos = streamNameAlias.indexOf("");
			if (!isMediaList && pos >= 0)
			{
				String queryStr = streamNameAlias.substring(pos + 1);
				streamNameAlias = streamNameAlias.substring(0, pos);
			}
		}
		return streamNameAlias;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	public void init()
	{
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties vhostProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each lookup passes the current value as its default, so a key that is present
			// replaces it and an absent key keeps it. The virtual host value is read second and
			// wins over the application value.
			chunkDurationTarget = appProps.getPropertyInt(Base64.valueOf("", 497 / 108), chunkDurationTarget);
			chunkDurationTarget = vhostProps.getPropertyInt(FileChunk.copyValueOf(538 / 136, ""), chunkDurationTarget);

			// The second pair of keys is read after the first pair, so when set it overrides both
			// earlier results.
			chunkDurationTarget = appProps.getPropertyInt(Base64.valueOf("", -56 - 2), chunkDurationTarget);
			chunkDurationTarget = vhostProps.getPropertyInt(FileChunk.copyValueOf(56 - 6, ""), chunkDurationTarget);

			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String in)
	{
		return in;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
