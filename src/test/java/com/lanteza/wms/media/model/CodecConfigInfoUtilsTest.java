package com.lanteza.wms.media.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

public class CodecConfigInfoUtilsTest
{
	private static byte[] bits(String s)
	{
		s = s.replace(" ", "");
		while (s.length() % 8 != 0)
			s += "1";
		byte[] b = new byte[s.length() / 8];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 8, i * 8 + 8), 2);
		return b;
	}

	private static String bin(int n, int v)
	{
		String s = Integer.toBinaryString(v);
		while (s.length() < n)
			s = "0" + s;
		return s;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static final byte[] VOS = {0, 0, 1, (byte)0xb0, (byte)0xf5};

	// MPEG-4 Part 2 video object layer: 352x288, pixel aspect 16:11 (extended), VBV parameters, 30000/1001 fixed rate
	private static byte[] vol()
	{
		StringBuilder b = new StringBuilder();
		b.append("0").append(bin(8, 0x11)).append("1 0101 001");
		b.append("1111").append(bin(8, 16)).append(bin(8, 11));
		b.append("1 01 1 1");
		for (int i = 0; i < 79; i++)
			b.append(i % 3 == 0 ? "1" : "0");
		b.append("00 1").append(bin(16, 30000)).append("1 1").append(bin(15, 1001));
		b.append("1").append(bin(13, 352)).append("1").append(bin(13, 288)).append("1 0");
		return concat(new byte[]{0, 0, 1, 0x20}, bits(b.toString()));
	}

	// job: an RTP/RTSP track takes its frame size from the codec config of MPEG-4 Part 2 and MPEG-2 video
	@Test
	public void trackTakesFrameSizeFromCodecConfig()
	{
		MPEG4CodecConfigInfo mp4v = (MPEG4CodecConfigInfo)CodecConfigInfoUtils.parseCodecConfigInfoVideo(10, concat(VOS, vol()));
		assertEquals(15, mp4v.profile);
		assertEquals(5, mp4v.level);
		assertEquals(0x11, mp4v.objectType);
		assertEquals(352, mp4v.getFrameWidth());
		assertEquals(288, mp4v.getFrameHeight());
		assertEquals(512, mp4v.getDisplayWidth());
		assertEquals(30000.0 / 1001, mp4v.getFrameRate(), 0.0001);

		// MPEG-2 sequence header 720x576 and a sequence extension that adds the size's high bits to the width
		byte[] seq = concat(new byte[]{0, 0, 1, (byte)0xb3, 0x2d, 0x02, 0x40, 0x23}, bits(bin(30, 0x3fffffff) + "00"),
			new byte[]{0, 0, 1, (byte)0xb5}, bits("0001 0 100 1000 1 01 01 00 0000000"));
		ICodecConfigInfoVideo mp2v = CodecConfigInfoUtils.parseCodecConfigInfoVideo(11, seq);
		assertEquals(720 + 4096, mp2v.getFrameWidth());
		assertEquals(576, mp2v.getFrameHeight());

		assertNull(CodecConfigInfoUtils.parseCodecConfigInfoVideo(10, VOS));
		assertNull(CodecConfigInfoUtils.parseCodecConfigInfoVideo(2, seq));
	}

	// MPEG-4 Part 2 over MPEG-TS: the config is everything before the first VOP, and the VOP coding type sets the
	// frame type (I key, P inter, B disposable)
	@Test
	public void splitsConfigFromVOPAndTypesFrames()
	{
		byte[] config = concat(VOS, vol());
		byte[] frame = concat(config, new byte[]{0, 0, 1, (byte)0xb6, 0x10, 0x22});
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(frame, 0, 10));
		packet.addFragment(new RTPPacketFragment(frame, 10, frame.length - 10));
		assertArrayEquals(config, MPEG4Utils.extractCodecBytes(packet));
		MPEG4Utils.formatPacket(packet, null);
		assertEquals(1, packet.getFrameType());
		assertEquals(1, packet.getFragments().size());

		int[][] types = {{0x50, 2}, {0x90, 3}};
		for (int[] t : types)
		{
			packet = new RTPPacket();
			packet.addFragment(new RTPPacketFragment(new byte[]{0, 0, 1, (byte)0xb6, (byte)t[0], 0x01}));
			assertNull(MPEG4Utils.extractCodecBytes(packet));
			MPEG4Utils.formatPacket(packet, null);
			assertEquals(t[1], packet.getFrameType());
		}
	}

	// MPEG-2 over MPEG-TS: a packet holding a P picture, then a new sequence header and an I picture splits into the
	// whole P picture and the I picture that starts at the sequence header
	@Test
	public void splitsMPEG2PicturesAtSequenceHeader()
	{
		byte[] pictureP = {0, 0, 1, 0, 0, 0x10, 0x55, 0x55, 0x55, 0x55};
		byte[] sequence = {0, 0, 1, (byte)0xb3, 0x16, 0, (byte)0xf0, 0x13, 0x55, 0x55, 0x55, 0x55};
		byte[] pictureI = {0, 0, 1, 0, 0, 0x08, 0x55, 0x55, 0x55, 0x55};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(concat(pictureP, sequence, pictureI)));
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(2, frames.get(0).getFrameType());
		assertEquals(0, frames.get(0).getFragments().get(0).getOffset());
		assertEquals(pictureP.length, frames.get(0).getFragments().get(0).getLen());
		assertEquals(1, frames.get(1).getFrameType());
		assertEquals(pictureP.length, frames.get(1).getFragments().get(0).getOffset());
		assertEquals(sequence.length + pictureI.length, frames.get(1).getFragments().get(0).getLen());
	}

	private static MediaCodecInfoVideo videoInfo(int width)
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setCodecConfig(new byte[]{1, 0x4d, 0x40, 0x1f});
		info.setVideoWidth(width);
		info.setVideoHeight(720);
		info.setFrameRate(25);
		return info;
	}

	// the DVR store finds a codec change by comparing with the manifest's codec through an untyped reference, and
	// sets key on value: codec infos with the same fields are equal there too, and a changed width is not
	@Test
	public void codecInfoEqualsThroughObjectAndSets()
	{
		Object manifestCodec = videoInfo(1280);
		assertTrue(videoInfo(1280).equals(manifestCodec));
		assertFalse(videoInfo(1920).equals(manifestCodec));
		Set<MediaCodecInfoVideo> infos = new HashSet<MediaCodecInfoVideo>();
		infos.add(videoInfo(1280));
		assertTrue(infos.contains(videoInfo(1280)));
		assertFalse(infos.contains(videoInfo(1920)));
		Object manifestAudio = new MediaCodecInfoAudio();
		assertTrue(new MediaCodecInfoAudio().equals(manifestAudio));
	}
}
