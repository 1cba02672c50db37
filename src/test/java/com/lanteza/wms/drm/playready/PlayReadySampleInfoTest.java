/*
 * Builds sample encryption entries with PlayReadyEncryptionResult, lays them out in an in-memory
 * file, and registers their position and size on a track. It then checks that the track finds each
 * sample's entry and that PlayReadySampleData hands on exactly the bytes written. The helpers
 * serialize a result and join the collected fragments, so each comparison is byte for byte.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The per-sample encryption data of a fragmented MP4 file's sample encryption box, read by the track and
 * handed on by PlayReadySampleData in the form the encryptor's own results take.
 */
public class PlayReadySampleInfoTest
{
	/** A file held in memory. */
	private static class Bytes implements IRandomAccessReader
	{
		private byte[] data;
		private int pos = 0;

		Bytes(byte[] data)
		{
			this.data = data;
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
		}

		public void open()
		{
		}

		public void close()
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public boolean exists()
		{
			return true;
		}

		public long length()
		{
			return data.length;
		}

		public long getFilePointer()
		{
			return pos;
		}

		public void seek(long pos)
		{
			this.pos = (int)pos;
		}

		/**
		 * Copies at most the bytes that are left and advances the position; at the end it returns
		 * 0, not -1.
		 */
		public int read(byte[] buf, int off, int len)
		{
			int n = Math.min(len, data.length - pos);
			System.arraycopy(data, pos, buf, off, n);
			pos += n;
			return n;
		}

		public void setDirecton(int direction)
		{
		}

		public String getPath()
		{
			return null;
		}
	}

	/**
	 * The IV is eight bytes that differ only in the last one, so entries of different samples can
	 * be told apart. Each segment is a pair of clear and encrypted byte counts.
	 */
	private static PlayReadyEncryptionResult result(int ivByte, int[]... segments)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte)ivByte});
		for (int[] segment : segments)
			result.addSegment(segment[0], segment[1]);
		return result;
	}

	private static byte[] bytes(PlayReadyEncryptionResult result)
	{
		byte[] data = new byte[result.getSize()];
		result.getBytes(data, 0);
		return data;
	}

	private static byte[] joined(PlayReadySampleData sampleData)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTPPacketFragment fragment : sampleData.getFragments())
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		return out.toByteArray();
	}

	@Test
	public void sampleEncryptionEntriesAreHandedOnAsWritten() throws Exception
	{
		// three samples' entries, as the encryptor writes them: IV, subsample count, clear/encrypted sizes
		byte[][] entries = {bytes(result(0x11, new int[] {5, 100}, new int[] {3, 70000})), bytes(result(0x22, new int[] {10, 200})), bytes(result(0x33, new int[] {0, 64}))};
		// With 8 IV bytes, a 2-byte count and 6 bytes per subsample, the entries are 22, 16 and 16
		// bytes long. 70000 does not fit in two bytes, which checks that the encrypted count is
		// kept in four.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Twenty bytes before the entries and four after them make the reads depend on the index's
		// file position and size.
		file.write(new byte[20]);
		for (byte[] entry : entries)
			file.write(entry);
		file.write(new byte[] {9, 9, 9, 9});

		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 0);
		PlayReadySampleIndex index = new PlayReadySampleIndex();
		// With flags 2, the entries are read with their subsample lists, as isSubSamples confirms
		// below. The last test leaves flags unset and gets IV-only entries.
		index.setFlags(2);
		index.setIvSize(8);
		index.setFilePos(20);
		index.setSize(entries[0].length + entries[1].length + entries[2].length);
		trak.addPlayReadyIndex(1, index);
		Bytes reader = new Bytes(file.toByteArray());

		// a sample out of order is found by walking the entries before it
		PlayReadySampleInfo third = trak.getPlayReadySampleInfo(reader, 3);
		// Sample 3's entry is the last 16 of the 54 bytes and holds one subsample with 64
		// encrypted bytes.
		assertEquals(entries[2].length, third.getSize());
		assertEquals(64, third.subSample[0].bytesEncrypted);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		for (int sample = 1; sample <= 3; sample++)
			sampleData.add(reader, trak, sample);
		sampleData.flush();
		assertEquals(3, sampleData.getCount());
		assertTrue(sampleData.isSubSamples());

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (byte[] entry : entries)
			expected.write(entry);
		// The joined fragments are the three entries back to back, with none of the surrounding
		// bytes.
		assertArrayEquals(expected.toByteArray(), joined(sampleData));
		assertEquals(expected.size(), sampleData.getSize());
	}

	@Test
	public void aSampleOfThirteenEncryptedSubsamplesKeepsThemAll()
	{
		int[][] segments = new int[13][];
		for (int i = 0; i < segments.length; i++)
			segments[i] = new int[] {5, 16 * (i + 1)};
		PlayReadyEncryptionResult result = result(0x44, segments);
		// The clear bytes are 13 * 5 = 65 and the encrypted bytes 16 * (1 + ... + 13) = 16 * 91 =
		// 1456, which makes 1521.
		assertEquals(13 * 5 + 16 * 91, result.getSegmentTotal());

		byte[] entry = bytes(result);
		// The entry is 8 IV bytes, a 2-byte subsample count and 6 bytes per subsample: 8 + 2 + 78
		// = 88.
		assertEquals(8 + 2 + 6 * 13, entry.length);
		assertEquals(13, BufferUtils.byteArrayToInt(entry, 8, 2));
		// The last four bytes are the final subsample's encrypted count, 16 * 13 = 208.
		assertEquals(16 * 13, BufferUtils.byteArrayToInt(entry, entry.length - 4, 4));
	}

	@Test
	public void entriesWithoutSubsamplesAreTheIvAlone()
	{
		byte[] file = new byte[32];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte)i;
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 0);
		PlayReadySampleIndex index = new PlayReadySampleIndex();
		// No flags, an IV size of 8 and 16 bytes from byte 8 give two IV-only entries, for samples
		// 1 and 2, covering bytes 8 to 23.
		index.setIvSize(8);
		index.setFilePos(8);
		index.setSize(16);
		trak.addPlayReadyIndex(1, index);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		// Each sample gets a fresh reader at position 0, so sample 2's entry is found from the
		// index alone.
		sampleData.add(new Bytes(file), trak, 1);
		sampleData.add(new Bytes(file), trak, 2);
		sampleData.flush();
		assertFalse(sampleData.isSubSamples());
		byte[] expected = new byte[16];
		System.arraycopy(file, 8, expected, 0, 16);
		assertArrayEquals(expected, joined(sampleData));
	}
}
