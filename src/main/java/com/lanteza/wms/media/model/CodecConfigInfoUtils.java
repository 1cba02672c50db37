/*
 * Turns a video codec id and its raw config bytes into an ICodecConfigInfoVideo by handing them to
 * the H.264, MPEG-4 or MPEG-2 decoder; every failure path ends in null rather than an exception.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Parses a video codec config: codec 7 (H.264) from its avcC record, 10 (MPEG-4 Part 2) and
	 * 11 (MPEG-2) from their header bytes. Returns null for other codecs or unreadable bytes.
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		// Null or empty config is rejected before any decoder runs.
		if (codecConfig == null || codecConfig.length == 0)
			return null;

		try
		{
			switch (codecId)
			{
				case 7:
					return H264Utils.decodeAVCC(codecConfig, 0);
				case 10:
					return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				case 11:
					return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			}
		}
		catch (Exception e)
		{
			// Decoder exceptions are logged and fall through to the null return.
			WMSLoggerFactory.getLogger(CodecConfigInfoUtils.class).error("CodecConfigInfoUtils.parseCodecConfigInfoVideo: " + e.toString());
		}
		return null;
	}
}
