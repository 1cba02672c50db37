/*
 * Reads and writes the AMF3 building blocks: the one-byte type markers, the U29 variable-length
 * integer, and strings that are either inline UTF-8 or an index into the deserialize context's
 * string table. The AMF value classes call these helpers as they walk a message.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// AMF3 markers and the variable length integer (U29) and string forms
public class AMF3Utils
{
	/**
	 * These marker bytes lead every AMF3 value; the AMF0 reader moves to them after marker 0x11.
	 */
	public static final int AMF3_UNDEFINED = 0x00;
	public static final int AMF3_NULL = 0x01;
	public static final int AMF3_FALSE = 0x02;
	public static final int AMF3_TRUE = 0x03;
	public static final int AMF3_INTEGER = 0x04;
	public static final int AMF3_DOUBLE = 0x05;
	public static final int AMF3_STRING = 0x06;
	public static final int AMF3_XML_DOC = 0x07;
	public static final int AMF3_DATE = 0x08;
	public static final int AMF3_ARRAY = 0x09;
	public static final int AMF3_OBJECT = 0x0A;
	public static final int AMF3_XML = 0x0B;
	public static final int AMF3_BYTE_ARRAY = 0x0C;

	public static int deserializeInt(ByteBuffer data)
	{
		int value = 0;
		// Up to three bytes carry 7 bits each for as long as their top bit is set: 0x81 0x00 reads
		// as 1, then (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++)
		{
			int b = data.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		// A fourth byte adds all 8 of its bits, for 29 in total; sign extension is left to the
		// caller.
		return (value << 8) | (data.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Masking to 29 bits lets negative ints pass as two's complement: -1 becomes 0x1FFFFFFF
		// and is written as four 0xFF bytes.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
		{
			out.write(value);
		}
		else if (value < 0x4000)
		{
			// 300 is written as 0x82 then 0x2C, since 2 * 128 + 44 = 300.
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			// The four-byte form keeps all 8 low bits in the last byte, which matches
			// deserializeInt.
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// Header 0x01 means the inline flag is set and the length is zero.
		out.write(0x01);
	}

	// a string or a reference to one read before
	public static String deserializeString(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(data);
		// A low bit of 0 marks a reference, and the remaining bits are the index among strings
		// read so far.
		if ((header & 1) == 0)
			return context.getString(header >> 1);

		int len = header >> 1;
		// Empty strings are never entered in the table, and AMFDataContextSerialize.writeString
		// never enters them either, so the indices on both sides stay aligned.
		if (len == 0)
			return "";
		String value = readUTF8(data, len);
		context.addString(value);
		return value;
	}

	public static String readUTF8(ByteBuffer data, int len)
	{
		// len counts bytes, not characters; too few remaining bytes make get throw
		// BufferUnderflowException, and a negative len fails at allocation.
		byte[] bytes = new byte[len];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] toUTF8(String value)
	{
		return value.getBytes(StandardCharsets.UTF_8);
	}
}
