/*
 * Checks fillPMT by reading its program map section back at fixed byte offsets and recomputing the
 * section CRC with a bitwise MPEG-2 CRC32, once for a video and audio program and once for an
 * audio program with an ID3 stream.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	// MPEG-2 CRC32 (polynomial 0x04C11DB7, initial all ones, no reflection), worked out bit by bit
	private static int crc(byte[] buf, int offset, int len)
	{
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
		{
			for (int bit = 7; bit >= 0; bit--)
			{
				// Each message bit, most significant first, is XORed with the register's top bit;
				// a 1 shifts in the polynomial, and there is no final XOR.
				boolean top = ((crc >>> 31) ^ ((buf[offset + i] >> bit) & 1)) == 1;
				crc <<= 1;
				if (top)
					crc ^= 0x04c11db7;
			}
		}
		return crc;
	}

	// job: the program map table of a transport stream chunk lists the video and audio streams (and an ID3
	// stream) under a section length that covers them, and ends with the section's CRC32, most significant byte first
	@Test
	public void buildsProgramMapTableWithCRC()
	{
		byte[] pkt = new byte[2 * TransportStreamUtils.TS_PACKETLEN];
		int offset = TransportStreamUtils.TS_PACKETLEN;
		TransportStreamUtils.fillPMT(pkt, offset, 5, 0x100, 0x101, TransportStreamUtils.STREAM_TYPE_VIDEO_H264, TransportStreamUtils.STREAM_TYPE_AUDIO_AAC);
		assertEquals(0x47, pkt[offset]);
		// Payload only (0x10) with the continuity counter 5 that was passed in.
		assertEquals(0x15, pkt[offset + 3]);
		assertEquals(2, pkt[offset + 5]);
		int sectionLength = ((pkt[offset + 6] & 0x0f) << 8) | (pkt[offset + 7] & 0xff);
		// Nine bytes from program number to program info length, five per stream entry and four of
		// CRC.
		assertEquals(9 + 5 + 5 + 4, sectionLength);
		assertEquals(0x100, ((pkt[offset + 13] & 0x1f) << 8) | (pkt[offset + 14] & 0xff));	// PCR on video
		assertEquals(0x1b, pkt[offset + 17]);
		assertEquals(0x101, ((pkt[offset + 23] & 0x1f) << 8) | (pkt[offset + 24] & 0xff));
		int end = offset + 8 + sectionLength;
		// The CRC covers from the table id at offset 5, after the 4 byte header and the pointer
		// field, to the byte before the CRC: 3 header bytes plus the section length, less 4.
		int expected = crc(pkt, offset + 5, 3 + sectionLength - 4);
		int written = ((pkt[end - 4] & 0xff) << 24) | ((pkt[end - 3] & 0xff) << 16) | ((pkt[end - 2] & 0xff) << 8) | (pkt[end - 1] & 0xff);
		assertEquals(expected, written);
		// Bytes after the section are 0xff stuffing.
		assertEquals(0xff, pkt[end] & 0xff);

		// audio only, with an ID3 stream: PCR on the audio PID, the section grows and the CRC still holds
		TransportStreamUtils.fillPMT(pkt, 0, 0, 0x100, 0x101, 0x102, TransportStreamUtils.STREAM_TYPE_VIDEO_UNKNOWN, TransportStreamUtils.STREAM_TYPE_AUDIO_AAC);
		sectionLength = ((pkt[6] & 0x0f) << 8) | (pkt[7] & 0xff);
		assertEquals(0x101, ((pkt[13] & 0x1f) << 8) | (pkt[14] & 0xff));
		end = 8 + sectionLength;
		written = ((pkt[end - 4] & 0xff) << 24) | ((pkt[end - 3] & 0xff) << 16) | ((pkt[end - 2] & 0xff) << 8) | (pkt[end - 1] & 0xff);
		assertEquals(crc(pkt, 5, 3 + sectionLength - 4), written);
	}
}
