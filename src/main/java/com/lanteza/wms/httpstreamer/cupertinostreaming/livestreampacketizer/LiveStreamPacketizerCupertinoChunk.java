/*
 * Holds one numbered output chunk: the byte blocks that make it up, in the order they were added,
 * plus its timing, stream mode, caching and encryption settings, codec info and per-type counters.
 * The chunker appends blocks through addBlock and bumps the counters and the media data size as it
 * goes. Readers then use getBlockList or getSize. Only the block-list methods are synchronized;
 * the other fields are read and written without a lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * Insertion order is output order. getSize sums each block's len, so a block's offset never
	 * changes the size.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private long startTimecode = 0;
	private long duration = 0;
	/**
	 * Defaults to 1, the chunker's transport stream mode.
	 */
	private int streamMode = 1;
	private boolean cacheable = true;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Counts the media payload bytes passed to incDataSize, kept apart from the block bytes. The
	 * chunker adds 0 for header and footer blocks.
	 */
	private int dataSize = 0;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public synchronized void addBlock(byte[] buffer, int offset, int len)
	{
		// The block stores the caller's array reference without copying it, so the buffer must not
		// be reused afterwards.
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
	}

	public synchronized List<LiveStreamingCupertinoBlock> getBlockList()
	{
		// Returns the live list, not a copy, so later addBlock calls change what the caller holds.
		return blockList;
	}

	public synchronized void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		// The given list becomes the chunk's own list and is used directly from then on.
		this.blockList = blockList;
	}

	public synchronized int getBlockCount()
	{
		return blockList.size();
	}

	// bytes held by the chunk's blocks (what is sent)
	public synchronized int getSize()
	{
		// Example: blocks with len 188 and 376 give 564, whatever their offsets.
		int size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
		return size;
	}

	// media bytes that went into the chunk
	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		// Unlike the block methods this is not synchronized, so concurrent callers can lose
		// increments.
		dataSize += len;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		// Counts audio blocks, not packets; the chunker adds one per grouped audio block.
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public String toString()
	{
		// Walks every block through getSize, so the cost grows with the block count.
		return "LiveStreamPacketizerCupertinoChunk[index:" + chunkIndex + " start:" + startTimecode + " duration:" + duration + " blocks:" + getBlockCount() + " size:" + getSize() + "]";
	}
}
