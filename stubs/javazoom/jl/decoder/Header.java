/*
 * Stand-in for the modified JLayer's Header (javazoom.jl.decoder), which no registry serves:
 * one MPEG audio frame header as the MP3 reader reads it, with the fields the project calls,
 * after the header layout of the MPEG-1/2/2.5 audio standard.
 */
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	public static final int STEREO = 0;
	public static final int JOINT_STEREO = 1;
	public static final int DUAL_CHANNEL = 2;
	public static final int SINGLE_CHANNEL = 3;

	private int headerstring = 0;
	private MP3HeaderData data = new MP3HeaderData();
	private boolean vbr = false;
	private int vbrFrames = 0;

	Header(int headerstring, MP3HeaderData data)
	{
		this.headerstring = headerstring;
		this.data = data;
	}

	/**
	 * Looks for a Xing or VBRI tag in the frame data (the bytes after the 4 byte header).
	 */
	void readVBRTag(byte[] frame, int length)
	{
		int xingOffset;
		// version bits 3: MPEG-1
		if (((headerstring >>> 19) & 0x3) == 3)
			xingOffset = (data.h_mode == SINGLE_CHANNEL) ? 17 : 32;
		else
			xingOffset = (data.h_mode == SINGLE_CHANNEL) ? 9 : 17;

		if (matches(frame, length, xingOffset, "Xing"))
		{
			vbr = true;
			int flags = readInt(frame, length, xingOffset + 4);
			if ((flags & 0x1) != 0)
				vbrFrames = readInt(frame, length, xingOffset + 8);
		}
		else if (matches(frame, length, 32, "VBRI"))
		{
			vbr = true;
			vbrFrames = readInt(frame, length, 32 + 14);
		}
	}

	private static boolean matches(byte[] frame, int length, int offset, String tag)
	{
		if (offset + tag.length() > length)
			return false;
		for (int i = 0; i < tag.length(); i++)
		{
			if (frame[offset + i] != (byte)tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] frame, int length, int offset)
	{
		if (offset + 4 > length)
			return 0;
		return ((frame[offset] & 0xff) << 24) | ((frame[offset + 1] & 0xff) << 16) | ((frame[offset + 2] & 0xff) << 8) | (frame[offset + 3] & 0xff);
	}

	/**
	 * Copies the 4 header bytes into the first 4 bytes of syncHeader.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(headerstring >>> 24);
		syncHeader[1] = (byte)(headerstring >>> 16);
		syncHeader[2] = (byte)(headerstring >>> 8);
		syncHeader[3] = (byte)headerstring;
	}

	/**
	 * Bitrate in bits per second.
	 */
	public int bitrate()
	{
		return data.bitrate_instant();
	}

	/**
	 * Sample rate in Hz.
	 */
	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	/**
	 * Whether this frame carries a Xing or VBRI tag, which marks a variable bitrate stream.
	 */
	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Number of frames in a stream of streamsize bytes: the count the VBR tag gives, else the
	 * stream size over the frame size without padding.
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int paddingBit = (headerstring >>> 9) & 0x1;
		int frameLength = MP3BufferedDecoder.calculateFrameSize(data) + 4 - paddingBit * (data.h_layer == 1 ? 4 : 1);
		if (frameLength <= 0)
			return 0;
		return streamsize / frameLength;
	}
}
