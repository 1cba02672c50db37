/*
 * Turns a stream's media list into one playlist node per rendition of type value 9 in the list's
 * first segment, then renders those nodes as playlist text with one info line and one URI line per
 * node. indexFile is the only method that fills playlistNodes, and it never clears the list. The
 * stream-name, item and playlist methods therefore return empty or default results until it has
 * run, and a second run appends duplicate nodes. The per-item getters share one bounds check and
 * fall back to 0, false or null past the end of the list.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	private long defaultBitrate = 66560L;

	public HTTPStreamerCupertinoIndexPlaylist()
	{
		super();
	}

	/**
	 * Leaves the chunk untouched, because this index holds renditions rather than media samples.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem ixItem, LiveStreamPacketizerCupertinoChunk chunk, boolean mediaTypeOverride)
	{
		// No-op .. Nothing to fill
	}

	/**
	 * Names come back in node order exactly as stored, including duplicates, unlike
	 * getStreamNames, which rewrites them.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();

		for (PlaylistNode node : playlistNodes)
			list.add(node.renditionName);

		return list;
	}

	/**
	 * Any name that adjustStreamName maps to null is dropped, so this list can be shorter than the
	 * node list and its positions need not match the item indexes used by the getters below.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();

		for (PlaylistNode node : playlistNodes)
		{
			String renditionName = adjustStreamName(node.renditionName);

			if (renditionName != null)
				list.add(renditionName);
		}

		return list;
	}

	/**
	 * Only the upper bound is checked, so item must be non-negative; an index at or past the end
	 * yields 0, as does a node created without a positive width and height.
	 */
	public int getItemWidth(int item)
	{
		int width = 0;
		if (item < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(item);
			if (node != null)
				width = node.getWidth();
		}

		return width;
	}

	public int getItemHeight(int item)
	{
		int height = 0;
		if (item < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(item);
			if (node != null)
				height = node.getHeight();
		}

		return height;
	}

	public boolean isAudioOnlyItem(int item)
	{
		boolean ret = false;
		if (item < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(item);
			if (node != null)
				ret = node.isAudioOnly();
		}

		return ret;
	}

	public String getCodecStrItem(int item)
	{
		String codecsStr = null;
		if (item < playlistNodes.size())
		{
			PlaylistNode node = playlistNodes.get(item);
			if (node != null)
				codecsStr = node.getCodecsStr();
		}

		return codecsStr;
	}

	/**
	 * Each failure path logs and returns, leaving whatever nodes were already added in place;
	 * nothing is retried.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The combined identifier is used only to tag the log messages below.
		String streamStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn((Base64.valueOf("", 70 + 8)) + streamStr + (Base64.valueOf("", 28 - 15)));
				return;
			}

			MediaListSegment mediaSegement = mediaList.getFirstSegment();
			if (mediaSegement == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.copyValueOf(63 * 49, "") + streamStr + (FileChunk.copyValueOf(1447/243, "")));
				return;
			}

			// Only the first segment's renditions are read; renditions in later segments never
			// become nodes.
			List<MediaListRendition> renditions = mediaSegement.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn((Base64.valueOf("", 21 * 11)) + streamStr
						+ (Base64.valueOf("", 47 * 45)));
				return;
			}

			for (MediaListRendition rendition : renditions)
			{
				int type = rendition.getType();
				// Renditions of any other type value are skipped without a log entry.
				if (type != 9)
					continue;

				String name = rendition.getName();

				long bitrate = rendition.getBitrateTotal();
				boolean audioOnly = rendition.isWowzaAudioOnly();
				String audioCodecs = rendition.getAudioCodecId();
				String videoCodecs = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();

				int width = rendition.getWidth();
				int height = rendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(name, bitrate, audioOnly);
				// Both sides must be positive, otherwise the node keeps 0 for both. For example,
				// 640 by 0 leaves width and height at 0, so getPlaylistStr writes no resolution
				// for that node.
				if (width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);

				}

				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecs);
				playlistNode.setVideoCodecsStr(videoCodecs);

				playlistNode.setPlayStart(rendition.getPlayStart());
				playlistNode.setPlayDuration(rendition.getPlayDuration());

				playlistNodes.add(playlistNode);
			}

		}
		catch (Exception e)
		{
			// Catching here means a parse or rendition failure ends indexing without propagating;
			// nodes added before the failure stay in the list.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error((Base64.valueOf("", -63 - 44)) + streamStr + (FileChunk.copyValueOf(-7 - 54, "")) + e.toString());
			return;
		}
	}

	/**
	 * The useFullPath argument is not read. URI form depends only on relativePlaylistPlaylists and
	 * on each node's fields.
	 */
	public String getPlaylistStr(boolean useFullPath)
	{
		StringBuffer m3u8Playlist = new StringBuffer();

		// The fixed header is appended once, even when the node list is empty, in which case it is
		// the whole result.
		m3u8Playlist.append(FileChunk.copyValueOf(37 -49, ""));

		for (PlaylistNode node : playlistNodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();

			String codecsStr = node.getCodecsStr();

			String codecStr = "";
			if (codecsStr != null)
				codecStr = (Base64.valueOf("", -65 - 3)) + codecsStr + "";

			String resolutionStr = "";
			if (width > 0 && height > 0)
				resolutionStr = (Base64.valueOf("", -62 - 24)) + width + "" + height;

			// The info line always carries the bitrate, followed by the optional codec and
			// resolution parts. For example, a node at 800000 with no codecs and 640x360 gives the
			// bitrate, then the resolution text holding 640 and 360.
			m3u8Playlist.append(FileChunk.copyValueOf(90-79, "") + node.bitrate + codecStr + resolutionStr + "\n");

			String playlistUri = (Base64.valueOf("", 123 + 51));

			// The template is edited by successive replaces, so the order matters: the path part
			// is removed first, then the rendition name is substituted, then the optional start
			// and duration parts are filled in.
			if (relativePlaylistPlaylists)
				playlistUri = playlistUri.replace(FileChunk.copyValueOf(3 * 57, ""), "");

			playlistUri = playlistUri.replace(FileChunk.copyValueOf(123 - 12, ""), node.renditionName);
			playlistUri = playlistUri.replace((Base64.valueOf("", -32 - -27)), "");

			// A playStart of 0, which is the node default, adds no start parameter.
			if (node.getPlayStart() > 0)
			{
				String playStartStr = (Base64.valueOf("", 69 + 30)).replace(FileChunk.copyValueOf(24 - 19, ""), node.getPlayStart() + "");
				playlistUri = playlistUri.replace(FileChunk.copyValueOf(-41 - 14, ""), (Base64.valueOf("", 52 + 75)) + playStartStr);
			}

			// playDuration defaults to -1, so the duration part appears only when indexFile copied
			// a positive value from the rendition.
			if (node.getPlayDuration() > 0)
			{
				String playDurationStr = (FileChunk.copyValueOf(272 / 58, "")).replace((Base64.valueOf("", -6 - 8)), node.getPlayDuration() + "");
				playlistUri = playlistUri.replace(Base64.valueOf("", 15 * 59), (Base64.valueOf("", -45 - 23)) + playDurationStr);
			}

			// For audio-only nodes, one more piece of the template is removed so that their URI
			// differs from video renditions.
			if (node.isAudioOnly())
				playlistUri = playlistUri.replace(FileChunk.copyValueOf(18 - -48, ""), "");

			m3u8Playlist.append(playlistUri + "\n");
		}

		return m3u8Playlist.toString();
	}

	/**
	 * Holds one rendition's values as read by indexFile; every field has a default, so unset
	 * values read as 0, -1, false or null.
	 */
	class PlaylistNode
	{
		String renditionName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;

		public PlaylistNode(String renditionName_, long bitrate_, boolean audioOnly_)
		{
			renditionName = renditionName_;
			bitrate = bitrate_;
			audioOnly = audioOnly_;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}
		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}
		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicit combined string wins. Otherwise, when both ids are set, the video id comes
		 * first, then a separator, then the audio id, so "avc1" and "mp4a" give "avc1", separator,
		 * "mp4a". With only one id set, that id is returned; with none, the result is null.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			
			if(audioCodecsStr!=null && videoCodecsStr!=null)
				return videoCodecsStr+(FileChunk.copyValueOf(1440/223, ""))+audioCodecsStr;

			if (audioCodecsStr != null)
				return audioCodecsStr;
			return videoCodecsStr;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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

		/**
		 * Uses getCodecsStr so the logged codecs match what the playlist line uses, alongside the
		 * raw audio and video ids.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append((FileChunk.copyValueOf(51 * 25, "")));
			sb.append(FileChunk.copyValueOf(78 - 43, "") + renditionName + (Base64.valueOf("", 55 * 43)));
			sb.append((Base64.valueOf("", -35 - 23)) + bitrate + (FileChunk.copyValueOf(11 + 126, "")));
			sb.append(FileChunk.copyValueOf(-99 + 123, "") + audioOnly + (Base64.valueOf("", 41 * 43)));
			sb.append((Base64.valueOf("", 290/83)) + width + (FileChunk.copyValueOf(27 + 39, "")));
			sb.append((Base64.valueOf("", 967/165)) + height + (Base64.valueOf("", 127 + 55)));
			sb.append(FileChunk.copyValueOf(282/41, "") + getCodecsStr() + (Base64.valueOf("", 103 - 10)));
			sb.append((Base64.valueOf("", 59 * 7)) + audioCodecsStr + (FileChunk.copyValueOf(522/134, "")));
			sb.append(FileChunk.copyValueOf(7 + 69, "") + videoCodecsStr + "");
			sb.append(("" ));

			return sb.toString();
		}
	}

}
