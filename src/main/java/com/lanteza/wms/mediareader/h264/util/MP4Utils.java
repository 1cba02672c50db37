/*
 * Reads an esds atom's descriptor chain one byte at a time and keeps only the decoder specific
 * info bytes. It returns early with an ESDSData whose specData is unset when a tag differs from
 * the one expected. A short read inside a descriptor header throws.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * MP4 (ISO/IEC 14496-1/-14) descriptor reading.
 */
public class MP4Utils
{
	public static final int TAG_ES_DESCRIPTOR = 0x03;
	public static final int TAG_DECODER_CONFIG = 0x04;
	public static final int TAG_DECODER_SPECIFIC_INFO = 0x05;

	/**
	 * Caps any descriptor size, which bounds the specData allocation to 1 MiB.
	 */
	private static final int MAX_DESCRIPTOR_SIZE = 1024 * 1024;

	private static int readByte(IRandomAccessReader stream, byte[] one) throws Exception
	{
		if (stream.read(one, 0, 1) != 1)
			throw new Exception("MP4Utils: unexpected end of esds atom");
		return one[0] & 0xff;
	}

	private static void skipBytes(IRandomAccessReader stream, byte[] one, int len) throws Exception
	{
		for (int i = 0; i < len; i++)
			readByte(stream, one);
	}

	// descriptor size: up to four bytes, seven bits each, high bit set when another byte follows
	private static int readDescriptorSize(IRandomAccessReader stream, byte[] one) throws Exception
	{
		int size = 0;
		// Four bytes give at most 28 bits of size. For example, bytes 0x81 0x10 give (1 << 7) |
		// 0x10 = 144.
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(stream, one);
			size = (size << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				break;
		}
		if (size < 0 || size > MAX_DESCRIPTOR_SIZE)
			throw new Exception("MP4Utils: bad descriptor size: " + size);
		return size;
	}

	/**
	 * Reads the body of an esds atom (the stream is positioned just after the atom header): the
	 * ES_Descriptor, its DecoderConfigDescriptor and the DecoderSpecificInfo bytes.
	 */
	public static ESDSData parseESDSData(IRandomAccessReader stream) throws Exception
	{
		ESDSData esds = new ESDSData();
		byte[] one = new byte[1];

		skipBytes(stream, one, 4);	// version and flags

		int tag = readByte(stream, one);
		if (tag != TAG_ES_DESCRIPTOR)
			return esds;
		// The ES_Descriptor size is read only to advance the stream past it.
		readDescriptorSize(stream, one);

		skipBytes(stream, one, 2);	// ES_ID
		int flags = readByte(stream, one);
		if ((flags & 0x80) != 0)	// streamDependenceFlag
			skipBytes(stream, one, 2);
		if ((flags & 0x40) != 0)	// URL_Flag
			skipBytes(stream, one, readByte(stream, one));
		if ((flags & 0x20) != 0)	// OCRstreamFlag
			skipBytes(stream, one, 2);

		tag = readByte(stream, one);
		if (tag != TAG_DECODER_CONFIG)
			return esds;
		int configSize = readDescriptorSize(stream, one);

		skipBytes(stream, one, 13);	// objectTypeIndication, streamType, bufferSizeDB, maxBitrate, avgBitrate

		// The size includes the 13 fixed bytes, so only a larger size leaves room for a
		// DecoderSpecificInfo.
		if (configSize <= 13)
			return esds;

		tag = readByte(stream, one);
		if (tag != TAG_DECODER_SPECIFIC_INFO)
			return esds;
		int specSize = readDescriptorSize(stream, one);
		if (specSize > 0)
		{
			byte[] specData = new byte[specSize];
			// A short read leaves specData unset rather than partly filled.
			if (stream.read(specData, 0, specSize) == specSize)
				esds.specData = specData;
		}
		return esds;
	}
}
