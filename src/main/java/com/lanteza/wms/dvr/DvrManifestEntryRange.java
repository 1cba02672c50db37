/*
 * Marks a span of entry indexes for one entry type, backed by IndexRange, with a small binary
 * form. serialize writes a 13-byte record: version byte, type, start index and end index.
 * deserialize reads that record and replaces both the type and the range.
 * DvrManifestEntryRangeGroup stores these records length-prefixed and calls isInRange to test
 * entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private final static Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;

	/**
	 * Stays -1 until a constructor or deserialize sets it.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{	
	}
	
	DvrManifestEntryRange(int type)
	{
		// Both ends are set to -1; how isInRange and isEmpty treat that depends on IndexRange.
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{	
		this.type = type;
		// An inverted pair collapses to its start: (type, 8, 3) becomes 8..8.
		if (endIndex < startIndex)
			endIndex = startIndex;
		range = new IndexRange(startIndex, endIndex);
	}
	
	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange indexRange)
	{
		this.range = indexRange;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	/**
	 * Errors are logged and not rethrown, so serialize can return fewer than 13 bytes.
	 */
	private final void serializeTo(DataOutputStream os)
	{
		try
		{
			os.writeByte(1);
			os.writeInt(type);
			os.writeInt(range.getStartIndex());
			os.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(27*3,"")+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		deserializeFrom(ByteBuffer.wrap(data));
	}

	/**
	 * The constructor's clamp is not applied here, so indexes are kept as read. type is assigned
	 * before the indexes are read, so a failure after that point changes the type but keeps the
	 * old range.
	 */
	private final void deserializeFrom(ByteBuffer bb)
	{
		try
		{
			bb.get();	// version
			type = bb.getInt();
			int startIndex = bb.getInt();
			int endIndex = bb.getInt();
			range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			// The log message includes the buffer's capacity and position to show where reading
			// stopped.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 910/152) + bb.capacity() + "" + bb.position() + Base64.valueOf("", 31*27) + e.toString());
			e.printStackTrace();
		}
	}
		
	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 49*7), FileChunk.copyValueOf(603/123,""), type, range.getStartIndex(), range.getEndIndex());
	}
}
