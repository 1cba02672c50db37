/*
 * Stand-in for the modified JLayer's buffered MP3 header data (javazoom.jl.decoder.buffered),
 * which no registry serves: the fields of one MPEG audio frame header that its callers read
 * (layer, channel mode, bitrate) and that MP3BufferedDecoder needs for frame sizes and sample
 * rates, after the header layout of the MPEG-1/2/2.5 audio standard.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	// layer 1, 2 or 3
	public int h_layer = 0;
	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode = 0;

	// the header's version bits: 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
	int version = 3;
	int bitrateIndex = 0;
	// sample rate index 0..2 within the version
	int sampleFrequency = 0;
	int paddingBit = 0;
	// header bits a strict sync compares against (version, layer, sample rate), 0 before the first sync
	int syncmask = 0;

	// kbit/s by layer and bitrate index
	private static final int[][] MPEG1_BITRATES = {
		{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
	};
	// MPEG-2 and MPEG-2.5
	private static final int[][] LSF_BITRATES = {
		{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
	};
	// MPEG-1 sample rates; MPEG-2 halves them, MPEG-2.5 quarters them
	private static final int[] FREQUENCIES = {44100, 48000, 32000};

	boolean isMpeg1()
	{
		return version == 3;
	}

	/**
	 * Bitrate of this frame in bits per second, 0 when the index is free format or invalid.
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3 || bitrateIndex < 0 || bitrateIndex > 14)
			return 0;
		return (isMpeg1() ? MPEG1_BITRATES : LSF_BITRATES)[h_layer - 1][bitrateIndex] * 1000;
	}

	/**
	 * Sample rate in Hz, 0 when the index is invalid.
	 */
	int frequency()
	{
		if (sampleFrequency < 0 || sampleFrequency > 2)
			return 0;
		return FREQUENCIES[sampleFrequency] >> (isMpeg1() ? 0 : (version == 2 ? 1 : 2));
	}
}
