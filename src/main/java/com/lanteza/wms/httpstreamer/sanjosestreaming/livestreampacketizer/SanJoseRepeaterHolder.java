/*
 * Records one live-packetizer event as a sequence-numbered value for repeaters. Each constructor
 * fixes the type it builds and fills only that type's fields: a reset takes just the sequence, and
 * a chunk start takes the chunk's mode, flags, duration, URL, timecode and bytes. A chunk end
 * takes a timecode, and a chunk block takes a packet holder. Fields that a type does not use keep
 * their defaults, such as a chunk ID of -1.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One event of a live fragment packetizer for repeater edges:
 * 1 chunk start, 2 chunk end, 3 chunk block, 4 stream reset, 5 video codec, 6 audio codec, 7 metadata.
 */
public class SanJoseRepeaterHolder
{
	public static final int TYPE_CHUNKSTART = 1;
	public static final int TYPE_CHUNKEND = 2;
	public static final int TYPE_CHUNKBLOCK = 3;
	public static final int TYPE_RESET = 4;
	public static final int TYPE_CODECVIDEO = 5;
	public static final int TYPE_CODECAUDIO = 6;
	public static final int TYPE_METADATA = 7;

	/**
	 * Orders events; this class never checks or changes it after construction.
	 */
	private long sequence = 0;
	private int repeaterType = TYPE_RESET;
	private int chunkId = -1;
	private int streamMode = 0;
	private int packetTypeFlags = 0;
	private int encDuration = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_RESET;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int packetTypeFlags, int encDuration, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKSTART;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.packetTypeFlags = packetTypeFlags;
		this.encDuration = encDuration;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKEND;
		this.chunkId = chunkId;
		this.timecode = timecode;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKBLOCK;
		this.chunkId = chunkId;
		this.holder = holder;
		// With a null holder the timecode stays 0.
		if (holder != null)
			this.timecode = holder.getTimecode();
	}

	// the type names are hidden, as DvrRepeaterHolder's are
	public static String repeaterTypeToString(int repeaterType)
	{
		// Returns the number as text, so 3 gives "3".
		return "" + repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * No constructor makes the codec or metadata types; setRepeaterType is the only way to reach
	 * them, with the codec setters filling the matching field.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
