/*
 * Holds the raw metadata bytes from a UUID metadata atom; toString shows their count, which is 0
 * when data is null, and a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(87 + 21, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
	
}
