/*
 * Plain holder for a track's encryption settings (data type, algorithm ID, IV size and key ID),
 * with no logic of its own.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	/**
	 * Starts as a fixed string and changes only through setDataType.
	 */
	private String dataType = Base64.valueOf(";!;?",46+64);
	private int algorithmID = 0; 
	private int ivSize = 0;
	private byte[] keyID = null;
	
	public PlayReadyTrackInfo()
	{
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
