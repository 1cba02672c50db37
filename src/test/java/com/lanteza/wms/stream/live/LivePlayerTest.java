/*
 * Builds a virtual host whose stream types put two test published streams and a live play type
 * into one application instance. Each test then calls the play stream's player directly, writing
 * into a byte buffer, and searches that output for the test packets' payload bytes. In setUp, cam1
 * gets three packets (key video 0x12, audio 0x2f, inter video 0x22) and cam2 gets an empty list. A
 * test may call playOnce several times with the same totals array, and the tests expect the later
 * calls to carry only packets added since the previous call.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * A player of a live stream, made and driven as the RTMP code does (the client's stream from
 * the stream map, its player asked for output). The published stream's packets cannot pass the
 * live receiver's licence check here, so the published stream hands out a packet list the test
 * fills, in the receiver's place.
 */
public class LivePlayerTest
{
	public static class PublishedStream extends MediaStreamLive
	{
		/**
		 * The list is static so that the test can fill it even though the stream instance is
		 * created elsewhere from its class name. Because the list outlives each test, setUp clears
		 * it first.
		 */
		static final List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		public AMFPacket getLastKeyFrame()
		{
			// Assumes the list's first packet is the key frame, which setUp arranges by adding the
			// 0x12 video packet first. On an empty list, get(0) would throw.
			return packets.get(0);
		}
	}

	/**
	 * A published stream with its metadata provider removed, used as the target of the switch
	 * test.
	 */
	public static class StreamWithoutMetaData extends MediaStreamLive
	{
		static final List<AMFPacket> packets = new ArrayList<AMFPacket>();

		public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
		{
			super.init(streamMap, streamid, properties);
			// Runs after super.init, so the null replaces whatever provider init set.
			setMetaDataProvider(null);
		}

		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}
	}

	private Client client = null;
	private IMediaStream play = null;

	@Before
	public void setUp()
	{
		VHost vhost = new VHost("live-player-test");
		vhost.getStreamTypes().getStreamDefs().put("published", new StreamItem("published", PublishedStream.class.getName(), null));
		vhost.getStreamTypes().getStreamDefs().put("nometa", new StreamItem("nometa", StreamWithoutMetaData.class.getName(), null));
		// Only the "live" type names a play class as well as a stream class; the client is put on
		// this type before its stream is fetched.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("inst").getStreams();

		PublishedStream.packets.clear();
		PublishedStream.packets.add(packet(9, 1000, 1, 0x12, 1, 2, 3));
		PublishedStream.packets.add(packet(8, 1010, 2, 0x2f, 4, 5));
		PublishedStream.packets.add(packet(9, 1040, 3, 0x22, 6, 7, 8));
		// These streams are made without a client and then named, which is how the player finds
		// them by name later.
		streams.getStreamClientless(streams.getNextStreamIndex(), "published").setName("cam1");
		StreamWithoutMetaData.packets.clear();
		streams.getStreamClientless(streams.getNextStreamIndex(), "nometa").setName("cam2");

		client = new Client(vhost, 7);
		client.setStreamType("live");
		play = streams.getStream(client, 1, true);
		client.addPlayStreams(play);
		play.setOpen(true);
		play.setPlay(true);
		play.setName("cam1");
	}

	/**
	 * The bytes are taken as ints so that literals such as 0xC0 need no casts; each one is
	 * narrowed to a byte.
	 */
	private static AMFPacket packet(int type, long timecode, long seq, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(0, timecode);
		packet.setSeq(seq);
		return packet;
	}

	private byte[] playOnce(long[] totals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The returned length must equal the bytes actually written to out, which the next line
		// checks.
		int len = play.getPlayer().play(out, client.getRespAMFAudioObj(play), client.getRespAMFVideoObj(play), client.getRespAMFDataObj(play), totals);
		assertEquals(out.size(), len);
		return out.toByteArray();
	}

	/**
	 * A plain search for the first match starting at or after from, returning -1 if there is none.
	 * From is clamped to 0, so a -1 from an earlier failed search can be passed straight in. For
	 * example, searching {5, 0x2f, 4, 5} for 0x2f, 4, 5 gives 1.
	 */
	private static int indexOf(byte[] data, int from, int... bytes)
	{
		for (int i = Math.max(from, 0); i + bytes.length <= data.length; i++)
		{
			int j = 0;
			while (j < bytes.length && data[i + j] == (byte)bytes[j])
				j++;
			if (j == bytes.length)
				return i;
		}
		return -1;
	}

	@Test
	public void playerSendsThePublishedPacketsThenOnlyTheNewOnes()
	{
		long[] totals = new long[8];
		byte[] out = playOnce(totals);
		// Each search starts at the previous hit, so together they check the order: key frame,
		// then audio, then inter frame.
		int key = indexOf(out, 0, 0x12, 1, 2, 3);
		int audio = indexOf(out, key, 0x2f, 4, 5);
		int inter = indexOf(out, audio, 0x22, 6, 7, 8);
		assertTrue(key >= 0 && audio > key && inter > audio);
		assertEquals(3, totals[0]);

		PublishedStream.packets.add(packet(8, 1060, 4, 0x2f, 9, 9));
		out = playOnce(totals);
		// one chunk, header of type 2 (timecode delta only): 50 ms after the last audio packet
		assertEquals(7, out.length);
		// The seven bytes are a four-byte chunk header followed by the three-byte payload at index
		// 4. The delta byte is 1060 - 1010 = 50.
		assertEquals(0x80, out[0] & 0xc0);
		assertEquals(50, out[3]);
		assertEquals(4, indexOf(out, 0, 0x2f, 9, 9));
		// A third call with nothing new added yields no bytes at all.
		assertEquals(0, playOnce(totals).length);
	}

	@Test
	public void playerLeavesOutAudioTheClientDoesNotReceive()
	{
		play.setReceiveAudio(false);
		long[] totals = new long[8];
		byte[] out = playOnce(totals);
		assertEquals(-1, indexOf(out, 0, 0x2f, 4, 5));
		assertTrue(indexOf(out, 0, 0x22, 6, 7, 8) > 0);
		assertEquals(0, totals[0]);
	}

	@Test
	public void playOfLengthZeroSendsTheLastKeyFrameOnly()
	{
		play.setName("cam1", null, "", "", -2.0, 0.0, 1);
		long[] totals = new long[8];
		byte[] out = playOnce(totals);
		assertTrue(indexOf(out, 0, 0x12, 1, 2, 3) > 0);
		assertEquals(-1, indexOf(out, 0, 0x2f, 4, 5));
		assertEquals(-1, indexOf(out, 0, 0x22, 6, 7, 8));
		assertEquals(0, playOnce(totals).length);
	}

	@Test
	public void switchToAStreamWithoutMetaDataSendsItsPackets()
	{
		long[] totals = new long[8];
		playOnce(totals);
		StreamWithoutMetaData.packets.add(packet(9, 1050, 1, 0x12, 7, 7));
		StreamWithoutMetaData.packets.add(packet(9, 1060, 2, 0x12, 8, 8));
		// The switch comes after cam1 has already played. The packet added to cam1 next must not
		// hide cam2's packets, and the check looks for cam2's second packet (timecode 1060).
		play.getPlayer().switchName("cam2", null, "", "", -2.0, -1.0, 12);
		PublishedStream.packets.add(packet(9, 1080, 4, 0x22, 9, 9));
		byte[] out = playOnce(totals);
		assertTrue(indexOf(out, 0, 0x12, 8, 8) > 0);
	}
}
