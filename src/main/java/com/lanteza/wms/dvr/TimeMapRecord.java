/*
 * Holds four time values and converts them to and from a fixed 33-byte form: a version byte
 * followed by the DVR, packet, 90 kHz packet and real times, each taking 8 bytes.
 * DvrManifestTimeMapEntry writes this form behind a length prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

/**
 * Maps a DVR time to the packet time (milliseconds and 90kHz) and the real (UTC) time it was recorded at.
 */
public class TimeMapRecord
{
	public static final int SERIALIZE_SIZE = 1 + 4 * 8;

	private long dvrTime = 0;
	private long packetTime = 0;
	private long packetTime90 = 0;
	private long realTime = 0;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTime, long packetTime90, long realTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.packetTime90 = packetTime90;
		this.realTime = realTime;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTime()
	{
		return packetTime;
	}

	public byte[] serialize()
	{
		byte[] data = new byte[SERIALIZE_SIZE];
		int pos = 0;
		data[pos++] = 1;	// version
		// Each time takes 8 bytes, in the same order that deserialize reads them back: DVR,
		// packet, packet90, real.
		BufferUtils.longToByteArray(dvrTime, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(packetTime, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(packetTime90, data, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(realTime, data, pos, 8);
		return data;
	}

	public void deserialize(byte[] data, int offset, int len)
	{
		// A null buffer, or a len below 33, leaves every field as it was.
		if (data == null || len < SERIALIZE_SIZE)
			return;

		// Reading starts one byte past offset and skips the version without checking it.
		int pos = offset + 1;	// version
		dvrTime = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		packetTime = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		packetTime90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		realTime = BufferUtils.byteArrayToLong(data, pos, 8);
	}

	public String toString()
	{
		return "TimeMapRecord: dvrTime:" + dvrTime + " packetTime:" + packetTime + " packetTime90:" + packetTime90 + " realTime:" + realTime;
	}
}
