package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The chunk's atom types are hidden, so a whole chunk is not found here; the codec config packet is
 * built from the codec data the chunk carries.
 */
public class DvrChunkToAMFPacketParserTest
{
	private static AMFPacket codecConfigPacket(int type, int codec, byte[] config) throws Exception
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(codec);
		info.setCodecConfig(config);

		Method create = DvrChunkToAMFPacketParser.class.getDeclaredMethod("createCodecConfigPacket", UUIDCodecInfoData.class);
		create.setAccessible(true);
		return (AMFPacket)create.invoke(new DvrChunkToAMFPacketParser(), new UUIDCodecInfoData(type, codec, info));
	}

	@Test
	public void codecConfigPacketOfOtherAudioCodecs() throws Exception
	{
		assertArrayEquals(new byte[] {(byte)0xAF, 0x00, 5, 6}, codecConfigPacket(8, 10, new byte[] {5, 6}).getData());

		// any other audio codec takes the one byte header of its data packets
		AMFPacket packet = codecConfigPacket(8, 11, new byte[] {5, 6});
		assertEquals(8, packet.getType());
		assertArrayEquals(new byte[] {0x00, 5, 6}, packet.getData());
	}
}
