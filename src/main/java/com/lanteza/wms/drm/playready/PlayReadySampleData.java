/*
 * Collects serialized per-sample encryption records, either from PlayReadyEncryptionResult objects
 * or read for a track sample through QTAtomtrak, and packs them back to back into 2048-byte
 * buffers. Each closed buffer becomes one RTPPacketFragment in fragments, and size totals the
 * bytes of those fragments. Callers must call flush after the last add, or the open buffer is
 * missing from both fragments and size. The key ID, algorithm ID and IV length are only stored and
 * returned.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private int count = 0;
	/**
	 * Counts only bytes already moved into fragments; the open buffer is added at flush or when
	 * the next record does not fit.
	 */
	private int size = 0;
	private int subSampleCount = 0;
	private byte[] buffer = null;
	private int bufferUsed = 0;
	private int ivLen = 16;
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;

	public PlayReadySampleData()
	{
	
	}	
	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public int getSize()
	{
		return size;
	}
	
	public int getCount()
	{
		return count;
	}

	public boolean isSubSamples()
	{
		return subSampleCount > 0;
	}
	
	public void flush()
	{
		if (bufferUsed > 0)
		{
			fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
			size += bufferUsed;
		}
		buffer = null;
		bufferUsed = 0;
	}

	public void add(PlayReadyEncryptionResult encryptedInfo)
	{
		int fragmentSize = encryptedInfo.getSize();
		// Example: with 2000 bytes used and a 64-byte record, 2064 exceeds 2048, so the 2000 bytes
		// become a fragment and the record starts at offset 0 of a new buffer.
		if (buffer == null || bufferUsed+fragmentSize > PLAYREADY_BUFFERSIZE)
		{
			if (buffer != null)
			{
				fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
				size += bufferUsed;
			}
			buffer = new byte[PLAYREADY_BUFFERSIZE];
			bufferUsed = 0;
		}
		encryptedInfo.getBytes(buffer, bufferUsed);
		bufferUsed += fragmentSize;
		count++;
		
		if (encryptedInfo.isSubSampleInfo())
			subSampleCount++;
	}

	public void add(IRandomAccessReader ra, QTAtomtrak atomTRAK, long sampleId)
	{
		PlayReadySampleInfo encryptedInfo = atomTRAK.getPlayReadySampleInfo(ra, sampleId);
		// A sample without encryption info is skipped and not counted.
		if (encryptedInfo != null)
		{
			int fragmentSize = encryptedInfo.getSize();
			if (buffer == null || bufferUsed+fragmentSize > PLAYREADY_BUFFERSIZE)
			{
				if (buffer != null)
				{
					fragments.add(new RTPPacketFragment(buffer, 0, bufferUsed));
					size += bufferUsed;
				}
				buffer = new byte[PLAYREADY_BUFFERSIZE];
				bufferUsed = 0;
			}
			encryptedInfo.getBytes(buffer, bufferUsed);
			bufferUsed += fragmentSize;
			count++;
			
			if (encryptedInfo.isSubSampleInfo())
				subSampleCount++;
		}
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	public byte[] getKeyId()
	{
		return keyId;
	}
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

}
