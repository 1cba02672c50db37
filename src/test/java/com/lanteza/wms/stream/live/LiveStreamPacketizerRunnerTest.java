/*
 * Checks that packets a live receiver takes in reach the stream's live packetizers, running on the
 * VHost's handler pool. A packetizer named "p" of class RecordingPacketizer is registered, and the
 * stream gets packetizer list "p" and the name cam1. The AAC config and two packets then go into
 * the receiver's newPacket step. RecordingPacketizer appends every start, reset and packet to a
 * shared list from the pool thread, and the test waits on that list until four events arrive.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

/**
 * A published stream's packets handed by its live receiver to the stream's packetizers. The
 * receiver's public entry points stop at its licence check here, so the test hands packets to
 * the step behind it (newPacket). The stream's packetizer list is split on a hidden separator
 * (an empty one here), so the packetizer's name is one letter.
 */
public class LiveStreamPacketizerRunnerTest
{
	/**
	 * Written from the pool thread and read by the test thread, always under the list's own
	 * monitor.
	 */
	static final List<String> seen = new ArrayList<String>();

	public static class RecordingPacketizer extends LiveStreamPacketizerBase
	{
		public void internalStartStream(IMediaStream stream)
		{
			add("start " + stream.getName());
		}

		public void internalResetStream(IMediaStream stream)
		{
			add("reset " + stream.getName());
		}

		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			// A packet event reads type@timecode:secondByte. The second byte tells the config (0)
			// from the media packets (1).
			add(packet.getType() + "@" + packet.getAbsTimecode() + ":" + packet.getSecondByte());
		}

		private static void add(String event)
		{
			synchronized (seen)
			{
				seen.add(event);
				// notifyAll wakes awaitSeen each time an event is added.
				seen.notifyAll();
			}
		}
	}

	/**
	 * A three-byte audio packet of type 8. Only its second byte and timecode vary between the
	 * config and the media packets.
	 */
	private static AMFPacket aac(long timecode, int secondByte)
	{
		AMFPacket packet = new AMFPacket(8, 1, 3);
		packet.addData(new byte[] { (byte)0xaf, (byte)secondByte, 0x12 }, 0, 3);
		packet.setTimecodes(0, timecode);
		return packet;
	}

	/**
	 * Waits at most 5 seconds, in steps of up to 100 ms, for count events. It returns a copy even
	 * when fewer arrive, so a timeout shows up as a failed comparison listing what did arrive.
	 */
	private static List<String> awaitSeen(int count) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		synchronized (seen)
		{
			while (seen.size() < count && System.currentTimeMillis() < end)
				seen.wait(100);
			return new ArrayList<String>(seen);
		}
	}

	@Test
	public void packetsReachThePacketizerAfterTheAacConfigInForce() throws Exception
	{
		VHost vhost = new VHost("packetizer-runner-test");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("p", new LiveStreamPacketizerItem("p", RecordingPacketizer.class.getName()));
		// the handler pool that VHost.init makes from the VHost's configuration
		ThreadPool pool = new ThreadPool(vhost, "packetizer-runner-test");
		pool.init(1);
		// The pool is set into the VHost's private handlerThreadPool field by reflection, so the
		// stream's packetizer work runs on it.
		Field poolField = VHost.class.getDeclaredField("handlerThreadPool");
		poolField.setAccessible(true);
		poolField.set(vhost, pool);
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("inst").getStreams();
		MediaStreamLive stream = (MediaStreamLive)streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setLiveStreamPacketizerList("p");
		stream.setName("cam1");
		LiveReceiver receiver = (LiveReceiver)stream.getMetaDataProvider();
		seen.clear();

		// The config is registered at timecode 0, but it is only handed on together with the first
		// packet after it.
		receiver.addAudioCodecConfigPacket(0, aac(0, 0));
		receiver.newPacket(aac(40, 1));
		receiver.newPacket(aac(63, 1));

		try
		{
			List<String> got = awaitSeen(4);
			// Expected order: the packetizer starts for cam1, then gets the config re-stamped with
			// the first packet's timecode 40, then the packets at 40 and 63.
			assertEquals("[start cam1, 8@40:0, 8@40:1, 8@63:1]", got.toString());
			// The map's packetizer for cam1 and "p" records this stream as the one it was started
			// for.
			assertEquals(stream, streams.getLiveStreamPacketizer("cam1", "p", false).getStartStream());
		}
		finally
		{
			// The pool is terminated in finally, so its threads stop even when an assertion fails.
			pool.terminate();
		}
	}
}
