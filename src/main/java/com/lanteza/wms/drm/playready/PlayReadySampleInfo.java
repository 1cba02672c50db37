/*
 * getSize and getBytes must agree: getBytes writes exactly getSize bytes from the offset, and the
 * caller has to size the array. algorithmID, isLocalKeyId, keyID and ivSize are carried but never
 * written, since the IV's own length decides its size.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

/**
 * The encryption data of one sample as read from a file: key, algorithm, initialization vector and
 * subsamples. Written out as the sample encryption box entry: the IV, then (with subsamples) their
 * count [int16] and for each the clear [int16] and encrypted [int32] byte counts.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = PlayReadyKeyInfo.ALGORITHMID_CTR;
	public boolean isLocalKeyId = false;
	public byte[] keyID = null;
	public int ivSize = 0;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;

	public boolean isSubSampleInfo()
	{
		return subSample != null && subSample.length > 0;
	}

	public int getSize()
	{
		// Example: an 8-byte IV and 3 subsamples give 8 + 2 + 6*3 = 28 bytes; with no subsamples
		// the count field is left out, giving just 8.
		return (iv == null ? 0 : iv.length) + (isSubSampleInfo() ? 2 + 6 * subSample.length : 0);
	}

	public void getBytes(byte[] data, int offset)
	{
		int pos = offset;
		if (iv != null)
		{
			System.arraycopy(iv, 0, data, pos, iv.length);
			pos += iv.length;
		}

		// An empty subsample array is treated like null, so no zero count is written.
		if (isSubSampleInfo())
		{
			BufferUtils.intToByteArray(subSample.length, data, pos, 2);
			pos += 2;
			for (PlayReadySubSampleInfo info : subSample)
			{
				BufferUtils.intToByteArray(info.bytesClear, data, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(info.bytesEncrypted, data, pos, 4);
				pos += 4;
			}
		}
	}

	public String toString()
	{
		return "PlayReadySampleInfo: algorithmID:" + algorithmID + " ivSize:" + ivSize + " subSamples:" + (subSample == null ? 0 : subSample.length);
	}
}
