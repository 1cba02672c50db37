/*
 * Drives the H.264 packetizer with hand-built FLV video packets on an interleaved track, then
 * splits the bytes it writes into RTSP interleaved frames to check the RTP and RTCP layout. setUp
 * links a track to a stream and a session, and obtains the packetizer through RTPPacketizerItem.
 * The helpers build FLV payloads (flvVideo, nal) and take the output apart again (frames, int32,
 * seq). Each test starts with a fresh packetizer, so its first handleAMFPacket call also emits a
 * sender report. The packetizer's sequence state carries over between calls within one test.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

// RTP out: FLV H.264 packets become RFC 3984 RTP packets (interleaved on the RTSP connection), with RTCP sender reports.
public class RTPPacketizerRFC3984H264Test
{
	WMSProperties rtpProperties = new WMSProperties();
	IApplicationInstance appInstance;
	RTPTrack track;
	IRTPPacketizer packetizer;
	ByteArrayOutputStream out;

	@Before
	public void setUp()
	{
		// an application instance that answers only its RTP properties
		appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class},
				(proxy, method, args) -> method.getName().equals("getRTPProperties") ? rtpProperties : null);
		RTPSession session = new RTPSession("session1");
		RTPStream rtpStream = new RTPStream(null, "stream1");
		rtpStream.setSession(session);
		track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		// A distinctive SSRC, so the tests can find it in both the RTP header and the sender
		// report.
		track.setSSRC(0x0a0b0c0dL);
		track.setInterleaved(true);
		// On an interleaved track the out port numbers act as channel numbers: the tests expect
		// RTP on channel 2 and RTCP on channel 3.
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		out = new ByteArrayOutputStream();
		packetizer = new RTPPacketizerItem(RTPPacketizerRFC3984H264.class.getName()).getInstance(appInstance, session);
	}

	/**
	 * Builds an FLV AVC video body: the frame type in the high nibble with codec id 7, packet type
	 * 1 (NAL units), a 24-bit composition time, then each NAL unit behind a four-byte big-endian
	 * length. Only the low two length bytes are filled, so each NAL unit must stay under 65536
	 * bytes.
	 */
	static AMFPacket flvVideo(int frameType, int cts, byte[]... nals)
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write((frameType << 4) | 7);
		data.write(1);
		data.write(cts >> 16);
		data.write(cts >> 8);
		data.write(cts);
		for (byte[] nal : nals)
		{
			data.write(new byte[] {0, 0, (byte)(nal.length >> 8), (byte)nal.length}, 0, 4);
			data.write(nal, 0, nal.length);
		}
		AMFPacket packet = new AMFPacket(9, 1, data.size());
		packet.addData(data.toByteArray(), 0, data.size());
		return packet;
	}

	/**
	 * A NAL unit of len bytes whose first byte is the given header (for example 0x65, an IDR
	 * slice) and whose body follows a fixed pattern, so reassembled copies can be compared byte
	 * for byte.
	 */
	static byte[] nal(int header, int len)
	{
		byte[] nal = new byte[len];
		nal[0] = (byte)header;
		for (int i = 1; i < len; i++)
			nal[i] = (byte)(i * 7);
		return nal;
	}

	// interleaved frames: {channel, payload...}
	List<byte[]> frames()
	{
		List<byte[]> frames = new ArrayList<byte[]>();
		byte[] buf = out.toByteArray();
		int pos = 0;
		// Each frame is '$', a channel byte and a 16-bit big-endian length; for example, the
		// header 24 02 00 1e yields a 31-byte entry holding channel 2 and then 30 payload bytes.
		while (pos + 4 <= buf.length)
		{
			assertEquals('$', buf[pos]);
			int len = ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
			byte[] frame = new byte[len + 1];
			frame[0] = buf[pos + 1];
			System.arraycopy(buf, pos + 4, frame, 1, len);
			frames.add(frame);
			pos += 4 + len;
		}
		// Leftover bytes that do not form a whole frame fail here.
		assertEquals(buf.length, pos);
		return frames;
	}

	/**
	 * Reads four big-endian bytes as an unsigned value; the long cast on the top byte keeps values
	 * at or above 2^31, such as NTP seconds, from turning negative.
	 */
	static long int32(byte[] b, int pos)
	{
		return ((long)(b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	/**
	 * The RTP sequence number is in bytes 2 and 3 of the RTP header, which sit one byte further
	 * into a frame because of its channel byte.
	 */
	static int seq(byte[] frame)
	{
		return ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
	}

	@Test
	public void smallNALUnitsOfAFrameGoInOneSTAPAPacket()
	{
		byte[] sei = nal(0x06, 5), idrA = nal(0x65, 40), idrB = nal(0x65, 30);
		// The 1000 ms timestamp plus the 2 ms composition time gives RTP timestamp 1002 × 90 =
		// 90180 at the 90 kHz timescale; sent counts both the report and the RTP packet.
		int sent = packetizer.handleAMFPacket(out, null, track, flvVideo(1, 2, sei, idrA, idrB), 1000);

		List<byte[]> frames = frames();
		assertEquals(2, frames.size());
		assertEquals(2, sent);
		assertEquals(3, frames.get(0)[0]);		// RTCP sender report first
		byte[] rtp = frames.get(1);
		assertEquals(2, rtp[0]);
		// Version 2, with no padding, extension or CSRCs.
		assertEquals((byte)0x80, rtp[1]);
		assertEquals((byte)(0x80 | 97), rtp[2]);	// marker, payload type 97
		assertEquals(1002L * 90, int32(rtp, 5));
		assertEquals(0x0a0b0c0dL, int32(rtp, 9));
		// The expected STAP-A payload: type 24, then each NAL unit behind a two-byte size. The 5,
		// 40 and 30 byte units fit in one packet, which carries the marker because it ends the
		// frame.
		ByteArrayOutputStream stap = new ByteArrayOutputStream();
		stap.write(24);
		for (byte[] nal : new byte[][] {sei, idrA, idrB})
		{
			stap.write(0);
			stap.write(nal.length);
			stap.write(nal, 0, nal.length);
		}
		// Offset 13 skips the channel byte and the 12-byte RTP header.
		assertArrayEquals(stap.toByteArray(), Arrays.copyOfRange(rtp, 13, rtp.length));
		// The next sequence number is one past that of the last packet written.
		assertEquals(seq(rtp) + 1, packetizer.getNextSequence());
	}

	@Test
	public void aLargeNALUnitIsSplitIntoFUAPackets()
	{
		// A first frame at 1000 ms sends the initial sender report, and the reset removes it from
		// the output being checked.
		packetizer.handleAMFPacket(out, null, track, flvVideo(2, 0, nal(0x41, 20)), 1000);
		out.reset();
		// 3000 bytes do not fit in one packet. The header byte travels in the FU bytes, leaving
		// 2999 bytes. Each packet carries at most 1360 payload bytes, and two of them are FU
		// bytes, so each fragment holds 1358 bytes and three fragments are needed.
		byte[] big = nal(0x65, 3000);
		packetizer.handleAMFPacket(out, null, track, flvVideo(1, 0, big), 1040);

		List<byte[]> frames = frames();		// no second sender report within the interval
		assertEquals(3, frames.size());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		joined.write(big[0]);
		int firstSeq = seq(frames.get(0));
		for (int i = 0; i < 3; i++)
		{
			byte[] rtp = frames.get(i);
			assertEquals(2, rtp[0]);
			assertTrue(rtp.length - 1 <= 12 + 1360);
			// Only the last fragment carries the marker bit.
			assertEquals(i == 2, (rtp[2] & 0x80) != 0);
			assertEquals((firstSeq + i) & 0xffff, seq(rtp));
			assertEquals(1040L * 90, int32(rtp, 5));
			// FU indicator: the NRI bits of 0x65 combined with type 28 (FU-A).
			assertEquals(0x60 | 28, rtp[13]);
			// FU header: the start bit on the first fragment, the end bit on the last, and the
			// original NAL type 5.
			assertEquals((i == 0 ? 0x80 : 0) | (i == 2 ? 0x40 : 0) | 5, rtp[14] & 0xff);
			// Fragment data begins at 15, after the channel byte, the RTP header and the two FU
			// bytes.
			joined.write(rtp, 15, rtp.length - 15);
		}
		assertArrayEquals(big, joined.toByteArray());
	}

	@Test
	public void senderReportCarriesTheTrackTimesAndTheSessionAsItsSource()
	{
		// The wall clock read before the call sets the bound for the NTP time the report carries.
		long before = System.currentTimeMillis();
		packetizer.handleAMFPacket(out, null, track, flvVideo(1, 0, nal(0x65, 100)), 2000);

		byte[] sr = frames().get(0);
		assertEquals(3, sr[0]);
		// Version 2 with zero report blocks; packet type 200 marks a sender report, and length 6
		// counts 32-bit words minus one, so the report is 28 bytes.
		assertEquals((byte)0x80, sr[1]);
		assertEquals((byte)200, sr[2]);
		assertEquals(6, ((sr[3] & 0xff) << 8) | (sr[4] & 0xff));
		assertEquals(0x0a0b0c0dL, int32(sr, 5));
		long ntpSeconds = int32(sr, 9);
		// NTP seconds count from 1900, so they equal Unix seconds plus 2208988800; the check
		// allows two seconds of slack.
		assertTrue(Math.abs(ntpSeconds - (before / 1000 + 2208988800L)) <= 2);
		// The RTP timestamp matches the 2000 ms packet time at 90 kHz.
		assertEquals(2000L * 90, int32(sr, 17));
		assertEquals(0L, int32(sr, 21));		// no packets sent before
		assertEquals((byte)202, sr[30]);		// source description follows
		assertEquals(1, sr[37]);				// its CNAME item names the session
		assertEquals("session1", new String(sr, 39, sr[38]));
	}
}
