/*
 * Turns the packet holders read for a chunk into its blocks. fillChunk first builds header blocks,
 * then re-types each holder from its FLV packet. Video frames are packetized one by one, audio in
 * groups of audioGroupCount, and the app context supplies ID3 frames for data packets. Media
 * blocks are sorted by timecode, an optional footer is appended, and everything is copied into the
 * chunk while audio, video and key-frame counts are kept. A new CupertinoTSPacketizer per call
 * carries video codec config from config packets to the frames that follow.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a whole chunk of a file (VOD) from the packets a media reader has read for it:
 * transport stream (stream mode 1) or packed MP3 (2) / AAC (3) audio.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Compared against chunk.getStreamMode(); a new chunk starts at 1.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Audio packets per output block; fillChunk treats 0 or less as 1.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;

	public LiveStreamPacketizerCupertinoChunker()
	{
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	/**
	 * One output piece before it enters the chunk. Type 8, 9 or 18 marks audio, video or
	 * data/header, the millisecond timecode orders media blocks, and dataLen is added to the
	 * chunk's data size.
	 */
	private static class ChunkBlock
	{
		int type;
		long timecode;
		byte[] block;
		int dataLen;
		boolean key;

		ChunkBlock(int type, long timecode, byte[] block, int dataLen, boolean key)
		{
			this.type = type;
			this.timecode = timecode;
			this.block = block;
			this.dataLen = dataLen;
			this.key = key;
		}
	}

	/**
	 * Prefers the packet's absolute timecode. Without a packet it turns the 90 kHz value into
	 * milliseconds by integer division, e.g. 900900 / 90 = 10010.
	 */
	private static long holderTimecode(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet != null)
			return packet.getAbsTimecode();
		return holder.getTimecode90() / 90;
	}

	/**
	 * Needs a non-null packet, which fillChunk checks first. Codec, config and key flags are read
	 * from the FLV packet, and types other than 8 and 9 keep codec -1 and no config flag.
	 */
	private static CupertinoPacketHolder typedHolder(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		int type = packet.getType();
		long timecode = holderTimecode(holder);
		boolean codecConfig = false;
		int codec = -1;
		if (type == 9)
		{
			codec = FLVUtils.getVideoCodec(packet);
			codecConfig = FLVUtils.isVideoCodecConfig(packet);
		}
		else if (type == 8)
		{
			codec = FLVUtils.getAudioCodec(packet);
			codecConfig = FLVUtils.isAudioCodecConfig(packet);
		}
		CupertinoPacketHolder typed = new CupertinoPacketHolder(packet, type, codec, codecConfig, timecode, holder.getTimecode90());
		if (type == 9)
			typed.setKey(FLVUtils.isVideoKeyFrame(packet));
		typed.setCodecInfo(holder.getCodecInfo());
		return typed;
	}

	/**
	 * Packs all grouped holders into one block stamped with the group's first timecode. A null
	 * group adds nothing, so the call after the loop does nothing when the last group was already
	 * flushed.
	 */
	private void flushAudioGroup(CupertinoTSPacketizer packetizer, int streamMode, CupertinoPacketHolder audioGroup, List<ChunkBlock> blocks)
	{
		if (audioGroup == null || audioGroup.getHolders() == null)
			return;

		byte[] bytes;
		if (streamMode == STREAMMODE_MP3)
			bytes = packetizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == STREAMMODE_AAC)
			bytes = packetizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			bytes = packetizer.audioPacketsToTS(audioGroup.getHolders());

		if (bytes != null)
			blocks.add(new ChunkBlock(8, audioGroup.getTimecode(), bytes, audioGroup.getDataLen(), false));
	}

	private static byte[] dataToBytes(CupertinoTSPacketizer packetizer, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		// Null or empty frames give null, and callers then add no block. Only the transport stream
		// form uses the 90 kHz time.
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		if (streamMode == STREAMMODE_MP3)
			return packetizer.dataPacketsToMP3(id3Frames);
		if (streamMode == STREAMMODE_AAC)
			return packetizer.dataPacketsToAAC(id3Frames);
		return packetizer.dataPacketsToTS(id3Frames, timecode90);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetList, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		try
		{
			int streamMode = chunk.getStreamMode();
			CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);

			long startTimecode = chunk.getStartTimecode();
			// Fallback start in 90 kHz units, e.g. 2000 ms gives 180000. It is replaced by the
			// first holder's own timecode90 whenever the list is non-empty, even if that holder
			// has no packet.
			long startTimecode90 = startTimecode * 90L;
			if (packetList != null && packetList.size() > 0)
				startTimecode90 = packetList.get(0).getTimecode90();

			// header: PAT/PMT for transport streams, the time stamp tag for packed audio
			List<ChunkBlock> headerBlocks = new ArrayList<ChunkBlock>();
			// Header blocks carry dataLen 0 so they never count toward the data size. Audio-only
			// passes -1 as the video codec.
			if (streamMode == STREAMMODE_TS)
				headerBlocks.add(new ChunkBlock(18, startTimecode, packetizer.getTSHeader(audioOnly ? -1 : videoCodec, audioCodec), 0, false));
			else
				headerBlocks.add(new ChunkBlock(18, startTimecode, packetizer.getAudioID3TagHeader(startTimecode90), 0, false));

			byte[] headerData = dataToBytes(packetizer, streamMode, id3FramesHeader, startTimecode90);
			if (headerData != null)
				headerBlocks.add(new ChunkBlock(18, startTimecode, headerData, 0, false));

			// media: video frames one by one, audio in groups
			List<ChunkBlock> mediaBlocks = new ArrayList<ChunkBlock>();
			CupertinoPacketHolder audioGroup = null;
			int groupCount = audioGroupCount > 0 ? audioGroupCount : 1;
			// Tracks the last holder processed, for the footer time. It stays at the start when no
			// packet is processed.
			long lastTimecode90 = startTimecode90;

			if (packetList != null)
			{
				for (CupertinoPacketHolder rawHolder : packetList)
				{
					// Skipped before typedHolder, which would fail on a null packet.
					if (rawHolder.getPacket() == null)
						continue;

					CupertinoPacketHolder holder = typedHolder(rawHolder);
					lastTimecode90 = holder.getTimecode90();

					switch (holder.getType())
					{
						case 9:
						{
							// Video is dropped for audio-only chunks and for packed MP3/AAC, which
							// carry no video.
							if (audioOnly || streamMode != STREAMMODE_TS)
								break;
							// Config packets feed the packetizer's codec state and produce no
							// block.
							if (holder.isCodecConfig())
							{
								packetizer.videoCodecConfigIngest(holder.getPacket());
								break;
							}
							byte[] bytes = packetizer.videoPacketToTS(holder);
							if (bytes != null)
								mediaBlocks.add(new ChunkBlock(9, holder.getTimecode(), bytes, holder.getDataLen(), holder.isKey()));
							break;
						}
						case 8:
						{
							// A group takes its codec and timecodes from its first holder. With
							// groupCount 3, seven audio packets become blocks of 3, 3 and 1, the
							// last flushed after the loop.
							if (audioGroup == null)
								audioGroup = new CupertinoPacketHolder(null, 8, holder.getCodec(), false, holder.getTimecode(), holder.getTimecode90());
							audioGroup.addHolder(holder);
							if (audioGroup.getPacketCount() >= groupCount)
							{
								flushAudioGroup(packetizer, streamMode, audioGroup, mediaBlocks);
								audioGroup = null;
							}
							break;
						}
						case 15:
						case 18:
						{
							// Without an app context, data packets are dropped. A listener that
							// adds no frames yields no block.
							if (appContext == null)
								break;
							ID3Frames id3Frames = new ID3Frames();
							appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, holder.getPacket(), id3Frames);
							byte[] bytes = dataToBytes(packetizer, streamMode, id3Frames, holder.getTimecode90());
							if (bytes != null)
								mediaBlocks.add(new ChunkBlock(18, holder.getTimecode(), bytes, holder.getDataLen(), false));
							break;
						}
						default:
							break;
					}
				}
			}
			flushAudioGroup(packetizer, streamMode, audioGroup, mediaBlocks);

			// interleave audio, video and data by time
			Collections.sort(mediaBlocks, new Comparator<ChunkBlock>()
			{
				public int compare(ChunkBlock a, ChunkBlock b)
				{
					return a.timecode < b.timecode ? -1 : (a.timecode > b.timecode ? 1 : 0);
				}
			});

			// Header blocks stay first in their built order and are not sorted; the footer goes
			// last.
			List<ChunkBlock> allBlocks = new ArrayList<ChunkBlock>(headerBlocks);
			allBlocks.addAll(mediaBlocks);

			byte[] footerData = dataToBytes(packetizer, streamMode, id3FramesFooter, lastTimecode90);
			if (footerData != null)
				allBlocks.add(new ChunkBlock(18, lastTimecode90 / 90, footerData, 0, false));

			// An audio block counts once however many packets it holds.
			for (ChunkBlock block : allBlocks)
			{
				switch (block.type)
				{
					case 9:
						chunk.incVideoCount();
						if (block.key)
							chunk.incVideoKeyCount();
						break;
					case 8:
						chunk.incAudioCount();
						break;
					default:
						break;
				}
				chunk.addBlock(block.block, 0, block.block.length);
				chunk.incDataSize(block.dataLen);
			}
		}
		catch (Exception e)
		{
			// Only the exception text is logged. Blocks reach the chunk only in the final loop, so
			// a failure before it leaves the chunk unchanged.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertinoChunker.class).error("LiveStreamPacketizerCupertinoChunker.fillChunk: " + e.toString());
		}
	}
}
