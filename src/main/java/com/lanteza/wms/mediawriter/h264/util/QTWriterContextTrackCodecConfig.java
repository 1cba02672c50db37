/*
 * Holds the codec setup of one track: raw H.264 or AAC config bytes are decoded through H264Utils
 * or AACUtils, and the result fills the video width and height or the audio channel count and
 * sample rate. An MP3 frame header can fill the same audio fields. Setting preformatted bytes
 * marks the config as ready-made and derives itemCount from their length-prefixed entries. Setters
 * and decoders write the same fields, so whichever call runs last decides the value.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig {
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	/**
	 * Filled only by setH264CodecConfig; null when no config is set or decoding returns null.
	 */
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	/**
	 * Non-null bytes make isPreFormatted true.
	 */
	private byte[] bytes = null;
	private List<String> dataTypes = new ArrayList<String>();

	/**
	 * Stays -1 until set directly or taken from a decoded H.264 config.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;

	private int audioSampleRate = 0;
	/**
	 * Defaults to 2 until an AAC config, an MP3 header or the setter supplies a count.
	 */
	private int audioChannelCount = 2;
	
	/**
	 * Starts at 1; addDataType, setBytes and setItemCount each overwrite it, so the last of them
	 * wins.
	 */
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
		
	}
	
	public void addDataType(String type)
	{
		dataTypes.add(type);
		this.itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// A copy is returned, so changes made by the caller never reach the stored list.
		List<String> res = new ArrayList<String>();
		res.addAll(dataTypes);
		return res;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	// Counts the length-prefixed entries (4-byte size field) in the buffer
	private final int countEntries(byte[] b)
	{
		// Example: a 20-byte buffer whose first size field is 12 counts one entry and moves to
		// offset 12; the size 8 read there reaches the end (8 >= 20 - 12), so it is counted too
		// and the result is 2.
		int res = 0;
		int offset = 0;
		while(offset+4 <= b.length)
		{
			long len = BufferUtils.byteArrayToLong(b, offset, 4);
			res++;
			// An entry with a zero or negative size, or one reaching the buffer end, is still
			// counted, and the walk stops there.
			if (len <= 0 || len >= b.length - offset)
				break;
			offset = offset + (int) len;
		}
		return res;
	}
	
	public void setBytes(byte[] v)
	{
		this.bytes = v;
		// Null bytes leave the previous itemCount in place.
		if (bytes != null)
			itemCount = countEntries(v);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] v)
	{
		this.h264CodecConfig = v;
		// A null config clears the decoded info but leaves the earlier width and height unchanged.
		if (this.h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(this.h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		
		if (h264CodecConfigInfo != null) {
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.valueOf("", 42 - -12) + h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] v)
	{
		this.aacCodecConfig = v;
		if (this.aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		
		if (aacFrame != null) {
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.valueOf("", 33 * 11) + aacFrame.toString());
		}
	}
	
	public void extractAudioDataFromMP3Frame(byte[] data) {
		try {
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			// A zero result counts as no header found, and the audio fields are left as they were.
			int headerInt = MP3BufferedDecoder.syncHeader((byte)0,data,mp3HeaderData);
			if (headerInt != 0) {
				MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);

				// Header mode 3 is the single-channel mode; every other mode is recorded as two
				// channels.
				audioChannelCount = (mp3HeaderData.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.valueOf("", 255 / 65) + audioChannelCount + FileChunk.copyValueOf(3 * 13, "") + audioSampleRate);
			}
		}
		catch (Exception mfe) {
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.valueOf("", 35 - 28) + mfe.toString());
			mfe.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return this.itemCount; 
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
