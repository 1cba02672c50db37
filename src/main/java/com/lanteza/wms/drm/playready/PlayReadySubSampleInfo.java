/*
 * A pair of byte counts that PlayReadySampleInfo.getBytes writes as 2 bytes (clear) and 4 bytes
 * (encrypted).
 */
package com.lanteza.wms.drm.playready;

/**
 * One subsample of an encrypted sample: the clear bytes before it and the encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public String toString()
	{
		return "PlayReadySubSampleInfo: clear:" + bytesClear + " encrypted:" + bytesEncrypted;
	}
}
