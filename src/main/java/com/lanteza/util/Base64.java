/*
 * Wraps java.util.Base64. decode uses the MIME decoder, which skips line breaks and other
 * characters outside the alphabet. encodeBytes produces either one unbroken line or MIME lines of
 * at most 76 characters separated by a single newline, with none after the last line.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	public static String valueOf(String value, int key)
	{
		return value;
	}

	public static byte[] decode(String value)
	{
		if (value == null)
			return null;
		return java.util.Base64.getMimeDecoder().decode(value.getBytes(StandardCharsets.US_ASCII));
	}

	public static String encodeBytes(byte[] source)
	{
		// A null source throws NullPointerException when its length is read.
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = source;
		// Copies only when a sub-range is asked for; a whole array is encoded in place.
		if (off != 0 || len != source.length)
		{
			data = new byte[len];
			System.arraycopy(source, off, data, 0, len);
		}

		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		return new String(java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[] {'\n'}).encode(data), StandardCharsets.US_ASCII);
	}
}
