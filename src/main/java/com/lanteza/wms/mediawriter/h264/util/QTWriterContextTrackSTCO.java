/*
 * Collects a track's chunk offsets as fixed 8-byte rows in the shared block of the base class,
 * handing each full block of 4096 rows to flushBlock. The append64Bit flag defaults to true and is
 * only stored for callers.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";
	
	private boolean append64Bit = true;

	
	public QTWriterContextTrackSTCO(final QTWriterContextTrack contextTrack)
	{
		super(contextTrack, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addOffset(long offset)
	{
        // The byte position is row times row width; row 3, for example, starts at byte 24.
        BufferUtils.longToByteArray(offset, block, currRow*bytesPerRow, bytesPerRow);
        currRow++;
        count++;
        // A full block is 4096 rows of 8 bytes, 32768 bytes; count keeps the running total across
        // flushes.
        if (currRow >= rowsPerBlock) {
        	flushBlock(block, com.lanteza.util.Base64.valueOf("", 59*5), currRow*bytesPerRow);
        	currRow = 0;
        }
	}
	
	public boolean isAppend64Bit()
	{
		return append64Bit;
	}
	
	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}

}
