/*
 * Static helpers that serialize one track's fragment into a caller's buffer.
 * SmoothStreamingFragmentWriterContext carries the state between calls: a stack of box data
 * offsets, the moof start and the position of the trun data offset. Calls nest as start and stop
 * pairs around the single box writers, and writeStartMDAT must follow writeAtomTRUN so the data
 * offset can be patched. getFragmentSize adds up the same byte counts the writers produce. All
 * sample times are multiplied by the media's timescale before they are written.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

/**
 * Writes the boxes of a fragmented MP4 (PIFF) fragment into a byte array:
 * moof (mfhd, traf (tfhd, trun, sdtp, sample encryption, tfxd, tfrf)) and the mdat header.
 * Each write method returns the offset after what it wrote. The box types and GUIDs are hidden
 * strings: their fields are written blank.
 */
public class SmoothStreamingFragmentWriter
{
	/**
	 * Every box header is a 4-byte size plus a 4-byte type. No 64-bit large-size header is ever
	 * written.
	 */
	public static final int ATOMHEADER_SIZE = 8;
	public static final int UUID_SIZE = 16;

	// tfxd: absolute time and duration of the fragment
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(DURATION_GUID);

	// tfrf: time and duration of the fragments that follow
	public static final String READ_AHEAD_GUID = "";
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(READ_AHEAD_GUID);

	// sample encryption box (IVs and sub-sample ranges of the encrypted samples)
	public static final String SAMPLE_ENCRYPTION_GUID = "";
	public static final byte[] SAMPLE_ENCRYPTION_GUID_BYTES = BufferUtils.decodeHexString(SAMPLE_ENCRYPTION_GUID);

	/**
	 * trun flag bits. The data offset appears once per run, while duration, size, flags and
	 * composition offset each add 4 bytes per sample.
	 */
	public static final int TRUN_FLAG_DATAOFFSET = 0x000001;
	public static final int TRUN_FLAG_DURATION = 0x000100;
	public static final int TRUN_FLAG_SIZE = 0x000200;
	public static final int TRUN_FLAG_FLAGS = 0x000400;
	public static final int TRUN_FLAG_CTO = 0x000800;

	/**
	 * Per-sample flags written only for video: SYNC for key frames and NONSYNC for all other
	 * samples.
	 */
	public static final int SAMPLEFLAGS_SYNC = 0x02000000;
	public static final int SAMPLEFLAGS_NONSYNC = 0x01010000;

	private static boolean isVideo(SmoothStreamingFragmentWriterMedia media)
	{
		// A track counts as video only when its first packet has type 9. An empty or null packet
		// list is treated as audio, which drops the per-sample flags and composition offsets.
		return media.packets != null && media.packets.size() > 0 && media.packets.get(0).getType() == 9;
	}

	private static int sampleCount(SmoothStreamingFragmentWriterMedia media)
	{
		return media.packets == null ? 0 : media.packets.size();
	}

	private static int readAheadCount(SmoothStreamingFragmentWriterMedia media)
	{
		if (media.readAheadStartTimes == null || media.readAheadDurations == null)
			return 0;
		// Uses the shorter of the two arrays, so unmatched trailing start times or durations are
		// left out.
		return Math.min(media.readAheadStartTimes.length, media.readAheadDurations.length);
	}

	// bytes of the samples that go into the mdat box
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = 0;
		// Null packets count as zero bytes. Sizes are summed as an int.
		if (media.packets != null)
		{
			for (SmoothStreamingMediaPacket packet : media.packets)
				size += packet.getSize();
		}
		return size;
	}

	/**
	 * Bytes of the moof box and the mdat header; with includeMedia, the whole fragment with its samples.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean includeMedia)
	{
		int count = sampleCount(media);
		// Example: audio with 2 samples, no encryption and no read-ahead gives
		// 8+16+8+16+36+14+44+29+8 = 179 bytes without media.
		int size = ATOMHEADER_SIZE;										// moof
		size += ATOMHEADER_SIZE + 8;									// mfhd
		size += ATOMHEADER_SIZE;										// traf
		size += ATOMHEADER_SIZE + 8;									// tfhd
		// Example: 3 video samples give 8+12+3*16 = 68 bytes; 3 audio samples give 8+12+3*8 = 44
		// bytes.
		size += ATOMHEADER_SIZE + 12 + count * (isVideo(media) ? 16 : 8);	// trun
		size += ATOMHEADER_SIZE + 4 + count;							// sdtp
		if (media.playReadySampleData != null)
			size += ATOMHEADER_SIZE + UUID_SIZE + 8 + media.playReadySampleData.getSize();
		size += ATOMHEADER_SIZE + UUID_SIZE + 4 + 16;					// tfxd
		// Always counted, even with no read-ahead entries, because writeAtomUUID always writes
		// this box.
		size += ATOMHEADER_SIZE + UUID_SIZE + 5 + readAheadCount(media) * 16;	// tfrf
		size += ATOMHEADER_SIZE;										// mdat header
		if (includeMedia)
			size += getMediaSize(media);
		return size;
	}

	// leaves room for the box header; returns the offset of the box data
	public static int startAtom(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Writes nothing. The header bytes keep whatever the buffer held until stopAtom fills
		// them.
		return offset + ATOMHEADER_SIZE;
	}

	// fills in the header of a box whose data starts at startingOffset and ends at offset
	public static int stopAtom(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, String type, int startingOffset)
	{
		// The header sits ATOMHEADER_SIZE bytes before the data, so the size covers header and
		// content. Example: data starting at 16 and ending at 32 puts the header at 8 with size
		// 24.
		int headerOffset = startingOffset - ATOMHEADER_SIZE;
		BufferUtils.intToByteArray(offset - headerOffset, outBuff, headerOffset, 4);
		byte[] typeBytes = type.getBytes();
		// At most four type bytes are copied. A shorter type leaves the rest of the type field
		// untouched.
		System.arraycopy(typeBytes, 0, outBuff, headerOffset + 4, Math.min(typeBytes.length, 4));
		return offset;
	}

	private static int writeFullBoxHeader(byte[] outBuff, int offset, int version, int flags)
	{
		// One version byte followed by a 24-bit flags field.
		outBuff[offset++] = (byte)version;
		BufferUtils.intToByteArray(flags, outBuff, offset, 3);
		return offset + 3;
	}

	private static int writeInt(byte[] outBuff, int offset, long value)
	{
		// The cast keeps only the low 32 bits of value.
		BufferUtils.intToByteArray((int)value, outBuff, offset, 4);
		return offset + 4;
	}

	private static int writeLong(byte[] outBuff, int offset, long value)
	{
		BufferUtils.longToByteArray(value, outBuff, offset, 8);
		return offset + 8;
	}

	// a box's 16 byte id: the hidden GUIDs leave it blank
	private static int writeBytes(byte[] outBuff, int offset, byte[] bytes)
	{
		System.arraycopy(bytes, 0, outBuff, offset, bytes.length);
		return offset + UUID_SIZE;
	}

	public static int writeStartMOOF(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Recorded so writeStartMDAT can express the trun data offset relative to the start of
		// moof.
		context.setMoofStart(offset);
		int dataOffset = startAtom(outBuff, offset, context);
		// Pushed offsets are popped in reverse order: writeStopMOOF pops this one after
		// writeStopTRAF has popped its own.
		context.pushStartLoc(dataOffset);
		return dataOffset;
	}

	public static int writeStopMOOF(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context)
	{
		// Closed at the current offset, so the moof size covers everything written since
		// writeStartMOOF, traf included.
		return stopAtom(outBuff, offset, context, "", context.popStartLoc());
	}

	public static int writeStartTRAF(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context)
	{
		int dataOffset = startAtom(outBuff, offset, context);
		context.pushStartLoc(dataOffset);
		return dataOffset;
	}

	public static int writeStopTRAF(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context)
	{
		return stopAtom(outBuff, offset, context, "", context.popStartLoc());
	}

	// mdat header; the trun data offset now points at the first sample after it
	public static int writeStartMDAT(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context)
	{
		int dataOffset = startAtom(outBuff, offset, context);
		context.pushStartLoc(dataOffset);

		// The offset is patched only when both positions are non-negative. The stored value is the
		// distance from the moof start to the first sample byte. Example: with moof at 0 and the
		// mdat header at 171, data starts at 179 and 179 is stored.
		int trunDataOffsetPos = context.getTrunDataOffsetPos();
		if (trunDataOffsetPos >= 0 && context.getMoofStart() >= 0)
			BufferUtils.intToByteArray(dataOffset - context.getMoofStart(), outBuff, trunDataOffsetPos, 4);

		return dataOffset;
	}

	// the samples follow the header and are not written here: mediaSize gives the box size
	public static int writeStopMDAT(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, int mediaSize)
	{
		// Pops the data start pushed by writeStartMDAT. The offset passed in is returned
		// unchanged, so the caller's position stays where the sample data begins.
		int dataOffset = context.popStartLoc();
		stopAtom(outBuff, dataOffset + mediaSize, context, "", dataOffset);
		return offset;
	}

	public static int writeAtomMFHD(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = offset = startAtom(outBuff, offset, context);
		offset = writeFullBoxHeader(outBuff, offset, 0, 0);
		// The sequence number is written as given. Nothing here increments it between fragments.
		offset = writeInt(outBuff, offset, media.sequenceNumber);
		return stopAtom(outBuff, offset, context, "", start);
	}

	public static int writeAtomTFHD(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = offset = startAtom(outBuff, offset, context);
		offset = writeFullBoxHeader(outBuff, offset, 0, 0);
		// With flags 0, only the track id follows and tfhd carries no default duration, size or
		// sample flags. That is why trun carries them per sample.
		offset = writeInt(outBuff, offset, media.trackId);
		return stopAtom(outBuff, offset, context, "", start);
	}

	// sample durations, sizes and (video) flags and composition offsets
	public static int writeAtomTRUN(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		boolean video = isVideo(media);
		// Every run carries a data offset, durations and sizes, and video adds flags and
		// composition offsets. This matches the 16 versus 8 bytes per sample in getFragmentSize.
		int flags = TRUN_FLAG_DATAOFFSET | TRUN_FLAG_DURATION | TRUN_FLAG_SIZE;
		if (video)
			flags |= TRUN_FLAG_FLAGS | TRUN_FLAG_CTO;

		int start = offset = startAtom(outBuff, offset, context);
		offset = writeFullBoxHeader(outBuff, offset, 0, flags);

		int count = sampleCount(media);
		offset = writeInt(outBuff, offset, count);

		// A zero placeholder. Its position is saved so that a later writeStartMDAT can overwrite
		// it once the mdat location is known.
		context.setTrunDataOffsetPos(offset);
		offset = writeInt(outBuff, offset, 0);

		for (int i = 0; i < count; i++)
		{
			SmoothStreamingMediaPacket packet = media.packets.get(i);
			// Each duration is the gap to the next packet's time code, and the last sample uses
			// media.lastTimecode. Example: time codes 0, 20 and 40 with lastTimecode 60 give
			// durations of 20, 20 and 20 before scaling.
			long nextTimecode = (i + 1 < count) ? media.packets.get(i + 1).getTimecode() : media.lastTimecode;
			long duration = nextTimecode - packet.getTimecode();
			// Out-of-order time codes would give a negative gap, so it is clamped to 0.
			if (duration < 0)
				duration = 0;

			// Scaled by media.timescale, then cut to 32 bits by writeInt.
			offset = writeInt(outBuff, offset, duration * media.timescale);
			offset = writeInt(outBuff, offset, packet.getSize());
			if (video)
			{
				offset = writeInt(outBuff, offset, packet.isKeyFrame() ? SAMPLEFLAGS_SYNC : SAMPLEFLAGS_NONSYNC);
				// The composition offset is scaled by the same timescale as the durations.
				offset = writeInt(outBuff, offset, packet.getCTTS() * media.timescale);
			}
		}
		return stopAtom(outBuff, offset, context, "", start);
	}

	// one byte per sample: 0x20 does not depend on others (sync), 0x10 depends on others
	public static int writeAtomSDTP(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = offset = startAtom(outBuff, offset, context);
		offset = writeFullBoxHeader(outBuff, offset, 0, 0);
		int count = sampleCount(media);
		for (int i = 0; i < count; i++)
			outBuff[offset++] = (byte)(media.packets.get(i).isKeyFrame() ? 0x20 : 0x10);
		return stopAtom(outBuff, offset, context, "", start);
	}

	// sample encryption box: sample count, then per sample the IV and sub-sample ranges
	public static int writeAtomPlayReadyTrackUUID(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		PlayReadySampleData sampleData = media.playReadySampleData;
		// Without sample data, the box is skipped and the offset comes back unchanged, so callers
		// can call this unconditionally.
		if (sampleData == null)
			return offset;

		int start = offset = startAtom(outBuff, offset, context);
		offset = writeBytes(outBuff, offset, SAMPLE_ENCRYPTION_GUID_BYTES);
		// The flags value 0x000002 is set only when the sample data has sub-samples.
		offset = writeFullBoxHeader(outBuff, offset, 0, sampleData.isSubSamples() ? 0x000002 : 0x000000);
		offset = writeInt(outBuff, offset, sampleData.getCount());

		List<RTPPacketFragment> fragments = sampleData.getFragments();
		for (RTPPacketFragment fragment : fragments)
		{
			// Fragments are copied back to back. Their lengths must add up to getSize for the size
			// from getFragmentSize to hold.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outBuff, offset, fragment.getLen());
			offset += fragment.getLen();
		}
		return stopAtom(outBuff, offset, context, "", start);
	}

	// tfxd and tfrf boxes
	public static int writeAtomUUID(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int start = offset = startAtom(outBuff, offset, context);
		offset = writeBytes(outBuff, offset, DURATION_GUID_BYTES);
		offset = writeFullBoxHeader(outBuff, offset, 1, 0);
		// Version byte 1 with two 8-byte values: this fragment's start time and its duration, each
		// multiplied by the timescale.
		offset = writeLong(outBuff, offset, media.startTimecode * media.timescale);
		offset = writeLong(outBuff, offset, media.duration * media.timescale);
		offset = stopAtom(outBuff, offset, context, "", start);

		// The read-ahead box always follows, even with no entries, so one call writes both tfxd
		// and tfrf.
		return writeAtomUUIDReadAhead(outBuff, offset, context, media);
	}

	public static int writeAtomUUIDReadAhead(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int count = readAheadCount(media);

		int start = offset = startAtom(outBuff, offset, context);
		offset = writeBytes(outBuff, offset, READ_AHEAD_GUID_BYTES);
		offset = writeFullBoxHeader(outBuff, offset, 1, 0);
		// The count takes one byte, and the cast keeps its low 8 bits. Each entry then adds 16
		// bytes.
		outBuff[offset++] = (byte)count;
		for (int i = 0; i < count; i++)
		{
			// Each entry is the scaled start time followed by the scaled duration, 8 bytes each.
			// Example: start 100 and duration 20 with timescale 1 are written as 100 and 20.
			offset = writeLong(outBuff, offset, media.readAheadStartTimes[i] * media.timescale);
			offset = writeLong(outBuff, offset, media.readAheadDurations[i] * media.timescale);
		}
		return stopAtom(outBuff, offset, context, "", start);
	}
}
