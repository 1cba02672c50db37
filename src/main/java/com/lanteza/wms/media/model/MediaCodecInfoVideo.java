/*
 * Holds the technical description of a video track (coded size, display size, profile, level and
 * frame rate) on top of the shared codec fields kept by MediaCodecInfoBase, and tags each instance
 * with type 9. Instances are copied, compared and hashed field by field, and written to or read
 * from a byte array in one fixed order appended after the base class's own bytes. getSerializeSize
 * must agree with serialize, and deserialize must read the fields in the same order serialize
 * writes them. toString and toCodecsStr turn the values into text, the latter picking its text by
 * the base codec id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected double frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		type = 9;
	}
	
	/**
	 * Copies every video field after letting the base class copy its own fields, so the result
	 * matches src under equals.
	 */
	public void deepCopy(MediaCodecInfoVideo src)
	{
		super.deepCopy(src);
		videoWidth = src.videoWidth;
		videoHeight = src.videoHeight;
		displayWidth = src.displayWidth;
		displayHeight = src.displayHeight;
		videoProfile = src.videoProfile;
		videoLevel = src.videoLevel;
		frameRate = src.frameRate;
	}
	
	/**
	 * Returns true only when the base fields and all seven video fields match; frame rates are
	 * compared with ==, so two NaN rates never match.
	 */
	public boolean equals(MediaCodecInfoVideo o)
	{
		if (!super.equals(o))
			return false;

		MediaCodecInfoVideo obj = (MediaCodecInfoVideo) o;
		
		if(videoWidth == obj.videoWidth &&
		   videoHeight == obj.videoHeight &&
		   displayWidth == obj.displayWidth &&
		   displayHeight == obj.displayHeight &&
		   videoProfile == obj.videoProfile && 
		   videoLevel == obj.videoLevel &&
		   frameRate == obj.frameRate)
			return true;
		
		return false;
	}

	@Override
	public boolean equals(Object o)
	{
		// Reached by callers holding an Object reference; anything that is not a
		// MediaCodecInfoVideo, including null, is unequal.
		return o instanceof MediaCodecInfoVideo && equals((MediaCodecInfoVideo) o);
	}

	/**
	 * Uses the same fields as equals, so equal objects hash the same.
	 */
	@Override
	public int hashCode()
	{
	    final int prime = 31;
	    int result = super.hashCode();
	    result = prime * result + videoWidth;
	    result = prime * result + videoHeight;
	    result = prime * result + displayWidth;
	    result = prime * result + displayHeight;
	    result = prime * result + videoProfile;
	    result = prime * result + videoLevel;
		// The double is hashed through its raw 64 bits, folded in as the high and low 32-bit
		// halves.
		long temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
	    return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	/**
	 * Adds 32 bytes to the base size: six 4-byte ints plus one 8-byte double.
	 */
	@Override
    public int getSerializeSize()
	{
		int size = super.getSerializeSize();
		size += 6 * 4;
		size += 8;	// double
		return size;
	}
		
	/**
	 * Writes width, height, display width, display height, profile, level, then frame rate, and
	 * returns the offset just past the last byte so a caller can keep appending.
	 */
	@Override
    public int serialize(byte[] buf, int offset)
	{
		offset = super.serialize(buf, offset);

		BufferUtils.intToByteArray(videoWidth,buf,offset,4); offset += 4;
		BufferUtils.intToByteArray(videoHeight,buf,offset,4); offset += 4;
		BufferUtils.intToByteArray(displayWidth,buf,offset,4); offset += 4;
		BufferUtils.intToByteArray(displayHeight,buf,offset,4); offset += 4;
		BufferUtils.intToByteArray(videoProfile,buf,offset,4); offset += 4;
		BufferUtils.intToByteArray(videoLevel,buf,offset,4); offset += 4;
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate),buf,offset,8); offset += 8;
		
		return offset;
	}

	/**
	 * Allocates a buffer of exactly getSerializeSize bytes and fills it from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	/**
	 * Reads the six ints unconditionally, in the order serialize writes them, and returns the
	 * offset after the last field consumed.
	 */
	@Override
    public int deserialize(byte[] buf, int offset, int size)
	{
		offset = super.deserialize(buf, offset, size);
		
		videoWidth = BufferUtils.byteArrayToInt(buf,offset,4); offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf,offset,4); offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf,offset,4); offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf,offset,4); offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf,offset,4); offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf,offset,4); offset += 4;

		// The frame rate is read only for versions above 1 and only while at least 8 more bytes
		// fit within size; otherwise frameRate keeps its current value and the returned offset
		// stops after the ints.
		if (version > 1)
		{
			if (offset + 8 <= size)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf,offset,8)); offset += 8;
			}
		}
		
		return offset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	/**
	 * Fills a format string from FileChunk.copyValueOf with the codec name from FLVUtils, then
	 * profile, level, coded size, display size and frame rate, in that order.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(37 * 63, ""),
								FLVUtils.videoCodecToString(codecId),
								videoProfile,
								videoLevel,
						        videoWidth,
						        videoHeight,
						        displayWidth,
						        displayHeight,
						        frameRate);		
	}

	
	/**
	 * Codec ids not listed below keep the default string built before the switch.
	 */
	@Override
	public String toCodecsStr()
	{
		String codecStr = Base64.valueOf("", 1111 / 222);
		switch (getCodecId())
		{
			// For id 7 the profile and level are appended as plain decimal numbers, so profile 100
			// and level 31 give the prefix followed by "10031"; a profile or level of zero or
			// below selects a fixed string instead.
			case 7:
				int level = getVideoLevel();
				int profile = getVideoProfile();
				if((level <= 0 ) || (profile <= 0 ))
					codecStr = FileChunk.copyValueOf(88 + 115, "");
				else
					codecStr = FileChunk.copyValueOf(92 - 27, "") + profile + "" + level;
				break;
			case 2:
				codecStr = FileChunk.copyValueOf(25 * 19, "");
				break;
			case 3:
				codecStr = Base64.valueOf("", 51 * 63);
				break;
			case 4:
				codecStr = Base64.valueOf("", -33 - 30);
				break;
			case 5:
				codecStr = Base64.valueOf("", 701 / 137);
				break;
			case 6:
				codecStr = FileChunk.copyValueOf(25 + 59, "");
				break;
			case 8:
				codecStr = Base64.valueOf("", 455 / 114);
				break;
			case 9:
				codecStr = Base64.valueOf("", -37 - 11);
				break;
			case 10:
				codecStr = Base64.valueOf("", -18 - 63);
				break;
			case 11:
				codecStr = FileChunk.copyValueOf(-23 - -52, "");
				break;
		}
		return codecStr;
	}

}
