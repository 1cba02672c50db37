/*
 * Declares the recorder's life: init with stream and recorder names, application instance and
 * definition, then startStream or resetStream as the stream begins or restarts, handlePacket for
 * each packet, and shutdown at the end.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records the packets of a live stream into a DVR store.
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem recorderItem);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public IMediaStream getStream();
	public void shutdown();
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
}
