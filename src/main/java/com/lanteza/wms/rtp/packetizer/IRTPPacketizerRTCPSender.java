/*
 * Declares a periodic RTCP sender. RTPPacketizerVideoBase.init gets one from a factory and passes
 * itself in, and sendRTCP returns the number of reports written, which RTPPacketizerRTCPSender
 * keeps at 0 or 1.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer);

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
}
