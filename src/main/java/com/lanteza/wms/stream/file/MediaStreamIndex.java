/*
 * Keeps a growable array of byte offsets, one slot per second of timecode, with length counting
 * the slots that have been filled. indexFileSet writes slots and grows the array in steps of 3600.
 * indexFileGet maps a millisecond timecode to a slot. indexFileShrink trims spare capacity once
 * the index is built. Nothing here is synchronized.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex 
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	@Override
	public MediaStreamIndex clone()
	{
		MediaStreamIndex cloned = new MediaStreamIndex();
		// Stays 0 when the source has no array. Otherwise the array is copied, so the clone and
		// the source do not share slots.
		cloned.length = 0;
		cloned.hitEnd = hitEnd;
		if (index != null)
		{
			cloned.index = new long[index.length];
			System.arraycopy(index, 0, cloned.index, 0, cloned.index.length);
			cloned.length = length;
		}
		return cloned;
	}
	
	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.valueOf("", 3 * 37) + length);
		for (int i0 = 0; i0 < length; i0++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.valueOf("", 545 / 157) + i0 + FileChunk.copyValueOf(112 - 87, "") + index[i0]);
		}
	}

	public void indexFileIncSize(int len) 
	{
		// Only grows and keeps the existing values; a len at or below the current capacity has no
		// effect.
		int origLen = (index == null ? 0 : index.length);

		if (len > origLen)
		{
			long[] newIndex = new long[len];
			if (index != null)
			{
				System.arraycopy(index, 0, newIndex, 0, index.length);
			}
			index = newIndex;
		}
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;
		
		if (length == 0)
		{
			index = null;
			return;
		}

		if (length != index.length)
		{
			long[] newIndex = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}

	public void indexFileSet(int cur, long off) 
	{
		int origLen = (index == null ? 0 : index.length);

		// Example: capacity 3600 and cur 5000 grows to 7200 and stores the value. cur 8000 also
		// grows to 7200 only, fails the check below and is not stored.
		if (cur >= origLen)
			indexFileIncSize(origLen + 3600);

		if (cur < index.length)
		{
			index[cur] = off;
			// Skipped slots stay 0, and length jumps to cur + 1.
			length = cur + 1;
		}
	}
	
	public long indexFileGet(long timecode) 
	{
		if (timecode < 0)
			timecode = 0;
		// Example: 65500 ms gives slot 65; a slot at or past length falls back to the last filled
		// slot.
		int pos = (int)(timecode / 1000);
		if (index != null)
		{
			long offset = -1;
			
			if (pos < length)
				offset = index[pos];
			else
				offset = index[length - 1];
			
			return offset;
		}
		return -1;
	}
	
	public long indexFileLast() 
	{
		if (index != null)
			return index[length - 1];
		return -1;
	}
	
	public long get(int pos)
	{
		return index[pos];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	/**
	 * Set separately from setIndex; the caller must keep length within the array.
	 */
	public void setLength(int length)
	{
		this.length = length;
	}
}
