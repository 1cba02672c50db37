/*
 * Contract for the player attached to a stream. MediaStreamFactory creates it from the stream
 * type's play class, sets it on the stream, and only then calls init with the stream and its map.
 * The other methods cover choosing what to play (setName, plus switch and stop variants taking the
 * same arguments), seeking, pausing, buffering, resetting and shutting down.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream stream, MediaStreamMap parent);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public void setName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset);
	public void switchName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset);
	public void stopName(String streamName, String streamType, String ext, String qString, double playStart, double playLen, int playReset);
	public void seek(int timecode);
	public void pause(int milliseconds, long timecode);
	public void pauseRaw(int milliseconds, long timecode);
	/**
	 * Besides the int return value, the playResult array lets an implementation hand values back
	 * to the caller.
	 */
	public int play(OutputStream primaryStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playResult);
	public boolean play();
	public void setBufferTime(int bufferTime);
	public void resetNoLookup();
	public void reset(boolean isLoop);
	public void startPlay();
	public void interruptPlay();
	public void shutdown();
	public void close();
	public void updateLoggingValues();
	public double length();
	public long size();
}
