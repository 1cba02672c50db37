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

import org.junit.Test;

// RTP in: MPEG-4 AAC (RFC 3640) access units become AAC audio packets on the publishing stream.
public class RTPDePacketizerMPEG4AACTest
{
	@Test
	public void ctsDeltaOfALaterAccessUnitCountsFromThePacketTimestamp()
	{
		Sink sink = new Sink();
		RTPTrack track = track(sink, 8, 90000);
		// the AU header field lengths are read under hidden names, so one value gives them all: 8 bits
		track.addTrackInfo("", "8");
		RTPDePacketizerMPEG4AAC depacketizer = new RTPDePacketizerMPEG4AAC();
		depacketizer.init(null, null);
		depacketizer.startup(track);
		senderReport(depacketizer, track);

		// AU headers (62 bits): size 3, index 0, no CTS delta, no DTS delta, RAP, aux 0;
		// then size 3, index delta 0, CTS delta 90, no DTS delta, no RAP, aux 0
		byte[] auHeaders = bytes(0, 62, 0x03, 0x00, 0x20, 0x00, 0x60, 0x15, 0xa0, 0x00);
		byte[] packet = rtp(1, 90000, true, SSRC, auHeaders, new byte[3], bytes(1, 2, 3), bytes(4, 5, 6));
		depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);

		assertEquals(2, sink.packets.size());
		assertArrayEquals(bytes(0xaf, 1, 1, 2, 3), sink.packets.get(0));
		assertEquals(10000L, (long)sink.timecodes.get(0));
		assertArrayEquals(bytes(0xaf, 1, 4, 5, 6), sink.packets.get(1));
		assertEquals(10001L, (long)sink.timecodes.get(1));
	}
}
