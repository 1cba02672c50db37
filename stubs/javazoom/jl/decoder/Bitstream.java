/*
 * Stand-in for the modified JLayer's Bitstream (javazoom.jl.decoder), which no registry serves:
 * reads MPEG audio frames one by one from a random access reader (sync word search, header,
 * frame data), skipping an ID3v2 tag at the start and an ID3v1 tag at the end.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Bitstream
{
	private static final int ID3V1_SIZE = 128;
	private static final int MAX_FRAME_SIZE = 2881;

	// size of the last frame read, less its 4 byte header; -1 when no frame is open
	public int framesize = -1;
	// the bytes of the last frame read after its header
	public byte[] frame_bytes = new byte[MAX_FRAME_SIZE];

	private IRandomAccessReader reader = null;
	private long firstFramePos = 0;
	private long endPos = 0;
	private long headerPos = 0;
	private int tailSize = 0;
	private MP3HeaderData syncData = new MP3HeaderData();
	// whether syncData holds the fields of a confirmed first header
	private boolean synced = false;
	private byte[] headerBytes = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long length = reader.length();

		byte[] tag = new byte[10];
		reader.seek(0);
		if (readFully(tag, 10) && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3')
		{
			int size = ((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14) | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f);
			firstFramePos = 10 + size + ((tag[5] & 0x10) != 0 ? 10 : 0);
		}

		if (length >= ID3V1_SIZE)
		{
			reader.seek(length - ID3V1_SIZE);
			if (readFully(tag, 3) && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = ID3V1_SIZE;
		}
		endPos = length - tailSize;
		headerPos = firstFramePos;
		reader.seek(firstFramePos);
	}

	private boolean readFully(byte[] buffer, int len)
	{
		int total = 0;
		while (total < len)
		{
			int read = reader.read(buffer, total, len - total);
			if (read <= 0)
				return false;
			total += read;
		}
		return true;
	}

	/**
	 * Reads the next frame from the current position, searching forward for a valid header.
	 * The frame data goes into frame_bytes and its size into framesize.
	 *
	 * @return the frame's header, or null at the end of the audio data
	 */
	public Header readFrame()
	{
		framesize = -1;
		long pos = reader.getFilePointer();
		while (pos + 4 <= endPos)
		{
			reader.seek(pos);
			if (!readFully(headerBytes, 4))
				return null;

			boolean initialSync = !synced;
			int headerstring = MP3BufferedDecoder.syncHeader((byte)1, headerBytes, syncData);
			if (headerstring != 0)
			{
				MP3HeaderData data = new MP3HeaderData();
				MP3BufferedDecoder.decodeHeader(headerstring, 1, data);
				int size = MP3BufferedDecoder.calculateFrameSize(data);
				boolean ok = size > 0 && size <= MAX_FRAME_SIZE && pos + 4 + size <= endPos && readFully(frame_bytes, size);
				if (ok && initialSync && pos + 8 + size <= endPos)
				{
					// a first header is only taken when the next frame starts where it says
					ok = readFully(headerBytes, 4) && MP3BufferedDecoder.syncHeader((byte)1, headerBytes, syncData) != 0;
					reader.seek(pos + 4 + size);
				}
				if (!ok && initialSync)
					syncData = new MP3HeaderData();
				if (ok)
				{
					synced = true;
					headerPos = pos;
					framesize = size;
					Header header = new Header(headerstring, data);
					header.readVBRTag(frame_bytes, size);
					return header;
				}
			}
			pos++;
		}
		reader.seek(endPos);
		return null;
	}

	/**
	 * Ends the use of the last frame read.
	 */
	public void closeFrame()
	{
		framesize = -1;
	}

	/**
	 * Position of the header of the last frame read (of the first frame before any read).
	 */
	public long header_pos()
	{
		return headerPos;
	}

	/**
	 * Bytes of tag data after the last frame (an ID3v1 tag), 0 when there is none.
	 */
	public int tail_size()
	{
		return tailSize;
	}

	/**
	 * Goes back to the start of the audio data; the next frame is synced anew.
	 */
	public void rewind()
	{
		closeFrame();
		syncData = new MP3HeaderData();
		synced = false;
		headerPos = firstFramePos;
		reader.seek(firstFramePos);
	}

	/**
	 * Ends reading; the reader itself stays open for its owner to close.
	 */
	public void close()
	{
		closeFrame();
		reader = null;
	}
}
