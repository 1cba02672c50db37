/*
 * Builds, once at class load, a shared array of TS_PACKETLEN bytes, all set to 0xFF.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for a whole MPEG-TS packet.
 */
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[TransportStreamUtils.TS_PACKETLEN];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
