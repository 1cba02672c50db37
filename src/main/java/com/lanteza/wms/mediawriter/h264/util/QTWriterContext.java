/*
 * Holds the shared state for writing one QuickTime/MP4-style file: brand strings, the file
 * timescale and creation time, the per-type tracks, and the offsets used when appending to an
 * existing file. Tracks are created on demand by track type and kept both in a map keyed by type
 * and in a list in insertion order. Each track reports its packets through addPacket, which
 * flushes every track's buffered samples to the output once enough context time has passed, so the
 * media data is written interleaved. A final flush(out) also closes each track's sample tables,
 * and getDuration then takes the longest track, converted to the context timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Equals 2^32, the first value that no longer fits in an unsigned 32-bit field.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0x100000000L;

	private byte[] workBuffer = new byte[64];
	private String majorBrand = Base64.valueOf("", 900 / 242);
	private int majorBrandVersion = 0;
	/**
	 * getCompatibleBrands returns this array itself rather than a copy, so a caller that changes
	 * an element changes it for every later caller.
	 */
	private String compatibleBrands[] = { FileChunk.copyValueOf(675 / 107, ""), Base64.valueOf("", 690 / 112), Base64.valueOf("", 487 / 71) };
	private Map<Integer, QTWriterContextTrack> tracksById = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> trackList = new ArrayList<QTWriterContextTrack>();
	/**
	 * Last in, first out: each popStartLoc returns the most recent pushStartLoc value, and popping
	 * an empty java.util.Stack throws EmptyStackException, so pushes and pops must pair up.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	private long timescale = 90000;
	private long time = 0;
	private long mdatLocation = -1;
	private long lastFlushTime = -1;
	/**
	 * Copied from the initial timescale of 90000 when the object is built; a later setTimescale
	 * call does not change it.
	 */
	private long flushInterval = timescale;
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * -1 means no existing mdat offset has been loaded; isAppendLoaded and isMoovAboveMDat both
	 * test for it.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	/**
	 * Only ever raised, through updateHighestAtomVersion, so it keeps the largest version reported
	 * so far.
	 */
	private int highestAtomVersion = 0;

	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		time = new Date().getTime();
		// For example, a clock of 1,000,000,000 seconds becomes 3,082,844,800.
		time = (int) (time / 1000L) + 2082844800L; // get seconds and add seconds
													// for 1904-01-01 epoch
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return this.tmpOut;
	}

	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(trackList);
	}

	public void addTrack(QTWriterContextTrack track)
	{
		// Make sure that the tracks are ordered how they are probably already
		// ordered
		Integer ix = new Integer(track.getTrackType());
		// The map holds one track per type, and this put replaces any earlier track of the same
		// type there, while the list still gains the new one.
		tracksById.put(ix, track);
		trackList.add(track);
	}

	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer ix = new Integer(trackType);
		QTWriterContextTrack track = tracksById.get(ix);
		// A missing type gets a new track, registered in both the map and the list, so repeated
		// calls for the same type return one shared instance.
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksById.put(ix, track);
			// Make sure that the tracks are ordered how they are probably
			// already ordered
			trackList.add(track);
		}

		return track;
	}

	public void addPacket(RandomAccessFile out, long timescale, long timecode)
	{
		// The first packet starts the interval; it does not flush.
		if (lastFlushTime < 0)
			lastFlushTime = timecode;
		// With the default interval of 90000, a first timecode of 1000 sets the mark at 1000; a
		// later timecode of 91000 triggers a flush of every track and moves the mark to 91000.
		if ((timecode - lastFlushTime) >= flushInterval)
		{
			flush(out, false);
			lastFlushTime = timecode;
		}
	}

	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}

	/**
	 * With includeSampleTables false, only the buffered media is written as a chunk per track, and
	 * the sample tables stay open for later samples.
	 */
	public void flush(RandomAccessFile out, boolean includeSampleTables)
	{
		for (QTWriterContextTrack track : tracksById.values())
			track.flush(out, includeSampleTables);
	}

	public void pushStartLoc(long loc)
	{
		startLocStack.push(loc);
	}

	public long popStartLoc()
	{
		return startLocStack.pop();
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		long maxDuration = 0;
		// Each track converts its own length into the context timescale, and the largest value
		// wins; with no tracks the result is 0.
		for (QTWriterContextTrack track : tracksById.values())
		{
			long duration = track.getDuration(timescale);
			if (duration > maxDuration)
				maxDuration = duration;
		}
		return maxDuration;
	}

	public int getNextTrackId()
	{
		// Track ids count from 1 instead of 0.
		return this.tracksById.size() + 1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatOffset)
	{
		this.mdatAppendOffset = mdatOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		// Both offsets must have been set; either one still at -1 means the append data is not
		// loaded.
		if (moovAppendOffset == -1 || mdatAppendOffset == -1)
			return false;
		return true;
	}

	public boolean isMoovAboveMDat()
	{
		// This returns false when the offsets are unknown, the same as when moov lies after mdat.
		if (moovAppendOffset == -1 || mdatAppendOffset == -1)
			return false;

		return moovAppendOffset < mdatAppendOffset;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		long duration = 0;

		// For example, an appendDuration of 180000 at a timescale of 90000 gives 2000 ms; a zero
		// timescale yields 0 rather than a division error.
		if(timescale != 0)
			duration = (appendDuration * 1000)/timescale;
        
        return duration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom atom)
	{
		mdatAppendAtom = atom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}
	
	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

}
