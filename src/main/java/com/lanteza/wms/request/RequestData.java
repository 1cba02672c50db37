/*
 * An immutable holder for one queued block: a buffer, two ints and an optional chunk list, all
 * fixed at construction.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * One block of RTMP bytes queued for a client's worker.
 */
public class RequestData
{
	private ByteBuffer data = null;
	private int src = 0;
	private int port = 0;
	/**
	 * A raw list that may be null; its element type is not fixed here.
	 */
	private List chunks = null;

	public RequestData(ByteBuffer data, int src, int port, List chunks)
	{
		this.data = data;
		this.src = src;
		this.port = port;
		this.chunks = chunks;
	}

	public ByteBuffer getData()
	{
		return data;
	}

	public int getSrc()
	{
		return src;
	}

	public int getPort()
	{
		return port;
	}

	public List getChunks()
	{
		return chunks;
	}
}
