/*
 * Declares what a packetizer does for one track: init ties it to a session, extractStreamInfo and
 * getDescribeInfo read the codec setup, handleAMFPacket and flushPackets write RTP packets to the
 * output, and the counters report progress.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public void setRTPWrapped(boolean rtpWrapped);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream mediaStream, AMFPacket aacConfigBuffer, AMFPacket videoConfigBuffer, int audioIndex, int timeScale);

	public int handleAMFPacket(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	public int flushPackets(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack);

	public int getNextSequence();

	/**
	 * RTPPacketizerRTCPSender reads the packet and octet totals into its sender report.
	 */
	public long getPacketCount();

	public long getOctetCount();
}
