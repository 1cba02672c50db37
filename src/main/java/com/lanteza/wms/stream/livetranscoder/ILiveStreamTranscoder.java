/*
 * Declares what a live transcoder takes from a stream: each packet, onMetadata packets with their
 * start timestamp and AMF version flag, a reset and a shutdown. It also exposes its properties and
 * license holder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long metaStartTS, boolean clearAMFVersionFlag);
	public void resetStream(IMediaStream stream);
	public void shutdown(IMediaStream stream);
}
