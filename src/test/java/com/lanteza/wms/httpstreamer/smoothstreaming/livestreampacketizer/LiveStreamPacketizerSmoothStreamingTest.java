/*
 * Runs a published test stream through the smooth streaming packetizer and takes apart the bytes
 * it serves. Small helpers read big-endian integers and walk size-prefixed boxes, checking that
 * the sizes tile each range exactly, so every box is reached by position rather than by type. The
 * first test checks the layout of one video and one audio fragment and the codec set-up in the
 * manifest text. The second checks which fragments remain after 80 s of input, how times that fall
 * between fragments are matched, and the window of start times the manifest lists.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A published H.264 + AAC stream goes through the packetizer the program creates for it and comes out as
 * fragmented MP4 (a movie fragment box and a media data box a fragment, times in 100 ns units) and the manifest
 * that lists them. Box types and GUIDs are hidden strings, written blank: boxes are found by their place.
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * One second in the 100 ns units of fragment times.
	 */
	private static final long SECOND = 10000000L;

	private static LiveStreamPacketizerSmoothStreaming packetizer(long duration)
	{
		// Sets up the packetizer under its own type name and then publishes the shared test stream
		// into it. duration is in ms, as 80000 yields fragments up to 77 s below.
		IApplicationInstance appInstance = LiveStreamPacketizerCupertinoTest.appInstance();
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.init("myStream", "smoothstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		LiveStreamPacketizerCupertinoTest.publish(packetizer, LiveStreamPacketizerCupertinoTest.stream(appInstance, true), duration, true);
		return packetizer;
	}

	private static long be(byte[] b, int p, int n)
	{
		// Reads n bytes from p as an unsigned big-endian number: bytes 00 00 0F 01 give 3841.
		long v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 8) | (b[p + i] & 0xFF);
		return v;
	}

	/** Offsets of the boxes from start to end in order, checking that their sizes fill it. */
	private static List<Integer> boxes(byte[] b, int start, int end)
	{
		List<Integer> list = new ArrayList<Integer>();
		int p = start;
		while (p < end)
		{
			// A box starts with its 4-byte size, which also covers its 4-byte type. A size under
			// 8, or one running past end, means the layout is broken.
			int size = (int)be(b, p, 4);
			assertTrue("box size at " + p, size >= 8 && p + size <= end);
			list.add(p);
			p += size;
		}
		// The last box must end exactly at end, with no loose bytes.
		assertEquals(end, p);
		return list;
	}

	// the track fragment's boxes: header, sample run, sample dependencies, time box, read-ahead box
	private static List<Integer> trafBoxes(byte[] b, int traf)
	{
		// Children start 8 bytes in, after the track fragment's own size and type, and run to its
		// end.
		return boxes(b, traf + 8, traf + (int)be(b, traf, 4));
	}

	private static long tfxdTime(byte[] b)
	{
		// The movie fragment's header is 8 bytes and its first child 16 bytes, so the track
		// fragment sits at 24. In the time box, 8 header bytes, a 16-byte extended type and 4
		// bytes of version and flags put the 8-byte time at offset 28.
		return be(b, trafBoxes(b, 8 + 16).get(3) + 28, 8);
	}

	@Test
	public void liveStreamIsCutIntoMP4FragmentsAndManifest()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = packetizer(20000);

		// a video fragment a key frame interval (1 s): movie fragment then media data, filling the bytes served
		RTPPacketFragmentList list = packetizer.getVideoPacket(2 * SECOND, false);
		assertNotNull(list);
		byte[] b = list.toByteArray();
		List<Integer> top = boxes(b, 0, b.length);
		assertEquals(2, top.size());
		int mdat = top.get(1);
		// The movie fragment's children run from just past its header up to the media data box: a
		// 16-byte header box, then the track fragment.
		List<Integer> moof = boxes(b, 8, mdat);
		assertEquals(2, moof.size());
		int traf = moof.get(1);
		List<Integer> trafBoxes = trafBoxes(b, traf);
		assertEquals(5, trafBoxes.size());

		// sample run: 25 samples with duration, size, flags and composition offset; its data offset is the first sample's
		int trun = trafBoxes.get(1);
		// Flags sit after the 8-byte box header and the version byte. 0x000F01 sets the data
		// offset plus per-sample duration, size, flags and composition offset, which makes each
		// sample entry 16 bytes long, starting at trun + 20.
		assertEquals(0x000F01, be(b, trun + 9, 3));
		int count = (int)be(b, trun + 12, 4);
		assertEquals(25, count);
		// The data offset counts from the movie fragment's start, which is byte 0 here, so it
		// points just past the media data header.
		assertEquals(mdat + 8, be(b, trun + 16, 4));
		long durations = 0;
		long sizes = 0;
		int sdtp = trafBoxes.get(2);
		for (int i = 0; i < count; i++)
		{
			int s = trun + 20 + i * 16;
			durations += be(b, s, 4);
			sizes += be(b, s + 4, 4);
			// The first sample's flags mark it as depending on no other sample. Every later one is
			// marked as depending on others and as not a sync sample. The dependency box repeats
			// this per sample, one byte each from sdtp + 12: 0x20 and 0x10.
			assertEquals(i == 0 ? 0x02000000 : 0x01010000, be(b, s + 8, 4));
			// Each composition offset is 80 ms in 100 ns units.
			assertEquals(80 * 10000, be(b, s + 12, 4));
			assertEquals(i == 0 ? 0x20 : 0x10, b[sdtp + 12 + i]);
		}
		// The sample sizes must add up to the media data payload: its size minus the 8-byte
		// header.
		assertEquals(be(b, mdat, 4) - 8, sizes);
		// the samples as length prefixed NAL units, the key frame (frame 50) first
		byte[] frame = LiveStreamPacketizerCupertinoTest.videoFrame(true, 80, 50);
		assertEquals(frame.length - 5, be(b, trun + 24, 4));
		assertArrayEquals(Arrays.copyOfRange(frame, 5, frame.length), Arrays.copyOfRange(b, mdat + 8, mdat + 8 + frame.length - 5));

		// time box: the fragment's absolute time and duration; read-ahead box: the two fragments that follow it
		int tfxd = trafBoxes.get(3);
		assertEquals(2 * SECOND, tfxdTime(b));
		// The fragment's duration follows its time, at tfxd + 36: one second here, as 25 samples
		// add up to.
		assertEquals(SECOND, be(b, tfxd + 36, 8));
		assertEquals(SECOND, durations);
		int tfrf = trafBoxes.get(4);
		// The read-ahead box holds a one-byte count at tfrf + 28, then an 8-byte time and an
		// 8-byte duration for each fragment: 3 s and 4 s, each one second long.
		assertEquals(2, b[tfrf + 28]);
		assertEquals(3 * SECOND, be(b, tfrf + 29, 8));
		assertEquals(SECOND, be(b, tfrf + 37, 8));
		assertEquals(4 * SECOND, be(b, tfrf + 45, 8));

		// an audio fragment: samples are the raw AAC frames, with duration and size only
		b = packetizer.getAudioPacket(0, false).toByteArray();
		top = boxes(b, 0, b.length);
		mdat = top.get(1);
		traf = boxes(b, 8, mdat).get(1);
		trun = trafBoxes(b, traf).get(1);
		// 0x000301 means data offset, duration and size only, so audio entries are 8 bytes with no
		// flags or composition offsets.
		assertEquals(0x000301, be(b, trun + 9, 3));
		count = (int)be(b, trun + 12, 4);
		// Each frame from the helper is 30 bytes, so the payload is exactly count × 30.
		assertEquals(count * 30, be(b, mdat, 4) - 8);
		assertEquals(30, be(b, trun + 24, 4));

		// the manifest's quality levels carry the codec set-up: SPS and PPS behind start codes, the AAC config
		assertTrue(packetizer.getXMLQualityLevelVideo().contains("000000016742c01eda0507e40000000168ce3c80"));
		assertTrue(packetizer.getXMLQualityLevelAudio().contains("1210"));
		// The client manifest embeds the same sample list that the video list method returns.
		assertTrue(packetizer.getXMLISMC().contains(packetizer.getXMLSamplesVideo()));
	}

	@Test
	public void olderFragmentsLeaveTheBufferAndTheManifestListsTheLast24Seconds()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = packetizer(80000);

		// the buffer keeps 50 s back from the newest start that both tracks have reached (audio's, about 72.7 s)
		assertNull(packetizer.getVideoPacket(0, false));
		assertNull(packetizer.getVideoPacket(21 * SECOND, false));
		// A fragment exists at every whole second from 22 s up to 77 s.
		for (long t = 22; t <= 77; t++)
			assertNotNull("fragment at " + t + " s", packetizer.getVideoPacket(t * SECOND, false));
		// a time between fragments finds the one that holds it, or none
		assertNull(packetizer.getVideoPacket(30 * SECOND + 5, false));
		// With the flag set, the lookup returns the fragment that contains the time instead of
		// requiring an exact start.
		assertEquals(30 * SECOND, tfxdTime(packetizer.getVideoPacket(30 * SECOND + 5, true).toByteArray()));
		// another rendition's key frame times may be off by a few ms: the adapter's key frame alignment tolerance
		assertEquals(31 * SECOND, tfxdTime(packetizer.getVideoPacket(31 * SECOND - 40000, false, 5).toByteArray()));
		assertNull(packetizer.getVideoPacket(31 * SECOND - 40000, false, 3));

		// the manifest lists 24 s of fragments, one a line: start times (and the last one's duration; the
		// element and attribute names around them are hidden strings, left empty)
		String[] lines = packetizer.getXMLSamplesVideo().split("\n");
		assertEquals(24, lines.length);
		long first = Long.parseLong(lines[0]);
		for (int i = 1; i < 23; i++)
			assertEquals(first + i * SECOND, Long.parseLong(lines[i]));
		assertEquals((first + 23 * SECOND) + "" + SECOND, lines[23]);
		// The listed window ends no later than 78 s, where the fragment from 77 s ends.
		assertTrue(first + 24 * SECOND <= 78 * SECOND);
	}
}
