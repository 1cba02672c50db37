package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class StreamUtilsTest
{
	// a packet past the 24-bit timecode (about 4.6 hours in) goes out with the all-ones mark in its header
	// and the whole timecode in four bytes after it
	@Test
	public void timecodePastTwentyFourBitsFollowsTheHeaderInFourBytes() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMFPacket packet = new AMFPacket(8, 0, 3);
		packet.addData(new byte[] { 0x2f, 0x11, 0x22 }, 0, 3);

		int sent = StreamUtils.packetOutput(out, new MediaStreamDisconnected(), packet, 0x1000010L, new AMFObj(4, 0), new byte[128], 128);

		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, sent);
		assertArrayEquals(new byte[] { 0x04, (byte) 0xff, (byte) 0xff, (byte) 0xff }, Arrays.copyOfRange(bytes, 0, 4));
		assertArrayEquals(new byte[] { 0x01, 0x00, 0x00, 0x10, 0x2f, 0x11, 0x22 }, Arrays.copyOfRange(bytes, 12, bytes.length));
	}
}
