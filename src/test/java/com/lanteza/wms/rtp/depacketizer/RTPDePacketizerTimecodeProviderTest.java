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

// RTP in: ADPCM and Speex audio packets and screen video packets (one packet, start and end of a frame) become packets
// on the publishing stream, and the depacketizer gives RTCP events the timecode of the last one written.
public class RTPDePacketizerTimecodeProviderTest
{
	// sends one packet with the given RTP timestamp and payload; the one packet written and the adjusted timecode
	// both carry the expected timecode
	static <T extends IRTPDePacketizer & IRTPTimecodeProvider> void assertAdjustedTimecodeIsThatOfThePacketWritten(T depacketizer, int trackType, int timescale, long rtpTimestamp, byte[] payload, long expected)
	{
		Sink sink = new Sink();
		RTPTrack track = track(sink, trackType, timescale);
		depacketizer.init(null, null);
		depacketizer.startup(track);
		senderReport(depacketizer, track);

		byte[] packet = rtp(1, rtpTimestamp, true, SSRC, payload);
		depacketizer.handleRTPPacket(FROM, track, packet, 0, packet.length);

		assertEquals(1, sink.packets.size());
		assertEquals(expected, (long)sink.timecodes.get(0));
		assertEquals(expected, depacketizer.getAdjTimecode(track));
	}

	@Test
	public void adpcmAdjustedTimecodeIsThatOfTheLastPacketWritten()
	{
		assertAdjustedTimecodeIsThatOfThePacketWritten(new RTPDePacketizerADPCM(), 8, 8000, 98000, bytes(1, 2, 3, 4), 11000L);
	}

	@Test
	public void speexAdjustedTimecodeIsThatOfTheLastPacketWritten()
	{
		assertAdjustedTimecodeIsThatOfThePacketWritten(new RTPDePacketizerSpeex(), 8, 16000, 106000, bytes(1, 2, 3, 4), 11000L);
	}

	@Test
	public void screenCodecAdjustedTimecodeIsThatOfTheLastFrameWritten()
	{
		assertAdjustedTimecodeIsThatOfThePacketWritten(new RTPDePacketizerScreenCodec(), 9, 90000, 99000, bytes(0x68, 0, 1, 2, 3), 10100L);
	}
}
