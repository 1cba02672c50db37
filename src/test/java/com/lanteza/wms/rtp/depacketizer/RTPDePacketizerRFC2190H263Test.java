/*
 * Each test gets a fresh H.263 depacketizer on a 90 kHz video track primed with the shared sender
 * report, sends packets built by the H.264 test's helpers and reads what the recording Sink got; a
 * frame goes out only once a packet with a later timestamp arrives.
 */
package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.FROM;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.SSRC;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.bytes;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.rtp;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.senderReport;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.track;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.Sink;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Before;
import org.junit.Test;

// RTP in: H.263 packets (two byte payload header, P bit for a picture start) become video packets on the publishing stream.
public class RTPDePacketizerRFC2190H263Test
{
	Sink sink;
	RTPTrack track;
	RTPDePacketizerRFC2190H263 depacketizer;

	@Before
	public void setUp()
	{
		sink = new Sink();
		track = track(sink, 9, 90000);
		depacketizer = new RTPDePacketizerRFC2190H263();
		depacketizer.init(null, null);
		depacketizer.startup(track);
		senderReport(depacketizer, track);
	}

	void send(byte[] packet)
	{
		depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);
	}

	@Test
	public void aFrameIsWrittenWhenTheNextTimestampArrives()
	{
		send(rtp(1, 90000, true, SSRC, bytes(0x04, 0, 0x80, 0x02, 0x1c)));	// first frame: skipped
		send(rtp(2, 93000, false, SSRC, bytes(0x04, 0, 0x80, 0x02, 0x1d)));
		// No P bit in the payload header, so this packet continues the picture begun by seq 2 at
		// the same timestamp.
		send(rtp(3, 93000, true, SSRC, bytes(0x00, 0, 0x11, 0x22)));
		send(rtp(4, 96000, true, SSRC, bytes(0x04, 0, 0x80, 0x02, 0x1e)));

		assertEquals(1, sink.packets.size());
		// The output is the byte 0x29, two zero bytes put back ahead of the picture data, the data
		// of seq 2 after its two-byte header, then that of seq 3.
		assertArrayEquals(bytes(0x29, 0, 0, 0x80, 0x02, 0x1d, 0x11, 0x22), sink.packets.get(0));
		// 93000 is 3000 ticks past the report's 90000: 3000 * 1000 / 90000 = 33 ms, so 10000 + 33.
		assertEquals(10033L, (long)sink.timecodes.get(0));
	}

	@Test
	public void adjustedTimecodeIsThatOfTheLastFrameWritten()
	{
		send(rtp(1, 90000, true, SSRC, bytes(0x04, 0, 0x80, 0x02, 0x1c)));
		send(rtp(2, 93000, true, SSRC, bytes(0x04, 0, 0x80, 0x02, 0x1d)));
		send(rtp(3, 96000, true, SSRC, bytes(0x04, 0, 0x80, 0x02, 0x1e)));

		// Only the frame at 93000 has been written; the one at 96000 still waits for a later
		// timestamp, so its 10066 is not reported.
		assertEquals(10033L, depacketizer.getAdjTimecode(track));
	}
}
