/*
 * Puts the sorter in front of a Receiver stub that records the sequence number of each packet
 * handed on. Delivery happens off the test thread, so each test waits through waitFor, which gives
 * up after about 5 s and returns whatever has arrived.
 */
package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.FROM;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.SSRC;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.bytes;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.rtp;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.track;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.Sink;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// RTP in: the sorter hands packets to the depacketizer in sequence order once they are older than its delay.
public class RTPDePacketizerWrapperPacketSorterTest
{
	// the depacketizer behind the sorter: keeps the sequence numbers it is handed
	static class Receiver implements IRTPDePacketizer
	{
		/**
		 * Written from the sorter's side and read by the test thread; both go through the
		 * Receiver's monitor.
		 */
		List<Integer> sequences = new ArrayList<Integer>();

		public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
		{
		}

		public boolean canHandle(RTPTrack track)
		{
			return true;
		}

		public synchronized void handleRTPPacket(SocketAddress sock, RTPTrack track, byte[] dataBytes, int position, int length)
		{
			// Bytes 2 and 3 of the RTP header are the sequence number, big-endian.
			sequences.add(((dataBytes[position + 2] & 0xff) << 8) | (dataBytes[position + 3] & 0xff));
			// Wakes any waitFor call so it can recheck the count.
			notifyAll();
		}

		public void handleRTCPPacket(SocketAddress sock, RTPTrack track, byte[] dataBytes, int position, int length)
		{
		}

		public void startup(RTPTrack track)
		{
		}

		public void shutdown(RTPTrack track)
		{
		}

		public WMSProperties getProperties()
		{
			return new WMSProperties();
		}

		public void setProperties(WMSProperties properties)
		{
		}

		/**
		 * Waits in 50 ms steps until count entries arrive or 5 s pass, then returns a copy, so a
		 * short list reaches the assertion instead of a hang.
		 */
		synchronized List<Integer> waitFor(int count) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 5000;
			while (sequences.size() < count && System.currentTimeMillis() < end)
				wait(50);
			return new ArrayList<Integer>(sequences);
		}
	}

	@Test
	public void aRepeatedPacketMarksNoLaterPacketLost() throws Exception
	{
		Receiver receiver = new Receiver();
		RTPTrack track = track(new Sink(), 9, 90000);
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(receiver);
		sorter.init(null, null);
		sorter.startup(track);
		try
		{
			for (int seq = 1; seq <= 3; seq++)
			{
				byte[] packet = rtp(seq, 90000, true, SSRC, bytes(seq));
				sorter.handleRTPPacket(FROM, track, packet, 0, packet.length);
			}
			// Letting 1 to 3 through first puts the repeated 2 behind them.
			receiver.waitFor(3);

			byte[] repeated = rtp(2, 90000, true, SSRC, bytes(2));
			sorter.handleRTPPacket(FROM, track, repeated, 0, repeated.length);
			receiver.waitFor(4);

			for (int seq = 4; seq <= 6; seq++)
			{
				byte[] packet = rtp(seq, 90000, true, SSRC, bytes(seq));
				sorter.handleRTPPacket(FROM, track, packet, 0, packet.length);
			}
			// The repeated 2 is handed on after 3, and 4 to 6 still follow in order.
			assertEquals(Arrays.asList(1, 2, 3, 2, 4, 5, 6), receiver.waitFor(7));
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	// a copy of a packet that is still waiting replaces it, and later packets are still held back for reordering
	@Test
	public void aCopyOfAWaitingPacketKeepsTheDelay() throws Exception
	{
		Receiver receiver = new Receiver();
		RTPTrack track = track(new Sink(), 9, 90000);
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(receiver);
		sorter.init(null, null);
		sorter.startup(track);
		try
		{
			for (int copy = 0; copy < 2; copy++)
			{
				// Two copies of seq 10 back to back; only one 10 appears in the final list.
				byte[] packet = rtp(10, 90000, true, SSRC, bytes(10));
				sorter.handleRTPPacket(FROM, track, packet, 0, packet.length);
			}
			receiver.waitFor(1);

			byte[] later = rtp(12, 90000, true, SSRC, bytes(12));
			sorter.handleRTPPacket(FROM, track, later, 0, later.length);
			// 12 arrives 50 ms before 11, yet the list expects 11 first, so 12 must still be held
			// when 11 comes.
			Thread.sleep(50);
			byte[] earlier = rtp(11, 90000, true, SSRC, bytes(11));
			sorter.handleRTPPacket(FROM, track, earlier, 0, earlier.length);
			assertEquals(Arrays.asList(10, 11, 12), receiver.waitFor(3));
		}
		finally
		{
			// Shutdown runs even when an assertion fails.
			sorter.shutdown(track);
		}
	}
}
