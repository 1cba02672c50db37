/*
 * Holds the options and counters for one parse of a media file. These are the client id, which
 * track kinds to parse, the index buffer size threshold and the reader used for sample tables that
 * exceed it.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and results of one parse of an MP4/QuickTime file: which tracks to keep, how large sample
 * tables may grow before they are read from the index file on demand, and how many tables still
 * read from that file.
 */
public class QTParseContext
{
	/**
	 * -1 until a client is set.
	 */
	private int clientId = -1;
	/**
	 * Default threshold; the class comment compares table size against it.
	 */
	private int indexBufferSize = 16384;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only ever incremented here.
	 */
	private int indexRefCount = 0;
	/**
	 * Both audio and video tracks are parsed unless turned off.
	 */
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	/**
	 * The file sample tables larger than the index buffer size are read from; null reads every table into memory.
	 */
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
