/*
 * Callbacks around a DVR recorder's life: creation and initialisation, both given the stream name,
 * and destruction.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder);
}
