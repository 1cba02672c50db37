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

// RTP in: ADPCM audio packets become audio packets on the publishing stream.
public class RTPDePacketizerADPCMTest
{
	@Test
	public void adjustedTimecodeIsThatOfTheLastPacketWritten()
	{
		Sink sink = new Sink();
		RTPTrack track = track(sink, 8, 8000);
		RTPDePacketizerADPCM depacketizer = new RTPDePacketizerADPCM();
		depacketizer.init(null, null);
		depacketizer.startup(track);
		senderReport(depacketizer, track);

		byte[] packet = rtp(1, 98000, true, SSRC, bytes(1, 2, 3, 4));
		depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);

		assertEquals(1, sink.packets.size());
		assertEquals(11000L, (long)sink.timecodes.get(0));
		assertEquals(11000L, depacketizer.getAdjTimecode(track));
	}
}
