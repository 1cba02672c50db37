/*
 * Holds one decoded run entry: a duration, a size and a ctts value.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		// Passes size, ctts and duration, an order different from the constructor's parameters.
		return String.format(FileChunk.copyValueOf(19 * 17, ""), size, ctts, duration);
	}
}
