/*
 * Listener for a stream's play, publish, unpublish, pause, seek and stop actions. The 2 and 3
 * subinterfaces add metadata, raw pause and codec events, so anyone implementing those must also
 * implement these six methods.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);
	public void onPause(IMediaStream stream, boolean isPause, long timecode);
	public void onSeek(IMediaStream stream, double location);
	public void onStop(IMediaStream stream);
}
