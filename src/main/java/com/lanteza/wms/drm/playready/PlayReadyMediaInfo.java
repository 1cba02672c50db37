/*
 * Holds a system ID and an opaque extra-data array for PlayReady media, with a formatter for the
 * ID.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;
	
	public PlayReadyMediaInfo()
	{
	}
	
	public byte[] getSystemId()
	{
		return systemId;
	}
	
	/**
	 * Returns null unless the ID is exactly 16 bytes; then its 32 hex digits become uppercase
	 * groups of 8-4-4-4-12 joined by dashes.
	 */
	public String getSystemIdAsString()
	{
		String systemIdStr = null;
		if (systemId != null)
		{
			systemIdStr = BufferUtils.encodeHexString(systemId).toUpperCase();
			if (systemIdStr.length() == 32)
				systemIdStr = systemIdStr.substring(0,8)+"-"+systemIdStr.substring(8, 12)+"-"+systemIdStr.substring(12,16)+"-"+systemIdStr.substring(16,20)+"-"+systemIdStr.substring(20);
			else
				systemIdStr = null;
		}
		return systemIdStr;
	}	
	
	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}
	public byte[] getExtraData()
	{
		return extraData;
	}
	public void setExtraData(byte[] decoderData)
	{
		this.extraData = decoderData;
	}
}
