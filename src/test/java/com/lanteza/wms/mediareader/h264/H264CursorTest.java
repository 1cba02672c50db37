/*
 * Tests H264Cursor, which walks the samples of MP4 tracks, on sample tables built in memory, read
 * through a file window, and assembled from the runs of a fragmented file. table, ints and longs
 * pack big endian entries into the buffers the sample table atom takes, and trak wraps a table in
 * the trak, mdia and minf chain with its timescale. Each test then checks file positions, sizes,
 * times, composition offsets and key frame flags sample by sample against values worked out from
 * those tables.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.util.MP4UtilsTest;

public class H264CursorTest
{
	// a table as the sample table reader keeps it: big-endian fields of fieldSize bytes
	private static byte[] table(int fieldSize, long... values)
	{
		byte[] b = new byte[values.length * fieldSize];
		for (int i = 0; i < values.length; i++)
			BufferUtils.longToByteArray(values[i], b, i * fieldSize, fieldSize);
		return b;
	}

	private static IFastIntBuffer ints(int fields, long... values)
	{
		IFastIntBuffer buf = new FastIntDirect();
		// Entry size is the row width (fields × 4), data size the width of one field.
		buf.setEntrySize(4 * fields);
		buf.setDataSize(4);
		buf.setData(table(4, values));
		return buf;
	}

	private static IFastLongBuffer longs(int size, long... values)
	{
		IFastLongBuffer buf = new FastLongDirect();
		// Each entry is one field, so entry and data size are both size bytes.
		buf.setEntrySize(size);
		buf.setDataSize(size);
		buf.setData(table(size, values));
		return buf;
	}

	private static QTAtomtrak trak(long timescale, QTAtomstbl stbl)
	{
		QTAtomminf minf = new QTAtomminf(stbl);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(stbl);
		mdia.setMinfAtom(minf);
		mdia.setTimescale(timescale);
		QTAtomtrak trak = new QTAtomtrak(stbl);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// video at 600 per second, 20 a frame; composition offsets; two chunks of two samples then chunks of one with
	// the second sample description; key frames 1 and 5 (1 based)
	private static QTAtomtrak video()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		// 6 samples of 20 ticks at 600 per second start at 0, 20 and so on to 100 ticks, reported
		// in whole milliseconds as 0, 33, 66, 100, 133, 166.
		stbl.setTimeToSample(ints(2, 6, 20));
		// Pairs of count and offset: samples 0 and 1 get 0 and 40 ticks (66 ms), 2 and 3 get 20
		// (33 ms), 4 and 5 get 0.
		stbl.setCttsValues(ints(2, 1, 0, 1, 40, 2, 20, 2, 0));
		// Triples of first chunk, samples per chunk and description: chunks 1 and 2 hold two
		// samples with description 1, chunks 3 on one each with description 2, reported 0 based as
		// 0 and 1.
		stbl.setSampleToChunk(ints(3, 1, 2, 1, 3, 1, 2));
		stbl.setSampleSizes(ints(1, 100, 50, 60, 70, 80, 90));
		// Samples therefore sit at 1000 and 1100, 2000 and 2060, 3000, and 4000.
		stbl.setChunkOffsets(longs(8, 1000, 2000, 3000, 4000));
		stbl.setSyncSamples(longs(4, 1, 5));
		return trak(600, stbl);
	}

	// audio in milliseconds: three samples of 30 and one of 10, a fixed size of 10 bytes, one chunk
	private static QTAtomtrak audio()
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		// Samples at 0, 30, 60 and 90 ms, at file positions 1500 + 10 × index in the one chunk.
		stbl.setTimeToSample(ints(2, 3, 30, 1, 10));
		stbl.setSampleToChunk(ints(3, 1, 4, 1));
		stbl.setSampleSize(10);
		stbl.setChunkOffsets(longs(4, 1500));
		return trak(1000, stbl);
	}

	// job: an MP4 file's tracks are played sample by sample in time order (ties in file order), each sample's
	// file position, size, time, composition offset, description and key frame flag taken from the sample tables
	@Test
	public void walksTracksInPlayOrder()
	{
		H264Cursor cursor = new H264Cursor(video(), audio(), null, H264Cursor.MODE_TIMEORDER);
		assertFalse(cursor.containsData());
		// Type 9 rows are video and type 8 audio; at time 0 video comes first, its position 1000
		// being before 1500.
		Object[][] expected = {
			// type, time ms, file position, size, composition offset ms, description, key frame
			{9, 0L, 1000L, 100L, 0, 0L, true},
			{8, 0L, 1500L, 10L, 0, 0L, true},
			{8, 30L, 1510L, 10L, 0, 0L, true},
			{9, 33L, 1100L, 50L, 66, 0L, false},
			{8, 60L, 1520L, 10L, 0, 0L, true},
			{9, 66L, 2000L, 60L, 33, 0L, false},
			{8, 90L, 1530L, 10L, 0, 0L, true},
			{9, 100L, 2060L, 70L, 33, 0L, false},
			{9, 133L, 3000L, 80L, 0, 1L, true},
			{9, 166L, 4000L, 90L, 0, 1L, false}};
		for (Object[] e : expected)
		{
			assertFalse(cursor.isAtEnd());
			assertEquals(e[0], cursor.getCurrentType());
			assertEquals(e[1], cursor.getTimeMillis());
			assertEquals(e[2], cursor.getFileLoc());
			assertEquals(e[3], cursor.getSize());
			assertEquals(e[4], cursor.getCTTSMillis());
			assertEquals(e[5], cursor.getSampleDesc());
			assertEquals(e[6], cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
		// 450 is the sum of the six video sizes, 40 is four audio samples of 10 bytes.
		assertEquals(450, cursor.videoGetTotalTrackSize());
		assertEquals(40, cursor.audioGetTotalTrackSize());
	}

	// seeking: a time becomes the sample playing then, and the key frame before, after or nearest to it; a saved
	// position is restored
	@Test
	public void seeksToKeyFrames()
	{
		H264Cursor cursor = new H264Cursor(video(), audio(), null);
		// 110 ms is 66 ticks, which falls in sample 3 (ticks 60 to 79).
		long videoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(110));
		assertEquals(3, videoSample);
		// Mode 1 takes the key frame at or before, 2 at or after, 3 the nearest: from sample 3,
		// key frame 4 is one away and 0 is three away.
		assertEquals(0, cursor.videoFindKeySample(videoSample, 1));
		assertEquals(4, cursor.videoFindKeySample(videoSample, 2));
		assertEquals(4, cursor.videoFindKeySample(videoSample, 3));
		assertEquals(0, cursor.videoFindKeySample(1, 3));
		assertEquals(4, cursor.videoFindKeySample(4, 1));
		assertEquals(80, cursor.videoSampleToTimecode(4));
		assertEquals(2, cursor.audioTimecodeToSample(70));
		// A time past the end gives the last audio sample.
		assertEquals(3, cursor.audioTimecodeToSample(5000));
		assertEquals(2, cursor.getVideoKeyFrameCount());
		// Key frame index 1 is the second sync sample, sample 4.
		assertEquals(4, cursor.getVideoKeyFrameSample(1));

		cursor.setVideoSample(4);
		cursor.setAudioSample(3);
		H264CursorPosition position = cursor.getCurrentPosition();
		// Audio sample 3 at 90 ms comes before video sample 4 at 133 ms, so audio is current.
		assertEquals(8, cursor.getCurrentType());
		cursor.setVideoSample(0);
		cursor.setAudioSample(0);
		cursor.setCurrentPosition(position);
		assertEquals(1530, cursor.getFileLoc());
		cursor.moveNextSample();
		assertEquals(3000, cursor.getFileLoc());
		assertEquals(133, cursor.getTimeMillis());
	}

	// large sample tables are read from the file through a small window (the index file), each table's entry count
	// being the 32 bit value before its entries: the walk is the same as with the tables in memory
	@Test
	public void readsSampleTablesThroughWindow()
	{
		byte[] file = new byte[200];
		int[] starts = {4, 40, 80, 120};
		long[][] tables = {{6, 20}, {100, 50, 60, 70, 80, 90}, {1000, 2000, 3000, 4000}, {1, 5}};
		int[] sizes = {4, 4, 8, 4};
		for (int t = 0; t < 4; t++)
		{
			// The time to sample table has one entry of two fields, so its count is 1, not its
			// field count.
			int count = t == 0 ? 1 : tables[t].length;
			BufferUtils.intToByteArray(count, file, starts[t] - 4, 4);
			System.arraycopy(table(sizes[t], tables[t]), 0, file, starts[t], tables[t].length * sizes[t]);
		}
		IFastIntBuffer[] ints = {new FastIntBuffer(), new FastIntBuffer()};
		IFastLongBuffer[] longs = {new FastLongBuffer(), new FastLongBuffer()};
		int[] entrySizes = {8, 4, 8, 4};
		for (int t = 0; t < 4; t++)
		{
			// Both arms are cast to Object so the conditional compiles, then to the common base
			// class for the setters.
			com.lanteza.util.FastBufferBase buf = (com.lanteza.util.FastBufferBase)(t < 2 ? (Object)ints[t] : (Object)longs[t - 2]);
			buf.setEntrySize(entrySizes[t]);
			buf.setDataSize(sizes[t]);
			buf.setBufferSize(8);
			buf.setRandomAccessReader(MP4UtilsTest.reader(file));
			buf.setRandomAccessReaderStartPos(starts[t]);
			buf.allocateBuffer();
		}
		longs[1].generateIndex();

		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.setTimeToSample(ints[0]);
		stbl.setSampleToChunk(ints(3, 1, 2, 1, 3, 1, 2));
		stbl.setSampleSizes(ints[1]);
		stbl.setChunkOffsets(longs[0]);
		stbl.setSyncSamples(longs[1]);
		H264Cursor cursor = new H264Cursor(trak(600, stbl), null, null);
		// The same layout as video() without composition offsets, so the same positions result.
		long[] locs = {1000, 1100, 2000, 2060, 3000, 4000};
		for (int i = 0; i < 6; i++)
		{
			assertEquals(locs[i], cursor.getFileLoc());
			assertEquals(tables[1][i], cursor.getSize());
			assertEquals(i == 0 || i == 4, cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
		assertEquals(4, cursor.videoFindKeySample(5, 1));
	}

	// a fragmented file: the track runs of its fragments (as the fragment parser hands them over) become the
	// tracks' sample tables; a run without a data offset of its own starts where the fragment's media data does,
	// track after track
	@Test
	public void playsFragmentedFile()
	{
		QTAtom atom = new QTAtom("", 0, 0, 8);
		QTAtomtrak videoTrak = trak(600, new QTAtomstbl(atom));
		QTAtomtrak audioTrak = trak(48000, new QTAtomstbl(atom));
		QTAtommoov moov = new QTAtommoov(atom);
		moov.putTrack(1, videoTrak);
		moov.putTrack(2, audioTrak);
		QTMediaContainer container = new QTMediaContainer("", 0, 0, 0);
		container.setMoovAtom(moov);
		container.setFragmented(true);

		// first fragment: video only, a run with a data offset, key frame first
		QTFragmentTrakData video = container.getFragmentTrakData(1);
		// Rows of duration, size and composition offset; positions 200, 300 and 350 follow from
		// the chunk offset and sizes.
		int[][] run1 = {{20, 100, 0}, {20, 50, 40}, {20, 60, 20}};
		for (int i = 0; i < run1.length; i++)
		{
			video.addTimeToSample(run1[i][0]);
			video.addSampleSize(run1[i][1]);
			video.addCTTS(run1[i][2]);
		}
		// Sync samples are added 0 based here, unlike the 1 based sync table of video().
		video.addSyncSample(0);
		video.addChunk(3, 1);
		video.addChunkFileOffset(200);
		video.incCurrentSample(3);

		// second fragment: a video run (key frame first) and an audio run, neither with a data offset
		QTAtommoof moof = new QTAtommoof(atom);
		QTFragmentMfhdData videoRun = moof.getFragmentTrakData(1);
		// 3 and 2 match the three video samples before this run and the two in it.
		videoRun.startSampleOffset = 3;
		videoRun.trunSampleOffset = 2;
		videoRun.doFileoffset = true;
		video.addTimeToSample(20);
		video.addSampleSize(70);
		video.addCTTS(0);
		video.addSyncSample(3);
		video.addTimeToSample(20);
		video.addSampleSize(80);
		video.addCTTS(0);
		video.addChunk(2, 1);
		QTFragmentMfhdData audioRun = moof.getFragmentTrakData(2);
		audioRun.trunSampleOffset = 2;
		audioRun.doFileoffset = true;
		QTFragmentTrakData audio = container.getFragmentTrakData(2);
		for (int i = 0; i < 2; i++)
		{
			audio.addTimeToSample(1024);
			audio.addSampleSize(10);
			audio.addCTTS(0);
		}
		audio.addChunk(2, 0);
		// The video run starts at the fragment's media data, giving 1000 and 1070, and the audio
		// run follows its 70 + 80 bytes, at 1150 and 1160.
		moof.setMdatFileOffset(1000, container);
		// The collected runs become the tracks' sample tables here, after the media data offset is
		// known.
		container.flush();

		// Five video samples of 20 ticks.
		assertEquals(100, videoTrak.getMdiaAtom().getDuration());
		H264Cursor cursor = new H264Cursor(videoTrak, null, null);
		long[] locs = {200, 300, 350, 1000, 1070};
		int[] ctts = {0, 66, 33, 0, 0};
		for (int i = 0; i < locs.length; i++)
		{
			assertEquals(locs[i], cursor.getFileLoc());
			assertEquals(ctts[i], cursor.getCTTSMillis());
			assertEquals(i == 0 || i == 3, cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
		assertEquals(3, cursor.videoFindKeySample(4, 1));

		cursor = new H264Cursor(null, audioTrak, null);
		assertEquals(1150, cursor.getFileLoc());
		cursor.moveNextSample();
		assertEquals(1160, cursor.getFileLoc());
		// 1024 / 48000 s is 21.33 ms, reported as 21.
		assertEquals(21, cursor.getTimeMillis());
	}
}
