/*
 * Carries an onMetadata packet's bytes inside a chunk manifest entry and writes them out as a
 * binary record. The record holds a version byte, the type, index and start, and then the chunk
 * artifact's container name, artifact name and size. The length-prefixed packet bytes come last,
 * and toString reports that byte count.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * Manifest entry for an onMetadata packet: the chunk that holds it and the packet data itself. Its
 * manifest text is that of a chunk entry.
 */
public class DvrManifestOnMetadataEntry extends DvrManifestChunkEntry
{
	private final static Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;

	private byte[] data = null;

	public DvrManifestOnMetadataEntry(int index, long start, DvrChunkArtifact artifact, byte[] data)
	{
		// The start time is passed for both time arguments of the chunk entry, so the entry covers
		// a single instant.
		super(IDvrManifest.ON_METADATA_TYPE, index, start, start, artifact);
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			// Record version; the time map entry writes the same leading byte, type, index and
			// start.
			os.writeByte(1);
			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(start);

			if (artifact != null)
			{
				// Each name goes out as its char count and then through writeBytes, which keeps
				// only the low byte of every char, so the count matches the bytes written.
				os.writeInt(artifact.container.length());
				os.writeBytes(artifact.container);

				os.writeInt(artifact.artifact.length());
				os.writeBytes(artifact.artifact);

				os.writeInt(artifact.size);
			}
			else
			{
				// Three zeros write empty container and artifact names and a zero size, so the
				// field layout is the same whether or not there is an artifact.
				os.writeInt(0);
				os.writeInt(0);
				os.writeInt(0);
			}

			if (data == null)
				os.writeInt(0);
			else
			{
				os.writeInt(data.length);
				os.write(data);
			}
		}
		catch (Exception e)
		{
			// A write failure is only logged; the caller is not told and the stream may hold a
			// partial record.
			WMSLoggerFactory.getLogger(loggerClass).error("DvrManifestOnMetadataEntry.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "DvrManifestOnMetadataEntry: type:" + type + " index:" + index + " start:" + DebugUtils.formatMilliseconds(start) + " size:" + (data == null ? 0 : data.length);
	}
}
