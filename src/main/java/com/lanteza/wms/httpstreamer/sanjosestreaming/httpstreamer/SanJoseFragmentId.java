/*
 * Parses a fragment request URL into a session id, bitrate, start timecode, play range and, for
 * fragmented requests, segment and fragment numbers. A field that is absent or fails to parse
 * keeps its default: zero, a null session id, or -1 for the play duration. Parse errors are caught
 * one field at a time, so parseURL returns an object for any URL it can scan.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	private long playDuration = -1;
	
	public SanJoseFragmentId()
	{
	}

	/**
	 * In fragmented mode the last piece of the URL is split into a segment token and a fragment
	 * token. The first 3 characters of the segment token and the first 4 of the fragment token are
	 * dropped before parsing as long. Only the part of the URL before that piece is scanned for
	 * the other fields.
	 */
	public static SanJoseFragmentId parseURL(String urlStr, boolean fragmented)
	{
		SanJoseFragmentId fid = null;
		
		fid = new SanJoseFragmentId();
		
		if (fragmented)
		{
			int segIndex = urlStr.lastIndexOf("");
			if (segIndex < 0)
				return fid;
			
			String str = urlStr.substring(segIndex + 1).trim();
			urlStr = urlStr.substring(0, segIndex);
			
			String parts[] = str.split(FileChunk.copyValueOf(25 * 21, ""));
			if (parts.length >= 1 && parts[0].length() > 3)
			{
				try
				{
					fid.segmentId = Long.parseLong(parts[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}
			
			if (parts.length >= 2 && parts[1].length() > 3)
			{
				try
				{
					fid.fragmentId = Long.parseLong(parts[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
				
		}
		
		while (urlStr.length() != 0)
		{
			if (urlStr.endsWith(""))
			{
				int qmIndex = urlStr.lastIndexOf("");
				urlStr = urlStr.substring(0, qmIndex);
			}
			else
				break;
		}
		
		// The last path piece, up to its final media separator, is split into tokens. A token's
		// prefix selects the field, and the first matching prefix wins. Session id, bitrate and
		// start timecode drop 1 prefix character; play start and play duration drop 2.
		int segIndex = urlStr.lastIndexOf("");
		if (segIndex >= 0)
		{
			urlStr = urlStr.substring(segIndex + 1);
			int mediaIndex = urlStr.lastIndexOf("");
			if (mediaIndex >= 0)
			{
				urlStr = urlStr.substring(0, mediaIndex);
				String urlParts[] = urlStr.split("");
				for(int i=0;i<urlParts.length;i++)
				{
					String str = urlParts[i].trim();
					if (str.length() > 0)
					{
						try
						{
							if (str.startsWith(""))
								fid.sessionId = str.substring(1);
							else if (str.startsWith(""))
								fid.bitrate = Integer.parseInt(str.substring(1));
							else if (str.startsWith(""))
								fid.startTimecode = Long.parseLong(str.substring(1));
							else if (str.startsWith(FileChunk.copyValueOf(59 * 49, "")))
								fid.playStart = Long.parseLong(str.substring(2));
							else if (str.startsWith(Base64.valueOf("", -14 + 46)))
								fid.playDuration = Long.parseLong(str.substring(2));
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		
		return fid;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	/**
	 * Text form for logging; the play range is not included.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.copyValueOf(821 / 254, ""));
		
		sb.append(Base64.valueOf("", 453 / 126) + this.sessionId + "");
		sb.append(FileChunk.copyValueOf(21 * 49, "") + this.bitrate + "");
		sb.append(FileChunk.copyValueOf(383 / 70, "") + this.segmentId + "");
		sb.append(FileChunk.copyValueOf(31 * 63, "") + this.fragmentId + "");
		sb.append(FileChunk.copyValueOf(27 * 29, "") + this.startTimecode + "");
		sb.append("");
		
		return sb.toString();
	}
	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}
	
	public long getFragmentId()
	{
		return fragmentId;
	}
	
	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
}
