package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.stream.IMediaStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The decoder of a SHOUTcast source: the response header, then MP3 frames found from a sync point.
 */
public class ShoutCastDecoderTest
{
	// MPEG-1 layer III, 128 kbit/s, 44100 Hz: 417 byte frames
	private static final byte[] MPEG1_L3 = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x40};
	// MPEG-2 layer III, 64 kbit/s, 22050 Hz, mono: 208 byte frames
	private static final byte[] MPEG2_L3_MONO = {(byte)0xff, (byte)0xf3, (byte)0x80, (byte)0xc0};

	// a response as a source sends it: the header, then audio joined mid-frame, whose tail holds a lone
	// sync word before the first whole frame
	private static byte[] response()
	{
		byte[] header = "ICY 200 OK\r\nicy-name: test\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		byte[] audio = new byte[77 + 30 * 417];
		System.arraycopy(MPEG2_L3_MONO, 0, audio, 20, 4);
		for (int pos = 77; pos + 417 <= audio.length; pos += 417)
			System.arraycopy(MPEG1_L3, 0, audio, pos, 4);
		byte[] data = new byte[header.length + audio.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(audio, 0, data, header.length, audio.length);
		return data;
	}

	// a frame receiver that notes each MP3 frame's rate and channels
	private static IShoutCastFrameReceiver framesInto(final List<String> frames)
	{
		return new IShoutCastFrameReceiver()
		{
			public void onMetaData(Map<String, String> metaData)
			{
			}

			public void onHeaderData(Map<String, String> headerData)
			{
			}

			public void onCodecConfigAAC(AACFrame codecConfig, byte[] frame, long timestamp)
			{
			}

			public void onFrameAAC(AACFrame frameInfo, byte[] encodedData, long offset)
			{
			}

			public void onFrameMP3(int samplesPerSecond, int samplesPerFrame, int channels, byte[] frameHeader, byte[] streamHeader, byte[] encodedData)
			{
				frames.add(samplesPerSecond + "/" + channels);
			}

			public void onTrim()
			{
			}
		};
	}

	// a decoder reset for the next connection reads that connection's response as it read the first one: header
	// first, then a fresh sync, so the same frames come out
	@Test
	public void resetDecoderReadsTheNextResponseFromItsHeader()
	{
		final List<String> frames = new ArrayList<String>();
		IShoutCastFrameReceiver frameReceiver = framesInto(frames);
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setStream((IMediaStream)LiveStreamPacketizerCupertinoTest.stub(IMediaStream.class, Map.of("getName", "radio")));
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, frameReceiver);

		byte[] data = response();
		decoder.addData(data, 0, data.length);
		List<String> first = new ArrayList<String>(frames);
		assertEquals(29, first.size());
		assertEquals("44100/2", first.get(0));

		frames.clear();
		decoder.reset();
		decoder.addData(data, 0, data.length);
		assertEquals(first, frames);
	}

	// a long stream with a bad frame now and then, each one followed by good frames: every glitch is only a glitch
	// and none forces the receiver to reset its connection
	@Test
	public void isolatedBadFramesForceNoReset()
	{
		final List<String> frames = new ArrayList<String>();
		IShoutCastFrameReceiver frameReceiver = framesInto(frames);
		final IApplicationInstance instance = LiveStreamPacketizerCupertinoTest.appInstance();
		final int[] resets = new int[1];
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public IApplicationInstance getAppInstance()
			{
				return instance;
			}

			public void forceReset()
			{
				resets[0]++;
			}
		};
		receiver.setStream((IMediaStream)LiveStreamPacketizerCupertinoTest.stub(IMediaStream.class, Map.of("getName", "radio")));
		ShoutCastDecoder decoder = new ShoutCastDecoder(receiver, frameReceiver);

		// 40 good frames, then eight times a frame whose header gives no size (free format) and 40 good frames
		byte[] header = "ICY 200 OK\r\nicy-name: test\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		byte[] audio = new byte[(40 + 8 * 41) * 417];
		for (int i = 0; i * 417 < audio.length; i++)
			System.arraycopy(i >= 40 && (i - 40) % 41 == 0 ? new byte[] {(byte)0xff, (byte)0xfb, 0x00, 0x40} : MPEG1_L3, 0, audio, i * 417, 4);
		decoder.addData(header, 0, header.length);
		for (int pos = 0; pos < audio.length; pos += 1000)
			decoder.addData(audio, pos, Math.min(1000, audio.length - pos));

		assertEquals(0, resets[0]);
		assertTrue(frames.size() > 8 * 30);
	}
}
