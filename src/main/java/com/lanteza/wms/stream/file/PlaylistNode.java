/*
 * Mutable record of one playlist entry. It holds the requested name, the resolved file URL and the
 * play window (start, length and reset mode), along with the extension and query string. It also
 * carries state filled in while the entry plays: duration, size, reader data, start and stop
 * timecodes, and a not-found flag. The setters store what they are given without checks.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode 
{
	
	private String name;
	private String id;
	private URL url;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	
	/**
	 * Defaults apply only when a caller leaves them unset; MediaStreamFilePlay.setName overwrites
	 * all three.
	 */
	private double playStart = -2;
	private double playLen = -1;
	private int playReset = 1;
	/**
	 * setName replaces this with the caller's extension before it appends the extension to the
	 * name to build the path.
	 */
	private String streamExt = Base64.valueOf("", 53 + 120);
	private String queryStr = "";
	/**
	 * Opaque per-entry state for whichever reader plays the node; only the accessors here touch
	 * it.
	 */
	private Object readerData = null;
	/**
	 * -1 marks "not set": isStartTCValid and isStopTCValid test exactly that value, so a real
	 * timecode of -1 would read as unset.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	/**
	 * A per-entry flag, false until set, presumably so a not-found notice is recorded once for
	 * this entry.
	 */
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}
	
	public Object getExtra()
	{
		return extra;
	}
	
	public void setExtra(Object extra)
	{
		this.extra = extra;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return id;
	}
	
	public void setID(String id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public URL getURL()
	{
		return url;
	}
	
	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public Object getReaderData()
	{
		return this.readerData;
	}
	
	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}
	
	public long getStartTC()
	{
		return startTC;
	}
	
	public boolean isStartTCValid()
	{
		return startTC != -1;
	}
	
	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}
	
	public long getStopTC()
	{
		return stopTC;
	}
	
	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}
	
	public boolean isStopTCValid()
	{
		return stopTC != -1;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotfound)
	{
		this.sentStreamNotFound = sentStreamNotfound;
	}
}
