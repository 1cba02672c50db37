/*
 * Writes a small MP4 recording with QTWriterContext, rebuilds the reader's atom tree from the
 * writer's in-memory sample tables and walks it with H264Cursor. For each sample it checks type,
 * time, file offset, bytes, composition offset and key frame flag. A second test gives the context
 * a read-only temp output and expects flushing a full block to fail.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class QTWriterContextTrackTest
{
	/**
	 * Wraps a table's block 0 as rows of fields 4-byte ints, so STTS with 2 fields gives 8-byte
	 * rows.
	 */
	private static IFastIntBuffer ints(QTWriterContextTrackAtomBase table, int fields)
	{
		IFastIntBuffer buf = new FastIntDirect();
		buf.setEntrySize(4 * fields);
		buf.setDataSize(4);
		buf.setData(table.getBlock(0));
		return buf;
	}

	private static IFastLongBuffer longs(QTWriterContextTrackAtomBase table, int size)
	{
		IFastLongBuffer buf = new FastLongDirect();
		buf.setEntrySize(size);
		buf.setDataSize(size);
		buf.setData(table.getBlock(0));
		return buf;
	}

	// the written track's tables as the MP4 reader keeps them
	private static QTAtomtrak readBack(QTWriterContextTrack track)
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.setTimeToSample(ints(track.getSTTS(), 2));
		// Only video has a non-zero offset (40 ms on its second sample), so audio's all-zero table
		// is left out.
		if (!track.getCTTS().isAllZero())
			stbl.setCttsValues(ints(track.getCTTS(), 2));
		stbl.setSampleToChunk(ints(track.getSTSC(), 3));
		stbl.setSampleSizes(ints(track.getSTSZ(), 1));
		stbl.setChunkOffsets(longs(track.getSTCO(), 8));
		// A track with no sync rows gets no table; its samples, the audio ones here, are expected
		// to read as key frames.
		if (track.getSTSS().getItemCount() > 0)
			stbl.setSyncSamples(longs(track.getSTSS(), 4));
		QTAtomminf minf = new QTAtomminf(stbl);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(stbl);
		mdia.setMinfAtom(minf);
		mdia.setTimescale(track.getTimescale());
		QTAtomtrak trak = new QTAtomtrak(stbl);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/**
	 * Three extra bytes match the offset 3 given to addPacket, so exactly size bytes of fill reach
	 * the file.
	 */
	private static byte[] sample(int size, int fill)
	{
		byte[] b = new byte[size + 3];
		Arrays.fill(b, (byte)fill);
		return b;
	}

	// job: an MP4 recording writes the samples of its video and audio tracks in chunks (a chunk a track each second
	// and at the end) and keeps sample tables that, read back, find every sample where it was written, at its time,
	// with its composition offset and key frame flag
	@Test
	public void recordedSampleTablesFindTheSamples() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".mp4");
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// Eight bytes go ahead of the samples, so the first one starts at offset 8.
			out.write(new byte[8]);
			QTWriterContext context = new QTWriterContext();
			QTWriterContextTrack video = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_VIDEO);
			video.addCodecConfig(new QTWriterContextTrackCodecConfig());
			context.addTrack(video);
			QTWriterContextTrack audio = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_AUDIO);
			audio.setTimescale(1000);
			audio.addCodecConfig(new QTWriterContextTrackCodecConfig());
			context.addTrack(audio);

			int[] videoSizes = {100, 50, 60, 70};
			long[] ctsMillis = {0, 40, 0, 0};
			for (int i = 0; i < 4; i++)
			{
				long ms = i * 500;
				// The first and last video samples are key frames; the second has a 40 ms
				// composition offset.
				video.addPacket(out, sample(videoSizes[i], 0x10 + i), 3, videoSizes[i], i == 0 || i == 3, video.millisToTimecode(ms), video.millisToTimecode(ctsMillis[i]));
				audio.addPacket(out, sample(10, 0x20 + i), 3, 10, false, audio.millisToTimecode(ms));
			}
			context.flush(out);
			// The last sample is at 1500 ms, plus 500 ms for its span, giving 2000 ms.
			assertEquals(1500 + 500, video.getDuration() * 1000 / video.getTimescale());

			H264Cursor cursor = new H264Cursor(readBack(video), readBack(audio), null);
			// Rows are {type, ms, offset, fill}, with 9 for video and 8 for audio. Video's first
			// chunk runs from 8 to 218 (100+50+60), audio follows at 218 and 228, the last video
			// sample runs from 238 to 308, and the last audio samples sit at 308 and 318.
			int[][] expected = {{9, 0, 8, 0x10}, {8, 0, 218, 0x20}, {9, 500, 108, 0x11}, {8, 500, 228, 0x21},
				{9, 1000, 158, 0x12}, {8, 1000, 308, 0x22}, {9, 1500, 238, 0x13}, {8, 1500, 318, 0x23}};
			for (int[] e : expected)
			{
				assertEquals(e[0], cursor.getCurrentType());
				assertEquals(e[1], cursor.getTimeMillis());
				assertEquals(e[2], cursor.getFileLoc());
				// The sample's first and last bytes must both hold its fill, which proves both
				// offset and size.
				out.seek(cursor.getFileLoc());
				assertEquals(e[3], out.read());
				out.seek(cursor.getFileLoc() + cursor.getSize() - 1);
				assertEquals(e[3], out.read());
				assertEquals(e[2] == 108 ? 40 : 0, cursor.getCTTSMillis());
				assertEquals(e[0] == 8 || e[3] == 0x10 || e[3] == 0x13, cursor.isKeyFrame());
				assertEquals(0, cursor.getSampleDesc());
				cursor.moveNextSample();
			}
			assertTrue(cursor.isAtEnd());
			// The file ends just after the last 10-byte audio sample at 318.
			assertEquals(328, out.length());
		}
		finally
		{
			file.delete();
		}
	}

	// job: a sample table's block that fills up is saved to the temp file and the block is reused; when that save
	// fails, the failure reaches the writer instead of the table quietly losing the block's rows
	@Test
	public void fullTableBlockThatCannotBeSavedFailsTheWrite() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".tmp");
		// The file is opened read-only, so saving the table's full block to it throws an
		// IOException.
		try (RandomAccessFile tmpOut = new RandomAccessFile(file, "r"))
		{
			QTWriterContext context = new QTWriterContext();
			context.setTmpOut(tmpOut);
			QTWriterContextTrackCTTS ctts = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_VIDEO).getCTTS();
			// Exactly one block's rows are added, so the flush below has a full block to save.
			for (int i = 0; i < QTWriterContextTrackCTTS.ROWSPERBLOCK; i++)
				ctts.addOffset(i);
			try
			{
				ctts.flush();
				fail("the table's rows were dropped: " + ctts.getItemCount() + " rows, " + ctts.getBlockCount() + " blocks");
			}
			catch (RuntimeException e)
			{
			}
		}
		finally
		{
			file.delete();
		}
	}
}
