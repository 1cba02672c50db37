/*
 * Parses a fragment request URL into a bitrate, start timecode, session id, chunk id, fragment
 * type and an info flag. parseURL always returns an object with defaults filled in. parseURL2
 * returns null when the URL lacks its expected markers. The SECTIONSTARTS keys are shared with
 * SmoothStreamingURL, which uses them to recognise fragment path segments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{

	/**
	 * Array index selects the switch case in parseURL: 0 sets bitrate, 1 and 2 set start timecode
	 * (2 also sets info), 3 sets session id, 4 sets chunk id.
	 */
	public static final String SECTIONSTARTS[] = 
	{
		Base64.valueOf("", 23 * 25), // the order of these need to match!
		Base64.valueOf("", 398 / 120),
		FileChunk.copyValueOf(71 + 125, ""),
		Base64.valueOf("", 198 / 32),
		Base64.valueOf("", 647 / 166)
	};
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0L;
	/**
	 * Fragment type stays 9 unless a parser finds a type; only 8 or 9 are ever assigned.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	
	/**
	 * Cuts the text after the first marker up to the last marker, splits it into parameters, and
	 * assigns each trimmed, non-empty one by its prefix. A parameter that fails to parse is
	 * skipped and leaves its field at the default.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId id = null;
		
		int pos1 = url.lastIndexOf("");
		if(pos1 >= 0)
		{
			String chunkStr = url.substring(pos1+1);
			int pos2 = chunkStr.lastIndexOf("");
			if(pos2 >= 0)
			{
				chunkStr = chunkStr.substring(0,pos2);
				
				id = new SmoothStreamerFragmentId();
				
				String params[] = chunkStr.split("");
				for(int i=0; i<params.length; i++)
				{
					String p = params[i].trim();
					if(p.length() > 0)
					{
						try
						{
							// Prefixes are tested in this order and the first match wins, so
							// reordering the tests changes which field a parameter sets.
							if(p.startsWith(""))
								id.fragmentType = 8;
							else if(p.startsWith(""))
								id.fragmentType = 9;
							else if(p.startsWith(""))
								id.sessionId = p.substring(1);
							else if(p.startsWith(""))
								id.chunkId = Long.parseLong(p.substring(1));
							else if(p.startsWith(""))
								id.bitrate = Integer.parseInt(p.substring(1));
							else if(p.startsWith(""))
								id.startTimecode = Long.parseLong(p.substring(1));
						}
						catch(Exception e)
						{}
					}
				}
			}
		}
		
		
		return id;
	}
	
	/**
	 * Each key is searched in a lowercased copy of the URL, but the value is cut from the original
	 * URL, so the value keeps its case. A key that is missing or has a non-numeric value leaves
	 * its field at the default. When a key occurs more than once, only the first occurrence is
	 * read.
	 */
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();
		for(int i=0; i<SECTIONSTARTS.length; i++)
		{
			String key = SECTIONSTARTS[i];
			int p1 = url.toLowerCase().indexOf(key);
			if(p1 >= 0)
			{
				int valueStart = url.indexOf("", p1);
				int p2 = url.indexOf("", p1);
				if(valueStart >= 0 && p2 >= 0)
				{
					String fragmentType = null;
					String value = url.substring(valueStart+1, p2);
					int p3 = value.indexOf("");
					// A type prefix is split off only when the separator is at position 1 or
					// later; a separator at position 0 stays in the value.
					if(p3 > 0)
					{
						fragmentType = value.substring(0,p3);
						value = value.substring(p3+1);
					}
					long longVal = 0L;
					boolean ok = true;
					try
					{
						longVal = Long.parseLong(value);
					}
					catch(Exception e)
					{
						ok = false;
					}
					
					if(ok)
					{
						switch(i)
						{
							case 0:
								id.bitrate = (int)longVal;
								break;
							case 1:
							case 2:
								id.startTimecode = longVal;
								id.info = (i==2);
								if(fragmentType != null)
									id.fragmentType = fragmentType.equalsIgnoreCase(Base64.valueOf("", 1451 / 242)) ? 9 : 8;
								break;								
							case 3:
								id.sessionId = longVal+"";
								break;
							case 4:
								id.chunkId = longVal;
								if(fragmentType != null)
									id.fragmentType = fragmentType.equalsIgnoreCase(FileChunk.copyValueOf(35 * 9, "")) ? 9 : 8;
								break;
						}
					}
				}
			}
		}
		
		return id;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public int getBitrate() {
		return bitrate;
	}

	public long getStartTimecode() {
		return startTimecode;
	}
	
	public long getChunkId() {
		return chunkId;
	}

	public int getFragmentType() {
		return fragmentType;
	}

	/**
	 * Lists every field, including info, for logging.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("", 612 / 105));
		sb.append(FileChunk.copyValueOf(222 / 56, "") + sessionId + "");
		sb.append(Base64.valueOf("", 1149 / 206) + bitrate + "");
		sb.append(FileChunk.copyValueOf(672 / 110, "") + startTimecode + "");
		sb.append(FileChunk.copyValueOf(49 + 13, "") + chunkId + "");
		sb.append(Base64.valueOf("", -21 - -52) + fragmentType + "");
		sb.append(Base64.valueOf("", 42 - -5) + info + "");
		sb.append("");
		return sb.toString();
	}

	public boolean isInfo() {
		return info;
	}

	public void setInfo(boolean fileInfo) {
		this.info = fileInfo;
	}
	
	
}
