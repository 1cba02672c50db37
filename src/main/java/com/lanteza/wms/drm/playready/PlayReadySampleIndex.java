/*
 * Plain holder for one sample's encryption index entry: algorithm ID, IV size, key ID, file
 * position, flags, size, and whether the key ID is local to the sample. It has no logic, and its
 * fields start at zero, null or false until set.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySampleIndex
{
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	/**
	 * A long, so file positions beyond the range of an int still fit.
	 */
	private long filePos = 0;
	private int flags = 0;
	private int size = 0;
	private boolean localKeyId = false;
	
	public PlayReadySampleIndex()
	{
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

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}
}
