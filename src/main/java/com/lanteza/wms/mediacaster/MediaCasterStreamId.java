/*
 * Groups a stream name with its live stream packetizer and repeater names as a mutable bean whose
 * fields start null and are package-visible.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId {
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}
	@Override
	public String toString()
	{
		// Joins the three fields between fixed labels. A null field appears as the text null
		// through string concatenation.
		return Base64.valueOf("", 32 + 103)+name+Base64.valueOf("", 11 * 63)+liveStreamPacketizer+FileChunk.copyValueOf(15 * 11, "")+liveStreamRepeater+"";
	}
	
}
