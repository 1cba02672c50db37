/*
 * Turns a packet holder into one FLV tag followed by its tag size, and counts a string's stored
 * length plus one extra byte.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities {

	public static byte[] holderToRTMPBlock(SanJosePacketHolder streamPacket) {

		byte[] buff = null;

		AMFPacket amfPacket = streamPacket.getPacket();

		if (amfPacket != null) {
			int streamDataLen = amfPacket.getSize();
			long streamTimecode = streamPacket.getTimecode();

			// 11-byte tag header, the payload, then a 4-byte tag-size field. A null packet returns
			// null.
			buff = new byte[11 + streamDataLen + 4];

			int ptr = 0;

			buff[ptr + 0] = (byte) (amfPacket.getType());
			ptr++;

			// STREAM DATA LENGTH IN THE FLV FILE FORMAT...
			buff[ptr + 0] = (byte) (0xFF & (streamDataLen >> 16));
			buff[ptr + 1] = (byte) (0xFF & (streamDataLen >> 8));
			buff[ptr + 2] = (byte) (0xFF & (streamDataLen));
			ptr += 3;

			// TIME CODE...
			buff[ptr + 0] = (byte) (0xFF & (streamTimecode >> 16));
			// FLV stores the low 24 bits of the timecode first, and bits 24 to 31 in the extended
			// byte after them.
			buff[ptr + 1] = (byte) (0xFF & (streamTimecode >> 8));
			buff[ptr + 2] = (byte) (0xFF & (streamTimecode));
			buff[ptr + 3] = (byte) (0xFF & (streamTimecode >> 24));
			ptr += 4;

			// STREAM ID...
			buff[ptr + 0] = (byte) (0x00);
			buff[ptr + 1] = (byte) (0x00);
			buff[ptr + 2] = (byte) (0x00);
			ptr += 3;

			// STREAM PACKET DATA...
			System.arraycopy(amfPacket.getData(), 0, buff, ptr, streamDataLen);
			ptr += streamDataLen;

			// Header plus payload, so a 100-byte payload writes 111.
			int tagSize = 11 + streamDataLen;
			buff[ptr + 0] = (byte) (0xFF & (tagSize >> 24));
			buff[ptr + 1] = (byte) (0xFF & (tagSize >> 16));
			buff[ptr + 2] = (byte) (0xFF & (tagSize >> 8));
			buff[ptr + 3] = (byte) (0xFF & (tagSize));
			ptr += 4;
		}

		return buff;
	}
	
	/**
	 * One byte plus the string's byte count in the platform default charset: "abc" gives 4, while
	 * null or empty gives 1.
	 */
	public static int getABSTStringLength(String s) {
		int len = 1;
		if (s != null && s.length() > 0) {
			try {
				byte[] bytes = s.getBytes();
				len += bytes.length;
			} catch (Exception e) {
			}
		}
		return len;
	}
}
