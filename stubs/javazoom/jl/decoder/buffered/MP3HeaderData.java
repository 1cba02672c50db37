/*
 * Stand-in for the modified JLayer's buffered MP3 header data (javazoom.jl.decoder.buffered),
 * which no registry serves: the fields of one MPEG audio frame header, read from the header
 * layout of the MPEG-1/2/2.5 audio standard.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	// MPEG version: MPEG1, MPEG2_LSF or MPEG25_LSF
	public int h_version = MPEG1;
	// layer 1, 2 or 3
	public int h_layer = 0;
	// 1: no CRC follows the header, 0: a 16 bit CRC follows
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	// sample rate index 0..2 within the version
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode = 0;

	// header bits a strict sync compares against (version, layer, sample rate), 0 before the first sync
	public int h_syncmask = 0;

	private static final int[][][] BITRATES = {
		// MPEG-2 LSF (also MPEG-2.5)
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000}
		},
		// MPEG-1
		{
			{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000},
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000},
			{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000}
		},
		// MPEG-2.5
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000}
		}
	};

	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000}
	};

	/**
	 * Bitrate of this frame in bits per second, 0 when the index is free format or invalid.
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3 || h_bitrate_index < 0 || h_bitrate_index > 14 || h_version < 0 || h_version > 2)
			return 0;
		return BITRATES[h_version][h_layer - 1][h_bitrate_index];
	}

	/**
	 * Sample rate in Hz, 0 when the index is invalid.
	 */
	public int frequency()
	{
		if (h_version < 0 || h_version > 2 || h_sample_frequency < 0 || h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[h_version][h_sample_frequency];
	}
}
