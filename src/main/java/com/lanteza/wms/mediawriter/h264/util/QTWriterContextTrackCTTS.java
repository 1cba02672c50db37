/*
 * Keeps a track's per-sample offsets run-length encoded: consecutive equal offsets share a single
 * row of a 4-byte run length and a 4-byte offset. addOffset closes a run when the offset changes,
 * and flush writes the run still open. Full blocks go to the temporary file through the base
 * class.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";

	private boolean firstEntry = true;
	private long currentOffset = 0;
	private long runLength = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	@Override
	public void flush()
	{
		// For example, offsets 0, 0, 3000, 3000, 3000 give row (2, 0) from addOffset and row (3,
		// 3000) here.
		if ((count > 0) || (currentOffset != 0))
		{
			BufferUtils.longToByteArray(runLength, this.block, (currRow * bytesPerRow) + 0, 4);
			BufferUtils.longToByteArray(currentOffset, this.block, (currRow * bytesPerRow) + 4, 4);
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				this.flushBlock(block, Base64.valueOf("1' &", -7 - 39), currRow * bytesPerRow);
				currRow = 0;
			}
			// The next addOffset starts a new run instead of extending the one just written.
			this.firstEntry = true;
		}
	}

	public boolean isAllZero()
	{
		// True with no rows, or with a single row whose offset is 0, meaning every sample had
		// offset 0.
		if (count <= 0 || (count == 1 && currentOffset == 0))
			return true;
		return false;
	}

	public void addOffset(long offset)
	{
		if (this.firstEntry)
		{
			currentOffset = offset;
			runLength = 1;
			this.firstEntry = false;
		}
		else if (offset != currentOffset)
		{
			BufferUtils.longToByteArray(runLength, this.block, (currRow * bytesPerRow) + 0, 4);
			BufferUtils.longToByteArray(currentOffset, this.block, (currRow * bytesPerRow) + 4, 4);
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				this.flushBlock(block, FileChunk.copyValueOf(7 * 37, ""), currRow * bytesPerRow);
				currRow = 0;
			}
			currentOffset = offset;
			runLength = 1;
		}
		else
			runLength++;
	}

}
