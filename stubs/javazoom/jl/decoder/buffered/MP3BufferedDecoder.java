/*
 * Stand-in for the modified JLayer's buffered MP3 header decoder (javazoom.jl.decoder.buffered),
 * which no registry serves: sync word check and header field decoding of MPEG audio frames
 * held in byte arrays, after the header layout of the MPEG-1/2/2.5 audio standard.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final byte INITIAL_SYNC = 0;

	// version, layer and sample rate bits
	private static final int SYNC_FIELDS_MASK = 0x001e0c00;

	/**
	 * Checks whether the first four bytes of header form an MPEG audio frame header.
	 * With syncmode INITIAL_SYNC any valid header is taken and its version, layer and
	 * sample rate are kept in data; any other syncmode also requires them to match
	 * the ones kept from an earlier sync.
	 *
	 * @return the header as a big-endian int, or 0 when there is no valid header
	 */
	public static int syncHeader(byte syncmode, byte[] header, MP3HeaderData data)
	{
		if (header == null || header.length < 4)
			return 0;

		int word = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
		if (!isValidHeader(word))
			return 0;

		int fields = word & SYNC_FIELDS_MASK;
		if (syncmode != INITIAL_SYNC && data.syncmask != 0 && fields != (data.syncmask & SYNC_FIELDS_MASK))
			return 0;

		data.syncmask = fields | 0xffe00000;
		return word;
	}

	private static boolean isValidHeader(int word)
	{
		if ((word & 0xffe00000) != 0xffe00000)
			return false;
		int version = (word >>> 19) & 0x3;
		int layer = (word >>> 17) & 0x3;
		int bitrateIndex = (word >>> 12) & 0xf;
		int sampleRateIndex = (word >>> 10) & 0x3;
		return version != 1 && layer != 0 && bitrateIndex != 0xf && sampleRateIndex != 0x3;
	}

	/**
	 * Reads the fields of a header found by syncHeader into data. The second argument is the
	 * sync mode the header was found with; the fields do not depend on it.
	 */
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData data)
	{
		data.version = (headerstring >>> 19) & 0x3;
		data.h_layer = 4 - ((headerstring >>> 17) & 0x3);
		data.bitrateIndex = (headerstring >>> 12) & 0xf;
		data.sampleFrequency = (headerstring >>> 10) & 0x3;
		data.paddingBit = (headerstring >>> 9) & 0x1;
		data.h_mode = (headerstring >>> 6) & 0x3;
	}

	/**
	 * Size of the frame in bytes less its 4 byte header (CRC and audio data), or -1 when the
	 * header gives no size (free format or invalid fields).
	 */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = data.bitrate_instant();
		int frequency = data.frequency();
		if (bitrate <= 0 || frequency <= 0)
			return -1;

		int size;
		switch (data.h_layer)
		{
			case 1:
				size = ((12 * bitrate / frequency) + data.paddingBit) * 4;
				break;
			case 2:
				size = (144 * bitrate / frequency) + data.paddingBit;
				break;
			case 3:
				if (data.isMpeg1())
					size = (144 * bitrate / frequency) + data.paddingBit;
				else
					size = (72 * bitrate / frequency) + data.paddingBit;
				break;
			default:
				return -1;
		}
		return size - 4;
	}

	/**
	 * Sample rate in Hz.
	 */
	public static int frequency(MP3HeaderData data)
	{
		return data.frequency();
	}

	/**
	 * PCM samples per channel that one frame holds.
	 */
	public static int samples_per_frame(MP3HeaderData data)
	{
		switch (data.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return data.isMpeg1() ? 1152 : 576;
		}
		return 0;
	}
}
