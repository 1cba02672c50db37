/*
 * Records one TimeMapRecord, taken at a point on the DVR time line, as a manifest entry and writes
 * it in the same binary layout as the other entries. That layout is a version byte, type, index
 * and start, then the length-prefixed serialized record. Its text form carries only the common
 * entry fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * Manifest entry recording where the packet time was mapped onto the DVR time line.
 */
public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private final static Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;

	public DvrManifestTimeMapEntry(int index, long start, TimeMapRecord timeMapRecord)
	{
		// The same time is given for both time arguments, so the entry marks an instant.
		super(IDvrManifest.TIME_MAP_TYPE, index, start, start);
		this.timeMapRecord = timeMapRecord;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			os.writeByte(1);
			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(start);

			// A zero length marks a missing record; otherwise the length is
			// TimeMapRecord.SERIALIZE_SIZE, 33 bytes.
			if (timeMapRecord == null)
				os.writeInt(0);
			else
			{
				byte[] data = timeMapRecord.serialize();
				os.writeInt(data.length);
				os.write(data);
			}
		}
		catch (Exception e)
		{
			// Failures are logged, not thrown, so a partial record can be left in the stream.
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestTimeMapEntry.serialize: " + e.toString());
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		// the text form of the time values is hidden, like the other entries' own parts
		return getCommonInitialTextRepString();
	}

	@Override
	public String toString()
	{
		return "DvrManifestTimeMapEntry: type:" + type + " index:" + index + " start:" + DebugUtils.formatMilliseconds(start) + " " + timeMapRecord;
	}
}
