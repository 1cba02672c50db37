/*
 * Keeps the last header values of one chunk stream and gathers the chunks of the message in
 * progress. Chunks go in through addChunk, while the caller counts their bytes with
 * incByteContainerLevel. Once isByteContainerFull holds, the caller takes getChunks and calls
 * clearByteContainer for the next message. The absolute timecode is kept at full width and is
 * moved by deltas or by 24 bit values.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// the state of one RTMP chunk stream: the header values last seen or sent (message size, type, stream id,
// timestamp field and absolute timecode) and the chunks of the message being reassembled
public class AMFObj
{
	/**
	 * The mask covers the low 24 bits of a timecode; half the range, 0x800000, is the wrap
	 * threshold used below.
	 */
	private static final long TIMECODE_MASK = 0xFFFFFFL;
	private static final long TIMECODE_RANGE = 0x1000000L;

	private int id = 0;
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	/**
	 * Counts the bytes of the current message collected so far, compared against size.
	 */
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	// the timestamp field of the last header (a delta after a type 1 or 2 header)
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	// an absolute timecode of full width (extended timestamp, or a value worked out by the caller)
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// an absolute 24 bit timestamp: replaces the low 24 bits; a wrap past 0xFFFFFF carries into the high bits
	public void setAbsTimecodeShort(long timecode)
	{
		long high = absTimecode & ~TIMECODE_MASK;
		long low = absTimecode & TIMECODE_MASK;
		timecode &= TIMECODE_MASK;
		// A drop of more than half the range counts as a wrap. With absTimecode 0x1FFFFF0 and a
		// new 0x10, low minus new is 0xFFFFE0, so high goes from 0x1000000 to 0x2000000 and the
		// result is 0x2000010. Smaller drops and any rise keep the high bits.
		if (low - timecode > TIMECODE_RANGE / 2)
			high += TIMECODE_RANGE;
		absTimecode = high | timecode;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	// true until the first header has been sent on this chunk stream
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	// keeps a copy of the chunk's bytes: the buffer they come from is used again for the next read
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		// Adding a chunk does not move byteContainerLevel; only incByteContainerLevel does.
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// The container is full once the counted bytes reach size; with size 0, an empty container
		// already counts as full.
		return byteContainerLevel >= size;
	}

	// starts a new message; the list handed out by getChunks stays with its caller
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}
}
