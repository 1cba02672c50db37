/*
 * Reads and writes synchsafe integers, the top bit of each byte always zero; e.g. bytes 00 00 02
 * 01 read as (2 << 7) | 1 = 257, and writing 257 over four bytes gives those bytes back.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2.4 synchsafe integers: 7 significant bits per byte, most significant byte first.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
