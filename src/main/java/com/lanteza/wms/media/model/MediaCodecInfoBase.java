/*
 * Common codec description: type, codec id and config bytes, with copying, comparison and a
 * length-prefixed binary layout that subclasses extend by appending their own fields after these.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Format version written by every serialize call, whatever the version field holds.
	 */
	public static final int VERSION = 2;

	protected int version = VERSION;
	protected int type = 0;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public void deepCopy(MediaCodecInfoBase src)
	{
		version = src.version;
		type = src.type;
		codecId = src.codecId;
		// Cloned so later changes to src's array do not reach this copy; setCodecConfig and
		// getCodecConfig, by contrast, hand over the array itself.
		codecConfig = src.codecConfig == null ? null : src.codecConfig.clone();
	}

	public boolean equals(MediaCodecInfoBase obj)
	{
		if (obj == null)
			return false;
		// Version is left out of the comparison, and Arrays.equals makes two null configs equal.
		return type == obj.type && codecId == obj.codecId && Arrays.equals(codecConfig, obj.codecConfig);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + type;
		result = prime * result + codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public int getSerializeSize()
	{
		// version, type, codecId, codec config length, codec config
		return 1 + 1 + 4 + 4 + (codecConfig == null ? 0 : codecConfig.length);
	}

	/**
	 * Layout: version byte, type byte, 4-byte codec id, 4-byte config length, then the config; a
	 * 3-byte config takes 13 bytes, matching getSerializeSize, and buf must hold that many bytes
	 * from offset.
	 */
	public int serialize(byte[] buf, int offset)
	{
		buf[offset++] = (byte)VERSION;
		buf[offset++] = (byte)type;
		BufferUtils.intToByteArray(codecId, buf, offset, 4); offset += 4;
		int len = codecConfig == null ? 0 : codecConfig.length;
		BufferUtils.intToByteArray(len, buf, offset, 4); offset += 4;
		if (len > 0)
		{
			System.arraycopy(codecConfig, 0, buf, offset, len);
			offset += len;
		}
		return offset;
	}

	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int deserialize(byte[] buf, int offset, int size)
	{
		version = buf[offset++] & 0xff;
		type = buf[offset++] & 0xff;
		codecId = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		int len = BufferUtils.byteArrayToInt(buf, offset, 4); offset += 4;
		codecConfig = null;
		// The config is copied only when the length is positive and fits inside buf; otherwise it
		// stays null and offset is not moved past it.
		if (len > 0 && offset + len <= buf.length)
		{
			codecConfig = new byte[len];
			System.arraycopy(buf, offset, codecConfig, 0, len);
			offset += len;
		}
		return offset;
	}

	public abstract String toCodecsStr();

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
}
