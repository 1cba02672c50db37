/*
 * Follows TranscoderSessionVideo through the two handoffs the decode worker relies on. First, a
 * decode ring slot stays busy from the moment its frame is sent to the scaler until
 * incDecoderCurrentFrame moves it on. A packet handed to the native decoder but not yet turned
 * into a frame still counts as pending work, through setPacketInProcess. Second, encoder frame
 * sizes are matched by value, so encoders asking for identical output share one buffer.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

/** The video decode ring and encoder buffers as TranscoderWorkerVideoDecoder, the scaler and the encoders work them. */
public class TranscoderSessionVideoTest
{
	static TranscoderAMFPacketHolder avc(boolean key)
	{
		AMFPacket packet = new AMFPacket(9, 0, 9);
		// Key and non-key packets differ only in the first byte.
		packet.setDataBuffer(new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 1});
		return new TranscoderAMFPacketHolder(packet);
	}

	@Test
	public void decodedFrameSlotIsFreeOnceTheScalerHasMovedItOn()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		session.setDecoderTotalFrames(1);
		session.addPacket(avc(true));

		// the decoder takes the packet and hands it to the native decoder, which has not given a frame yet
		assertEquals(0, session.getDecoderNextFrame());
		session.popPacket();
		// Set right after popPacket, so the gap between popping a packet and a frame coming out is
		// not mistaken for an idle decoder.
		session.setPacketInProcess(true);
		// nothing queued, but the packet in the decoder still has work
		assertTrue(session.isDecoderWorkWaiting());

		// a frame came out: sent to the scaler, the ring is full
		session.setPacketInProcess(false);
		session.incDecoderSentFrames();
		session.addPacket(avc(false));
		assertEquals(-1, session.getDecoderNextFrame());
		// No work is waiting although a packet is queued, because no slot can take it.
		assertFalse(session.isDecoderWorkWaiting());

		// the scaler transferred it to the encoders' buffers
		session.incDecoderCurrentFrame();
		// The next frame is 1, one past the freed frame 0, since frame numbers keep rising past
		// the ring size of 1.
		assertEquals(1, session.getDecoderNextFrame());
		assertTrue(session.isDecoderWorkWaiting());
	}

	@Test
	public void encodersOfTheSameFrameSizeShareOneBuffer()
	{
		TranscoderSessionVideo session = new TranscoderSessionVideo();
		// each encoder builds its own frame size from its destination (TranscoderWorkerVideoEncoder.init)
		TranscoderVideoFrameSize a = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize b = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize cropped = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[] {8, 8, 0, 0}, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize other = new TranscoderVideoFrameSize(320, 180, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12);
		session.addEncoderFrameSize(a);
		session.addEncoderFrameSize(b);
		session.addEncoderFrameSize(cropped);
		session.addEncoderFrameSize(other);

		// Four sizes are added and three are held: a and b match in every field and collapse into
		// one entry, while the cropped size and the smaller size each keep their own.
		assertEquals(3, session.getEncoderFrameSizes().size());
		// Looking up an equal object returns the same holder, so a and b write into one shared
		// buffer.
		assertSame(session.getEncoderFrameSize(a), session.getEncoderFrameSize(b));
		assertFalse(session.getEncoderFrameSize(a) == session.getEncoderFrameSize(cropped));
		// Pixel format takes part in the match too: NV12 with everything else equal finds nothing.
		assertNull(session.getEncoderFrameSize(new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_NV12)));
	}
}
