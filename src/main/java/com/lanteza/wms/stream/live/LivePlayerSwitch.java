/*
 * Holds the target name, source and transition of a stream switch, plus public search fields that
 * the live player reads and writes directly.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream: the target stream and the state of the
 * search for the key frame where the switch happens.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String src = null;
	private int playerTransition = 0;

	/**
	 * These start at -1, or false, until the switch search sets them; nothing here resets them.
	 */
	public long lastSeq = -1;
	public int switchMode = -1;
	public boolean switchTimecodeFound = false;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;

	public LivePlayerSwitch(String name, String src, int playerTransition)
	{
		this.name = name;
		this.src = src;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public String getSrc()
	{
		return src;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
