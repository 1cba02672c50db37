/*
 * Holds fast-play parameters: a rate multiplier, a frame rate, a direction, and a start timecode
 * with its offset. The defaults are a multiplier of 1.0, 30 fps and direction 1. Only the two
 * timecodes have setters, so the other values always keep their defaults.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private double multiplier = 1.0;
	private double fps = 30.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public double getFps()
	{
		return fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public String toString()
	{
		return "FastPlaySettings: multiplier:" + multiplier + " fps:" + fps + " direction:" + direction + " startTC:" + startTC + " startTCOffset:" + startTCOffset;
	}
}
