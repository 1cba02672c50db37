/*
 * Resolves the media list named by the stream and keeps only the type 8 and type 9 renditions of
 * its first segment. Each kept rendition becomes an entry under a running numeric key. Renditions
 * whose name or alias cannot be resolved are skipped without using a key. Every accepted
 * rendition's name is remembered for getStreamNames. Any exception while parsing or building is
 * logged and swallowed, so entries added before it stay registered.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * On-demand presentation of a playlist (media list): one rendition per video entry of its first segment;
 * the audio comes from the audio rendition of the list, else from the first video rendition.
 */
public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	public static final String DEFAULT_EXTENSION = "";

	/**
	 * Names of accepted renditions in key order. Only open fills this list, so it stays empty
	 * before open or when the list or its segment is missing.
	 */
	private List<String> renditionNames = new ArrayList<String>();

	@Override
	public void open()
	{
		super.open();

		// Used only to label the log messages below.
		String playlistStr = appInstance.getContextStr() + "/" + streamExt + ":" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn("HTTPStreamerSmoothStreamerIndexPlaylist.open: playlist not found: " + playlistStr);
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn("HTTPStreamerSmoothStreamerIndexPlaylist.open: playlist has no segment: " + playlistStr);
				return;
			}

			HTTPStreamerSmoothStreamerIndexEntry firstVideoEntry = null;
			String firstVideoKey = null;
			boolean hasAudioEntry = false;
			int entryIndex = 0;

			for (MediaListRendition rendition : segment.getRenditions())
			{
				int type = rendition.getType();
				// Other rendition types are ignored and consume no key.
				if (type != 8 && type != 9)
					continue;

				HTTPStreamerSmoothStreamerIndexEntry entry = createEntry(rendition);
				if (entry == null)
					continue;

				// The key advances only for accepted renditions, so keys stay contiguous: a video
				// rendition, a rejected one, then an audio one get keys "0" and "1".
				String key = entryIndex + "";
				entryIndex++;
				renditionNames.add(rendition.getName());

				if (type == 9)
				{
					addVideoEntry(key, entry);
					if (firstVideoEntry == null)
					{
						firstVideoEntry = entry;
						firstVideoKey = key;
					}
				}
				else if (!hasAudioEntry)
				{
					// Only the first type 8 rendition feeds audio. Later ones still take a key and
					// a name but are registered nowhere.
					addAudioEntry(key, entry);
					hasAudioEntry = true;
				}
			}

			// With no type 8 rendition, the first video entry also serves audio under its own key,
			// as the single-file index does.
			if (!hasAudioEntry && firstVideoEntry != null)
				addAudioEntry(firstVideoKey, firstVideoEntry);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error("HTTPStreamerSmoothStreamerIndexPlaylist.open[" + playlistStr + "]: " + e.toString());
		}
	}

	private HTTPStreamerSmoothStreamerIndexEntry createEntry(MediaListRendition rendition)
	{
		String name = rendition.getName();
		if (name == null)
			return null;

		// Alias resolution may turn the rendition name into another stream name. A null result
		// drops the rendition.
		String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
		if (resolvedName == null)
			return null;

		// Index 1 goes where the single-file index passes the extension and index 0 where it
		// passes the name.
		String[] nameParts = ModuleUtils.decodeStreamExtension(resolvedName, DEFAULT_EXTENSION);
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(nameParts[1], nameParts[0]);

		// Rendition values are used when positive. Zero or negative falls back to the play start
		// and duration given for the whole request.
		entry.setPlayStart(rendition.getPlayStart() > 0 ? rendition.getPlayStart() : playStart);
		entry.setPlayDuration(rendition.getPlayDuration() > 0 ? rendition.getPlayDuration() : playDuration);
		entry.setEntryBitrateVideo(rendition.getBitrateVideo());
		entry.setEntryBitrateAudio(rendition.getBitrateAudio());
		// The playlist bitrate is set only for a positive total and is otherwise left at the
		// entry's default.
		if (rendition.getBitrateTotal() > 0)
			entry.setPlaylistBitrate(rendition.getBitrateTotal() + "");
		return entry;
	}

	@Override
	public List<String> getStreamNames()
	{
		// Returns a copy, so callers cannot change the stored names.
		return new ArrayList<String>(renditionNames);
	}
}
