/*
 * Converts between bytes and integers, big-endian unless littleEndian is asked for, and between
 * bytes and hex or ISO-8859-1 text. It also computes the CRC32 over a lookup table built once, on
 * first use.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private static int[] crc32Table = null;

	public static int byteArrayToInt(byte[] buf)
	{
		// Reads at most four bytes; a shorter array gives a smaller value, so {0x01, 0x02} yields
		// 258.
		return byteArrayToInt(buf, 0, Math.min(4, buf.length), false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// The cast keeps the low 32 bits, so with len above 4 the leading bytes are dropped.
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, Math.min(8, buf.length), false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			// For little endian the last byte of the range ends up most significant: bytes 01 02
			// give 0x0201 = 513.
			int idx = littleEndian ? offset + len - 1 - i : offset + i;
			// The mask stops negative bytes from sign-extending into the higher bits.
			ret = (ret << 8) | (buf[idx] & 0xFF);
		}
		return ret;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] ret = new byte[len];
		intToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		intToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		// The int widens with its sign, so −1 written into 8 bytes gives eight 0xFF bytes.
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Fills from the least significant byte: 258 with len 2 gives 01 02, and with len 1
			// gives only 02, since the high bytes are dropped.
			int idx = littleEndian ? offset + i : offset + len - 1 - i;
			buf[idx] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// Each byte maps to the char of the same value, so 0xE9 becomes U+00E9 and the text
		// converts back to the same bytes.
		return new String(buf, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static int getUnsignedShort(ByteBuffer data)
	{
		// Reads two bytes at the buffer's position and advances it; 0xFFFF gives 65535 rather than
		// −1.
		return data.getShort() & 0xFFFF;
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		char[] ret = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[offset + i] & 0xFF;
			ret[i * 2] = HEX_DIGITS[b >> 4];
			ret[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
		}
		return new String(ret);
	}

	public static byte[] decodeHexString(String hex)
	{
		hex = hex.trim();
		// Odd lengths get a leading zero, so "abc" becomes "0abc" and decodes to {0x0a, 0xbc};
		// surrounding whitespace is trimmed first.
		if ((hex.length() % 2) != 0)
			hex = "0" + hex;
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
		return ret;
	}

	/**
	 * Synchronized so the table is built once and assigned only after it is complete.
	 */
	private static synchronized int[] getCRC32Table()
	{
		if (crc32Table == null)
		{
			int[] table = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int crc = i << 24;
				for (int j = 0; j < 8; j++)
					crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
				table[i] = crc;
			}
			crc32Table = table;
		}
		return crc32Table;
	}

	// MPEG-2 CRC32 (polynomial 0x04C11DB7, MSB first); the result is byte swapped so that its low byte is the first one to write
	public static int doCRC32(int crc, byte[] buf, int offset, int len)
	{
		int[] table = getCRC32Table();
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ table[((crc >>> 24) ^ buf[offset + i]) & 0xFF];
		return Integer.reverseBytes(crc);
	}
}
