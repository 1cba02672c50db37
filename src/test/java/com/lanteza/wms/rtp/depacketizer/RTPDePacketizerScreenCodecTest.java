package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.FROM;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.SSRC;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.bytes;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.rtp;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.senderReport;
import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.track;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.Sink;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

// RTP in: screen video packets (one packet, start and end of a frame) become video packets on the publishing stream.
public class RTPDePacketizerScreenCodecTest
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacketWritten()
	{
		Sink sink = new Sink();
		RTPTrack track = track(sink, 9, 90000);
		RTPDePacketizerScreenCodec depacketizer = new RTPDePacketizerScreenCodec();
		depacketizer.init(null, null);
		depacketizer.startup(track);
		senderReport(depacketizer, track);

		byte[] packet = rtp(1, 99000, true, SSRC, bytes(0x68, 0, 1, 2, 3));
		depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);

		assertEquals(1, sink.packets.size());
		assertEquals(10100L, (long)sink.timecodes.get(0));
		assertEquals(10100L, depacketizer.getAdjTimecode(track));
	}
}
