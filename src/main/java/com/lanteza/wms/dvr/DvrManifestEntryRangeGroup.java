/*
 * Collects DvrManifestEntryRange objects so a caller can ask whether an entry of a given type and
 * index falls inside any of them. The binary form is a version byte and an int count, then each
 * range as an int length followed by its own serialized bytes. deserialize reads that same layout.
 * The ranges list is public, so it can also be changed outside these methods.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private final static Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;

	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public void addRange(DvrManifestEntryRange lr)
	{
		ranges.add(lr);
	}
	
	/**
	 * Only ranges of the matching type are tested. The first hit returns true; no range of that
	 * type gives false.
	 */
	public boolean isInRange(int entryType, int index)
	{
		for (DvrManifestEntryRange lr : ranges)
		{
			if (lr.getType() == entryType)
			{
				if (lr.isInRange(index))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true when there are no ranges or every range reports empty; a single non-empty range
	 * makes it false.
	 */
	public boolean isEmpty()
	{
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange lr : ranges)
		{
			if (!lr.isEmpty())
				return false;
		}
		
		return true;
	}
	
	private final void serializeTo(DataOutputStream os)
	{
		try
		{
			os.writeByte(1);
			// The count tells the reader how many length-prefixed range records follow.
			os.writeInt(ranges.size());

			for (DvrManifestEntryRange lr : ranges)
			{
				byte[] data = lr.serialize();
				os.writeInt(data.length);
				os.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 5*3) + e.toString());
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
	 * Parsed ranges are appended without clearing the list, so calling deserialize on a filled
	 * group adds to what is already there.
	 */
	private final void deserializeFrom(ByteBuffer bb)
	{
		try
		{
			bb.get();	// version

			int size = bb.getInt();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					int dataLen = bb.getInt();
					
					// A zero or negative length skips that slot without reading any bytes, so the
					// list can end up shorter than the stored count.
					if (dataLen > 0)
					{
						byte[] data = new byte[dataLen];
						bb.get(data, 0, dataLen);
						
						DvrManifestEntryRange lr = new DvrManifestEntryRange();
						lr.deserialize(data);
						ranges.add(lr);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", -59 - 7) + bb.capacity() + "" + bb.position() + Base64.valueOf("", 61*53) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		String res = "";
		
		for (DvrManifestEntryRange lr : ranges)
		{
			// Each range contributes its type, start index and end index to the text.
			res += String.format(FileChunk.copyValueOf(30 - 28,""), lr.getType(), lr.getStartIndex(), lr.getEndIndex());
		}
		res += "";
		return String.format(Base64.valueOf("", 41*17), res);
	}
}
