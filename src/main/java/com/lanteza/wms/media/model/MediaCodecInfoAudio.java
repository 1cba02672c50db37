/*
 * Holds an audio track's channels, object type, sample frequency and samples per frame on top of
 * the base codec info, and copies, compares, hashes, serializes and formats them. serialize and
 * deserialize each call the base class first and then handle the four ints in one fixed order. The
 * two methods must therefore change together, and getSerializeSize must count any new field.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioChannels = 0;
	protected int audioObjectType = 0;
	protected int audioSampleFrequency = 0;
	protected int audioSamplesPerFrame = 0;

	public MediaCodecInfoAudio()
	{
		type = 8;
	}

	public void deepCopy(MediaCodecInfoAudio src)
	{
		super.deepCopy(src);
		audioChannels = src.audioChannels;
		audioObjectType = src.audioObjectType;
		audioSampleFrequency = src.audioSampleFrequency;
		audioSamplesPerFrame = src.audioSamplesPerFrame;
	}

	public boolean equals(MediaCodecInfoAudio obj)
	{
		if (!super.equals(obj))
			return false;

		return audioChannels == obj.audioChannels &&
			audioObjectType == obj.audioObjectType &&
			audioSampleFrequency == obj.audioSampleFrequency &&
			audioSamplesPerFrame == obj.audioSamplesPerFrame;
	}

	@Override
	public boolean equals(Object o)
	{
		// Null, or an object of any other class, gives false before the cast; a
		// MediaCodecInfoAudio goes on to the typed overload.
		return o instanceof MediaCodecInfoAudio && equals((MediaCodecInfoAudio) o);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Mixes the same four fields that equals compares into the base hash, so equal infos hash
		// alike as long as the base equals and hashCode agree. Overflow simply wraps.
		int result = super.hashCode();
		result = prime * result + audioChannels;
		result = prime * result + audioObjectType;
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioSamplesPerFrame;
		return result;
	}

	@Override
	public int getSerializeSize()
	{
		// Four ints of four bytes each follow the base fields, 16 bytes in all.
		return super.getSerializeSize() + 4 * 4;
	}

	@Override
	public int serialize(byte[] buf, int offset)
	{
		// Writes after the base fields and returns the offset just past the last int. For example,
		// if the base part ends at 40, the result is 56. buf needs room for getSerializeSize bytes
		// from the starting offset.
		offset = super.serialize(buf, offset);

		BufferUtils.intToByteArray(audioChannels, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(audioSampleFrequency, buf, offset, 4); offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, offset, 4); offset += 4;

		return offset;
	}

	@Override
	public int deserialize(byte[] buf, int offset, int size)
	{
		// Reads the ints in the same order serialize writes them; size is only passed on to the
		// base.
		offset = super.deserialize(buf, offset, size);

		audioChannels = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;

		return offset;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	@Override
	public String toString()
	{
		// Gives the codec name from FLVUtils, then object type, sample frequency, channels and
		// samples per frame, in that order.
		return "" + FLVUtils.audioCodecToString(codecId) +
			"" + audioObjectType +
			"" + audioSampleFrequency +
			"" + audioChannels +
			"" + audioSamplesPerFrame;
	}

	@Override
	public String toCodecsStr()
	{
		// Codec 10 gives its object type, or 2 when the type is 0 or less; codec 2 gives its
		// object type, or 34. Any other codec leaves the initial value. For example, codec 10 with
		// object type 5 yields a string ending in 5.
		String codecStr = "";
		switch (getCodecId())
		{
			case 10:
				codecStr = "" + (audioObjectType > 0 ? audioObjectType : 2);
				break;
			case 2:
				codecStr = "" + (audioObjectType > 0 ? audioObjectType : 34);
				break;
		}
		return codecStr;
	}
}
