/*
 * Holds the payload bytes that follow the first 4, and formats them on one line for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public byte[] data = null;
	
	public SdtpData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(36 - -49, ""), DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
