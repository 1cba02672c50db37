package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Reads a store's manifests back from its file system: the main manifest and the manifest of every
 * chunk group container, whose entries make up the loaded manifest.
 */
public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected DvrManifestHolder mainManifestInfo = null;
	protected IDvrManifest manifest = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	/**
	 * @return true when the main manifest was found; the chunk group manifests found with it are loaded.
	 */
	public boolean loadManifestFromFileSystem()
	{
		if (fileSystem == null)
			return false;

		mainManifestInfo = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
		if (mainManifestInfo == null)
			return false;

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		String[] containers = fileSystem.listContainers();
		if (containers != null)
		{
			for (String container : containers)
			{
				String manifestName = container + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(container);
				String text = DvrManifestUtils.readText(appInstance, fileSystem, manifestName);
				if (text == null)
					continue;

				for (String line : text.split("\n"))
				{
					DvrManifestEntry entry = parseEntry(container, line);
					if (entry != null)
						entries.add(entry);
				}
			}
		}

		// in time order, so each channel ends with the time of its last entry
		Collections.sort(entries, new Comparator<DvrManifestEntry>()
		{
			public int compare(DvrManifestEntry a, DvrManifestEntry b)
			{
				if (a.getStartTimecode() != b.getStartTimecode())
					return a.getStartTimecode() < b.getStartTimecode() ? -1 : 1;
				return a.getIndex() - b.getIndex();
			}
		});

		DvrInternalManifest loadedManifest = new DvrInternalManifest();
		loadedManifest.addToManifest(entries);
		manifest = loadedManifest;

		WMSLoggerFactory.getLogger(logClass).info("DvrManifestReader.loadManifestFromFileSystem[" + fileSystem.getStreamContainer() + "]: entries:" + entries.size());
		return true;
	}

	/**
	 * @return the entry a line of a chunk group manifest describes, or null when the line holds none.
	 */
	protected DvrManifestEntry parseEntry(String container, String line)
	{
		Map<String, String> attributes = DvrManifestUtils.parseAttributes(line);
		String indexStr = attributes.get(DvrManifestEntry.MANIFESTFILE_KEY_INDEX);
		String typeStr = attributes.get(DvrManifestEntry.MANIFESTFILE_KEY_TYPE);
		String startStr = attributes.get(DvrManifestEntry.MANIFESTFILE_KEY_START);
		if (indexStr == null || typeStr == null || startStr == null)
			return null;

		try
		{
			int index = Integer.parseInt(indexStr);
			int type = Integer.parseInt(typeStr);
			long start = Long.parseLong(startStr);

			switch (type)
			{
				case 8:
				case 9:
				case 18:
				{
					long stop = getLong(attributes, DvrManifestEntry.MANIFESTFILE_KEY_STOP, start);
					return new DvrManifestChunkEntry(type, index, start, stop, getArtifact(container, attributes));
				}
				case IDvrManifest.ON_METADATA_TYPE:
				{
					byte[] metadata = getBytes(attributes, DvrManifestEntry.MANIFESTFILE_KEY_METADATA);
					return new DvrManifestOnMetadataEntry(index, start, getArtifact(container, attributes), metadata);
				}
				case IDvrManifest.CODEC_TYPE:
				{
					MediaCodecInfoAudio audioCodec = null;
					byte[] audioData = getBytes(attributes, DvrManifestEntry.MANIFESTFILE_KEY_AUDIO_CODEC);
					if (audioData != null && audioData.length > 0)
					{
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(audioData, 0, audioData.length);
					}

					MediaCodecInfoVideo videoCodec = null;
					byte[] videoData = getBytes(attributes, DvrManifestEntry.MANIFESTFILE_KEY_VIDEO_CODEC);
					if (videoData != null && videoData.length > 0)
					{
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(videoData, 0, videoData.length);
					}
					return new DvrManifestCodecEntry(index, start, audioCodec, videoCodec);
				}
				case IDvrManifest.TIME_MAP_TYPE:
				{
					long packetTime = getLong(attributes, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME, 0);
					long packetTime90 = getLong(attributes, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME90, packetTime * 90);
					long utcTime = getLong(attributes, DvrManifestEntry.MANIFESTFILE_KEY_UTCTIME, 0);
					return new DvrManifestTimeMapEntry(index, start, new TimeMapRecord(start, packetTime, packetTime90, utcTime));
				}
				default:
					return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn("DvrManifestReader.parseEntry[" + container + "]: " + e.toString() + ": " + line);
			return null;
		}
	}

	private final DvrChunkArtifact getArtifact(String container, Map<String, String> attributes)
	{
		String artifact = attributes.get(DvrManifestEntry.MANIFESTFILE_KEY_ARTIFACT);
		if (artifact == null || artifact.length() == 0)
			return null;
		return new DvrChunkArtifact(container, artifact, (int)getLong(attributes, DvrManifestEntry.MANIFESTFILE_KEY_SIZE, 0));
	}

	private final long getLong(Map<String, String> attributes, String key, long defaultValue)
	{
		String value = attributes.get(key);
		return value == null || value.length() == 0 ? defaultValue : Long.parseLong(value);
	}

	private final byte[] getBytes(Map<String, String> attributes, String key)
	{
		String value = attributes.get(key);
		return value == null || value.length() == 0 ? null : Base64.decode(value);
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
}
