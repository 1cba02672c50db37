/*
 * The interface a stream's live play delegates to, covering play, naming, pausing, seeking,
 * buffering and shutdown, so one player implementation can be swapped for another at run time.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The sending side of a live stream for one player: reads the packets of the live stream
 * (kept by its receiver) and writes them to the player's output.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	/**
	 * The two int-returning play methods write to the given output stream and take a totals array
	 * the caller supplies.
	 */
	public int play(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[]);
	public int play(OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[]);
	public boolean play(IMediaStream playStream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean isLoop);
	public void pause(int playStatus, long dts);
	public void pauseRaw(int pause, long dts);
	public void seek(int playStatus);
	public void setName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition);
	public void switchName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition);
	public void stopName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition);
	public void setBufferTime(int bufferTime);
	public void startPlay();
	public void interruptPlay();
	public void shutdown();
	public void updateLoggingValues();
	public double length();
	public long size();
	/**
	 * The lock is exposed and settable so MediaStreamLivePlay can hand a replacement player the
	 * lock of the player it replaces.
	 */
	public Object getLock();
	public void setLock(Object lock);
}
