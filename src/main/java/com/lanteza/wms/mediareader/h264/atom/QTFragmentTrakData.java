/*
 * Accumulates a track's per sample durations, sizes, composition offsets, sync samples and chunks
 * as fragments are read, in list order matching sample order. flushTo run length encodes these
 * lists into the stbl tables and writes chunk offsets and sync samples as big endian byte buffers.
 * getSampleBytes lets QTAtommoof size each fragment's run to place chunks.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The sample tables of one track gathered from the track runs (trun) of all movie fragments. flushTo
 * turns them into the track's sample table (stbl) so a fragmented file reads like a plain one.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * A running sample count that only incCurrentSample raises.
	 */
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sizes = new ArrayList<Integer>();
	private List<Integer> cttsOffsets = new ArrayList<Integer>();
	/**
	 * A TreeSet keeps the sync samples sorted and drops duplicates, so the stss entries come out
	 * ascending.
	 */
	private TreeSet<Long> syncSamples = new TreeSet<Long>();
	/**
	 * Each entry is {samples in chunk, sample description index}.
	 */
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkFileOffsets = new ArrayList<Long>();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size);
	}

	public void addCTTS(int offset)
	{
		cttsOffsets.add(offset);
	}

	/**
	 * sample: 0 based sample number in the track
	 */
	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// An index of 0 or less becomes 1, since sample description indexes are 1 based.
		chunks.add(new int[]{sampleCount, sampleDescriptionIndex <= 0 ? 1 : sampleDescriptionIndex});
	}

	public void addChunkFileOffset(long offset)
	{
		chunkFileOffsets.add(offset);
	}

	/**
	 * Byte count of the samples [from, to).
	 */
	public long getSampleBytes(long from, long to)
	{
		long total = 0;
		// A negative from starts at 0 and a to past the end stops at the sample count: with 3
		// sizes, (-1, 10) sums all three.
		for (long i = Math.max(0, from); i < to && i < sizes.size(); i++)
			total += sizes.get((int)i) & 0xffffffffL;
		return total;
	}

	public boolean isEmpty()
	{
		return sizes.size() == 0;
	}

	/**
	 * Writes the gathered tables into the sample table and returns the track duration in media timescale units.
	 */
	public long flushTo(QTAtomstbl stbl)
	{
		long totalDuration = 0;

		// time to sample: (count, delta) runs
		List<int[]> stts = new ArrayList<int[]>();
		for (int duration : durations)
		{
			totalDuration += duration & 0xffffffffL;
			int[] last = stts.isEmpty() ? null : stts.get(stts.size() - 1);
			// Durations 1000, 1000, 1001 give the runs (2, 1000), (1, 1001).
			if (last != null && last[1] == duration)
				last[0]++;
			else
				stts.add(new int[]{1, duration});
		}
		stbl.setTimeToSample(toIntBuffer(stts, 2));

		// composition offsets: (count, offset) runs, only when some sample has one
		boolean hasCTTS = false;
		for (int offset : cttsOffsets)
		{
			if (offset != 0)
			{
				hasCTTS = true;
				break;
			}
		}
		// When every offset is 0, no ctts table is set on stbl.
		if (hasCTTS)
		{
			List<int[]> ctts = new ArrayList<int[]>();
			for (int offset : cttsOffsets)
			{
				int[] last = ctts.isEmpty() ? null : ctts.get(ctts.size() - 1);
				if (last != null && last[1] == offset)
					last[0]++;
				else
					ctts.add(new int[]{1, offset});
			}
			stbl.setCttsValues(toIntBuffer(ctts, 2));
		}

		// sample sizes
		List<int[]> stsz = new ArrayList<int[]>();
		for (int size : sizes)
			stsz.add(new int[]{size});
		// A fixed size of 0 means each sample's size comes from the table that follows.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(toIntBuffer(stsz, 1));

		// sample to chunk: (first chunk, samples per chunk, sample description) runs, chunk numbers 1 based
		List<int[]> stsc = new ArrayList<int[]>();
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			int[] last = stsc.isEmpty() ? null : stsc.get(stsc.size() - 1);
			// Chunks (10, 1), (10, 1), (5, 1) give (1, 10, 1), (3, 5, 1); a new run starts only
			// when the count or description changes.
			if (last == null || last[1] != chunk[0] || last[2] != chunk[1])
				stsc.add(new int[]{i + 1, chunk[0], chunk[1]});
		}
		stbl.setSampleToChunk(toIntBuffer(stsc, 3));

		// chunk offsets (64 bit)
		byte[] offsetBytes = new byte[chunkFileOffsets.size() * 8];
		for (int i = 0; i < chunkFileOffsets.size(); i++)
			putLong(offsetBytes, i * 8, chunkFileOffsets.get(i), 8);
		IFastLongBuffer stco = new FastLongDirect();
		stco.setEntrySize(8);
		stco.setDataSize(8);
		stco.setData(offsetBytes);
		stbl.setChunkOffsets(stco);

		// sync samples, 1 based; none marked means every sample is a sync sample
		if (!syncSamples.isEmpty())
		{
			byte[] syncBytes = new byte[syncSamples.size() * 4];
			int pos = 0;
			for (long sample : syncSamples)
			{
				// Turns the 0 based sample number into the 1 based number stss uses.
				putLong(syncBytes, pos, sample + 1, 4);
				pos += 4;
			}
			IFastLongBuffer stss = new FastLongDirect();
			stss.setEntrySize(4);
			stss.setDataSize(4);
			stss.setData(syncBytes);
			stbl.setSyncSamples(stss);
		}

		// The sum is taken over unsigned durations, so large deltas do not go negative.
		return totalDuration;
	}

	private static IFastIntBuffer toIntBuffer(List<int[]> entries, int fields)
	{
		byte[] bytes = new byte[entries.size() * fields * 4];
		int pos = 0;
		for (int[] entry : entries)
		{
			for (int f = 0; f < fields; f++)
			{
				// Every field takes 4 big endian bytes, so an entry is fields * 4 bytes.
				putLong(bytes, pos, entry[f] & 0xffffffffL, 4);
				pos += 4;
			}
		}
		IFastIntBuffer buffer = new FastIntDirect();
		buffer.setEntrySize(fields * 4);
		buffer.setDataSize(4);
		buffer.setData(bytes);
		return buffer;
	}

	private static void putLong(byte[] buf, int offset, long value, int len)
	{
		// Big endian: value 0x0102 with len 4 gives 00 00 01 02; higher bytes than len are
		// dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}
}
