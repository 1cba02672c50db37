/*
 * Holds the fixtures the other depacketizer tests import (a Sink stream that records each written
 * packet and its timecode, a track factory, RTP and sender report builders, byte helpers) and
 * tests the H.264 depacketizer with them. Timecodes are milliseconds counted from the sender
 * report: timestamp t at timescale s maps to 10000 + (t - 90000) * 1000 / s, so 93000 at 90 kHz
 * gives 10033. Where anything is written, the packet before the first frame end is skipped and the
 * frames at the last two timestamps sent are not yet written.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

// RTP in: H.264 (RFC 3984) packets become FLV video packets on the publishing stream.
public class RTPDePacketizerRFC3984H264Test
{
	static final long SSRC = 0x11223344L;
	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0x95, (byte)0xa8, 0x28};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};
	static final SocketAddress FROM = new InetSocketAddress("127.0.0.1", 5000);

	// the publishing stream: keeps each written packet (video or audio) with its timecode
	static class Sink extends MediaStream
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		List<Long> timecodes = new ArrayList<Long>();
		/**
		 * Holds the packet being assembled; it counts as complete once its size reaches the size
		 * the stream declared for it, so a packet fed in several pieces is recorded once.
		 */
		ByteArrayOutputStream current = null;

		public void startVideoPacket()
		{
			current = new ByteArrayOutputStream();
			// The timecode is taken when a packet starts, so timecodes and packets pair up by
			// index as long as every started packet is filled to its size.
			timecodes.add(getVideoTC());
		}

		public void addVideoData(byte[] b, int pos, int len)
		{
			current.write(b, pos, len);
			if (current.size() == getVideoSize())
				packets.add(current.toByteArray());
		}

		public void startAudioPacket()
		{
			current = new ByteArrayOutputStream();
			timecodes.add(getAudioTC());
		}

		public void addAudioData(byte[] b, int pos, int len)
		{
			current.write(b, pos, len);
			if (current.size() == getAudioSize())
				packets.add(current.toByteArray());
		}

		/**
		 * Left empty so calls to trim and publish have no effect on the recorder.
		 */
		public void trim()
		{
		}

		public void publish()
		{
		}
	}

	Sink sink;
	RTPTrack track;
	RTPDePacketizerRFC3984H264 depacketizer;

	// a track of a publishing stream that writes into sink
	static RTPTrack track(final Sink sink, int trackType, int timescale)
	{
		RTPStream rtpStream = new RTPStream(null, "stream1")
		{
			public IMediaStream getStream()
			{
				return sink;
			}

			public IApplicationInstance getAppInstance()
			{
				return null;
			}
		};
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		return track;
	}

	@Before
	public void setUp()
	{
		sink = new Sink();
		track = track(sink, 9, 90000);
		depacketizer = new RTPDePacketizerRFC3984H264();
		depacketizer.init(null, null);
		depacketizer.startup(track);
	}

	static byte[] rtp(int seq, long ts, boolean marker, long ssrc, byte[]... payloadParts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x80);
		// Marker bit over payload type 97; only the low byte of each int reaches the stream, so
		// seq 0x0102 goes out as 0x01 0x02.
		out.write((marker ? 0x80 : 0) | 97);
		out.write(seq >> 8);
		out.write(seq);
		for (int i = 3; i >= 0; i--)
			out.write((int)(ts >> (8 * i)));
		for (int i = 3; i >= 0; i--)
			out.write((int)(ssrc >> (8 * i)));
		for (byte[] part : payloadParts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * Each int keeps only its low 8 bits, so 0xff becomes -1 and 0x178 would become 0x78.
	 */
	static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte)values[i];
		return ret;
	}

	static byte[] len16(byte[] nal)
	{
		// Two-byte big-endian size as STAP-A uses it: the 7-byte SPS gives 0x00 0x07.
		return bytes(nal.length >> 8, nal.length & 0xff);
	}

	static byte[] len32(byte[] nal)
	{
		// Four-byte size as in the FLV output; the top two bytes are always zero, so it holds only
		// for NALs under 65536 bytes.
		return bytes(0, 0, nal.length >> 8, nal.length & 0xff);
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	// RTCP sender report: NTP time 10 s, RTP time 90000
	static void senderReport(IRTPDePacketizer depacketizer, RTPTrack track)
	{
		// Payload type 200 with length 6 words; the SSRC matches SSRC, 0x00015f90 is the 90000
		// timestamp, and the last 8 bytes are the packet and octet counts, left zero.
		byte[] sr = concat(bytes(0x80, 200, 0, 6), bytes(0x11, 0x22, 0x33, 0x44), bytes(0, 0, 0, 10, 0, 0, 0, 0), bytes(0, 1, 0x5f, 0x90), new byte[8]);
		depacketizer.handleRTCPPacket(FROM, track, sr, 0, sr.length);
	}

	void senderReport()
	{
		senderReport(depacketizer, track);
	}

	void send(byte[] packet)
	{
		depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);
	}

	@Test
	public void stapAAndFuAFramesBecomeFLVVideoPackets()
	{
		senderReport();
		send(rtp(1, 87000, true, SSRC, bytes(0x41, 1, 2)));	// before the first frame end: skipped
		// 0x78 is a STAP-A (type 24) aggregating SPS and PPS, each behind a 16-bit size.
		send(rtp(2, 90000, false, SSRC, bytes(0x78), len16(SPS), SPS, len16(PPS), PPS));
		// FU-A (type 28) start fragment of an IDR slice (type 5); 0x45 below ends it, and the
		// rebuilt NAL header 0x65 takes the indicator's NRI with type 5.
		send(rtp(3, 90000, false, SSRC, bytes(0x7c, 0x85, 0xa1, 0xa2, 0xa3)));
		send(rtp(4, 90000, true, SSRC, bytes(0x7c, 0x45, 0xb1, 0xb2)));
		send(rtp(5, 93000, true, SSRC, bytes(0x41, 0x9a, 0x01)));
		send(rtp(6, 96000, true, SSRC, bytes(0x41, 0x9a, 0x02)));
		send(rtp(7, 99000, true, SSRC, bytes(0x41, 0x9a, 0x03)));

		assertEquals(3, sink.packets.size());
		byte[] config = sink.packets.get(0);
		// The first packet is the AVC sequence header: 0x17, packet type 0, composition time 0,
		// configuration version 1, then profile, compatibility and level copied from SPS bytes 1
		// to 3.
		assertArrayEquals(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, SPS.length), Arrays.copyOf(config, 13));
		assertEquals(10000L, (long)sink.timecodes.get(0));

		byte[] idr = bytes(0x65, 0xa1, 0xa2, 0xa3, 0xb1, 0xb2);
		// The key frame repeats SPS and PPS before the IDR, each behind a four-byte size.
		assertArrayEquals(concat(bytes(0x17, 1, 0, 0, 0), len32(SPS), SPS, len32(PPS), PPS, len32(idr), idr), sink.packets.get(1));
		assertEquals(10000L, (long)sink.timecodes.get(1));
		// 0x27 marks an inter frame: packet type 1, composition time 0, then the single slice of
		// seq 5 behind its four-byte size.
		assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x9a, 0x01), sink.packets.get(2));
		assertEquals(10033L, (long)sink.timecodes.get(2));
	}

	@Test
	public void nothingIsWrittenBeforeASenderReport()
	{
		send(rtp(1, 87000, true, SSRC, bytes(0x41, 1, 2)));
		send(rtp(2, 90000, true, SSRC, bytes(0x78), len16(SPS), SPS, len16(PPS), PPS, bytes(0, 3, 0x65, 1, 2)));
		for (int i = 0; i < 3; i++)
			send(rtp(3 + i, 93000 + i * 3000, true, SSRC, bytes(0x41, 0x9a, i)));
		// Without a sender report none of these packets produce output.
		assertEquals(0, sink.packets.size());
	}

	@Test
	public void packetsOfAnotherSourceOrAfterALossAreDropped()
	{
		senderReport();
		send(rtp(1, 87000, true, SSRC, bytes(0x41, 1, 2)));
		send(rtp(2, 90000, true, SSRC, bytes(0x78), len16(SPS), SPS, len16(PPS), PPS, bytes(0, 3, 0x65, 1, 2)));
		send(rtp(3, 93000, true, 0x55667788L, bytes(0x41, 0x9a, 0x7f)));	// other SSRC
		// 0x81 starts a FU-A of a non-IDR slice; seq 3 is accepted here because the other source's
		// packet did not advance the sequence.
		send(rtp(3, 93000, false, SSRC, bytes(0x7c, 0x81, 0x9a, 0x01)));
		send(rtp(5, 93000, true, SSRC, bytes(0x7c, 0x41, 0x02)));		// seq 4 lost: dropped up to the next frame end
		send(rtp(6, 96000, true, SSRC, bytes(0x41, 0x9a, 0x03)));
		send(rtp(7, 99000, true, SSRC, bytes(0x41, 0x9a, 0x04)));
		send(rtp(8, 102000, true, SSRC, bytes(0x41, 0x9a, 0x05)));
		send(rtp(9, 105000, true, SSRC, bytes(0x41, 0x9a, 0x06)));

		assertEquals(3, sink.packets.size());
		assertArrayEquals(concat(bytes(0x17, 1, 0, 0, 0), len32(SPS), SPS, len32(PPS), PPS, bytes(0, 0, 0, 3, 0x65, 1, 2)), sink.packets.get(1));
		assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x9a, 0x04), sink.packets.get(2));
		// 99000 is 9000 ticks past 90000: 9000 * 1000 / 90000 = 100 ms. The frame at 96000 after
		// the loss is not written either.
		assertEquals(10100L, (long)sink.timecodes.get(2));
	}

	@Test
	public void headerExtensionAndPaddingAreNotPayload()
	{
		senderReport();
		send(rtp(1, 87000, true, SSRC, bytes(0x41, 1, 2)));
		byte[] first = rtp(2, 90000, true, SSRC, bytes(0xbe, 0xde, 0, 1, 9, 9, 9, 9), bytes(0x78), len16(SPS), SPS, len16(PPS), PPS, bytes(0, 2, 0x65, 7));
		// 0x90 sets the X bit: the extension 0xbede with length 1 word is followed by four bytes,
		// all skipped before the STAP-A.
		first[0] = (byte)0x90;	// extension bit
		send(first);
		byte[] padded = rtp(3, 93000, true, SSRC, bytes(0x41, 0x9a, 0x01), bytes(5, 5, 3));
		// 0xa0 sets the P bit: the last byte, 3, counts the padding bytes 5 5 3, which are cut off
		// the slice.
		padded[0] = (byte)0xa0;	// padding bit
		send(padded);
		send(rtp(4, 96000, true, SSRC, bytes(0x41, 0x9a, 0x02)));
		send(rtp(5, 99000, true, SSRC, bytes(0x41, 0x9a, 0x03)));

		assertEquals(3, sink.packets.size());
		assertArrayEquals(concat(bytes(0x17, 1, 0, 0, 0), len32(SPS), SPS, len32(PPS), PPS, bytes(0, 0, 0, 2, 0x65, 7)), sink.packets.get(1));
		assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x9a, 0x01), sink.packets.get(2));
	}
}
