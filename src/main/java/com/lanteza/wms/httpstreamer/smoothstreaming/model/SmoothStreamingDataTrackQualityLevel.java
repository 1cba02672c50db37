/*
 * Describes one quality level of a data track: bitrate, FourCC and codec private data, all kept as
 * strings set once in the constructor. It also holds an attribute map that getAttributes returns
 * directly, for callers to fill. No value is parsed or checked here, so a null or malformed
 * bitrate passes through unchanged.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One quality level of a data track.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String fourCC = null;
	private String codecPrivateData = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String fourCC, String codecPrivateData)
	{
		this.bitrate = bitrate;
		this.fourCC = fourCC;
		this.codecPrivateData = codecPrivateData;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
