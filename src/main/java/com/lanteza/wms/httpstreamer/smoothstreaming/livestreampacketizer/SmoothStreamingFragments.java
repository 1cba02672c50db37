/*
 * Keeps one live track's finished fragments in a TreeMap keyed by start time. All access goes
 * through one lock object, which getLock also hands to callers so they can make several calls as
 * one step. addFragment inserts fragments and records the latest audio and video descriptions.
 * trim ages out old entries against a shared reference time. The query methods give manifest time
 * ranges (getStartStopTimecodes, getTimeInfo) and serve fragment bytes by time (getFragmentBytes).
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished fragments of one live track (8 audio, 9 video) by start time (100 ns units), trimmed to the buffer window.
 */
public class SmoothStreamingFragments
{
	/**
	 * One millisecond is 10,000 units of 100 ns. A 50,000 ms buffer target becomes 500,000,000
	 * units.
	 */
	private static final long MILLISTO100NS = 10000L;

	private int type = 0;
	/**
	 * Callers synchronizing on this same object cannot interleave with addFragment, trim or the
	 * queries.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Milliseconds; trim converts it with MILLISTO100NS. Both buffer settings are read on each
	 * trim, so the setters take effect on the next call.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestTargetDuration = 24000;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with an existing start time replaces the earlier one instead of adding a
			// second entry.
			fragments.put(Long.valueOf(startTimecode), fragment);
			// Media info is overwritten only by non-null values, so the last known description
			// survives fragments that carry none.
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	/**
	 * Drops the oldest fragments while the buffer keeps its minimum count and target duration, measured up to
	 * lastRemoveTimecode (the newest start time that all tracks have reached) or the newest start time of this track.
	 */
	public void trim(long lastRemoveTimecode)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return;

			// The reference is this track's newest start, or lastRemoveTimecode when that is
			// positive and earlier. A track therefore never trims past what the slowest track has
			// reached.
			long refTimecode = fragments.lastKey().longValue();
			if (lastRemoveTimecode > 0 && lastRemoveTimecode < refTimecode)
				refTimecode = lastRemoveTimecode;

			// The int is promoted to long by the long constant, so large targets do not overflow
			// int.
			long target = smoothBufferTargetDuration * MILLISTO100NS;
			int removed = 0;
			// The oldest fragment goes only if the span from the second-oldest start to the
			// reference still reaches the target. Example: starts every 2 s from 0 to 60 s with a
			// 50 s target. Fragments 0 through 8 s are removed. At 10 s, 60 − 12 = 48 s is less
			// than 50 s, so the loop stops and keeps 10 to 60 s.
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.size() > 1)
			{
				Long secondKey = fragments.higherKey(fragments.firstKey());
				if (secondKey == null || refTimecode - secondKey.longValue() < target)
					break;
				fragments.remove(fragments.firstKey());
				removed++;
			}

			if (removed > 0)
				WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).debug("SmoothStreamingFragments.trim[" + contextStr + "]: type:" + type + " removed:" + removed + " left:" + fragments.size());
		}
	}

	// stop time of the newest fragment minus start time of the oldest, 100 ns units
	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return 0;
			// Uses the stop and start times stored in the fragments, not the map keys.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstEntry().getValue().getStartTimecode();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// -1 signals an empty track.
			if (fragments.size() <= 0)
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			return mediaInfoAudio;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return mediaInfoVideo;
		}
	}

	/**
	 * {start of oldest, stop of newest, duration of the newest minFragmentCount fragments}; null when empty.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;

			long start = fragments.firstEntry().getValue().getStartTimecode();
			long stop = fragments.lastEntry().getValue().getStopTimecode();

			// count is clamped to between 1 and the fragment count, so a zero or negative
			// minFragmentCount still measures the newest fragment.
			int count = Math.max(1, Math.min(minFragmentCount, fragments.size()));
			long minStart = stop;
			int i = 0;
			// Walks from the newest fragment back count entries. Example: ten 2 s fragments and
			// minFragmentCount 3 give a third value of 6 s.
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				if (i >= count)
					break;
				minStart = fragment.getStartTimecode();
				i++;
			}
			return new long[] {start, stop, stop - minStart};
		}
	}

	/**
	 * {start, stop} of the fragments that lie in [startTimecode, stopTimecode); at least minFragmentCount (the newest) when there are that many.
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized(lock)
		{
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				// The range is half-open: a fragment starting exactly at stopTimecode is excluded.
				if (fragment.getStartTimecode() >= startTimecode && fragment.getStartTimecode() < stopTimecode)
					timeInfo.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
			}

			// The fallback runs only when too few matched and more are stored. It discards the
			// filtered result and returns the newest minFragmentCount fragments. Example: 10
			// stored, 1 matched, minimum 4 gives skip 6, so the last 4 are returned. With 3
			// stored, all 3 are returned.
			if (timeInfo.size() < minFragmentCount && fragments.size() > timeInfo.size())
			{
				timeInfo.clear();
				int skip = Math.max(0, fragments.size() - minFragmentCount);
				int i = 0;
				for (SmoothStreamingFragment fragment : fragments.values())
				{
					if (i++ < skip)
						continue;
					timeInfo.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
				}
			}
		}
		return timeInfo;
	}

	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean returnClosestFragment)
	{
		// Zero tolerance means only an exact start-time match or, when asked, the closest
		// fallback.
		return getFragmentBytes(timecode, returnClosestFragment, 0);
	}

	/**
	 * Bytes of the fragment that starts at timecode; else the one starting within toleranceMillis of it;
	 * else, if returnClosestFragment, the one holding timecode (or the oldest).
	 */
	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean returnClosestFragment, int toleranceMillis)
	{
		synchronized(lock)
		{
			SmoothStreamingFragment fragment = fragments.get(Long.valueOf(timecode));

			if (fragment == null && toleranceMillis > 0)
			{
				// The tolerance is converted from milliseconds to 100 ns units.
				long tolerance = toleranceMillis * MILLISTO100NS;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(Long.valueOf(timecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(Long.valueOf(timecode));
				long floorDiff = floor == null ? Long.MAX_VALUE : timecode - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - timecode;
				// Picks the nearer neighbour within tolerance, and an equal distance goes to the
				// earlier one. Example: fragments at 0 and 20,000,000 with timecode 19,990,000 and
				// 5 ms tolerance (50,000). The ceiling distance is 10,000, so the later fragment
				// is chosen.
				if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
					fragment = floor.getValue();
				else if (ceilingDiff <= tolerance)
					fragment = ceiling.getValue();
			}

			// The fallback takes the fragment starting at or before timecode, or the oldest
			// fragment when timecode precedes them all.
			if (fragment == null && returnClosestFragment && fragments.size() > 0)
			{
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(Long.valueOf(timecode));
				fragment = floor != null ? floor.getValue() : fragments.firstEntry().getValue();
			}

			// Null when nothing matched and no fallback applied.
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
