/*
 * Exercises the audio decode ring of TranscoderSessionAudio. The decoder may take a queued packet
 * only when a frame slot is free, and a slot is freed only after every encoder that took its frame
 * has marked it done. decodeOne replays the calls decodePacket makes for one frame, in order: read
 * the next slot, pop the packet, count the frame as sent, then register how many encoders read it.
 * The tests then check which frame, or -1, getDecoderNextFrame reports.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

/** The audio decode ring as TranscoderWorkerAudioDecoder and its encoders work it. */
public class TranscoderSessionAudioTest
{
	static TranscoderAMFPacketHolder aac(long timecode)
	{
		AMFPacket packet = new AMFPacket(8, 0, 4);
		// The ring tests only count packets and frames, so every packet carries the same bytes and
		// only the timecode differs.
		packet.setDataBuffer(new byte[] {(byte)0xAF, 1, 0x21, 0x10});
		packet.setAbsTimecode(timecode);
		return new TranscoderAMFPacketHolder(packet);
	}

	/** What decodePacket does once a frame is decoded: count it sent and tell how many encoders will read it. */
	static long decodeOne(TranscoderSessionAudio session, int encoders)
	{
		// Read before popPacket so the returned number is the frame this packet fills. -1 here
		// would mean no slot is free.
		long frame = session.getDecoderNextFrame();
		session.popPacket();
		session.incDecoderSentFrames();
		// Registers the encoder count against the frame, so markEncoderFrameDone can count it down
		// before the slot is reused.
		session.addEncoderFrameCounter(frame, encoders);
		return frame;
	}

	@Test
	public void frameSlotIsFreeOnlyOnceEveryEncoderIsDone()
	{
		TranscoderSessionAudio session = new TranscoderSessionAudio();
		// Two slots for four packets: the third packet must wait until frame 0 is fully encoded.
		session.setDecoderTotalFrames(2);
		for (int i = 0; i < 4; i++)
			session.addPacket(aac(i * 23));

		assertEquals(0, decodeOne(session, 2));
		assertEquals(1, decodeOne(session, 2));
		// both slots hold frames not yet encoded: the decoder waits although packets wait
		assertEquals(-1, session.getDecoderNextFrame());
		assertFalse(session.isDecoderWorkWaiting());

		// With two encoders registered on frame 0, one done call leaves it held and the second
		// frees it. The next frame is then 2, not 0, so frame numbers keep rising past the ring
		// size of 2.
		session.markEncoderFrameDone(0);
		assertEquals(-1, session.getDecoderNextFrame());
		session.markEncoderFrameDone(0);
		assertEquals(2, session.getDecoderNextFrame());
		assertTrue(session.isDecoderWorkWaiting());
		assertEquals(2, decodeOne(session, 2));
	}

	@Test
	public void doneForFrameNoEncoderTookFreesNothing()
	{
		TranscoderSessionAudio session = new TranscoderSessionAudio();
		session.setDecoderTotalFrames(1);
		session.addPacket(aac(0));
		decodeOne(session, 1);
		// Frame 7 was never handed to any encoder, so its done call changes no count and frame 0
		// stays held.
		session.markEncoderFrameDone(7);
		assertEquals(-1, session.getDecoderNextFrame());
		session.markEncoderFrameDone(0);
		assertEquals(1, session.getDecoderNextFrame());
		// a second done for the same frame does not free a slot that is in use again
		decodeOne(session, 1);
		session.markEncoderFrameDone(0);
		assertEquals(-1, session.getDecoderNextFrame());
	}

	@Test
	public void frameOnlyPassedThroughFreesItsSlotAtOnce()
	{
		TranscoderSessionAudio session = new TranscoderSessionAudio();
		session.setDecoderTotalFrames(1);
		session.addPacket(aac(0));
		session.addPacket(aac(23));
		// every encoder passes through: decodePacket counts the frame sent and done together
		session.popPacket();
		session.incDecoderSentFrames();
		// markEncoderAllFramesDone replaces the per-encoder count, so the slot is free straight
		// after incDecoderSentFrames and frame 1 is offered while a packet still waits.
		session.markEncoderAllFramesDone();
		assertEquals(1, session.getDecoderNextFrame());
		assertTrue(session.isDecoderWorkWaiting());
		// Once the last packet is popped, a free slot alone is not work: isDecoderWorkWaiting
		// needs both a free slot and a queued packet.
		session.popPacket();
		assertFalse(session.isDecoderWorkWaiting());
	}
}
