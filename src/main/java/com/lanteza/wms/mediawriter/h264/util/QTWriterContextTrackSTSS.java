/*
 * Collects sync sample numbers as 4-byte rows in the base block, one row for each addSyncSample
 * call, flushing it after 4096 rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS  extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";
	
	
	public QTWriterContextTrackSTSS(final QTWriterContextTrack contextTrack)
	{
		super(contextTrack, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addSyncSample(long sampleNumber)
	{
        // Each number takes exactly one 4-byte row, at byte offset row times 4.
        BufferUtils.longToByteArray(sampleNumber, block, currRow*bytesPerRow, bytesPerRow);
        currRow++;
        count++;
        // A full block holds 16384 bytes; count keeps counting past each flush.
        if (currRow >= rowsPerBlock) {
        	flushBlock(block, com.lanteza.io.FileChunk.copyValueOf(479/141, ""), currRow*bytesPerRow);
        	currRow = 0;
        }
	}

}
