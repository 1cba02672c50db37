/*
 * Subclasses build a frame's packets with addPendingBlock and send them with writePendingBlocks.
 * That method numbers the packets from one running sequence and counts packets and payload bytes
 * for the RTCP report. init also fetches the RTCP sender, which stays null until then.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Common part of the video packetizers: pending RTP packets of a frame get their RTP header
 * (RFC 3550: version 2, payload type, sequence, timestamp, SSRC, marker on the frame's last packet)
 * and are sent on the track.
 */
public abstract class RTPPacketizerVideoBase implements IRTPPacketizer
{
	protected int sdpTypeId = 96;
	protected IApplicationInstance appInstance = null;
	protected RTPSession rtpSession = null;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	/**
	 * When false, only the payload after the 12 byte header is sent.
	 */
	protected boolean rtpWrapped = true;
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	/**
	 * Starts at a random value from 0 to 65535 and wraps at 16 bits.
	 */
	protected int sequence = (int)(Math.random() * 0x10000);
	protected long packetCount = 0;
	protected long octetCount = 0;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Takes the codec config (AVC decoder configuration record after the 5 byte FLV video header)
	 * and the frame size from the stream's config packet.
	 */
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket)
	{
		// A config packet of 5 bytes or less holds no record and is ignored; a 45 byte packet
		// gives a 40 byte record.
		if (configPacket == null || configPacket.getSize() <= 5)
			return;

		byte[] data = configPacket.getData();
		byte[] codecConfig = new byte[configPacket.getSize() - 5];
		System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
		rtpTrack.setCodecConfig(codecConfig);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig, 0);
		// Frame size is set only when the record decodes; the codec config is stored either way.
		if (info != null)
		{
			rtpTrack.setFrameWidth(info.width);
			rtpTrack.setFrameHeight(info.height);
		}
	}

	public abstract RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream mediaStream, AMFPacket aacConfigBuffer, AMFPacket videoConfigBuffer, int audioIndex, int timeScale);

	public abstract int handleAMFPacket(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);

	public abstract int flushPackets(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack);

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	/**
	 * Sends the pending packets; returns how many were sent.
	 */
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int payloadType)
	{
		// count is fixed before the loop, so the marker lands on the last block queued before this
		// call.
		int count = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		for (int i = 0; i < count; i++)
		{
			PendingBlock block = pendingBlocks.get(i);
			byte[] buffer = block.buffer;
			boolean marker = (i == count - 1);

			buffer[0] = (byte)0x80;
			// Payload type is masked to 7 bits because the top bit of this byte is the marker.
			buffer[1] = (byte)((marker ? 0x80 : 0x00) | (payloadType & 0x7f));
			buffer[2] = (byte)((sequence >> 8) & 0xff);
			buffer[3] = (byte)(sequence & 0xff);
			// Only the low 32 bits of the RTP time are written, so it wraps as RTP timestamps do.
			buffer[4] = (byte)((block.timecodeRTP >> 24) & 0xff);
			buffer[5] = (byte)((block.timecodeRTP >> 16) & 0xff);
			buffer[6] = (byte)((block.timecodeRTP >> 8) & 0xff);
			buffer[7] = (byte)(block.timecodeRTP & 0xff);
			buffer[8] = (byte)((ssrc >> 24) & 0xff);
			buffer[9] = (byte)((ssrc >> 16) & 0xff);
			buffer[10] = (byte)((ssrc >> 8) & 0xff);
			buffer[11] = (byte)(ssrc & 0xff);
			// After 65535 the sequence returns to 0.
			sequence = (sequence + 1) & 0xffff;

			if (rtpWrapped)
				rtpTrack.sendRTPMessage(outputStream, buffer, 0, block.size);
			else
				rtpTrack.sendRTPMessage(outputStream, buffer, 12, block.size - 12);

			packetCount++;
			// The octet count leaves out the 12 header bytes whether or not they are sent, as the
			// sender report counts payload only.
			octetCount += block.size - 12;
		}
		// Clearing after the loop keeps a frame from being sent twice; the headers were written
		// into the buffers in place, so a block must not be queued again.
		pendingBlocks.clear();
		return count;
	}

	/**
	 * Sequence number of the next RTP packet sent (for the RTP-Info header of PLAY responses).
	 */
	public int getNextSequence()
	{
		return sequence;
	}

	public long getPacketCount()
	{
		return packetCount;
	}

	public long getOctetCount()
	{
		return octetCount;
	}
}
