/*
 * Holds a track id read from an atom payload and formats it for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TfhdData
{
	public int trackId = 0;
	
	public TfhdData(int trackId)
	{
		this.trackId = trackId;
	}
	
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(9 * 47, ""), trackId);
	}
}
