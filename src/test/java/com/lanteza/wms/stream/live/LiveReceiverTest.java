/*
 * Checks a fresh live stream's LiveReceiver by calling it directly. The tests cover trimming the
 * packet list by latency and by packet budget, choosing the codec config in force at a timecode,
 * and deciding readiness from codec ids. A last test checks LiveReceiverPacketSorter, which
 * releases packets from separate audio, video and data inputs in timecode order once they have
 * waited out a window.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * What the live receiver does with packets once they are past its licence check. The check
 * itself (addVideoData and the like) reads licence information that is empty here and stays
 * locked, so the rules behind it are driven directly.
 */
public class LiveReceiverTest
{
	private LiveReceiver receiver = null;

	@Before
	public void setUp()
	{
		VHost vhost = new VHost("live-receiver-test");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("inst").getStreams();
		MediaStreamLive stream = (MediaStreamLive)streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		// The receiver is reached as the stream's metadata provider and cast to LiveReceiver.
		receiver = (LiveReceiver)stream.getMetaDataProvider();
	}

	/**
	 * Every packet carries the same two-byte payload, so only the type and the absolute timecode
	 * tell packets apart.
	 */
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 2);
		packet.addData(new byte[] { (byte)0xaf, 1 }, 0, 2);
		packet.setTimecodes(0, timecode);
		return packet;
	}

	/**
	 * Audio packets from first to last inclusive, step apart. For example, packets(0, 10000, 1000)
	 * gives 11 packets.
	 */
	private static List<AMFPacket> packets(long first, long last, long step)
	{
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		for (long tc = first; tc <= last; tc += step)
			list.add(packet(8, tc));
		return list;
	}

	@Test
	public void trimDropsPacketsOlderThanTheLiveLatency()
	{
		List<AMFPacket> list = packets(0, 10000, 1000);
		receiver.trim(list);
		// With default settings, 11 packets from 0 to 10000 shrink to 9. The packet 8000 older
		// than the newest (2000) is kept, and the one 9000 older (1000) is dropped along with 0.
		assertEquals(9, list.size());
		assertEquals(2000, list.get(0).getAbsTimecode());
		assertEquals(10000, list.get(8).getAbsTimecode());
	}

	@Test
	public void thirdRoundWithoutTrimmingCutsToThePacketBudget()
	{
		receiver.setMaximumLiveLatency(4000);
		receiver.setMaximumPacketsPerSecond(1);
		List<AMFPacket> list = packets(0, 4000, 500);
		// Nine packets from 0 to 4000. The oldest is exactly 4000 behind the newest, so the first
		// two trims keep all nine.
		receiver.trim(list);
		receiver.trim(list);
		assertEquals(9, list.size());
		receiver.trim(list);
		// The third trim cuts the list to the four newest packets, 2500 to 4000.
		assertEquals(4, list.size());
		assertEquals(2500, list.get(0).getAbsTimecode());
	}

	@Test
	public void codecConfigIsTheOneInForceAtTheTimecode()
	{
		// There is no config before any is added, so null.
		assertNull(receiver.getAudioCodecConfigPacket(0));
		AMFPacket first = packet(8, 1000);
		AMFPacket second = packet(8, 5000);
		receiver.addAudioCodecConfigPacket(1000, first);
		receiver.addAudioCodecConfigPacket(5000, second);
		assertSame(second, receiver.getAudioCodecConfigPacket(5000));
		// The lookup returns the config with the latest timecode not after the one asked for: 4999
		// gets the one from 1000, and 5000 or 9000 gets the one from 5000.
		assertSame(first, receiver.getAudioCodecConfigPacket(4999));
		assertSame(second, receiver.getAudioCodecConfigPacket(9000));
		// A timecode before every config, here 10, falls back to the earliest one instead of null.
		assertSame(first, receiver.getAudioCodecConfigPacket(10));

		AMFPacket video = packet(9, 2000);
		receiver.addVideoCodecConfigPacket(2000, video);
		// The same fallback applies to video: the only config, added at 2000, is returned for
		// 1500.
		assertSame(video, receiver.getVideoCodecConfigPacket(1500));
	}

	@Test
	public void streamIsReadyOnlyWithTheCodecConfigItsCodecNeeds()
	{
		// With no audio codec id set, the stream is not ready. With id 10 it needs an audio config
		// packet before it is.
		assertFalse(receiver.isPublishStreamReady(true, false));
		receiver.setAudioCodecId(10);
		assertFalse(receiver.isPublishStreamReady(true, false));
		receiver.addAudioCodecConfigPacket(0, packet(8, 0));
		assertTrue(receiver.isPublishStreamReady(true, false));

		receiver.setVideoCodecId(7);
		// With the second argument true, video is checked too. Id 7 without a video config is not
		// ready, while id 2 is ready without one.
		assertFalse(receiver.isPublishStreamReady(true, true));
		receiver.setVideoCodecId(2);
		assertTrue(receiver.isPublishStreamReady(true, true));
	}

	@Test
	public void sorterHandsPacketsOnInTimecodeOrderAfterTheWindow()
	{
		// The second argument is the time each packet was added: video at 0, audio 50 at 10, and
		// data 200 and audio 100 both at 20.
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 100), 0);
		sorter.addAudio(packet(8, 50), 10);
		sorter.addData(packet(18, 200), 20);
		sorter.addAudio(packet(8, 100), 20);

		// At time 100 the 250 window has not passed for anything, so nothing is released.
		assertEquals(0, sorter.getPackets(100, 250).size());
		// At 265 only packets added at or before 15 are released, audio 50 and video 100, sorted
		// by timecode. Audio 100 was added at 20 and waits.
		List<AMFPacket> out = sorter.getPackets(265, 250);
		assertEquals(2, out.size());
		assertEquals(50, out.get(0).getAbsTimecode());
		assertEquals(9, out.get(1).getType());
		// By 1000 the rest are released in timecode order, audio 100 then data 200, and the sorter
		// is empty.
		out = sorter.getPackets(1000, 250);
		assertEquals(2, out.size());
		assertEquals(8, out.get(0).getType());
		assertEquals(200, out.get(1).getAbsTimecode());
		assertEquals(0, sorter.size());
	}
}
