/*
 * Turns a track's sample table into a movable position that yields decode time, composition
 * offset, file position and size for each sample. setSample locates a sample from scratch by
 * scanning the stts, ctts and stsc runs. next instead steps the run indexes and positions it left
 * behind, so both must keep the same state consistent. sampleToTimecode, timecodeToSample and the
 * key frame lookups read the tables without touching the position. The sync sample searches rely
 * on stss entries being in ascending order.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample table: decode time (stts), composition offset
 * (ctts), sample description and chunk (stsc), size (stsz), file position (stco/co64) and sync
 * samples (stss). Sample numbers are 0 based except in moveToSample.
 */
public class QTMediaCursor
{
	private QTAtomtrak trak = null;
	/**
	 * Rows of (sample count, delta), read as unsigned.
	 */
	private IFastIntBuffer timeToSample = null;
	/**
	 * Rows of (sample count, composition offset).
	 */
	private IFastIntBuffer cttsValues = null;
	/**
	 * Rows of (1 based first chunk, samples per chunk, 1 based description index).
	 */
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	/**
	 * 1 based sample numbers; the binary search in findSyncIndex needs them in ascending order.
	 */
	private IFastLongBuffer syncSamples = null;
	private long fixedSampleSize = 0;
	private long timescale = 1;
	private long sampleCount = 0;

	/**
	 * May hold an out of range number after a failed setSample or next; size is then 0, while
	 * timecode and fileLoc keep their previous values.
	 */
	private long sample = -1;
	private long timecode = 0;
	/**
	 * Run index and offset within that run for stts, ctts and stsc; next advances them, setSample
	 * rebuilds them.
	 */
	private int sttsIndex = 0;
	private long sttsPos = 0;
	private int cttsIndex = 0;
	private long cttsPos = 0;
	private int stscIndex = 0;
	private long chunk = 0;
	private long sampleInChunk = 0;
	private long fileLoc = 0;
	private long size = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		// mdia and minf are dereferenced and must exist; a missing stbl leaves every table null
		// and the sample count 0.
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			cttsValues = stbl.getCttsValues();
			sampleToChunk = stbl.getSampleToChunk();
			sampleSizes = stbl.getSampleSizes();
			chunkOffsets = stbl.getChunkOffsets();
			syncSamples = stbl.getSyncSamples();
			fixedSampleSize = stbl.getSampleSize();
		}
		timescale = trak.getMdiaAtom().getTimescale();
		if (timescale <= 0)
			timescale = 1;

		long count = 0;
		// The count comes from stsz when sizes are per sample; otherwise it is the sum of the stts
		// run counts, e.g. {(3,1000),(2,500)} gives 5.
		if (sampleSizes != null && fixedSampleSize == 0)
			count = sampleSizes.getCount();
		else
		{
			for (int i = 0; i < count(timeToSample); i++)
				count += timeToSample.get(i, 0) & 0xffffffffL;
		}
		sampleCount = count;
		// Fills in the position of the first sample; on an empty track sample becomes 0 but stays
		// invalid with size 0.
		setSample(0);
	}

	private static int count(IFastIntBuffer buffer)
	{
		return buffer == null ? 0 : buffer.getCount();
	}

	private static int count(IFastLongBuffer buffer)
	{
		return buffer == null ? 0 : buffer.getCount();
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public boolean isValid(long sampleNum)
	{
		return sampleNum >= 0 && sampleNum < sampleCount;
	}

	public boolean isValid()
	{
		return isValid(sample);
	}

	public long getSample()
	{
		return sample;
	}

	/**
	 * Decode time of the current sample in track timescale units.
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	/**
	 * Composition offset of the current sample in track timescale units.
	 */
	public int getCTTS()
	{
		if (cttsValues == null || cttsIndex >= count(cttsValues))
			return 0;
		return cttsValues.get(cttsIndex, 1);
	}

	/**
	 * 0 based sample description index of the current sample.
	 */
	public long getSampleDesc()
	{
		if (sampleToChunk == null || stscIndex >= count(sampleToChunk))
			return 0;
		// stsc stores 1 based indexes, so 1 becomes 0; a stored 0 is clamped to 0 rather than -1.
		return Math.max(0, (sampleToChunk.get(stscIndex, 2) & 0xffffffffL) - 1);
	}

	private long sampleSize(long sampleNum)
	{
		// A nonzero fixed size applies to every sample and overrides the stsz table.
		if (fixedSampleSize != 0 || sampleSizes == null)
			return fixedSampleSize;
		if (sampleNum < 0 || sampleNum >= count(sampleSizes))
			return 0;
		return sampleSizes.get((int)sampleNum, 0) & 0xffffffffL;
	}

	private long chunkOffset(long chunkNum)
	{
		if (chunkOffsets == null || chunkNum < 0 || chunkNum >= count(chunkOffsets))
			return 0;
		return chunkOffsets.get((int)chunkNum);
	}

	private long samplesPerChunk(int index)
	{
		return sampleToChunk.get(index, 1) & 0xffffffffL;
	}

	private long firstChunk(int index)
	{
		// 0 based
		return (sampleToChunk.get(index, 0) & 0xffffffffL) - 1;
	}

	/**
	 * 1 based sample number, as hint tracks give it.
	 */
	public boolean moveToSample(int sampleNumber)
	{
		return setSample(sampleNumber - 1);
	}

	/**
	 * Positions on a 0 based sample; false when there is no such sample.
	 */
	public boolean setSample(long sampleNum)
	{
		// The number is stored even on failure so that next and prev step relative to it.
		if (!isValid(sampleNum))
		{
			sample = sampleNum;
			size = 0;
			return false;
		}

		sample = sampleNum;

		// decode time
		timecode = 0;
		sttsIndex = 0;
		sttsPos = 0;
		long base = 0;
		// Sums count*delta over the whole runs before the sample. With stts {(3,1000),(2,500)} and
		// sample 4, the first run adds 3000 with base 3; then 4 < 5 gives sttsPos 1 and timecode
		// 3500.
		for (int i = 0; i < count(timeToSample); i++)
		{
			long entryCount = timeToSample.get(i, 0) & 0xffffffffL;
			long delta = timeToSample.get(i, 1) & 0xffffffffL;
			if (sampleNum < base + entryCount)
			{
				sttsIndex = i;
				sttsPos = sampleNum - base;
				timecode += sttsPos * delta;
				break;
			}
			timecode += entryCount * delta;
			base += entryCount;
			sttsIndex = i + 1;
		}

		// composition offset
		cttsIndex = 0;
		cttsPos = 0;
		base = 0;
		// Only the run and position are found here; getCTTS reads the offset from them.
		for (int i = 0; i < count(cttsValues); i++)
		{
			long entryCount = cttsValues.get(i, 0) & 0xffffffffL;
			if (sampleNum < base + entryCount)
			{
				cttsIndex = i;
				cttsPos = sampleNum - base;
				break;
			}
			base += entryCount;
			cttsIndex = i + 1;
		}

		// chunk
		stscIndex = 0;
		chunk = 0;
		sampleInChunk = sampleNum;
		base = 0;
		int stscCount = count(sampleToChunk);
		for (int i = 0; i < stscCount; i++)
		{
			long spc = samplesPerChunk(i);
			long first = firstChunk(i);
			// An stsc entry covers the chunks up to the next entry's first chunk, and the last
			// entry is unbounded. With {(1,4,1),(3,2,1)}, entry 0 covers chunks 0 and 1, which is
			// 8 samples. Sample 9 then has base 8, giving chunk 2 + 1/2 = 2 and sampleInChunk 1.
			long runSamples = (i + 1 < stscCount) ? (firstChunk(i + 1) - first) * spc : Long.MAX_VALUE;
			stscIndex = i;
			// Entries with zero samples per chunk are passed over; their run adds 0 to base.
			if (spc > 0 && sampleNum - base < runSamples)
			{
				chunk = first + (sampleNum - base) / spc;
				sampleInChunk = (sampleNum - base) % spc;
				break;
			}
			base += runSamples;
		}

		// The position is the chunk offset plus the sizes of the earlier samples in the same
		// chunk, e.g. fixed size 100 and sampleInChunk 2 add 200.
		fileLoc = chunkOffset(chunk);
		if (fixedSampleSize != 0)
			fileLoc += sampleInChunk * fixedSampleSize;
		else
		{
			for (long s = sampleNum - sampleInChunk; s < sampleNum; s++)
				fileLoc += sampleSize(s);
		}
		size = sampleSize(sampleNum);
		return true;
	}

	/**
	 * Moves to the next sample; false when the track has no more samples.
	 */
	public boolean next()
	{
		// From an invalid position there is no run state to step from, so the full scan is used.
		if (!isValid())
			return setSample(sample + 1);

		long nextSample = sample + 1;
		if (!isValid(nextSample))
		{
			sample = nextSample;
			size = 0;
			return false;
		}

		// decode time
		if (sttsIndex < count(timeToSample))
		{
			// The current sample's delta is added before the run position moves, so the next
			// timecode equals the current timecode plus the current duration.
			timecode += timeToSample.get(sttsIndex, 1) & 0xffffffffL;
			sttsPos++;
			// A while loop rather than an if, so runs with a count of 0 are skipped.
			while (sttsIndex < count(timeToSample) && sttsPos >= (timeToSample.get(sttsIndex, 0) & 0xffffffffL))
			{
				sttsIndex++;
				sttsPos = 0;
			}
		}

		// composition offset
		if (cttsIndex < count(cttsValues))
		{
			cttsPos++;
			while (cttsIndex < count(cttsValues) && cttsPos >= (cttsValues.get(cttsIndex, 0) & 0xffffffffL))
			{
				cttsIndex++;
				cttsPos = 0;
			}
		}

		// chunk
		fileLoc += size;
		sampleInChunk++;
		if (stscIndex < count(sampleToChunk) && sampleInChunk >= samplesPerChunk(stscIndex))
		{
			chunk++;
			sampleInChunk = 0;
			// Moves to the next stsc entry once the chunk number reaches that entry's first chunk.
			if (stscIndex + 1 < count(sampleToChunk) && chunk >= firstChunk(stscIndex + 1))
				stscIndex++;
			fileLoc = chunkOffset(chunk);
		}

		sample = nextSample;
		// Read after sample is updated, so it is the size of the new sample.
		size = sampleSize(sample);
		return true;
	}

	public boolean prev()
	{
		// Stepping backwards always rescans the tables through setSample.
		return setSample(sample - 1);
	}

	/**
	 * Decode time of a sample in track timescale units.
	 */
	public long sampleToTimecode(long sampleNum)
	{
		// A sample beyond the table returns the total duration of all runs.
		long tc = 0;
		long base = 0;
		for (int i = 0; i < count(timeToSample); i++)
		{
			long entryCount = timeToSample.get(i, 0) & 0xffffffffL;
			long delta = timeToSample.get(i, 1) & 0xffffffffL;
			if (sampleNum < base + entryCount)
				return tc + (sampleNum - base) * delta;
			tc += entryCount * delta;
			base += entryCount;
		}
		return tc;
	}

	/**
	 * The sample playing at a time in track timescale units (the last one past the end).
	 */
	public long timecodeToSample(long tc)
	{
		// -1 marks an empty track, and any time at or before 0 maps to the first sample.
		if (sampleCount <= 0)
			return -1;
		if (tc <= 0)
			return 0;

		long start = 0;
		long base = 0;
		for (int i = 0; i < count(timeToSample); i++)
		{
			long entryCount = timeToSample.get(i, 0) & 0xffffffffL;
			long delta = timeToSample.get(i, 1) & 0xffffffffL;
			long entryDuration = entryCount * delta;
			if (tc < start + entryDuration)
			{
				// With stts {(3,1000),(2,500)} and tc 3700, the first run ends at 3000, so start
				// becomes 3000 and base 3. Then 700/500 gives sample 4. A zero delta maps to the
				// run's first sample.
				long s = base + (delta > 0 ? (tc - start) / delta : 0);
				return Math.min(s, sampleCount - 1);
			}
			start += entryDuration;
			base += entryCount;
		}
		return sampleCount - 1;
	}

	public long getTotalSize()
	{
		// Per-sample sizes are summed as unsigned values.
		if (fixedSampleSize != 0)
			return fixedSampleSize * sampleCount;
		long total = 0;
		for (int i = 0; i < count(sampleSizes); i++)
			total += sampleSizes.get(i, 0) & 0xffffffffL;
		return total;
	}

	public long getKeyFrameCount()
	{
		// Without an stss table every sample counts as a sync sample.
		if (syncSamples == null)
			return sampleCount;
		return count(syncSamples);
	}

	/**
	 * 0 based sample number of the index-th sync sample.
	 */
	public long getKeyFrameSample(int index)
	{
		if (syncSamples == null)
			return isValid(index) ? index : -1;
		if (index < 0 || index >= count(syncSamples))
			return -1;
		// Converts the 1 based table entry to a 0 based sample number.
		return syncSamples.get(index) - 1;
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(sample);
	}

	public boolean isKeyFrame(long sampleNum)
	{
		if (syncSamples == null)
			return true;
		return findSyncIndex(sampleNum) >= 0;
	}

	// index of the sync sample entry equal to sampleNum (0 based), or -(insertion point)-1
	private int findSyncIndex(long sampleNum)
	{
		// The table holds 1 based numbers, so the search looks for sampleNum + 1.
		long target = sampleNum + 1;
		int low = 0;
		int high = count(syncSamples) - 1;
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long value = syncSamples.get(mid);
			if (value < target)
				low = mid + 1;
			else if (value > target)
				high = mid - 1;
			else
				return mid;
		}
		// The negative result encodes the insertion point, as Arrays.binarySearch does.
		return -(low + 1);
	}

	/**
	 * The sync sample to start playing at for sampleNum: mode 1 the one at or before it, mode 2 the
	 * one at or after it, otherwise the nearer one in time.
	 */
	public long findKeySample(long sampleNum, int mode)
	{
		if (!isValid(sampleNum))
			return -1;
		if (syncSamples == null || count(syncSamples) == 0)
			return sampleNum;

		int index = findSyncIndex(sampleNum);
		if (index >= 0)
			return sampleNum;

		int insertion = -(index + 1);
		// before and after are the neighbouring sync samples, made 0 based; -1 marks that no such
		// neighbour exists.
		long before = insertion > 0 ? syncSamples.get(insertion - 1) - 1 : -1;
		long after = insertion < count(syncSamples) ? syncSamples.get(insertion) - 1 : -1;

		if (mode == 1)
			return before >= 0 ? before : after;
		if (mode == 2)
			return after >= 0 ? after : before;

		if (before < 0)
			return after;
		if (after < 0)
			return before;
		long tc = sampleToTimecode(sampleNum);
		// A tie goes to the earlier sync sample: sample time 5000 between syncs at 4000 and 6000
		// returns the one at 4000.
		return (tc - sampleToTimecode(before)) <= (sampleToTimecode(after) - tc) ? before : after;
	}
}
