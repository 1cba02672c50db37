/*
 * Codec description with config bytes, written into and read back from byte arrays at an offset.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] buf, int offset);

	public int deserialize(byte[] buf, int offset, int size);
}
