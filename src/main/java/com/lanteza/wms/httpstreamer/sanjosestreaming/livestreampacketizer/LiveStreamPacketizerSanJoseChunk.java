/*
 * Builds one fragment as a list of byte blocks rather than one array. Each tag is added as a
 * header block, its data and a footer block, and addMDATHeader finally puts the box header at the
 * front with the total size. Besides the bytes, the chunk carries the fragment's timing, stream
 * mode, encryption details, codec info and metadata. It also keeps counters of audio frames, video
 * frames, key frames and data bytes, which callers update. Changes to the block list and size
 * reads are synchronized.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment: a media data box holding FLV tags (11 byte tag header, data, 4 byte previous tag size).
 */
public class LiveStreamPacketizerSanJoseChunk
{
	public static final int RTMPHEADER_SIZE = 11;
	public static final int RTMPFOOTER_SIZE = 4;
	public static final int MDATHEADER_SIZE = 8;

	private int chunkIndex = 0;
	/**
	 * Blocks hold their arrays by reference, so a buffer passed to addBlock must not be reused
	 * while this chunk is in use.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private long startTimecode = 0;
	private long duration = 0;
	private int streamMode = 0;
	private boolean cacheable = true;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Kept apart from the blocks: only incDataSize changes it, and getSize does not read it.
	 */
	private int dataSize = 0;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public synchronized void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
	}

	// FLV tag header in front of a tag's data
	public void addRTMPHeader(int type, int dataLen, long timecode)
	{
		byte[] header = new byte[RTMPHEADER_SIZE];
		header[0] = (byte)type;
		// The data length takes 24 bits, so lengths above 16,777,215 lose their high bits. For
		// example, 300 (0x00012C) is written as 0x00, 0x01, 0x2C.
		header[1] = (byte)((dataLen >> 16) & 0xFF);
		header[2] = (byte)((dataLen >> 8) & 0xFF);
		header[3] = (byte)(dataLen & 0xFF);
		// The timecode is written low 24 bits first, with its top byte last: 0x01234567 becomes
		// 0x23, 0x45, 0x67, 0x01. Bytes 8 to 10 stay zero.
		header[4] = (byte)((timecode >> 16) & 0xFF);
		header[5] = (byte)((timecode >> 8) & 0xFF);
		header[6] = (byte)(timecode & 0xFF);
		header[7] = (byte)((timecode >> 24) & 0xFF);
		addBlock(header, 0, header.length);
	}

	// previous tag size after a tag's data
	public void addRTMPFooter(int dataLen)
	{
		// The footer size also counts the header: 100 data bytes give 111, written big-endian as
		// 0x00, 0x00, 0x00, 0x6F.
		int tagSize = RTMPHEADER_SIZE + dataLen;
		byte[] footer = new byte[RTMPFOOTER_SIZE];
		footer[0] = (byte)((tagSize >> 24) & 0xFF);
		footer[1] = (byte)((tagSize >> 16) & 0xFF);
		footer[2] = (byte)((tagSize >> 8) & 0xFF);
		footer[3] = (byte)(tagSize & 0xFF);
		addBlock(footer, 0, footer.length);
	}

	// puts the media data box header in front of the blocks held so far
	public synchronized void addMDATHeader()
	{
		// The size covers every block present plus this header, so call this once, after the last
		// tag: blocks totalling 1000 bytes give 1008. A second call would put another header in
		// front.
		int boxSize = getSize() + MDATHEADER_SIZE;
		byte[] header = new byte[MDATHEADER_SIZE];
		header[0] = (byte)((boxSize >> 24) & 0xFF);
		header[1] = (byte)((boxSize >> 16) & 0xFF);
		header[2] = (byte)((boxSize >> 8) & 0xFF);
		header[3] = (byte)(boxSize & 0xFF);
		// bytes 4 to 7, the box type, stay blank: its name is a hidden string
		blockList.add(0, new LiveStreamingSanJoseBlock(header, 0, header.length));
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it show up in getSize and in
	 * the MDAT header size.
	 */
	public synchronized List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public synchronized void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public synchronized int getSize()
	{
		int size = 0;
		for (LiveStreamingSanJoseBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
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

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void incAudioCount()
	{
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
		return "LiveStreamPacketizerSanJoseChunk[index:" + chunkIndex + " start:" + startTimecode + " duration:" + duration + " size:" + getSize() + "]";
	}
}
