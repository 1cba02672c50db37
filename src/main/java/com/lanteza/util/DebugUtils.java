/*
 * Renders bytes, time spans, times and exceptions as text for logs: two hex dump layouts, a signed
 * duration, a UTC time and a full stack trace.
 */
package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class DebugUtils
{
	private static final int BYTES_PER_LINE = 16;

	private static final FastDateFormat UTC_FORMAT = FastDateFormat.getInstance("", SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return "null";
		return formatBytes(data, 0, data.length);
	}

	// hex dump: offset, hex bytes and the printable characters, 16 bytes a line
	public static String formatBytes(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";

		StringBuilder ret = new StringBuilder();
		for (int line = 0; line < len; line += BYTES_PER_LINE)
		{
			// With len 20 the second line holds 4 bytes, and twelve three-blank pads keep its
			// character column aligned with the line above.
			int count = Math.min(BYTES_PER_LINE, len - line);
			ret.append(String.format("%08x: ", line));
			for (int i = 0; i < BYTES_PER_LINE; i++)
			{
				if (i < count)
					ret.append(String.format("%02x ", data[offset + line + i] & 0xFF));
				else
					ret.append("   ");
			}
			ret.append(' ');
			for (int i = 0; i < count; i++)
			{
				int c = data[offset + line + i] & 0xFF;
				// Only bytes 0x20 to 0x7E are shown as characters; every other byte prints as a
				// dot.
				ret.append(c >= 0x20 && c < 0x7F ? (char)c : '.');
			}
			ret.append('\n');
		}
		return ret.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return "null";
		return formatBytesShort(data, 0, data.length);
	}

	// hex bytes separated by blanks, a line break after each 32 bytes
	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";

		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				ret.append((i % (BYTES_PER_LINE * 2)) == 0 ? '\n' : ' ');
			ret.append(String.format("%02x", data[offset + i] & 0xFF));
		}
		return ret.toString();
	}

	// milliseconds as [-]HH:MM:SS.mmm
	public static String formatMilliseconds(long millis)
	{
		String sign = "";
		// Formats the magnitude and puts the sign in front: −1500 gives "-00:00:01.500".
		if (millis < 0)
		{
			sign = "-";
			millis = -millis;
		}
		// Hours do not wrap at 24: 90000000 ms gives "25:00:00.000".
		long hours = millis / 3600000L;
		long minutes = (millis / 60000L) % 60;
		long seconds = (millis / 1000L) % 60;
		return String.format("%s%02d:%02d:%02d.%03d", sign, hours, minutes, seconds, millis % 1000);
	}

	public static String formatUtcTime(long millis)
	{
		return UTC_FORMAT.format(new Date(millis));
	}

	public static String stackTraceToString(Exception e)
	{
		StringWriter out = new StringWriter();
		// printStackTrace also writes the chain of causes.
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
