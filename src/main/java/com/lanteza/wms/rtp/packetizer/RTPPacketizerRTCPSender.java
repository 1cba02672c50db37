/*
 * Builds each report as one compound RTCP packet in a new array and hands it to the track. The
 * send clock is kept in the instance, so tracks that share one sender also share one 5 second
 * interval.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends an RTCP sender report with a source description (RFC 3550 sections 6.4.1 and 6.5) on the
 * track every 5 seconds while the stream plays; the source is named by the RTSP session id.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long NTP_EPOCH_OFFSET = 2208988800L;	// seconds from 1900 to 1970

	private long interval = 5000;
	private long lastSendTime = -1;
	private String cname = "";

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		if (rtpSession != null && rtpSession.getSessionId() != null)
			cname = rtpSession.getSessionId();
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// Tracks without RTCP get nothing, and neither do calls inside the interval; a
		// lastSendTime of -1 lets the first call send at once.
		if (rtpTrack == null || !rtpTrack.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		if (lastSendTime >= 0 && now - lastSendTime < interval)
			return 0;
		lastSendTime = now;

		byte[] cnameBytes = cname.getBytes(StandardCharsets.UTF_8);
		// The item length is a single byte, hence the cap at 255. The items are type, length, text
		// and a zero end byte, padded to 4 bytes: a 5 byte name gives items of 8, an SDES of 16
		// and a 44 byte buffer.
		int cnameLen = Math.min(cnameBytes.length, 255);
		int sdesItemsLen = 2 + cnameLen + 1;
		int sdesLen = 8 + ((sdesItemsLen + 3) & ~3);
		byte[] buffer = new byte[28 + sdesLen];

		long ssrc = rtpTrack.getSSRC();
		long ntpSeconds = now / 1000 + NTP_EPOCH_OFFSET;
		// Milliseconds become a 32 bit binary fraction, so 500 ms gives 2^31; a timecode of 2000
		// ms at timescale 90000 gives RTP time 180000.
		long ntpFraction = ((now % 1000) << 32) / 1000;
		long rtpTimestamp = timecode * rtpTrack.getTimescale() / 1000;

		// sender report
		buffer[0] = (byte)0x80;
		buffer[1] = (byte)RTCPHandler.RTCPPACKETTYPE_SR;
		// Length is counted in 32 bit words minus one: 28 bytes gives 6.
		putInt(buffer, 2, 6, 2);
		putInt(buffer, 4, ssrc, 4);
		putInt(buffer, 8, ntpSeconds, 4);
		putInt(buffer, 12, ntpFraction, 4);
		putInt(buffer, 16, rtpTimestamp, 4);
		putInt(buffer, 20, rtpPacketizer == null ? 0 : rtpPacketizer.getPacketCount(), 4);
		putInt(buffer, 24, rtpPacketizer == null ? 0 : rtpPacketizer.getOctetCount(), 4);

		// source description with the CNAME item
		int pos = 28;
		buffer[pos] = (byte)0x81;
		buffer[pos + 1] = (byte)RTCPHandler.RTCPPACKETTYPE_SDES;
		// The zero end byte and the padding come from the array being new; 16 bytes gives length
		// 3.
		putInt(buffer, pos + 2, (sdesLen >> 2) - 1, 2);
		putInt(buffer, pos + 4, ssrc, 4);
		buffer[pos + 8] = 1;
		buffer[pos + 9] = (byte)cnameLen;
		System.arraycopy(cnameBytes, 0, buffer, pos + 10, cnameLen);

		rtpTrack.sendRCTPMessage(outputStream, buffer, 0, buffer.length);
		return 1;
	}

	/**
	 * Writes the low len bytes of value big endian and drops higher bits, so counters and NTP
	 * seconds wrap at 32 bits.
	 */
	private static void putInt(byte[] buffer, int offset, long value, int len)
	{
		for (int i = 0; i < len; i++)
			buffer[offset + i] = (byte)((value >> (8 * (len - 1 - i))) & 0xff);
	}
}
