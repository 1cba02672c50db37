package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class DvrLiveRepeaterPlayerTest
{
	// a DVR packet past the 24-bit timecode goes out with the all-ones mark in its header
	// and the whole timecode in four bytes after it
	@Test
	public void timecodePastTwentyFourBitsFollowsTheHeaderInFourBytes() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[] { 0x2f, 0x11, 0x22 };

		int sent = new DvrLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, data, 0, data.length, 0x1000010L, 8, new AMFObj(4, 0), new byte[128], 128);

		byte[] bytes = out.toByteArray();
		assertEquals(bytes.length, sent);
		assertArrayEquals(new byte[] { 0x04, (byte) 0xff, (byte) 0xff, (byte) 0xff }, Arrays.copyOfRange(bytes, 0, 4));
		assertArrayEquals(new byte[] { 0x01, 0x00, 0x00, 0x10, 0x2f, 0x11, 0x22 }, Arrays.copyOfRange(bytes, 12, bytes.length));
	}
}
