/*
 * Holds one outgoing RTP packet whose first 12 bytes writePendingBlocks fills in; size counts
 * those 12 bytes plus the payload.
 */
package com.lanteza.wms.rtp.packetizer;

/**
 * An RTP packet waiting to be sent: 12 bytes left for the RTP header, then the payload.
 */
public class PendingBlock
{
	public byte[] buffer = null;
	public int size = 0;
	public long timecodeRTP = 0;

	public PendingBlock(byte[] buffer, int size, long timecodeRTP)
	{
		this.buffer = buffer;
		this.size = size;
		this.timecodeRTP = timecodeRTP;
	}
}
