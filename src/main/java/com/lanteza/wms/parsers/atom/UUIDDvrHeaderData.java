/*
 * Holds the header fields decoded by parseUUIDDvrHeader, together with an encryption holder that
 * stays empty for header versions 1 and below.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public long dvrStart = 0;
	public long realStart = 0;

	public long packetStart = 0;
	public long packetStart90 = 0;
	
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts = null;
	
	public UUIDDvrHeaderData(long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
 	}
	
	public String toString()
	{
		// The arguments follow the field order, with the encryption holder passed last.
		return String.format(Base64.valueOf("", -32 - 10),
			dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}
	
}
