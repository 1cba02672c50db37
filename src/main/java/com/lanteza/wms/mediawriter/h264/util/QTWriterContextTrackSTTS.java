/*
 * Writes sample durations as run-length rows of a sample count and a duration, each 4 bytes, in
 * the base block. addDuration extends the current run while the duration repeats and writes the
 * finished run when it changes. flush writes the pending run and resets, so it must be called to
 * emit the last run.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean firstDuration = true;
	private long currentDuration = 0;
	private long sampleCount = 0;

	
	public QTWriterContextTrackSTTS(final QTWriterContextTrack contextTrack)
	{
		super(contextTrack, ROWSPERBLOCK, BYTESPERROW);
	}

	@Override
	public void flush()
	{
        // flush writes the run being counted, which addDuration has not yet written.
        BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow + 0, 4);
        BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow + 4, 4);
        currRow++;
        count++;
        if (currRow >= rowsPerBlock) {
        	flushBlock(block, com.lanteza.util.Base64.valueOf("", 123-102), currRow*bytesPerRow);
        	currRow = 0;
        }
        
        // The next addDuration then starts a fresh run instead of extending the one just written.
        firstDuration = true;
	}
	
	/**
	 * Example: durations 10, 10, 20 write the row (2, 10) when 20 arrives; a following flush
	 * writes (1, 20).
	 */
	public void addDuration(long duration)
	{
		if (firstDuration) {
			currentDuration = duration;
			sampleCount = 1;
			firstDuration = false;
		}
		else {
			// Only a change of duration closes the run, so equal consecutive durations share one
			// row.
			if (duration != currentDuration) {
		        BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow + 0, 4);
		        BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow + 4, 4);
		        currRow++;
		        count++;
		        if (currRow >= rowsPerBlock) {
		        	flushBlock(block, com.lanteza.util.Base64.valueOf("", 29-(-4)), currRow*bytesPerRow);
		        	currRow = 0;
		        }
		        
		        currentDuration = duration;
		        sampleCount = 1;
			}
			else {
				sampleCount = sampleCount+1;
			}
		}
	}
}
