/*
 * Stateless static helpers that convert between AAC forms: decodeFrame parses ADTS headers,
 * decodeAACCodecConfig parses an AudioSpecificConfig, and encodeAACCodecConfig writes the two byte
 * form back. codecConfigToWaveFormatEX wraps a config in a WAVEFORMATEX block.
 * decodeFirstChunkAACP reuses decodeFrame to find a likely frame start in data that may begin mid
 * frame. The decoders signal bad input by returning null, and all of them share the sample rate
 * and channel tables below.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;

/**
 * AAC helpers: ADTS frame headers (ISO/IEC 13818-7) and AudioSpecificConfig (ISO/IEC 14496-3).
 */
public class AACUtils
{
	/**
	 * Indexed by the 4 bit sampling frequency index; 13 and 14 map to 0, and 15 means an explicit
	 * rate follows in a config, so only indexes 0 to 12 give real rates.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

	/**
	 * Indexed by the 3 bit channel configuration; index 7 gives 8 channels and index 0 gives 0.
	 */
	private static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	/**
	 * Header length without CRC; decodeFrame requires these seven bytes to be present even when
	 * the header declares a CRC.
	 */
	public static final int ADTS_HEADER_SIZE = 7;

	/**
	 * The reverse lookup covers only the 13 real rates, so an unknown rate such as 0 gives -1
	 * instead of matching the zero entries at 13 to 15.
	 */
	private static int sampleRateToIndex(int sampleRate)
	{
		for (int i = 0; i < 13; i++)
		{
			if (AAC_SAMPLERATES[i] == sampleRate)
				return i;
		}
		return -1;
	}

	/**
	 * Reads the ADTS header at offset; null when there is no valid header there.
	 */
	public static AACFrame decodeFrame(byte[] buffer, int offset)
	{
		// The bounds check covers only the seven header bytes read below, not the whole frame;
		// callers must compare getSize() with the buffer themselves.
		if (buffer == null || offset < 0 || offset + ADTS_HEADER_SIZE > buffer.length)
			return null;

		int b0 = buffer[offset] & 0xff;
		int b1 = buffer[offset + 1] & 0xff;
		int b2 = buffer[offset + 2] & 0xff;
		int b3 = buffer[offset + 3] & 0xff;
		int b4 = buffer[offset + 4] & 0xff;
		int b5 = buffer[offset + 5] & 0xff;
		int b6 = buffer[offset + 6] & 0xff;

		// syncword 0xFFF, layer 00
		if (b0 != 0xff || (b1 & 0xf0) != 0xf0 || (b1 & 0x06) != 0)
			return null;

		// Bit 0 of b1 is protection_absent; a 0 there means a 2 byte CRC follows, which raises the
		// minimum frame length to 9.
		boolean protectionAbsent = (b1 & 0x01) != 0;
		// The 2 bit ADTS profile is the object type minus one, hence profile + 1 below: profile 1
		// gives object type 2.
		int profile = (b2 >> 6) & 0x03;
		int rateIndex = (b2 >> 2) & 0x0f;
		int channelIndex = ((b2 & 0x01) << 2) | ((b3 >> 6) & 0x03);
		// A 13 bit length spread over three bytes: with b3 & 3 = 0, b4 = 0x20 and b5 >> 5 = 0 it
		// is 32 << 3 = 256 bytes, header included.
		int frameLength = ((b3 & 0x03) << 11) | (b4 << 3) | ((b5 >> 5) & 0x07);
		// ADTS stores the raw data block count minus one; each block holds 1024 samples, so a
		// stored 1 gives 2048.
		int rawBlocks = (b6 & 0x03) + 1;

		// Rejects indexes 13 to 15, which have no real rate in the table.
		if (rateIndex >= 13)
			return null;
		// A length shorter than the frame's own header cannot describe a frame.
		if (frameLength < (protectionAbsent ? 7 : 9))
			return null;

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(profile + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(AAC_SAMPLERATES[rateIndex]);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(AAC_CHANNELS[channelIndex]);
		frame.setSize(frameLength);
		frame.setSampleCount(1024 * rawBlocks);
		frame.setErrorBitsAbsent(protectionAbsent);
		return frame;
	}

	/**
	 * Long offset variant for the scan loop; offsets outside int range give null instead of
	 * wrapping when narrowed.
	 */
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		if (offset < 0 || offset > Integer.MAX_VALUE)
			return null;
		return decodeFrame(buffer, (int)offset);
	}

	/**
	 * True when the ADTS header at offset has the given sample rate index and channel configuration.
	 */
	public static boolean compareFrameParams(byte[] buffer, int offset, int rateIndex, int channelIndex)
	{
		// Any header that cannot be decoded counts as a mismatch.
		AACFrame frame = decodeFrame(buffer, offset);
		if (frame == null)
			return false;
		return frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	/**
	 * Finds the first ADTS frame in a chunk of a stream joined at an arbitrary point: the first offset
	 * whose header is followed by a second header with the same parameters where the first frame ends.
	 * Returns the chunk offset when none is found.
	 */
	public static long decodeFirstChunkAACP(byte[] buffer, int offset, long len)
	{
		// Clamping end to the buffer keeps decodeFrame inside the array even when len reaches past
		// it; the sum is done in long, so offset + len cannot overflow.
		long end = Math.min((long)buffer.length, offset + len);
		long firstFound = -1;
		// Scans one byte at a time because the chunk may start mid frame; every position that
		// decodes as a header is a candidate until a second header confirms it.
		for (long pos = offset; pos + ADTS_HEADER_SIZE <= end; pos++)
		{
			AACFrame frame = decodeFrame(buffer, pos);
			if (frame == null)
				continue;

			// The first candidate is kept as a fallback for chunks too short to hold a confirming
			// header.
			if (firstFound < 0)
				firstFound = pos;

			// A frame's size is at least 7, so next lies past pos; e.g. a 256 byte frame at offset
			// 10 is confirmed by a header at 266.
			long next = pos + frame.getSize();
			// Stops at the first candidate whose following header would not fit inside the chunk,
			// and falls back to firstFound.
			if (next + ADTS_HEADER_SIZE > end)
				break;

			if (compareFrameParams(buffer, (int)next, frame.getRateIndex(), frame.getChannelIndex()))
				return pos;
		}
		// With no candidate at all the chunk offset itself is returned, the same value as a frame
		// found right at offset.
		return firstFound >= 0 ? firstFound : offset;
	}

	/**
	 * Reads an AudioSpecificConfig at offset.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		// At least two bytes are needed for the object type, the rate index and the channel
		// configuration.
		if (buffer == null || offset < 0 || offset + 2 > buffer.length)
			return null;

		try
		{
			// Any exception while reading, such as on a truncated escape value, becomes null
			// through the catch below.
			BitReader reader = new BitReader(buffer, offset, buffer.length - offset);

			int objectType = readObjectType(reader);
			int rateIndex = reader.getInt(4);
			// Index 15 means an explicit 24 bit rate follows; 13 and 14 give 0 from the table.
			int sampleRate = rateIndex == 15 ? reader.getInt(24) : AAC_SAMPLERATES[rateIndex];
			int channelIndex = reader.getInt(4);

			// explicit SBR/PS signaling: the extension rate and the core object type follow
			if (objectType == 5 || objectType == 29)
			{
				// Extension fields are read only when enough bits remain, and their values are
				// discarded, so the returned object type stays 5 or 29 and sampleRate stays the
				// first rate read.
				int extIndex = reader.remaining() >= 4 ? reader.getInt(4) : -1;
				if (extIndex == 15 && reader.remaining() >= 24)
					reader.skip(24);
				if (reader.remaining() >= 5)
					readObjectType(reader);
			}

			int sampleCount = 1024;
			// GASpecificConfig frameLengthFlag
			if (objectType != 5 && objectType != 29 && objectType >= 1 && objectType <= 23 && reader.remaining() >= 1)
			{
				// Read only for object types 1 to 23 other than 5 and 29, as the bit after
				// channelConfiguration; a 1 gives 960 samples per frame.
				if (reader.getInt(1) == 1)
					sampleCount = 960;
			}

			AACFrame frame = new AACFrame();
			frame.setProfileObjectType(objectType);
			frame.setRateIndex(rateIndex);
			frame.setSampleRate(sampleRate);
			frame.setChannelIndex(channelIndex);
			// Configurations 8 to 15 have no table entry and give 0 channels.
			frame.setChannels(channelIndex < AAC_CHANNELS.length ? AAC_CHANNELS[channelIndex] : 0);
			frame.setSampleCount(sampleCount);
			// Size 0 marks a parsed config rather than an ADTS frame.
			frame.setSize(0);
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static int readObjectType(BitReader reader)
	{
		// 5 bit object type with an escape: 31 means the value is 32 plus the next 6 bits, e.g. an
		// escape followed by 10 gives 42.
		int objectType = reader.getInt(5);
		if (objectType == 31)
			objectType = 32 + reader.getInt(6);
		return objectType;
	}

	/**
	 * Writes the two byte AudioSpecificConfig for a frame at offset.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buffer, int offset)
	{
		// Masked to 5 bits with no escape written, so a type such as 42 is stored as 42 & 31 = 10.
		int objectType = frame.getProfileObjectType() & 0x1f;
		int rateIndex = frame.getRateIndex();
		// An index outside 0 to 12 falls back to a lookup by sample rate, and an unknown rate
		// falls back to index 4, which the table maps to 44100.
		if (rateIndex < 0 || rateIndex >= 13)
			rateIndex = sampleRateToIndex(frame.getSampleRate());
		if (rateIndex < 0)
			rateIndex = 4;
		int channelIndex = frame.getChannelIndex() & 0x0f;

		// Bit layout is 5 bits object type, 4 bits rate index, 4 bits channels, then
		// frameLengthFlag at bit 2; e.g. type 2, index 4 and channels 2 give 0x1210, written as
		// 0x12 0x10.
		int config = (objectType << 11) | (rateIndex << 7) | (channelIndex << 3);
		if (frame.getSampleCount() == 960)
			config |= 0x04;
		// Written big endian; the caller must provide two bytes from offset.
		buffer[offset] = (byte)((config >> 8) & 0xff);
		buffer[offset + 1] = (byte)(config & 0xff);
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		// Returns only the number as text; no name is looked up.
		return "" + profileObjectType;
	}

	/**
	 * WAVEFORMATEX (little endian, format tag 0x00FF) followed by the AudioSpecificConfig bytes.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int len)
	{
		// The config is parsed only for its channel count and rate; len bytes are then copied
		// unchanged, so len must not exceed what remains after offset.
		AACFrame frame = decodeAACCodecConfig(buffer, offset);
		if (frame == null || len <= 0)
			return null;

		// 18 byte header made of format tag 2, channels 2, samples per second 4, average bytes per
		// second 4, block align 2, bits per sample 2 and extra size 2, all little endian.
		byte[] wfx = new byte[18 + len];
		int pos = 0;
		int channels = frame.getChannels();
		BufferUtils.intToByteArray(0xff, wfx, pos, 2, true); pos += 2;
		BufferUtils.intToByteArray(channels, wfx, pos, 2, true); pos += 2;
		BufferUtils.intToByteArray(frame.getSampleRate(), wfx, pos, 4, true); pos += 4;
		// The average byte rate is left at 0, and block align counts 2 bytes per channel, e.g. 2
		// channels give 4.
		BufferUtils.intToByteArray(0, wfx, pos, 4, true); pos += 4;
		BufferUtils.intToByteArray(channels * 2, wfx, pos, 2, true); pos += 2;
		BufferUtils.intToByteArray(16, wfx, pos, 2, true); pos += 2;
		// The extra size equals len, so the copied config sits directly after the 18 byte header.
		BufferUtils.intToByteArray(len, wfx, pos, 2, true); pos += 2;
		System.arraycopy(buffer, offset, wfx, pos, len);
		return wfx;
	}
}
