/*
 * Declares a packetizer's life: init with stream and packetizer names, then startStream,
 * resetStream and handlePacket as the live stream runs, and shutdown. It also has accessors for
 * its properties and id, getRepeaterLastSeqence, and a repeater edge flag.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Turns the packets of a live stream into the chunks of an HTTP streaming format.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizer);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public IMediaStream getStartStream();
	public void shutdown();
	public WMSProperties getProperties();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public long getRepeaterLastSeqence();
	public void setRepeaterEdge(boolean isRepeaterEdge);
}
