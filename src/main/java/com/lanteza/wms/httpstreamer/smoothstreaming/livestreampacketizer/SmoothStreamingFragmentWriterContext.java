/*
 * Holds the state kept while one fragment is written: a stack of start offsets for the boxes that
 * are open, plus the offsets of the moof box and of the trun data-offset field.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one fragment being written: the open boxes and where the trun data offset is to be filled in.
 */
public class SmoothStreamingFragmentWriterContext
{
	/**
	 * Used as a stack: popStartLoc returns the offset pushed last, so nested boxes must be closed
	 * in reverse order of opening.
	 */
	private List<Integer> startLocs = new ArrayList<Integer>();
	/**
	 * -1 means not yet recorded; both offsets stay -1 until their setters are called.
	 */
	private int moofStart = -1;
	private int trunDataOffsetPos = -1;

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(Integer.valueOf(startLoc));
	}

	public int popStartLoc()
	{
		// Popping an empty stack returns -1 instead of throwing, so callers must check for -1.
		if (startLocs.size() <= 0)
			return -1;
		return startLocs.remove(startLocs.size() - 1).intValue();
	}

	public int getMoofStart()
	{
		return moofStart;
	}

	public void setMoofStart(int moofStart)
	{
		this.moofStart = moofStart;
	}

	public int getTrunDataOffsetPos()
	{
		return trunDataOffsetPos;
	}

	public void setTrunDataOffsetPos(int trunDataOffsetPos)
	{
		this.trunDataOffsetPos = trunDataOffsetPos;
	}
}
