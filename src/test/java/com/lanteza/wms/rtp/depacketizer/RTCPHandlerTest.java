/*
 * Sends one minimal RTCP sender report through RTCPHandler on a track whose RTCP port is swapped
 * for a recorder, then checks that exactly one reply went back and checks its size and first
 * header word.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTCPHandlerTest
{
	// the receiver report sent back for a sender report is an empty RFC 3550 RR: version 2, no report blocks
	@Test
	public void receiverReportCarriesVersionTwo()
	{
		List<byte[]> sent = new ArrayList<byte[]>();
		// The anonymous port overrides sendResponse to keep a copy of exactly the sent range
		// instead of using a socket.
		RTPPort rtcpPort = new RTPPort(null, 5001, null, -1, false)
		{
			public void sendResponse(byte[] buffer, int offset, int len, SocketAddress destination)
			{
				sent.add(Arrays.copyOfRange(buffer, offset, offset + len));
			}
		};
		RTPTrack track = new RTPTrack("trackID=1")
		{
			public RTPPort getRTCPPort()
			{
				return rtcpPort;
			}
		};
		track.setStream(new RTPStream(null, "stream1"));

		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)RTCPHandler.RTCPPACKETTYPE_SR;
		// A length word of 6 means (6 + 1) * 4 = 28 bytes, the size of the array; bytes 4 to 7 are
		// the sender's SSRC.
		sr[3] = 6;
		sr[4] = 0x11; sr[5] = 0x22; sr[6] = 0x33; sr[7] = 0x44;

		new RTCPHandler(null).handleRTCPPacket(new InetSocketAddress("127.0.0.1", 6001), track, sr, 0, sr.length);

		assertEquals(1, sent.size());
		assertEquals(8, sent.get(0).length);
		// 0xC9 is packet type 201, and length word 1 gives (1 + 1) * 4 = 8 bytes, the size
		// asserted just above.
		assertArrayEquals(new byte[] {(byte)0x80, (byte)0xC9, 0x00, 0x01}, Arrays.copyOf(sent.get(0), 4));
	}
}
