/*
 * Holds a sequence number read from an atom payload and formats it for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class MfhdData
{
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(921 / 219, ""), sequence);
	}
}
