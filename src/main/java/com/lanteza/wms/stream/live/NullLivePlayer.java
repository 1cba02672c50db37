/*
 * Every call is a no-op except init and the lock accessors, which keep state, and the two boolean
 * play methods.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing: the base of players (live repeater players) that send
 * only what they override.
 */
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream parentStream = null;
	protected MediaStreamMap streams = null;
	/**
	 * Each instance starts with its own lock object; setLock replaces it, as MediaStreamLivePlay
	 * does with the lock of the player being replaced.
	 */
	protected Object lock = new Object();

	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Only stores the references; nothing is opened or checked until play is called.
		this.parentStream = stream;
		this.streams = streams;
	}

	public int play(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		// Writes nothing and returns 0, leaving the output stream and totals array untouched.
		return 0;
	}

	public int play(OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		return 0;
	}

	public boolean play(IMediaStream playStream)
	{
		// Reports success only when init has given a stream and that stream is open; before init
		// it returns false.
		return parentStream != null && parentStream.isOpen();
	}

	public boolean play()
	{
		return parentStream != null && parentStream.isOpen();
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean isLoop)
	{
	}

	public void pause(int playStatus, long dts)
	{
	}

	public void pauseRaw(int pause, long dts)
	{
	}

	public void seek(int playStatus)
	{
	}

	public void setName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String streamName, String src, String chunkStr, String url, double playStart, double playLen, int playTransition)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void startPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void shutdown()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		// Length and size are always zero, as nothing is ever sent.
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
