/*
 * Builds an index that lists renditions and never serves chunks. init runs the base setup and
 * attaches a disconnected media stream named after the request. For media-list content it also
 * parses the list and records each eligible rendition. Renditions are held both by bitrate text,
 * for lookup, and in a list that fixes the order of names and bitrates. The chunk, playlist, box
 * data and file lifecycle methods are empty or return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as decimal text, e.g. 800000 becomes "800000". Two renditions with the
	 * same bitrate leave only the later one here, while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Renditions in the order the media list gives them; getStreamNames, getStreamNamesRaw and
	 * getBitrates all walk this list.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String resourcePath, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, resourcePath, streamExt, streamName, playStart, playDuration);

		// appInstance is set by the super call, so this must come after it.
		MediaStreamMap streamMap = appInstance.getStreams();

		stream = new MediaStreamDisconnected();

		WMSProperties streamProps = new WMSProperties();
		// The stream gets index 0 and empty properties, then is named at once so callers of
		// getStream see the requested name and extension.
		stream.init(streamMap, 0, streamProps);
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);

		int contentType = appInstance.getMediaReaderContentType(streamExt);

		// content type 2 is a media list
		if (contentType == 2)
			indexPlaylist();
	}

	/**
	 * Only the first segment is read. A list that cannot be parsed, has no first segment, or has
	 * no renditions there logs a warning and adds nothing. Exceptions are logged and not thrown,
	 * so a bad list never aborts init.
	 */
	public void indexPlaylist()
	{
		// Used only to identify the list in log messages.
		String mediaListKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.valueOf("", 36 - -56) + mediaListKey + FileChunk.copyValueOf(123 / 40, ""));
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.valueOf("", 1138 / 199) + mediaListKey + Base64.valueOf("", 39 * 13));
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.valueOf("", 43 * 3) + mediaListKey + Base64.valueOf("", 15 * 41));
					else
					{
						for (MediaListRendition rendition : renditions)
						{
							int type = rendition.getType();

							// renditions marked audio-only are skipped
							if (type == 9 && !rendition.isWowzaAudioOnly())
							{
								String fileName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();

								HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
								item.setStreamName(fileName);
								item.setBitrate(bitrate);

								// Both collections change under the map's lock so the map and the
								// order list stay in step.
								synchronized (items)
								{
									items.put(bitrate + "", item);
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.copyValueOf(9 * 35, "") + mediaListKey + Base64.valueOf("", 19 * 27) + e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{

	}

	public void close()
	{

	}

	public void open()
	{

	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkId, long trackNumber)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	/**
	 * Returns the names as stored, without alias resolution.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			streamNames.add(item.getStreamName());
		return streamNames;
	}

	/**
	 * Names with no resolvable alias are dropped. This list can then be shorter than getBitrates,
	 * and positions no longer line up.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String streamName = item.getStreamName();
			streamName = adjustStreamName(streamName);

			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			bitrates.add(new Long(item.getBitrate()));
		return bitrates;
	}

	public byte[] getABSTData(String streamName)
	{
		return null;
	}

	/**
	 * The argument must match the map key, the bitrate as plain decimal text. An unknown bitrate
	 * or an unresolvable alias gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}
}
