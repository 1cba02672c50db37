/*
 * Checks the AAC helpers against hand-built bitstreams. One builder packs a 7-byte ADTS header
 * from profile, sample rate index, channels, frame length, CRC flag and raw block count; the other
 * turns a string of 0s and 1s into bytes. The tests decode AudioSpecificConfig variants, write one
 * back, and build a WAVEFORMATEX. They also read ADTS headers and find the first true frame in a
 * stream joined mid-frame.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;

public class AACUtilsTest
{
	// an ADTS header (MPEG-4, no private bits) for a frame of frameLen bytes
	private static byte[] adts(int profile, int rateIndex, int channels, int frameLen, boolean crc, int rawBlocks)
	{
		// Packs the 12-bit sync word, layer 0 and the protection-absent bit (clear when crc is
		// set). Then come profile minus 1, the rate index and 3 channel bits split across two
		// bytes, the 13-bit frame length, all-ones buffer fullness and raw blocks minus 1. For
		// frameLen 371 the length adds 0 to byte 3, then gives 0x2E and 0x7F.
		return new byte[]{
			(byte)0xff,
			(byte)(0xf0 | (crc ? 0 : 1)),
			(byte)(((profile - 1) << 6) | (rateIndex << 2) | (channels >> 2)),
			(byte)(((channels & 3) << 6) | (frameLen >> 11)),
			(byte)(frameLen >> 3),
			(byte)(((frameLen & 7) << 5) | 0x1f),
			(byte)(0xfc | (rawBlocks - 1))};
	}

	private static byte[] bits(String s)
	{
		// Spaces only group fields. The string is padded with 0 bits to whole bytes, so 11 bits
		// become 2 bytes.
		s = s.replace(" ", "");
		while (s.length() % 8 != 0)
			s += "0";
		byte[] b = new byte[s.length() / 8];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 8, i * 8 + 8), 2);
		return b;
	}

	// job: an MP4 recording sets its audio track's sample rate and channels from the stream's AAC config
	@Test
	public void recordingTrackTakesAudioFormatFromConfig()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		config.setAACCodecConfig(new byte[]{0x11, (byte)0x88});	// AAC LC, 48000 Hz, mono
		assertEquals(48000, config.getAudioSampleRate());
		assertEquals(1, config.getAudioChannelCount());
	}

	// AudioSpecificConfig rules: escaped sample rate, 960 sample frames, escaped object type, explicit SBR;
	// and a config written back from what was read gives the same bytes
	@Test
	public void decodesAudioSpecificConfigEscapes()
	{
		// Object type 2, then rate index 15, which escapes to a 24-bit rate of 0x0055F0 = 22000.
		// Channel config 1 follows, then a set frame-length flag giving 960 samples.
		AACFrame f = AACUtils.decodeAACCodecConfig(bits("00010 1111 000000000101010111110000 0001 1"), 0);
		assertEquals(2, f.getProfileObjectType());
		assertEquals(22000, f.getSampleRate());
		assertEquals(1, f.getChannels());
		assertEquals(960, f.getSampleCount());

		// Object type 31 escapes to 32 plus the next 6 bits, 10, giving 42. Rate index 4 is 44100
		// Hz.
		f = AACUtils.decodeAACCodecConfig(bits("11111 001010 0100 0010"), 0);
		assertEquals(42, f.getProfileObjectType());
		assertEquals(44100, f.getSampleRate());
		assertEquals(2, f.getChannels());

		// Object type 5 with core rate index 6 and channel config 2 is followed by extension rate
		// index 3 and core object type 2. The frame keeps type 5 and 1024 samples.
		f = AACUtils.decodeAACCodecConfig(bits("00101 0110 0010 0011 00010"), 0);
		assertEquals(5, f.getProfileObjectType());
		assertEquals(2, f.getChannels());
		assertEquals(1024, f.getSampleCount());

		byte[] lc = {0x12, 0x10};
		// 0x12 0x10 reads as type 2, rate index 4 and channel config 2. Encoding at offset 1
		// writes those same two bytes behind the leading 0.
		f = AACUtils.decodeAACCodecConfig(lc, 0);
		byte[] out = new byte[3];
		AACUtils.encodeAACCodecConfig(f, out, 1);
		assertArrayEquals(new byte[]{0, 0x12, 0x10}, out);
		f.setSampleCount(960);
		// At offset 0, a count of 960 sets the frame-length flag, bit 0x04 of the second byte, so
		// 0x10 becomes 0x14.
		AACUtils.encodeAACCodecConfig(f, out, 0);
		assertEquals(0x14, out[1]);

		// the WAVEFORMATEX of the fragmented streamers: little endian, the config bytes after it
		byte[] wfx = AACUtils.codecConfigToWaveFormatEX(new byte[]{0, 0, 0x12, 0x10}, 2, 2);
		// 18 header bytes plus the 2 config bytes make 20. 44100 = 0xAC44 is stored low byte first
		// at offset 4, the extra size 2 at 16, and the config taken from index 2 of the input
		// starts at 18.
		assertEquals(20, wfx.length);
		assertEquals(0x44, wfx[4] & 0xff);
		assertEquals(0xac, wfx[5] & 0xff);
		assertEquals(2, wfx[16]);
		assertEquals(0x12, wfx[18]);
	}

	// ADTS rules: header fields (CRC flag, several raw blocks), a layer other than 0 is no header, and a stream
	// joined at any point starts at the first header that a second one with the same parameters follows
	@Test
	public void readsADTSAndFindsFirstFrame()
	{
		// Rate index 3 is 48000 Hz. Two raw blocks of 1024 samples give 2048, and with crc the
		// error bits are present.
		AACFrame f = AACUtils.decodeFrame(adts(2, 3, 2, 371, true, 2), 0);
		assertEquals(2, f.getProfileObjectType());
		assertEquals(48000, f.getSampleRate());
		assertEquals(2, f.getChannels());
		assertEquals(371, f.getSize());
		assertEquals(2048, f.getSampleCount());
		assertFalse(f.isErrorBitsAbsent());
		byte[] layer1 = adts(2, 3, 2, 371, false, 1);
		// Sets the layer bits to 01, which the decoder must reject.
		layer1[1] |= 0x02;
		assertNull(AACUtils.decodeFrame(layer1, 0));
		// Rate index 13 maps to no rate, so no frame is decoded.
		assertNull(AACUtils.decodeFrame(adts(2, 13, 2, 100, false, 1), 0));

		byte[] stream = new byte[200];
		// The fake header at 5 claims 20 bytes, but nothing matching follows at 25. The real
		// headers at 40 and 90 each have a match 50 bytes on, so 40 is the first frame.
		byte[] fake = adts(2, 4, 1, 20, false, 1);	// a false sync in the middle of a frame
		System.arraycopy(fake, 0, stream, 5, 7);
		for (int pos = 40; pos + 50 <= stream.length; pos += 50)
			System.arraycopy(adts(2, 3, 2, 50, false, 1), 0, stream, pos, 7);
		assertEquals(40, AACUtils.decodeFirstChunkAACP(stream, 0, stream.length));
		// The header at 90 has rate index 3 and 2 channels, so only those parameters match.
		assertTrue(AACUtils.compareFrameParams(stream, 90, 3, 2));
		assertFalse(AACUtils.compareFrameParams(stream, 90, 4, 2));
	}
}
