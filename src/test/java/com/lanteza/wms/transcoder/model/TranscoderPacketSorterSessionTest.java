/*
 * Exercises TranscoderPacketSorterSession, which collects encoded audio, video and data packets by
 * output name and releases them to each packet's sender in timecode order. The tests drive it
 * three ways. The first runs it as a thread with a flush interval until every packet has arrived.
 * The second calls flush directly, once a packet's submit time has aged past the buffer size. The
 * third checks the submit timecode a later packet takes from the one queued ahead of it. Sender is
 * the shared sink that records what the sorter sends.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	/** Records the packets the sorter hands back, in the order it sends them (as a worker's addSorterPacket queues them). */
	static class Sender implements ITranscoderWorkerSorterSender
	{
		/**
		 * Written by whichever thread flushes. The tests read it directly only after flushing on
		 * their own thread or after the sorter thread has been stopped.
		 */
		List<TranscoderPacketSorterHolder> sent = new ArrayList<TranscoderPacketSorterHolder>();

		public synchronized void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
		{
			sent.add(sorterHolder);
		}

		/**
		 * Copies the timecodes under the same lock addSorterPacket takes, so the polling loop
		 * never reads the list in the middle of an append.
		 */
		synchronized List<Long> timecodes()
		{
			List<Long> ret = new ArrayList<Long>();
			for (TranscoderPacketSorterHolder holder : sent)
				ret.add(holder.packetTimecode);
			return ret;
		}
	}

	/**
	 * Builds the holder from two fragments, header then payload, so the sent packet can be checked
	 * for both in order.
	 */
	static TranscoderPacketSorterHolder packet(Sender sender, int type, long timecode, byte[] header, byte[] payload)
	{
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sender, type, timecode);
		holder.addFragment(header, 0, header.length);
		holder.addFragment(payload, 0, payload.length);
		return holder;
	}

	@Test
	public void sorterThreadSendsAudioVideoAndDataInTimecodeOrder() throws Exception
	{
		// as TranscoderSession.startSorter runs it, fed as the encoders feed it
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		// In the second test a buffer of 200 holds a packet past one flush and releases it after a
		// 250 ms sleep, so 750 here keeps all packets well inside the five-second wait below.
		sorter.setBufferSize(750);
		sorter.setFlushInterval(5);
		// As a daemon, a sorter that never shuts down cannot keep the JVM alive after a failed
		// test.
		sorter.setDaemon(true);

		Sender out = new Sender();
		byte[] rtmpHeader = {0x17, 1, 0, 0, 0};
		// Packets go in out of timecode order and under two output names: 40, 20, 30, 60 and 80
		// for out_360p, then 0 for out_160p. The expected output 0, 20, 30, 40, 60, 80 shows the
		// sorter merges all lists by timecode, not by arrival.
		sorter.addVideoPacket("out_360p", packet(out, 9, 40, rtmpHeader, new byte[] {1, 2, 3}));
		sorter.addAudioPacket("out_360p", packet(out, 8, 20, new byte[] {(byte)0xAF, 1}, new byte[] {9}));
		sorter.addDataPacket("out_360p", packet(out, 18, 30, new byte[] {2}, new byte[] {0, 1}));
		sorter.addAudioPacket("out_360p", packet(out, 8, 60, new byte[] {(byte)0xAF, 1}, new byte[] {8}));
		sorter.addVideoPacket("out_360p", packet(out, 9, 80, rtmpHeader, new byte[] {4}));
		sorter.addVideoPacket("out_160p", packet(out, 9, 0, rtmpHeader, new byte[] {5}));
		// Started only after all six packets are queued, so the first flush already sees every
		// list and the order cannot depend on when packets arrive.
		sorter.start();

		long start = System.currentTimeMillis();
		// Polls until all six packets arrive or five seconds pass. A timeout falls through to the
		// assertions, which then fail with the partial list.
		while (out.timecodes().size() < 6 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		// shutdown followed by join lets the thread leave its loop; the isAlive check below proves
		// it did so within two seconds.
		sorter.shutdown();
		sorter.join(2000);

		assertEquals("[0, 20, 30, 40, 60, 80]", out.timecodes().toString());
		int[] types = {9, 8, 18, 9, 8, 9};
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], out.sent.get(i).type);
		// the packet goes out as the fragments the encoder built it from, its length being their sum
		TranscoderPacketSorterHolder video40 = out.sent.get(3);
		// 5 header bytes plus 3 payload bytes make 8.
		assertEquals(8, video40.fragmentList.size());
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0, 1, 2, 3}, video40.fragmentList.toByteArray());
		assertFalse(sorter.isAlive());
	}

	@Test
	public void packetIsHeldUntilItsSubmitTimeLeavesTheBuffer() throws Exception
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		sorter.setBufferSize(200);
		Sender video = new Sender();

		// the source packet of timecode 1000 arrived now: the encoded packet of timecode 1001 maps to that time
		sorter.addVideoSubmitTimecode(1000);
		// The submit time of 1000 was recorded just before, so the packet is not yet older than
		// the buffer of 200 and the first flush sends nothing.
		sorter.addVideoPacket("out", packet(video, 9, 1001, new byte[] {0x27}, new byte[] {1}));
		sorter.flush();
		assertEquals(0, video.sent.size());

		// A 250 ms sleep, longer than the buffer of 200, makes the packet due at the next flush.
		Thread.sleep(250);
		sorter.flush();
		assertEquals("[1001]", video.timecodes().toString());
	}

	@Test
	public void laterPacketIsNeverDueBeforeThePacketAheadOfIt()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		Sender audio = new Sender();
		TranscoderPacketSorterHolder first = packet(audio, 8, 500, new byte[] {(byte)0xAF}, new byte[] {1});
		TranscoderPacketSorterHolder second = packet(audio, 8, 300, new byte[] {(byte)0xAF}, new byte[] {2});
		// Both packets use the same output name, so they share one list.
		sorter.addAudioPacket("out", first);
		sorter.addAudioPacket("out", second);
		// The second packet was queued with no submit timecode of its own. It takes 500 from the
		// packet ahead of it rather than its own 300, so it can never fall due earlier.
		assertEquals(500, second.submitTimecode);

		// both are due: each list keeps its own order, the head with the lowest timecode goes first
		sorter.flush();
		assertEquals("[500, 300]", audio.timecodes().toString());
	}
}
