/*
 * Rebuilds manifest entries from the binary records written by their serialize methods. After
 * skipping the version byte, it reads the int type and branches on it: 0 builds a
 * DvrManifestOnMetadataEntry, 8, 9 and 18 a DvrManifestChunkEntry, and 998 a
 * DvrManifestTimeMapEntry. Type 999 leaves the switch and is read as a codec entry after it.
 * Unknown types, and read errors that throw, give null, so callers must check the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private final static Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte data[])
	{
		// Wrapping the array makes reading start at offset 0.
		return deserialize(ByteBuffer.wrap(data));
	}
	
	/**
	 * Reads from the buffer's current position and advances it, so records stored back to back can
	 * be read by repeated calls. Too few bytes raise BufferUnderflowException, which is caught,
	 * logged and turned into null.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get();	// version
			int type = bb.getInt();

			switch (type)
			{
				// This layout has no stop field: index, start, container, artifact and size, then
				// a length-prefixed metadata block.
				case 0: 	// DvrManifestOnMetadataEntry
				{
					int index = bb.getInt();
					
					long start = bb.getLong();
										
					int containerLen = bb.getInt();
					String container = null;
					// A zero or negative length marks the string as absent, and no bytes are read
					// for it.
					if (containerLen > 0)
					{
						byte[] strBytes = new byte[containerLen];
						bb.get(strBytes, 0, containerLen);
						container = new String(strBytes);
					}
					
					int artifactLen = bb.getInt();
					String artifact = null;
					if (artifactLen > 0)
					{
						byte[] strBytes = new byte[artifactLen];
						bb.get(strBytes, 0, artifactLen);
						artifact = new String(strBytes);
					}

					int size = bb.getInt();

					DvrChunkArtifact artifactInfo = null;
					// The artifact is rebuilt only when both strings are present. For example,
					// container length 3 with artifact length 0 gives a null artifact, yet size
					// has already been read, which keeps the position right for the next field.
					if (container != null && artifact != null)
						artifactInfo = new DvrChunkArtifact(container, artifact, size);

					int metadataSize = bb.getInt();
					if (metadataSize > 0)
					{
						byte[] metadata = new byte[metadataSize];
						bb.get(metadata, 0, metadataSize);
						return new DvrManifestOnMetadataEntry(index, start, artifactInfo, metadata);
					}

					// A zero or negative metadataSize yields an entry with null metadata.
					return new DvrManifestOnMetadataEntry(index, start, artifactInfo, null);
				}

				case 8:
				case 9:
				// Matches DvrManifestChunkEntry.serialize field for field; the type value read is
				// passed on, so 8, 9 and 18 stay distinct.
				case 18: 	// DvrManifestChunkEntry
				{
					DvrEncryptionInfoHolder encryptions = null;
					
					int index = bb.getInt();
					long start = bb.getLong();
					long stop = bb.getLong();
					
					int containerLen = bb.getInt();
					String container = null;
					if (containerLen > 0)
					{
						byte[] strBytes = new byte[containerLen];
						bb.get(strBytes, 0, containerLen);
						container = new String(strBytes);
					}
					
					int artifactLen = bb.getInt();
					String artifact = null;
					if (artifactLen > 0)
					{
						byte[] strBytes = new byte[artifactLen];
						bb.get(strBytes, 0, artifactLen);
						artifact = new String(strBytes);
					}

					int size = bb.getInt();

					DvrChunkArtifact artifactInfo = null;
					if (container != null && artifact != null)
						artifactInfo = new DvrChunkArtifact(container, artifact, size);

					int encryptionDataSize = bb.getInt();
					if (encryptionDataSize > 0)
					{
						byte[] encryptionData = new byte[encryptionDataSize];
						bb.get(encryptionData, 0, encryptionDataSize);
						// The holder parses its own bytes; this code handles only the length
						// prefix.
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encryptionData);
					}
					
					return new DvrManifestChunkEntry(type, index, start, stop, artifactInfo, encryptions);
				}

				case 998:	// DvrManifestTimeMapEntry
				{
					int index = bb.getInt();
					long start = bb.getLong();
					
					TimeMapRecord timeMapRecord = null;
	
					int recordSize = bb.getInt();
					if (recordSize > 0)
					{
						byte[] data = new byte[recordSize];
						bb.get(data, 0, recordSize);
						timeMapRecord = new TimeMapRecord();
						// TimeMapRecord receives exactly the slice copied out for it.
						timeMapRecord.deserialize(data, 0, data.length);
					}
					
					return new DvrManifestTimeMapEntry(index, start, timeMapRecord);
				}

				case 999:	// DvrManifestCodecEntry
					// break leaves the switch so the codec fields below are read; every other case
					// returns from inside the switch.
					break;

				default:
					return null;
			}

			int index = bb.getInt();
			long start = bb.getLong();
			
			MediaCodecInfoVideo videoCodec = null;
			// Video is read before audio, matching DvrManifestCodecEntry.serialize.
			int videoCodecDataSize = bb.getInt();
			if (videoCodecDataSize > 0)
			{
				byte[] data = new byte[videoCodecDataSize];
				bb.get(data, 0, videoCodecDataSize);
				videoCodec = new MediaCodecInfoVideo();
				videoCodec.deserialize(data, 0, videoCodecDataSize);
			}

			MediaCodecInfoAudio audioCodec = null;
			int audioCodecDataSize = bb.getInt();
			if (audioCodecDataSize > 0)
			{
				byte[] data = new byte[audioCodecDataSize];
				bb.get(data, 0, audioCodecDataSize);
				audioCodec = new MediaCodecInfoAudio();
				audioCodec.deserialize(data, 0, audioCodecDataSize);
			}

			// The constructor takes audio first, then video, and sets stop to start.
			return new DvrManifestCodecEntry(index, start, audioCodec, videoCodec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 39*7) + e.toString());
			e.printStackTrace();
			return null;
		}
	}
}
