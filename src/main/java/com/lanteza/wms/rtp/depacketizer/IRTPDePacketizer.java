/*
 * A per-track RTP unpacker: init binds it to a context and item, canHandle selects tracks, and
 * startup and shutdown bracket each track. Between those, the handlers receive packet bytes as an
 * array range.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem);

	public boolean canHandle(RTPTrack track);

	/**
	 * The packet spans length bytes of dataBytes starting at position.
	 */
	public void handleRTPPacket(SocketAddress sock, RTPTrack track, byte[] dataBytes, int position, int length);

	public void handleRTCPPacket(SocketAddress sock, RTPTrack track, byte[] dataBytes, int position, int length);

	public void startup(RTPTrack track);

	public void shutdown(RTPTrack track);

	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);
}
