/*
 * Collects rows that map chunks to samples, each row holding a first chunk number, a
 * samples-per-chunk count and a sample description index as three 4-byte fields. Rows go into the
 * base block, which is flushed after 4096 rows. The three public append fields only hold values
 * that callers set and read back.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "";
	
	/**
	 * Public, so callers can change these directly as well as through the setters.
	 */
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	
	public QTWriterContextTrackSTSC(final QTWriterContextTrack contextTrack)
	{
		super(contextTrack, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
        // The three fields sit at byte 0, 4 and 8 of the row; row 2, for example, covers bytes 24
        // to 35.
        BufferUtils.longToByteArray(firstChunk, block, currRow*bytesPerRow + 0, 4);
        BufferUtils.longToByteArray(samplesPerChunk, block, currRow*bytesPerRow + 4, 4);
        BufferUtils.longToByteArray(sampleDescriptionIndex, block, currRow*bytesPerRow + 8, 4);
        currRow++;
        count++;
        // After 4096 rows (49152 bytes) the block is flushed and filling restarts at row 0.
        if (currRow >= rowsPerBlock) {
        	flushBlock(block, com.lanteza.util.Base64.valueOf("", 5*33), currRow*bytesPerRow);
        	currRow = 0;
        }
	}
	
	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}
	
	public void setAppendSamplesAccountedFor(long value)
	{
		appendSamplesAccountedFor = value;
	}

	
	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}
	
	public void setAppendLastSamplesPerChunk(long value)
	{
		appendLastSamplesPerChunk = value;
	}

	
	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	
	public void setAppendLastFirstChunk(long value)
	{
		appendLastFirstChunk = value;
	}
	

}
