/*
 * Records each sample size as a 4-byte row in the base block while tracking whether all sizes are
 * equal. The first size becomes fixedSize and any later size that differs clears allSameSize. The
 * append fields are only stored for callers.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	private boolean allSameSize = true;
	/**
	 * -1 means no size has been added yet.
	 */
	private long fixedSize = -1;
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(final QTWriterContextTrack contextTrack)
	{
		super(contextTrack, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public boolean isAllSameSize()
	{
		// Also requires at least one size, since fixedSize stays -1 until the first addSize.
		return allSameSize && fixedSize != -1; 
	}
	
	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		// Example: sizes 100, 100, 90 set fixedSize to 100 and clear allSameSize on the third
		// call; each size is still written as a row.
		if (fixedSize == -1)
			fixedSize = size;
		else if (fixedSize != size)
			allSameSize = false;
		
        BufferUtils.longToByteArray(size, block, currRow*bytesPerRow, bytesPerRow);
        currRow++;
        count++;
        if (currRow >= rowsPerBlock) {
        	flushBlock(block, com.lanteza.util.Base64.valueOf("", 83+6), currRow*bytesPerRow);
        	currRow = 0;
        }
	}

	/**
	 * Overrides the tracked result directly, so a later differing size can clear it again.
	 */
	public void setIsAllSameSize(boolean value)
	{
		allSameSize = value;
	}
	
	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}
	
	public void setAppendSampleSize(long value)
	{
		appendSampleSize = value;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}
	
	public void setAppendNeedToExpand(boolean value)
	{
		appendNeedToExpand = value;
	}

}
