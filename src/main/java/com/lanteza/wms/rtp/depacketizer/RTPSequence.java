/*
 * Turns each packet's 16 bit sequence field (bytes 2..3) into a running value that moves forward
 * or back by the signed distance from the last one.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16 bit RTP sequence number (RFC 3550) to a counter that does not wrap.
 */
public class RTPSequence
{
	/**
	 * -1 until the first packet arrives, and longValue returns -1 until then.
	 */
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		// A packet too short to hold the sequence field is ignored.
		if (len < 4)
			return;

		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (value < 0)
		{
			value = seq;
			return;
		}

		int last = (int)(value & 0xffff);
		// Forward distance modulo 65536. For example, last 65535 with seq 2 gives 3, so the value
		// grows past 65535 instead of wrapping.
		int delta = (seq - last) & 0xffff;
		// Distances of 32768 or more count as steps back. For example, last 10 with seq 8 gives
		// 65534, which becomes -2, so the value drops by 2.
		if (delta >= 0x8000)
			delta -= 0x10000;		// late or repeated packet
		value += delta;
	}

	public long longValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
