/*
 * Turns recorded DVR data into three kinds of output for this streaming format: a binary bootstrap
 * box (getPlaylistAbst → buildAbst → buildFragmentEntries), text playlists for one stream or for
 * several bitrates, and media fragments (convertDvrChunks). For a fragment, each DVR chunk is
 * parsed into AMF packets. createPacketHolder wraps each packet, and routeHolder filters it and
 * turns it into an RTMP-style block. encryptHolder may encrypt that block, and addHolderToChunk
 * appends it to a LiveStreamPacketizerSanJoseChunk. Playlists use the video track's manifest
 * entries when the store has video, else the audio track's, and take frame size from the codec
 * entry or, failing that, from the stream metadata. The only mutable state shared across calls is
 * sequenceCounter, which each bootstrap build advances, and the encryptor used for every fragment.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Uses the base class's debug flag and determineDvrStartTime. Timecodes are handled in a scale of
 * 1000 units per second, the scale written into the bootstrap box.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	/**
	 * Passed as the first argument of every error and warning format string in this class, ahead
	 * of the store context, stream name or client id.
	 */
	private static final Object streamLabel = Base64.valueOf("", -65 - -16);

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * Null by default; while it is null, encryptHolder passes every block through as plain bytes.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Each buildAbst call writes the current value and then increments it, so two builds on the
	 * same adapter carry different numbers; as an int it wraps to negative after Integer.MAX_VALUE
	 * builds.
	 */
	private int sequenceCounter = 0;

	/**
	 * Decides whether a holder reaches the chunk. Audio (type 8) and video (type 9) holders
	 * flagged as codec config are dropped, so config only gets in through the unflagged holders
	 * built by generateVideoConfigHolder and generateAudioConfigHolder. Every other type, such as
	 * the type-18 script holder, always passes. A kept holder becomes an RTMP block, is copied
	 * into a SanJoseTSHolder that keeps the source data length, and goes to encryptHolder. A null
	 * block is skipped without a message.
	 */
	private final void routeHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		byte[] block = null;
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder tsholder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsholder.setDataLen(holder.getDataLen());
					encryptHolder(chunk, tsholder);
				}

			}

		} else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder tsholder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsholder.setDataLen(holder.getDataLen());
					// Only video holders carry the keyframe flag over, which addHolderToChunk
					// needs to count keyframes.
					if (holder.getType() == 9)
						tsholder.setKey(holder.isKey());

					encryptHolder(chunk, tsholder);
				}
			}

		} else
		{
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				SanJoseTSHolder tsholder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsholder.setDataLen(holder.getDataLen());
				encryptHolder(chunk, tsholder);
			}
		}
	}

	/**
	 * With an encryptor set, the block is swapped for the encrypted copy, and offset and length
	 * are reset to 0 and the new size, since encryption can change the length. If encryptChunk
	 * returns null, the original bytes stay. Either way the holder then goes to addHolderToChunk.
	 * A null holder is ignored.
	 */
	private final void encryptHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder != null)
		{
			if (encryptor != null)
			{
				byte[] block = holder.getBlock();
				int offset = holder.getOffset();
				int len = holder.getLen();
				byte[] encryptedBlock = encryptor.encryptChunk(block, offset, len, true);
				if (encryptedBlock != null)
				{
					holder.setBlock(encryptedBlock);
					holder.setOffset(0);
					holder.setLen(encryptedBlock.length);
				}
			}

			addHolderToChunk(chunk, holder);
		}
	}

	/**
	 * Type 9 raises the video count (and the keyframe count for key holders), type 8 raises the
	 * audio count, and other types only add bytes. The data size grows by the holder's data
	 * length, not by the block length, which may be the encrypted length. A null chunk drops the
	 * holder.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] block = holder.getBlock();
			switch (holder.getType())
			{
				case 9:
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					break;
				case 8:
					chunk.incAudioCount();
					break;
			}
			chunk.addBlock(block, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Takes the entries at the DVR start time derived from the requested time, preferring the
	 * video track, and builds the bootstrap box from them. Returns null when the store has neither
	 * track, when the list is empty, or after logging and printing any exception.
	 */
	public byte[] getPlaylistAbst(IDvrStreamStore store, long time)
	{
		try
		{
			List<DvrManifestEntry> entries = null;
			long withinTime = this.determineDvrStartTime(time, store);
			if (store.hasVideo())
			{
				entries = store.getManifest().getPlaylistEntriesAtTime(9, withinTime);
			} else if (store.hasAudio())
			{
				entries = store.getManifest().getPlaylistEntriesAtTime(8, withinTime);
			}
			if (entries == null || entries.isEmpty())
				return null;

			return buildAbst(store, entries, store.getStreamName());
		} catch (Exception err)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(43 * 45, ""), streamLabel, store.getContextStr()), err);
			err.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes one outer box holding header fields, the stream name, table strings, one segment run
	 * box (f1) and one fragment run box (f2). Each box begins with four zero bytes at a saved
	 * position that is later passed to writeAtomSize: inner boxes first, the outer one last.
	 * Returns null for null or empty entries or on any exception.
	 */
	private final byte[] buildAbst(IDvrStreamStore store, List<DvrManifestEntry> entries, String streamName)
	{
		if (entries == null)
			return null;

		int countEntries = entries.size();
		if (countEntries <= 0)
			return null;

		ABSTData retval = null;
		long tStart = -1;
		long tEnd = -1;

		SanJoseRandomAccessBuffer buffer = null;
		try
		{
			String movieIdentifier = streamName;
			String movieQualityEntryTable = FileChunk.copyValueOf(61 * 9, "");
			String drmAdditionalHeaderTable = "";
			String segmentRunTable = "";
			String fragmentRunTable = "";
			String assetMetadataTable = "";

			DvrManifestEntry firstEntry = entries.get(0);
			DvrManifestEntry lastEntry = entries.get(entries.size() - 1);
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 555 / 142), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(788 / 191, ""), lastEntry));
			}

			// estimated size of the bootstrap box
			int bSize = 0;
			// The first seven terms follow the outer box's writes below in order: size with type,
			// version with flags, the counter, the flags byte, the time scale, the current time
			// and the trailing 8-byte zero field.
			bSize += 8;
			bSize += 4;
			bSize += 4;
			bSize += 1;
			bSize += 4;
			bSize += 8;
			bSize += 8;
			bSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
			bSize += 1;
			bSize += 1;
			bSize += 1;
			bSize += SanJoseUtilities.getABSTStringLength(movieQualityEntryTable) + SanJoseUtilities.getABSTStringLength(drmAdditionalHeaderTable)
					+ SanJoseUtilities.getABSTStringLength(segmentRunTable);
			bSize += 1;
			bSize += 8;
			bSize += 4;
			bSize += 1;
			bSize += SanJoseUtilities.getABSTStringLength(fragmentRunTable);
			bSize += 4;
			bSize += (1 << 3);
			bSize += 1;
			bSize += 8;
			bSize += 4;
			bSize += 4;
			bSize += 1;
			bSize += SanJoseUtilities.getABSTStringLength(assetMetadataTable);
			bSize += 4;
			// Sixteen bytes per entry, matching the 4-byte id, 8-byte start time and 4-byte
			// duration written for each fragment row. buildFragmentEntries never returns more rows
			// than entries, so 10 entries reserve 160 bytes.
			bSize += (countEntries << 4);

			buffer = new SanJoseRandomAccessBuffer(bSize);
			byte[] buf4 = new byte[4];
			byte[] buf8 = new byte[8];
			long pos;
			long p;

			pos = buffer.getFilePointer();
			buffer.write(buf4);
			buffer.write(Base64.valueOf("", 24 + 88).getBytes());
			// Version byte 1, then three zero flag bytes.
			BufferUtils.longToByteArray(1, buf4, 0, 1);
			buffer.write(buf4, 0, 1);
			BufferUtils.longToByteArray(0, buf4, 0, 3);
			buffer.write(buf4, 0, 3);
			// Post-increment: this box gets the old value and the field is left at the next one.
			BufferUtils.intToByteArray(sequenceCounter++, buf4, 0, 4);
			buffer.write(buf4);

			int codec = 0;
			boolean hasVideo = true;
			boolean hasAudio = true;
			// Codec is 0 and hasVideo and hasAudio are both fixed to true here, so this byte is
			// always (0 << 6) + 32 + 1 = 33.
			BufferUtils.intToByteArray(((codec << 6) + (hasVideo ? 32 : 0) + (hasAudio ? 1 : 0)), buf4, 0, 1);
			buffer.write(buf4, 0, 1);
			BufferUtils.longToByteArray(1000L, buf8, 0, 4); // Units per second that are used for the following Time fields
			buffer.write(buf8, 0, 4);
			// The time field is the last entry's stop timecode. Rounding a double made from a long
			// gives the same long back below 2^53, so a window ending at 125 seconds writes
			// 125000.
			long tMaxValue = Math.round(1.0 * lastEntry.getStopTimecode());
			BufferUtils.longToByteArray(tMaxValue, buf8, 0, 8);
			buffer.write(buf8);
			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 179 / 37), tMaxValue));
			}

			BufferUtils.longToByteArray(0L, buf8, 0, 8);
			buffer.write(buf8);
			// The stream name is written in the platform default charset with a single zero
			// terminator; getABSTStringLength sized it above.
			buffer.write(movieIdentifier.getBytes());
			buffer.write(0); // String null terminator

			buffer.write(1); // movieServerEntryCount

			buffer.write(0);

			buffer.write(1); // movieQualityEntryCount
			buffer.write(movieQualityEntryTable.getBytes());
			buffer.write(0); // String null terminator
			buffer.write(drmAdditionalHeaderTable.getBytes());
			buffer.write(0); // String null terminator
			buffer.write(segmentRunTable.getBytes());
			buffer.write(0); // String null terminator
			buffer.write(1); // segmentRunTableCount

			// f1
			p = buffer.getFilePointer();
			{
				// The start of this nested segment run box is saved in p, so writeAtomSize(p) can
				// size it once its single run is written.
				buffer.write(buf4);
				buffer.write(Base64.valueOf("", 3 * 35).getBytes());
				BufferUtils.longToByteArray(1, buf4, 0, 1);
				buffer.write(buf4, 0, 1);
				// The flags value is 1 because hasAudio is always true here; it is written as
				// three bytes.
				BufferUtils.longToByteArray(hasAudio ? 1 : 0, buf4, 0, 3);
				buffer.write(buf4, 0, 3);
				buffer.write(1); // qualitySegmentUrlModifierCount
				buffer.write(fragmentRunTable.getBytes());
				buffer.write(0); // String null terminator
				BufferUtils.longToByteArray(1, buf4, 0, 4); // segmentRunEntryCount
				buffer.write(buf4);
				// Exactly one run: segment 1 holds all entries.size() fragments, so 12 entries
				// give the run (1, 12).
				for (int i = 0; i < 1; i++)
				{
					if (super.debug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 69 + 22), i, i + 1, countEntries));
					}
					{
						BufferUtils.longToByteArray(i + 1, buf4, 0, 4); // First segment number
						buffer.write(buf4);
					}
					{
						BufferUtils.longToByteArray(entries.size(), buf4, 0, 4); // Fragments per segment
						buffer.write(buf4);
					}
				}
			}
			buffer.writeAtomSize(p);

			buffer.write(1); // fragmentRunTableCount

			// f2
			p = buffer.getFilePointer();
			{
				// Nested fragment run box, sized the same way through its own saved p.
				buffer.write(buf4);
				buffer.write(FileChunk.copyValueOf(3 + 116, "").getBytes());
				BufferUtils.longToByteArray(1, buf4, 0, 1);
				buffer.write(buf4, 0, 1);
				BufferUtils.longToByteArray(hasAudio ? 1 : 0, buf4, 0, 3);
				buffer.write(buf4, 0, 3);

				BufferUtils.intToByteArray(1000, buf4, 0, 4); // Units per second that are used for the following Time fields
				buffer.write(buf4);

				buffer.write(1); // qualitySegmentUrlModifierCount
				buffer.write(assetMetadataTable.getBytes());
				buffer.write(0); // String null terminator

				// Durations within 50 units of the last recorded row share that row, so the row
				// count written next can be smaller than entries.size().
				FragmentEntries fragmentEntries = buildFragmentEntries(entries);

				BufferUtils.longToByteArray(fragmentEntries.entries.size(), buf4, 0, 4);
				buffer.write(buf4);
				for (FragmentEntry fentry : fragmentEntries.entries)
				{
					// Each row holds the manifest index as first fragment number, then an 8-byte
					// start time and a 4-byte duration. The int cast holds durations up to about
					// 24.8 days of milliseconds.
					BufferUtils.longToByteArray(fentry.id, buf4, 0, 4); // First Fragment number
					buffer.write(buf4);

					long fragmentStartTime = Math.round(1.0 * fentry.startTime);
					int intDuration = (int) Math.round(1.0 * fentry.duration);

					if (super.debug)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 458 / 84), fentry.id, fentry.startTime, fragmentStartTime, fentry.duration, intDuration));
					}

					BufferUtils.longToByteArray(fragmentStartTime, buf8, 0, 8); // First Fragment Timestamp
					buffer.write(buf8);
					BufferUtils.intToByteArray(intDuration, buf4, 0, 4); // First Fragment Duration
					buffer.write(buf4);
				}

				if (super.debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 627 / 136), fragmentEntries.totalDuration));
				}

			}
			// The inner box is sized first, then the outer box from pos, so the outer size covers
			// both inner boxes.
			buffer.writeAtomSize(p);
			buffer.writeAtomSize(pos);
			buffer.close();
		} catch (Exception err)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(887 / 164, ""), streamLabel, streamName), err);
			err.printStackTrace();
			return null;
		}
		if (buffer != null)
		{
			retval = new ABSTData();
			retval.bytes = buffer.toArray();
			retval.timeStart = tStart;
			retval.timeEnd = tEnd;
		}
		return buffer.toArray();
	}

	/**
	 * Groups entries into runs by duration. A row is added for the first entry and for any entry
	 * whose duration differs by more than 50 from the last row's duration, while totalDuration
	 * sums every entry. The comparison is against the last row, not the previous entry. Durations
	 * 2000, 2040, 2080, 2060 give rows for 2000 and 2080 (40 is skipped, 80 is added, then 20 is
	 * skipped), with a total of 8180.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrManifestEntry> entries)
	{
		FragmentEntries retval = new FragmentEntries();
		long totalDuration = 0;
		long lastEntryDuration = -1;

		for (DvrManifestEntry entry : entries)
		{
			long duration = entry.getDuration();
			totalDuration += duration;
			if (lastEntryDuration == -1 || Math.abs(duration - lastEntryDuration) > 50)
			{
				FragmentEntry fentry = new FragmentEntry(entry.getIndex(), entry.getStartTimecode(), duration);
				retval.entries.add(fentry);
				lastEntryDuration = duration;
			}
		}
		retval.totalDuration = totalDuration;

		return retval;
	}

	/**
	 * Bootstrap bytes with their time range; -1 marks an unset start or end.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long timeStart = -1;
		long timeEnd = -1;
	}

	/**
	 * One fragment run row: id is the first fragment number of the run, and startTime and duration
	 * are in the manifest's 1000-per-second timecode scale.
	 */
	protected class FragmentEntry
	{
		public int id;
		public long startTime;
		public long duration;

		public FragmentEntry(int id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(FileChunk.copyValueOf(106 - 40, ""), id, duration, startTime);
		}

	}

	/**
	 * Rows from buildFragmentEntries plus the summed duration of every input entry, including
	 * entries folded into an earlier row.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries;
		public long totalDuration;

		public FragmentEntries()
		{
			entries = new ArrayList<FragmentEntry>();
		}

		@Override
		public String toString()
		{
			return String.format(Base64.valueOf("", 53 - 5), entries.size(), totalDuration);
		}
	}

	/**
	 * A track counts only when both its entry and its chunk are non-null, and null is returned
	 * when neither track does. Start, stop and index come from the video entry when present, else
	 * from the audio entry. Duration is stop minus start, so 60000 to 64000 gives 4000. Codec info
	 * and packets below check only the chunk, so a chunk whose entry is null still adds media.
	 */
	public Object convertDvrChunks(DvrManifestEntry mediaEntryV, DvrChunk mediaChunkV, DvrManifestEntry mediaEntryA, DvrChunk mediaChunkA)
	{
		boolean hasVideoChunk = (mediaEntryV != null) && (mediaChunkV != null);
		boolean hasAudioChunk = (mediaEntryA != null) && (mediaChunkA != null);
		if (!hasAudioChunk && !hasVideoChunk)
			return null;

		int streamMode = 1;
		long startTC = 0;
		long endTC = 0;
		int id = 0;
		if (hasVideoChunk)
		{
			startTC = mediaEntryV.getStartTimecode();
			endTC = mediaEntryV.getStopTimecode();
			id = mediaEntryV.getIndex();
		} else if (hasAudioChunk)
		{
			startTC = mediaEntryA.getStartTimecode();
			endTC = mediaEntryA.getStopTimecode();
			id = mediaEntryA.getIndex();
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(id);
		chunk.setStartTimecode(startTC);
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(streamMode);
		chunk.setDuration(endTC - startTC);

		if (mediaChunkA != null)
			chunk.setCodecInfoAudio(mediaChunkA.getMediaInfoAudio());
		if (mediaChunkV != null)
			chunk.setCodecInfoVideo(mediaChunkV.getMediaInfoVideo());

		SanJoseTSHolder holder = null;

		// An 8-byte script-type (18) holder goes in first. Bytes 4 to 7 take the first four bytes
		// of a fixed string, and bytes 0 to 3 stay zero until the end of this method writes the
		// finished chunk size into them. The string must give at least four bytes or arraycopy
		// throws.
		byte[] byteBuffer = new byte[8];
		System.arraycopy(Base64.valueOf("", 849 / 245).getBytes(), 0, byteBuffer, 4, 4);

		holder = new SanJoseTSHolder(18, -1, byteBuffer, 0, byteBuffer.length, startTC);
		encryptHolder(chunk, holder);

		// Each chunk is parsed on its own; a null list from the parser is allowed and is skipped
		// by the checks below.
		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
		List<AMFPacket> packetsV = new ArrayList<AMFPacket>();
		if (mediaChunkV != null)
			packetsV = parser.createAMFPacketsFromAVChunk(mediaChunkV);

		List<AMFPacket> packetsA = new ArrayList<AMFPacket>();
		if (mediaChunkA != null)
			packetsA = parser.createAMFPacketsFromAVChunk(mediaChunkA);

		if (packetsV != null && !packetsV.isEmpty())
		{
			// Packet 0 of each track only supplies codec config: a config holder is rebuilt from
			// it, and the loops below start at index 1.
			SanJosePacketHolder cfgHolder = generateVideoConfigHolder(startTC, packetsV.get(0));
			if (cfgHolder != null)
				routeHolder(chunk, cfgHolder);
		}

		if (packetsA != null && !packetsA.isEmpty())
		{
			SanJosePacketHolder cfgHolder = generateAudioConfigHolder(startTC, packetsA.get(0));
			if (cfgHolder != null)
				routeHolder(chunk, cfgHolder);
		}

		// All remaining video packets go in before any audio packet, so the fragment is grouped by
		// track, not interleaved by timecode.
		if (packetsV != null && !packetsV.isEmpty())
		{
			for (int i = 1; i < packetsV.size(); i++)
			{
				AMFPacket packetHolder = packetsV.get(i);
				routeHolder(chunk, createPacketHolder(packetHolder));
			}
		}

		if (packetsA != null && !packetsA.isEmpty())
		{
			for (int i = 1; i < packetsA.size(); i++)
			{
				AMFPacket packetHolder = packetsA.get(i);
				routeHolder(chunk, createPacketHolder(packetHolder));
			}
		}

		// Writes the total chunk size into the first block, the 8-byte holder added at the start,
		// now that every block is in. get(0) depends on that holder being added first.
		LiveStreamingSanJoseBlock block = chunk.getBlockList().get(0);
		BufferUtils.longToByteArray((long) chunk.getSize(), block.getBuffer(), block.getOffset(), 4);

		return chunk;
	}

	/**
	 * Rebuilds an AVC decoder config tag from the codec info that createPacketHolder attached to
	 * the given packet. Only codec 7 with a non-null config byte array gives a holder; otherwise
	 * the result is null, which convertDvrChunks skips.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long startTC, AMFPacket packet)
	{
		SanJosePacketHolder configHolder = null;
		SanJosePacketHolder sph = createPacketHolder(packet);
		if (sph.getCodec() == 7)
		{
			MediaCodecInfoVideo codecVideo = (MediaCodecInfoVideo) sph.getCodecInfo();
			if (codecVideo != null)
			{
				byte[] byteBuffer = codecVideo.getCodecConfig();
				if (byteBuffer != null)
				{
					byte[] header = new byte[byteBuffer.length + 5];

					// FLV video header: 0x17 puts frame type 1 (key) in the high nibble and codec
					// 7 (AVC) in the low nibble. Byte 1 = 0 marks a sequence header, and bytes 2
					// to 4 stay zero as composition time. The config therefore starts at offset 5,
					// and the tag is the config length + 5.
					header[0] = 0x17;
					header[1] = 0;

					// copy byteBuffer to header
					System.arraycopy(byteBuffer, 0, header, 5, byteBuffer.length);

					AMFPacket cfg = new AMFPacket(9, 0, header.length);
					cfg.setAbsTimecode(startTC);
					cfg.addData(header, 0, header.length);
					// Built with the config flag false, so routeHolder keeps it instead of
					// dropping it as codec config.
					configHolder = new SanJosePacketHolder(cfg, 9, 7, false, startTC);
				}
			}
		}
		return configHolder;
	}

	/**
	 * The AAC (codec 10) counterpart of the video case. 0xAF puts sound format 10 in the high
	 * nibble with the rate, size and stereo bits all set (0x0F), byte 1 = 0 marks the sequence
	 * header, and the config follows at offset 2. The holder is flagged non-config so routeHolder
	 * keeps it.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long startTC, AMFPacket packet)
	{
		SanJosePacketHolder configHolder = null;
		SanJosePacketHolder sph = createPacketHolder(packet);
		if (sph.getCodec() == 10)
		{
			MediaCodecInfoAudio codecAudio = (MediaCodecInfoAudio) sph.getCodecInfo();
			if (codecAudio != null)
			{
				byte[] byteBuffer = codecAudio.getCodecConfig();
				if (byteBuffer != null)
				{
					byte[] header = new byte[byteBuffer.length + 2];

					header[0] = (byte) 0xAF;
					header[1] = 0;

					// copy byteBuffer to header
					System.arraycopy(byteBuffer, 0, header, 2, byteBuffer.length);

					AMFPacket cfg = new AMFPacket(8, 0, header.length);
					cfg.setAbsTimecode(startTC);
					cfg.addData(header, 0, header.length);
					configHolder = new SanJosePacketHolder(cfg, 8, 10, false, startTC);
				}
			}
		}
		return configHolder;
	}

	/**
	 * Wraps a packet with its type, its codec (read from the FLV header for types 8 and 9, else
	 * 0), the config and keyframe flags and the absolute timecode. For config packets it also
	 * decodes codec details: AVC from offset 5 when size exceeds 5, and AAC from offset 2 when
	 * size is at least 4. Each also keeps the raw bytes after that header as the codec config. A
	 * failed decode leaves the holder without codec info.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet)
	{

		// build codec config cache chunk
		long tc = packet.getAbsTimecode();
		boolean codecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean keyframe = FLVUtils.isVideoKeyFrame(packet);

		int type = packet.getType();
		int codec = 0;
		if (type == 8)
		{
			codec = FLVUtils.getAudioCodec(packet);
		} else if (type == 9)
		{
			codec = FLVUtils.getVideoCodec(packet);
		}

		SanJosePacketHolder holder = new SanJosePacketHolder(packet, type, codec, codecConfig, tc);
		holder.setKey(keyframe);

		if (codecConfig)
		{
			if (type == 9)
			{
				H264CodecConfigInfo h264CodecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
				if (h264CodecConfigInfo != null)
				{
					byte[] cfgBuffer = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, cfgBuffer, 0, cfgBuffer.length);

					MediaCodecInfoVideo info = new MediaCodecInfoVideo();
					info.setCodecId(7);
					info.setVideoLevel(h264CodecConfigInfo.levelIDC);
					info.setVideoProfile(h264CodecConfigInfo.profileIDC);
					info.setVideoWidth(h264CodecConfigInfo.width);
					info.setVideoHeight(h264CodecConfigInfo.height);
					info.setDisplayWidth(h264CodecConfigInfo.displayWidth);
					info.setDisplayHeight(h264CodecConfigInfo.displayHeight);

					info.setFrameRate(h264CodecConfigInfo.frameRate);

					info.setCodecConfig(cfgBuffer);
					holder.setCodecInfo(info);
				}

			} else if (type == 8)
			{
				if (codec == 10)
				{

					AACFrame aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacFrame != null)
					{
						byte[] cfgBuffer = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, cfgBuffer, 0, cfgBuffer.length);

						MediaCodecInfoAudio info = new MediaCodecInfoAudio();
						info.setCodecId(10);
						info.setAudioObjectType(aacFrame.getProfileObjectType());
						info.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						info.setAudioChannels(aacFrame.getChannels());
						info.setAudioSampleFrequency(aacFrame.getSampleRate());
						info.setCodecConfig(cfgBuffer);

						holder.setCodecInfo(info);
					}

				} else if (codec == 2)
				{
					// For MP3, the four bytes after the one-byte FLV audio header are read as an
					// MP3 frame header, so at least 5 bytes are needed for the copy.
					if (packet.getSize() >= 5)
					{
						byte[] sbuffer = new byte[4];
						MP3HeaderData header = new MP3HeaderData();
						byte b1 = 0;
						System.arraycopy(packet.getData(), 1, sbuffer, 0, 4);
						int sync = MP3BufferedDecoder.syncHeader(b1, sbuffer, header);
						if (sync != 0)
						{
							MP3BufferedDecoder.decodeHeader(sync, 0, header);

							int audioChannels = 2;
							// Mode 3 is single channel in the MPEG audio header; modes 0 to 2, and
							// any other value, count as 2 channels.
							switch (header.h_mode)
							{
								case 0:
									audioChannels = 2;
									break;
								case 1:
									audioChannels = 2;
									break;
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
							}

							MediaCodecInfoAudio info = new MediaCodecInfoAudio();
							info.setCodecId(2);
							info.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							info.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							info.setAudioChannels(audioChannels);
							info.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
						}
					}

				}

			}
		}
		return holder;
	}


	/**
	 * Gathers the inputs for the single-stream playlist at the DVR start time. These are the
	 * video-track entries when the store has video, else audio, plus the codec and metadata
	 * entries for that time, either of which may be null. Returns null for a null store, with a
	 * warning when no entries exist, or after logging any exception.
	 */
	public String getPlaylistF4M(IDvrStreamStore store, long time)
	{
		if (store == null)
			return null;

		try
		{
			List<DvrManifestEntry> metaDataMediaRecordList = null;
			DvrManifestCodecEntry mediaCodecRecord = null;
			DvrManifestOnMetadataEntry dvrMetaDataMediaRecord = null;

			long withinTime = this.determineDvrStartTime(time, store);
			IDvrManifest manifest = store.getManifest();

			if (store.hasVideo())
			{
				metaDataMediaRecordList = manifest.getPlaylistEntriesAtTime(9, withinTime);
			} else if (store.hasAudio())
			{
				metaDataMediaRecordList = manifest.getPlaylistEntriesAtTime(8, withinTime);
			}

			DvrManifestCodecEntry codecRecord = manifest.getCodecEntryForTime(withinTime);
			if (codecRecord != null && codecRecord instanceof DvrManifestCodecEntry)
			{
				mediaCodecRecord = codecRecord;
			}

			if (metaDataMediaRecordList == null || metaDataMediaRecordList.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(503 / 119, ""), streamLabel, store.getContextStr()));
				return null;
			}

			DvrManifestOnMetadataEntry metaRecord = manifest.getMetadataEntryForTime(withinTime);
			if (metaRecord != null && metaRecord instanceof DvrManifestOnMetadataEntry)
			{
				dvrMetaDataMediaRecord = metaRecord;
			}

			String streamName = store.getStreamName();

			String f4m = getPlaylistF4M(store, streamName, metaDataMediaRecordList, mediaCodecRecord, dvrMetaDataMediaRecord, withinTime);

			if (super.debug)
				System.out.println(Base64.valueOf("", 55 * 49) + f4m);

			return f4m;

		} catch (Exception err)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 19 * 43), streamLabel, store.getContextStr()), err);
			err.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies the entry's bytes into a fresh array on a new packet. Null or empty data leaves the
	 * packet without a data buffer, and the result is never null. A null entry throws, so callers
	 * check for it first.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry dvrMetaDataMediaRecord)
	{
		byte[] data = null;
		AMFPacket amfRequest = new AMFPacket();
		data = dvrMetaDataMediaRecord.getData();
		if (data != null)
		{
			int len = data.length;
			if (len > 0)
			{
				byte[] payloadAMFData = new byte[len];
				System.arraycopy(data, 0, payloadAMFData, 0, len);
				amfRequest.setDataBuffer(payloadAMFData);
			}
		}
		return amfRequest;
	}

	/**
	 * Serializes the metadata entry as a type-18 tag at streamPos and marks its payload. For a
	 * 111-byte tag, boffset 11 and bsize 96 cover exactly the body between the 11-byte header and
	 * the 4-byte trailer. Returns null for a null entry.
	 */
	private final MetaBlockHolder buildMetaBlock(DvrManifestOnMetadataEntry metaEntry, long streamPos)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();
		if (metaEntry == null)
		{
			return null;
		}
		AMFPacket metaPacket = createAMFPacketFromMetadataRecord(metaEntry);
		if (metaPacket == null)
		{
			return null;
		}

		SanJosePacketHolder sph = new SanJosePacketHolder(metaPacket, 18, -1, false, streamPos);
		mbh.block = SanJoseUtilities.holderToRTMPBlock(sph);
		// skip the tag header and the trailing tag size
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;
		int offset = 0;
		if (mbh.block[mbh.boffset + offset] == 0)
		{
			offset++;
		}
		return mbh;
	}

	/**
	 * Decodes the payload as an AMF list and reads width and height from element 1 when it is an
	 * object (type 3) or a mixed array (type 8). A parse failure, fewer than two elements or any
	 * other type leaves both at 0.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder mbh)
	{
		DimensionHolder holder = new DimensionHolder(0, 0);
		if (mbh == null || mbh.block == null)
		{
			return holder;
		}

		AMFDataList list = null;
		try
		{
			list = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
		} catch (Exception err)
		{
		}
		if (list != null && list.size() >= 2)
		{
			int dataType = list.getType(1);
			if (dataType == 3)
			{
				AMFDataObj amfo = (AMFDataObj) list.get(1);
				holder.width = amfo.getInt(FileChunk.copyValueOf(922 / 168, ""));
				holder.height = amfo.getInt(FileChunk.copyValueOf(1059 / 211, ""));
			} else if (dataType == 8)
			{

				AMFDataMixedArray amfma = (AMFDataMixedArray) list.get(1);
				holder.width = amfma.getInt(Base64.valueOf("", -61 - -26));
				holder.height = amfma.getInt(FileChunk.copyValueOf(74 + 84, ""));
			}
		}
		return holder;
	}

	/**
	 * Appends fixed text pieces around the stream name, frame size, a bitrate of 125000 and the
	 * base64 metadata. Frame size comes from the codec entry's video info when both values are
	 * positive, otherwise from the metadata block. If neither source gives both values, the size
	 * lines are left out. Returns null for a null list or after logging any exception.
	 */
	public String getPlaylistF4M(IDvrStreamStore store, String streamName,
			List<DvrManifestEntry> metaDataMediaRecordList, DvrManifestCodecEntry mediaCodecRecord,
			DvrManifestOnMetadataEntry dvrMetaDataMediaRecord, long startTime)
	{

		if (metaDataMediaRecordList == null)
			return null;

		try
		{
			String objectSum = true ? FileChunk.copyValueOf(-21 - 41, "") : FileChunk.copyValueOf(775 / 247, "");

			long totalDuration = 0;

			int size = metaDataMediaRecordList.size();

			long firstTimecode = 0;
			long lastTimecode = 0;
			// Timecodes are cut to whole seconds and are read only when there are at least two
			// entries; with one entry both stay 0. A first start of 30500 and a last stop of 90000
			// give 30 and 90, so totalDuration is 60.
			if (size > 1)
			{
				DvrManifestEntry firstEntry = metaDataMediaRecordList.get(0);
				firstTimecode = firstEntry.getStartTimecode() / 1000;
				DvrManifestEntry lastEntry = metaDataMediaRecordList.get(size - 1);
				lastTimecode = lastEntry.getStopTimecode() / 1000;
				totalDuration = (int) (lastTimecode - firstTimecode);

				if (super.debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 39 - -45), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 746 / 239), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", -19 + 77), firstTimecode, lastTimecode, totalDuration));
				}
			}

			StringBuffer buf = new StringBuffer();
			DimensionHolder dholder = new DimensionHolder(0, 0);

			String bitrate = FileChunk.copyValueOf(3 * 45, "");

			if (mediaCodecRecord != null)
			{
				MediaCodecInfoVideo videoInfo = mediaCodecRecord.getVideoCodec();
				if (videoInfo != null && videoInfo.isVideo())
				{
					dholder.width = videoInfo.getVideoWidth();
					dholder.height = videoInfo.getVideoHeight();
				}

			}

			MetaBlockHolder metaBlockHolder = buildMetaBlock(dvrMetaDataMediaRecord, startTime);

			if ((dholder.height <= 0 || dholder.width <= 0))
			{
				// fall back to the dimensions in the stream metadata
				if (hasMetaBlock(metaBlockHolder))
				{
					dholder = parseDimensions(metaBlockHolder);
				}
			}

			String metaHexData = null;
			if (hasMetaBlock(metaBlockHolder))
			{
				// The encoded bytes leave out the tag header and trailer, following the offsets
				// buildMetaBlock set.
				metaHexData = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}

			buf.append(Base64.valueOf("", 43 + 48));
			buf.append(Base64.valueOf("", 25 * 21));
			if (streamName != null)
			{
				buf.append(FileChunk.copyValueOf(37 * 49, "") + keepString(streamName) + FileChunk.copyValueOf(109 - 92, "") + "\n");
			}
			if (dholder.width > 0 && dholder.height > 0)
			{
				buf.append(Base64.valueOf("", 98 + 31) + (dholder.width) + Base64.valueOf("", 24 - 18) + "\n");
				buf.append(Base64.valueOf("", 33 * 35) + (dholder.height) + Base64.valueOf("", -37 - -36) + "\n");
			}

			buf.append(FileChunk.copyValueOf(39 + 118, ""));

			buf.append(Base64.valueOf("", 33 * 49) + objectSum + Base64.valueOf("", -50 - 62) + "\n");

			buf.append(FileChunk.copyValueOf(35 * 11, ""));

			buf.append(String.format(Base64.valueOf("", -59 - 34), 0L, 0L)).append("\n");

			// Fixed at 125000 rather than read from the store or its codec entry.
			int bitrateValue = 125000;
			String srcFrame = "";
			String srcPixeXY = "";

			if (dholder.width > 0 && dholder.height > 0)
			{
				srcPixeXY = Base64.valueOf("", -63 - -4) + dholder.width + Base64.valueOf("", 61 + 88) + dholder.height + Base64.valueOf("", 93 + 64);

			}
			buf.append(Base64.valueOf("", 506 / 124) + srcPixeXY + srcFrame + FileChunk.copyValueOf(43 * 33, "") + replaceValueToken(Base64.valueOf("", 412 / 76), bitrateValue)
					+ Base64.valueOf("", 36 + 6) + "\n");

			if (metaHexData != null)
			{
				buf.append(FileChunk.copyValueOf(27 + 116, "") + metaHexData + FileChunk.copyValueOf(-33 - 62, "") + "\n");
			}

			buf.append(FileChunk.copyValueOf(63 - -16, ""));

			buf.append(Base64.valueOf("", -47 - 59) + bitrate + Base64.valueOf("", 516 / 122) + replaceBitrateTokens(Base64.valueOf("", 23 * 49), firstTimecode, bitrateValue)
					+ Base64.valueOf("", 970 / 185) + "\n");
			buf.append(FileChunk.copyValueOf(-42 - -19, ""));

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(3 - -45, ""), buf.toString()));
			}
			return buf.toString();
		} catch (Exception err)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 33 * 63), streamLabel, streamName), err);
			err.printStackTrace();
		}
		return null;
	}

	private final String replaceBitrateTokens(String s, long pos, long kbitrate)
	{
		// Puts kbitrate in decimal in place of the first placeholder and deletes every occurrence
		// of the second.
		return s.replace(Base64.valueOf("", -18 - 5), "" + kbitrate).replace(Base64.valueOf("", 621 / 120), "");
	}

	/**
	 * Same pattern with one value: the first placeholder becomes the decimal value and the second
	 * is removed.
	 */
	private final String replaceValueToken(String s, long value)
	{
		return s.replace(FileChunk.copyValueOf(-57 - 19, ""), "" + value).replace(FileChunk.copyValueOf(30 + 49, ""), "");
	}

	/**
	 * Returns its argument unchanged; the stream name and context path go into the playlist text
	 * exactly as given.
	 */
	private final String keepString(String s)
	{
		return s;
	}

	/**
	 * Tag bytes plus the offset and length of the payload inside them, as set by buildMetaBlock.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	class DimensionHolder
	{
		public int height;
		public int width;

		/**
		 * Takes height first, then width; every call in this class passes (0, 0).
		 */
		DimensionHolder(int h, int w)
		{
			height = h;
			width = w;
		}
	}

	/**
	 * Builds one playlist for all renditions in the index, pairing streamNameList[i] with
	 * bitrateList[i], which must hold Long values and be at least as long. Each store is found
	 * through the session's stream version name, and a missing store or empty entry list makes the
	 * whole method return null. Rendition rows collect in buf2 and are appended after the shared
	 * header.
	 */
	public String getMultibitratePlaylistF4M(String clientId, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String contextPath, IHTTPStreamerSanJoseIndex index, long streamPos)
	{
		StringBuffer buf = new StringBuffer();
		if (super.debug)
			WMSLoggerFactory.getLogger(logClass)
					.info(String
							.format(Base64.valueOf("", 491 / 90), streamLabel, streamPos, appInstance.getName(), sessionInfo, contextPath));

		try
		{
			DimensionHolder dholder = new DimensionHolder(0, 0);

			List bitrateList = index.getBitrates();
			List streamNameList = index.getStreamNames();
			StringBuffer buf2 = new StringBuffer();
			for (int i = 0; i < streamNameList.size(); i++)
			{
				DimensionHolder dholder2 = new DimensionHolder(0, 0);
				String streamName = (String) streamNameList.get(i);

				String tplName = sessionInfo.getStreamVersionName(streamName, true);
				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), tplName);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 735 / 119), streamLabel, streamName));
					return null;
				}

				List<DvrManifestEntry> metaDataMediaRecordList = null;

				IDvrManifest manifest = store.getManifest();
				if (store.hasVideo())
				{
					// Entries, codec and metadata are looked up at streamPos itself, with no
					// determineDvrStartTime adjustment as in the single-stream path.
					metaDataMediaRecordList = manifest.getPlaylistEntriesAtTime(9, streamPos);
				} else if (store.hasAudio())
				{
					metaDataMediaRecordList = manifest.getPlaylistEntriesAtTime(8, streamPos);
				}

				if (metaDataMediaRecordList == null || metaDataMediaRecordList.isEmpty())
				{
					return null;
				}

				DvrManifestCodecEntry mediaCodecRecord = null;
				DvrManifestCodecEntry codecRecord = manifest.getCodecEntryForTime(streamPos);
				if (codecRecord != null && codecRecord instanceof DvrManifestCodecEntry)
				{
					mediaCodecRecord = codecRecord;
				}

				DvrManifestOnMetadataEntry dvrMetaDataMediaRecord = null;
				DvrManifestOnMetadataEntry metaRecord = manifest.getMetadataEntryForTime(streamPos);
				if (metaRecord != null && metaRecord instanceof DvrManifestOnMetadataEntry)
				{
					dvrMetaDataMediaRecord = metaRecord;
				}

				String streamAppend = Base64.valueOf("", 3 * 37);

				if (store.hasVideo() && mediaCodecRecord != null)
				{
					MediaCodecInfoVideo videoInfo = mediaCodecRecord.getVideoCodec();
					if (videoInfo != null && videoInfo.isVideo())
					{
						dholder2.width = videoInfo.getVideoWidth();
						dholder2.height = videoInfo.getVideoHeight();
					}
				}

				MetaBlockHolder mbh = buildMetaBlock(dvrMetaDataMediaRecord, streamPos);

				// The metadata size is tried only for video stores and replaces the codec size
				// only when its width is larger.
				if (store.hasVideo() && (dholder2.width <= 0 || dholder2.height <= 0) && hasMetaBlock(mbh))
				{
					DimensionHolder tmp = parseDimensions(mbh);
					if (tmp.width > dholder2.width)
					{
						dholder2.width = tmp.width;
						dholder2.height = tmp.height;
					}
				}

				String metaHexData = null;
				if (hasMetaBlock(mbh))
				{
					metaHexData = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
				}

				int size2 = metaDataMediaRecordList.size();
				long firstTimecode = 0;
				// In whole seconds, and left at 0 when there is only one entry.
				if (size2 > 1)
				{
					DvrManifestEntry firstEntry = metaDataMediaRecordList.get(0);
					firstTimecode = firstEntry.getStartTimecode() / 1000;
				}

				long br = (Long) bitrateList.get(i);
				// Divides by 1024 with a floor of 1: 500000 gives 488, while 800 gives 0 and is
				// raised to 1.
				long kbps = br / 1024;
				if (kbps <= 0)
					kbps = 1;
				String bitrateS = br + "";
				String kbpsS = kbps + "";
				String exDimensionS = "";
				if (dholder2.width > 0 && dholder2.height > 0)
				{
					exDimensionS = Base64.valueOf("", 25 - -45) + (dholder2.width) + FileChunk.copyValueOf(39 - -20, "") + (dholder2.height) + FileChunk.copyValueOf(344 / 61, "");
					// The header takes the largest width and the largest height separately, so
					// renditions of 1280x720 and 960x800 give 1280x800.
					if ((dholder2.width > dholder.width))
					{
						dholder.width = dholder2.width;
					}
					if ((dholder2.height > dholder.height))
					{
						dholder.height = dholder2.height;
					}
				}

				String bitArgStreamName = FileChunk.copyValueOf(717 / 150, "") + bitrateS;
				buf2.append(Base64.valueOf("", 1203 / 251)
						+ bitArgStreamName
						+ Base64.valueOf("", 17 * 5)
						+ streamAppend
						+ FileChunk.copyValueOf(45 * 9, "")
						+ replaceBitrateTokens(Base64.valueOf("", 26 - -24), firstTimecode, br) + Base64.valueOf("", -4 - -49) + "\n");
				buf2.append(String
						.format(FileChunk.copyValueOf(710 / 129, ""), bitArgStreamName, exDimensionS, kbpsS, replaceValueToken(FileChunk.copyValueOf(33 + 102, ""), br))
						+ "\n");
				if (metaHexData != null)
				{
					buf2.append(Base64.valueOf("", 109 + 120) + (metaHexData) + FileChunk.copyValueOf(5 * 21, "") + "\n");
				}
				buf2.append(FileChunk.copyValueOf(-36 - -3, ""));
			}

			buf.append(FileChunk.copyValueOf(15 - -35, ""));

			buf.append(FileChunk.copyValueOf(65 + 96, ""));

			if (contextPath != null)
			{
				buf.append(Base64.valueOf("", -21 - -45) + keepString(contextPath) + FileChunk.copyValueOf(263 / 55, "") + "\n");
			}

			if (dholder.width > 0 && dholder.height > 0)
			{

				buf.append(Base64.valueOf("", 47 * 15) + (dholder.width) + FileChunk.copyValueOf(21 * 5, "") + "\n");
				buf.append(FileChunk.copyValueOf(1727 / 251, "") + (dholder.height) + FileChunk.copyValueOf(63 * 59, "") + "\n");
			}

			buf.append(Base64.valueOf("", 80 - 43));

			buf.append(FileChunk.copyValueOf(-5 - -3, ""));
			buf.append(Base64.valueOf("", 1634 / 251));
			buf.append(String.format(FileChunk.copyValueOf(51 * 31, ""), 0, 0)).append("\n");
			buf.append(buf2);
			buf.append(Base64.valueOf("", 41 - -4));

			return buf.toString();

		} catch (Exception err)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 188 / 36), streamLabel, clientId), err);
			err.printStackTrace();
		}
		return null;
	}

	/**
	 * A holder counts only with a non-null block and a positive payload size; a 15-byte tag has
	 * bsize 0 and is rejected.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder holder)
	{
		if (holder == null || holder.block == null || holder.bsize <= 0)
			return false;
		return true;
	}
}
