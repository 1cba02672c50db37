/*
 * Holds all mutable play state of one playlist item in one object that the player and the media
 * readers read and update through plain getters and setters, with no locking of its own. A reader
 * pass is bracketed by enterReader and leaveReader, checks isBreakLoop per packet, fills the
 * results from getWriteResults under the limits of getWriteControl, and records the last timecodes
 * and codec configs it sent. reset clears only the per-item read state, while start and last
 * timecodes, seek types and play flags carry over to the next item.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state of a playlist that the player and the media readers share: the item being
 * played, the seek request and its result, the last timecodes written, the codec configs already
 * sent, the fill/flow control state and the write control and results of a write pass.
 */
public class PlaylistCursor
{
	/**
	 * The playlist item being played; null until setNode is called.
	 */
	private PlaylistNode node = null;
	/**
	 * Created once and never replaced, so a reference held by a reader stays valid across passes.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private FastPlaySettings fastPlaySettings = null;

	// reader loop control
	private boolean inReader = false;
	/**
	 * Set by setInterruptPlay only while a reader pass is running; enterReader and leaveReader
	 * both clear it.
	 */
	private boolean breakLoop = false;
	/**
	 * Independent of breakLoop: while true, isBreakLoop reports true even outside a reader pass.
	 */
	private boolean seeking = false;

	// play state
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private long realStartTime = 0;
	private long realStartTC = 0;
	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;

	// seek state
	private int seekType = 0;
	/**
	 * Collects seek types in call order; duplicates are kept and the list is only emptied by
	 * clearSeekTypes.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = -1;
	private long seekResLocation = -1;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;

	// timecodes
	private long startTC = 0;
	/**
	 * -1 here, like forceVideoTC below, is what reset restores; startTC is left alone by reset.
	 */
	private long endTC = -1;
	private long startTCOffset = 0;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private boolean lastAudioWasZero = false;

	// what the next packets must carry
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	/**
	 * Starts true and is put back to true by reset, together with the three absolute timecode
	 * flags above it and the two frame flags below.
	 */
	private boolean waitForKeyFrame = true;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;

	// codec configs already sent
	private long audioSampleDesc = -1;
	/**
	 * -1 for both sample descriptions is the value resetSampleDesc puts back.
	 */
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	/**
	 * These hold the array passed in, not a copy, so the caller must not change it after handing
	 * it over.
	 */
	private byte[] lastVideoCodecConfig = null;

	// packet counts
	private long audioPacketCount = 0;
	/**
	 * Per-item counters, cleared by resetPacketCounts both directly and through reset.
	 */
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	/**
	 * Clears the read state of the current item (before a reader is opened or after it ends).
	 */
	public void reset()
	{
		// Start and last timecodes, play flags, seek types and the write control are kept, so only
		// what belongs to reading one item starts over.
		endTC = -1;
		forceVideoTC = -1;
		seekReqLocation = -1;
		seekResLocation = -1;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = true;
		videoCanPFrame = true;
		videoCanDFrame = true;
		lastAudioWasZero = false;
		// Forgetting the codec configs makes the next compareAndSet call return false, so the
		// first config of the new item is treated as new even if its bytes match.
		resetSampleDesc();
		resetPacketCounts();
		// Clears the results object in place, so references to it held by a reader see the cleared
		// values.
		writeResults.reset();
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	// reader loop control

	public void enterReader()
	{
		// Clearing breakLoop here drops any interrupt flag left from before, so each pass starts
		// uninterrupted unless seeking is set.
		inReader = true;
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	/**
	 * Makes the write pass in progress (if any) stop at its next packet.
	 */
	public void setInterruptPlay()
	{
		// Outside a pass the request is ignored, not queued: a later enterReader starts without
		// it.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// A pass therefore stops on an interrupt or whenever a seek is flagged, and keeps stopping
		// until setSeeking(false).
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	// write pass

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Returns the results object, cleared for a new write pass.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Each call clears the counts, so a pass should fetch the object once at its start and
		// keep the reference; a second call mid-pass would lose what was counted.
		writeResults.reset();
		return writeResults;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * The play timecode of a media timecode: in fast play the distance from the start is
	 * divided by the speed multiplier.
	 */
	public long calcTCAdj(long timecode)
	{
		// No settings, or a multiplier of zero, means normal speed and the timecode passes through
		// unchanged.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() == 0)
			return timecode;
		long fastStartTC = fastPlaySettings.getStartTC();
		// Example: start 1000, multiplier 4, timecode 9000 gives 1000 + round(8000 / 4) = 3000.
		// The distance is absolute, so timecode 0 lands at 1000 + 250 = 1250, after the start.
		return fastStartTC + Math.round(Math.abs(timecode - fastStartTC) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		// Adjusts the timecode of the last packet of any type.
		return calcTCAdj(lastTC);
	}

	// codec configs

	/**
	 * Returns true when the config is the one last sent; else remembers it and returns false.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// A first call, while nothing is remembered, always returns false, even for null input; a
		// null config after a stored one also returns false and stores null.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, config))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		// Same rule as the audio version, applied to its own remembered config.
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, config))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	// packet counts

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	// seek state

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public List<Integer> getSeekTypes()
	{
		// Returns a copy, so the caller can iterate or change it without affecting the cursor's
		// list.
		return new ArrayList<Integer>(seekTypes);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	// play state

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	// timecodes

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	/**
	 * The timecode of the last packet written, of any type.
	 */
	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Each typed setter also moves lastTC, so lastTC always equals the value given to
		// whichever of these three setters ran last, or to setLastTC.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long deltaTC)
	{
		// Adds deltaTC to lastVideoFastTC; a negative delta moves it back.
		this.lastVideoFastTC += deltaTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	// what the next packets must carry

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}
}
