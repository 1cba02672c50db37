/*
 * Tests the H.264 helpers on bitstreams built here: Bits writes SPS fields and wraps them as an
 * escaped NAL unit, spsHigh1080 and pps give parameter sets, and avccPacket packs them into a
 * decoder configuration record behind five header bytes. The tests run these through SPS and avcC
 * decoding, avcC splitting, NAL unit delimiting, start code to length conversion, frame typing and
 * the rebuilding of an avcC from in-band parameter sets, so each expected value can be traced to
 * the field that wrote it.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class H264UtilsTest
{
	// writes the bits of a sequence parameter set
	private static class Bits
	{
		/**
		 * One character per bit, most significant first, until nal() packs them into bytes.
		 */
		private final StringBuilder bits = new StringBuilder();

		Bits u(int n, long v)
		{
			for (int i = n - 1; i >= 0; i--)
				bits.append(((v >> i) & 1) == 1 ? '1' : '0');
			return this;
		}

		Bits ue(long v)
		{
			// For v = 4, v + 1 is 101 with 3 bits, so two zeros then 101 are written, giving
			// 00101; ue(0) is the single bit 1, since u(0, 0) writes nothing.
			int len = 64 - Long.numberOfLeadingZeros(v + 1);
			return u(len - 1, 0).u(len, v + 1);
		}

		Bits se(long v)
		{
			// Positives take odd codes and zero or negatives even ones: 5 becomes ue(9) and -3
			// becomes ue(6).
			return ue(v > 0 ? 2 * v - 1 : -2 * v);
		}

		// NAL unit: header byte, then the RBSP (stop bit, byte aligned) with emulation prevention bytes
		byte[] nal(int header)
		{
			// The stop bit and padding go into the same builder as the fields, so nal() is called
			// once, after every field.
			u(1, 1);
			while (bits.length() % 8 != 0)
				bits.append('0');
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(header);
			int zeros = 0;
			for (int i = 0; i < bits.length(); i += 8)
			{
				int b = Integer.parseInt(bits.substring(i, i + 8), 2);
				// Two zero bytes followed by a byte of 0 to 3 would mimic a start code prefix, so
				// a 3 goes in between and the run restarts: 00 00 00 comes out as 00 00 03 00.
				if (zeros >= 2 && b <= 3)
				{
					out.write(3);
					zeros = 0;
				}
				zeros = b == 0 ? zeros + 1 : 0;
				out.write(b);
			}
			return out.toByteArray();
		}
	}

	// High profile 1920x1080 (68 macroblock rows cropped by 8 lines), VUI timing for 25 frames a second
	private static byte[] spsHigh1080()
	{
		// The chroma format and bit depth fields on the next line are present only because profile
		// 100 is a High profile.
		Bits b = new Bits().u(8, 100).u(8, 0).u(8, 40).ue(0);
		b.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);	// 4:2:0, 8 bit, no scaling matrices
		b.ue(0).ue(0).ue(4);	// frame num, POC type 0, POC lsb
		b.ue(4).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1);	// refs, gaps, 120x68 MBs, frame only, direct 8x8
		// 68 rows of 16 give 1088 lines; 4 units of 2 lines off the bottom leave 1080.
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);	// cropping: bottom 4 (x2 lines)
		b.u(1, 1).u(1, 0).u(1, 0).u(1, 0).u(1, 0);	// VUI: no aspect, overscan, signal type, chroma loc
		// Expected frame rate is time_scale / (2 × num_units_in_tick) = 50 / 2 = 25.
		b.u(1, 1).u(32, 1).u(32, 50).u(1, 1);	// timing: 1/50 tick, fixed rate
		b.u(1, 0).u(1, 0).u(1, 0).u(1, 0);
		return b.nal(0x67);
	}

	private static byte[] pps()
	{
		return new byte[]{0x68, (byte)0xce, 0x3c, (byte)0x80};
	}

	// avcC as it comes in a video codec config packet: 5 byte FLV video header, then the record
	private static byte[] avccPacket(int nalLengthSize, byte[][] spss, byte[][] ppss)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x17);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		// Version 1, then the profile, compatibility and level bytes copied from bytes 1 to 3 of
		// the first SPS, just after its NAL header byte.
		out.write(1);
		out.write(spss[0][1]);
		out.write(spss[0][2]);
		out.write(spss[0][3]);
		// Length size minus one goes in the low two bits under six set reserved bits, and the SPS
		// count in the low five bits of the next byte.
		out.write(0xfc | (nalLengthSize - 1));
		out.write(0xe0 | spss.length);
		for (byte[] s : spss)
		{
			// write(int) keeps only the low eight bits, so these two calls give a 16 bit big
			// endian length.
			out.write(s.length >> 8);
			out.write(s.length);
			out.write(s, 0, s.length);
		}
		out.write(ppss.length);
		for (byte[] p : ppss)
		{
			out.write(p.length >> 8);
			out.write(p.length);
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	// job: an MP4 recording takes its video track's frame size from the stream's avcC
	@Test
	public void recordingTrackTakesFrameSizeFromAVCC()
	{
		byte[] packet = avccPacket(4, new byte[][]{spsHigh1080()}, new byte[][]{pps()});
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		// The writer config takes the bare record, while decodeAVCC below gets the whole packet
		// and offset 5.
		config.setH264CodecConfig(Arrays.copyOfRange(packet, 5, packet.length));
		assertEquals(1920, config.getVideoWidth());
		assertEquals(1080, config.getVideoHeight());

		H264CodecConfigInfo info = H264Utils.decodeAVCC(packet, 5);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(25.0, info.frameRate, 0.0001);
	}

	// SPS rules: POC type 1 fields, field coding (height doubles), an extended sample aspect ratio that widens
	// the display, and emulation prevention bytes that must be dropped before the bits are read
	@Test
	public void decodesInterlacedSPSWithEscapes()
	{
		Bits b = new Bits().u(8, 77).u(8, 0).u(8, 30).ue(0);
		// se(8388608) is ue(16777215): 24 zeros, a 1 and 24 more zeros, which leaves whole zero
		// bytes for nal() to escape.
		b.ue(0).ue(1).u(1, 0).se(8388608).se(-3).ue(1).se(5);	// POC type 1, a large offset (escaped zeros)
		// frame_mbs_only is 0, so mb_adaptive_frame_field_flag follows and the height doubles: 18
		// × 16 × 2 = 576, while the width is 44 × 16 = 704.
		b.ue(2).u(1, 0).ue(43).ue(17).u(1, 0).u(1, 1).u(1, 1).u(1, 0);	// 44x18 MBs in field pairs
		// Aspect ratio 255 carries its own sar_width 4 and sar_height 3 in 16 bit fields; 704 × 4
		// / 3 = 938.67 is expected as display width 939.
		b.u(1, 1).u(1, 1).u(8, 255).u(16, 4).u(16, 3).u(1, 0).u(1, 0).u(1, 0).u(1, 0);
		byte[] sps = b.nal(0x67);
		boolean escaped = false;
		for (int i = 2; i < sps.length; i++)
			escaped |= sps[i - 2] == 0 && sps[i - 1] == 0 && sps[i] == 3;
		assertTrue(escaped);

		H264CodecConfigInfo info = H264Utils.decodeSPS(sps, 0, sps.length);
		assertEquals(704, info.width);
		assertEquals(576, info.height);
		assertEquals(939, info.displayWidth);
		assertEquals(576, info.displayHeight);

		// Six bytes end inside the fields, and the decoder must return null rather than throw.
		assertNull(H264Utils.decodeSPS(Arrays.copyOf(sps, 6), 0, 6));
	}

	// avcC rules: the NAL length size, first SPS kept, every PPS; a key frame without its own SPS gets the parameter
	// sets first when turned into start code delimited NAL units (as the fragmented streamers do)
	@Test
	public void splitsAVCCAndDelimitsKeyFrames()
	{
		byte[] sps1 = spsHigh1080();
		byte[] sps2 = {0x67, 66, 0, 30, (byte)0xf4};
		byte[] pps2 = {0x68, 0x01};
		byte[] packet = avccPacket(2, new byte[][]{sps1, sps2}, new byte[][]{pps(), pps2});
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(packet, 5, packet.length - 5);
		assertEquals(2, parts.nalLengthSize);
		assertArrayEquals(sps1, parts.sps);
		assertEquals(2, parts.ppss.size());
		assertArrayEquals(pps2, parts.ppss.get(1));
		// 100 is 0x64 and 40 is 0x28, with the zero constraint byte between them.
		assertEquals("64" + "00" + "28", parts.getProfileLevelIdStr());
		assertNull(H264Utils.breakApartAVCC(new byte[]{0, 0, 0, 0, 0, 0, 0}, 0, 7));

		// Five header bytes, then lengths of the record's two bytes: 3 before the IDR slice and 2
		// before the last NAL unit.
		byte[] frame = {0x17, 1, 0, 0, 0, 0x00, 0x03, 0x65, (byte)0x88, (byte)0x84, 0x00, 0x02, 0x06, 0x05};
		RTPPacketFragmentList fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 5, frame.length - 5, 1, parts);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		byte[][] nals = {sps1, pps(), pps2, {0x65, (byte)0x88, (byte)0x84}, {0x06, 0x05}};
		for (byte[] nal : nals)
		{
			expected.write(0);
			expected.write(0);
			expected.write(0);
			expected.write(1);
			expected.write(nal, 0, nal.length);
		}
		// Every NAL unit, parameter sets included, gets a four byte start code, whatever the
		// record's length size.
		assertArrayEquals(expected.toByteArray(), fragments.toByteArray());

		// an inter frame gets no parameter sets: its two NAL units and their start codes only
		assertEquals(13, H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 5, frame.length - 5, 2, parts).size());
	}

	// frames from RTP or an encoder: start codes and length prefixes mixed are made all length prefixed, and the
	// frame type follows the slices (IDR key, referenced inter, unreferenced disposable)
	@Test
	public void normalizesNALFramingAndFindsFrameType()
	{
		// Each start code becomes a four byte length and the existing length of 3 stays, so 18
		// bytes become 19.
		byte[] mixed = {0, 0, 0, 1, 0x09, (byte)0xf0, 0, 0, 0, 3, 0x65, 0x11, 0x22, 0, 0, 1, 0x06, 0x07};
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 0, mixed.length, 4);
		byte[] expected = {0, 0, 0, 2, 0x09, (byte)0xf0, 0, 0, 0, 3, 0x65, 0x11, 0x22, 0, 0, 0, 2, 0x06, 0x07};
		assertArrayEquals(expected, fixed);
		// 0x65 has nal_unit_type 5 (IDR) in its low five bits, hence key frame type 1.
		assertEquals(1, H264Utils.extractFrameType(fixed, 0, fixed.length));

		// start coded parameter sets, then a slice whose 4 byte length (512) holds no start code
		byte[] slice = new byte[512];
		Arrays.fill(slice, (byte)0x11);
		slice[0] = 0x65;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The last four bytes, 00 00 02 00, are the slice's length of 512; their third byte of 2
		// keeps them from counting as a start code.
		frame.write(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, (byte)0xce, 0, 0, 2, 0}, 0, 15);
		frame.write(slice, 0, slice.length);
		ByteArrayOutputStream expectedFrame = new ByteArrayOutputStream();
		expectedFrame.write(new byte[]{0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 2, 0x68, (byte)0xce, 0, 0, 2, 0}, 0, 16);
		expectedFrame.write(slice, 0, slice.length);
		byte[] mixedLong = frame.toByteArray();
		// 15 + 512 bytes become 16 + 512: only the three byte start code grows.
		assertArrayEquals(expectedFrame.toByteArray(), H264Utils.fixH264VideoNALLenStartcodeMix(mixedLong, 0, mixedLong.length, 4));

		byte[] inter = {0, 0, 0, 2, 0x41, 0x11};
		assertArrayEquals(inter, H264Utils.fixH264VideoNALLenStartcodeMix(inter, 0, inter.length, 4));
		// 0x41 and 0x01 are both non-IDR slices; nal_ref_idc is nonzero in the first (inter, 2)
		// and zero in the second (disposable, 3).
		assertEquals(2, H264Utils.extractFrameType(inter, 0, inter.length));
		assertEquals(3, H264Utils.extractFrameType(new byte[]{0, 0, 0, 2, 0x01, 0x11}, 0, 6));
	}

	// parameter sets found in a start code delimited frame become an avcC that decodes back to the same SPS
	@Test
	public void buildsAVCCFromInBandParameterSets()
	{
		byte[] sps = spsHigh1080();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// A four byte start code before the SPS and three byte ones after it, so both delimiter
		// lengths are parsed.
		frame.write(new byte[]{0, 0, 0, 1}, 0, 4);
		frame.write(sps, 0, sps.length);
		frame.write(new byte[]{0, 0, 1}, 0, 3);
		frame.write(pps(), 0, 4);
		frame.write(new byte[]{0, 0, 1, 0x65, 0x44}, 0, 5);
		byte[] buf = frame.toByteArray();

		RTPPacketCodecConfigInfo config = H264Utils.extractCodecConfigFromFrame(buf, 0, buf.length);
		assertArrayEquals(sps, config.sps);
		assertArrayEquals(pps(), config.ppss.get(0));

		byte[] avcc = H264Utils.codecConfigInfoToAVCC(config);
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertEquals(4, parts.nalLengthSize);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1080, H264Utils.decodeAVCC(avcc).height);
	}
}
