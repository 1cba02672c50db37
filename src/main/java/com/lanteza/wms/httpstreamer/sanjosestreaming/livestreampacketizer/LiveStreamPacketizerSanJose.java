/*
 * Turns a live media stream into numbered chunks and keeps the playlist text and bootstrap bytes
 * that describe them. Each packet goes to a SanJosePacketHandler, which calls back into this
 * writer through startChunk, addToChunk, setMetaData and endChunk. Blocks are put in timecode
 * order by sortTS, held back one step in encryptTS so the last block of a chunk can be marked
 * final, and then appended to the open chunk by addToChunkTS. A finished chunk is stored in a
 * TreeMap by index and trimmed to maxChunkCount, after which the playlist strings and two ABST
 * byte arrays are rebuilt. Chunk start, block, end, codec, metadata and reset events are also
 * appended to a repeater list with consecutive sequence numbers, which readers poll by sequence.
 * The shared lock guards the chunk map, the repeater list and the published strings and arrays,
 * while the per-chunk writer state is changed on the packet path without it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	
	/**
	 * Holds one built bootstrap byte array plus the first and last values buildABST records while
	 * writing fragment entries; -1 means nothing was recorded.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstTimecode = -1;
		long lastTimecode = -1;
		
		public ABSTData()
		{
		}
	}
	
	class FlushResults
	{
		public FlushResults()
		{
		}
	}
	
	/**
	 * Defaults that init may override from stream properties; the duration, codec wait,
	 * save-holder, key-count, sort-time and PTS settings are copied into the packet handler by
	 * applyPacketHandlerSettings.
	 */
	private int maxChunkCount = 10;
	private int minPlaylistChunks = 1;
	private int logChunkIndexLimit = 10;
	/**
	 * buildABST lists only the newest chunks: this many in the start bootstrap and one more in the
	 * full bootstrap.
	 */
	private int abstChunkWindow = 4;
	/**
	 * trimChunks drops repeater items from the front whose chunk id is below the current chunk id
	 * minus this value; with current chunk 12 and a window of 4, items of chunks 0 to 7 are
	 * removed.
	 */
	private int repeaterChunkWindow = 4;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEncryptionLog = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * When set, init builds its own key URL from this base; when null, encryption info comes from
	 * LiveStreamPacketizerSanJoseUtils.getEncInfo.
	 */
	private String encryptionKeyBase = null;
	/**
	 * Used to convert between the encryption key and the repeater bytes carried in chunks and
	 * repeater items, in both directions.
	 */
	private String repeaterKey = null;
	
	private boolean playlistEnabled = true;
	private boolean logBlockStats = false;
	private String title = null;
	private boolean cacheableChunks = false;
		
	/**
	 * Guards chunks, repeaterItems, the playlist strings and the ABST data; getLock exposes it so
	 * getMultibitratePlaylistF4M can read another instance's chunk map safely.
	 */
	private Object lock = new Object();
	/**
	 * Sorted by chunk index, so firstKey is the oldest stored chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();

	/**
	 * Incremented once per startChunk; its value becomes the chunk id and is also handed to each
	 * chunk's SanJoseEncryptor.
	 */
	private int chunkCounter = 0;
	
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * Set to playlistSequence after each rebuild, so it stays -1 until the first chunk is stored.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * One-shot flag so the repeater-to-key conversion in startChunkTS is attempted at most once
	 * per instance.
	 */
	private boolean repeaterKeyConverted = false;
	
	private SanJosePacketHandler packetHandler;
	/**
	 * Next repeater sequence number; it is incremented exactly when an item is added, so
	 * neighbouring list entries differ by one, which the index arithmetic in
	 * getRepeaterItemsSanJose depends on.
	 */
	private long sequence = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	
	/**
	 * Set by startChunk; while chunkFlags or chunkTimeBase is still -1, sortTS passes holders
	 * straight through without sorting.
	 */
	private int chunkTypeTag = -1;
	private int chunkFlags = -1;
	private int chunkTimeBase = -1;

	/**
	 * Open chunk, non-null between startChunkTS and endChunkTS; blocks and codec info are attached
	 * to it.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-holder delay used by encryptTS: a holder is written only when the next one arrives or a
	 * flush passes null.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio (type 8) and video (type 9) holders wait here until sortTS can tell which timecode
	 * comes next.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	private int playlistSequence = 0;
	/**
	 * Largest size the repeater list has had after a trim, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Computed once from the oldest stored chunk and then reused by every playlist rebuild.
	 */
	private int estimatedBitrate = 0;
	
	public LiveStreamPacketizerSanJose()
	{
		super();
		
		// The handler is created here but receives its settings only in init through
		// applyPacketHandlerSettings.
		packetHandler = new SanJosePacketHandler();
	}
	
	/**
	 * Each setting is read twice under two keys; the first result is the default for the second
	 * read, so the second key wins when both are present. For playlistEnabled, encryptionKeyBase
	 * and repeaterKey the application instance properties are read last and override the stream
	 * ones.
	 */
	@Override
	public void init(String streamName, String appName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		super.init(streamName, appName, appInstance, packetizerItem);
		
		WMSProperties streamProps = getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		
		this.streamName = streamName;
		this.title = streamProps.getPropertyStr(Base64.valueOf("", 644 / 120), this.title);
		// Falls back to the stream name when no title property is given.
		if (this.title == null)
			this.title = streamName;

		this.playlistEnabled = streamProps.getPropertyBoolean(FileChunk.copyValueOf(1295 / 206, ""), this.playlistEnabled);
		this.playlistEnabled = streamProps.getPropertyBoolean(FileChunk.copyValueOf(26 - 17, ""), this.playlistEnabled);
		this.playlistEnabled = instanceProps.getPropertyBoolean(Base64.valueOf("", 610 / 181), this.playlistEnabled);
		this.playlistEnabled = instanceProps.getPropertyBoolean(Base64.valueOf("", 7 + 126), this.playlistEnabled);

		this.maxChunkCount = streamProps.getPropertyInt(Base64.valueOf("", 149 / 36), this.maxChunkCount);
		this.maxChunkCount = streamProps.getPropertyInt(Base64.valueOf("", 105 + 25), this.maxChunkCount);
		this.minPlaylistChunks = streamProps.getPropertyInt(Base64.valueOf("", 34 + 77), this.minPlaylistChunks);
		this.minPlaylistChunks = streamProps.getPropertyInt(FileChunk.copyValueOf(55 * 61, ""), this.minPlaylistChunks);
		this.logChunkIndexLimit = streamProps.getPropertyInt(Base64.valueOf("", 55 * 55), this.logChunkIndexLimit);
		this.logChunkIndexLimit = streamProps.getPropertyInt(FileChunk.copyValueOf(4 + 19, ""), this.logChunkIndexLimit);
		this.abstChunkWindow = streamProps.getPropertyInt(Base64.valueOf("", 43 - 31), this.abstChunkWindow);
		this.abstChunkWindow = streamProps.getPropertyInt(Base64.valueOf("", 17 * 27), this.abstChunkWindow);
		this.repeaterChunkWindow = streamProps.getPropertyInt(FileChunk.copyValueOf(-61 - -50, ""), this.repeaterChunkWindow);
		this.repeaterChunkWindow = streamProps.getPropertyInt(FileChunk.copyValueOf(56 - 5, ""), this.repeaterChunkWindow);
		this.chunkDurationTarget = streamProps.getPropertyInt(FileChunk.copyValueOf(62 + 46, ""), this.chunkDurationTarget);
		this.chunkDurationTarget = streamProps.getPropertyInt(FileChunk.copyValueOf(335 / 79, ""), this.chunkDurationTarget);
		this.chunkDurationTolerance = streamProps.getPropertyInt(Base64.valueOf("", 1488 / 225), this.chunkDurationTolerance);
		this.chunkDurationTolerance = streamProps.getPropertyInt(FileChunk.copyValueOf(915 / 164, ""), this.chunkDurationTolerance);
		this.waitForCodecTime = streamProps.getPropertyInt(Base64.valueOf("", 47 - -39), this.waitForCodecTime);
		this.waitForCodecTime = streamProps.getPropertyInt(FileChunk.copyValueOf(1410 / 237, ""), this.waitForCodecTime);
		this.maxSaveHolderSize = streamProps.getPropertyInt(FileChunk.copyValueOf(36 + 32, ""), this.maxSaveHolderSize);
		this.maxSaveHolderSize = streamProps.getPropertyInt(Base64.valueOf("", 55 * 35), this.maxSaveHolderSize);
		this.maxChunkKeyCount = streamProps.getPropertyInt(Base64.valueOf("", 905 / 216), this.maxChunkKeyCount);
		this.maxChunkKeyCount = streamProps.getPropertyInt(FileChunk.copyValueOf(106 + 12, ""), this.maxChunkKeyCount);
		this.chunkBreakOnPTS = streamProps.getPropertyBoolean(FileChunk.copyValueOf(6 + 43, ""), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = streamProps.getPropertyBoolean(FileChunk.copyValueOf(887 / 253, ""), this.chunkBreakOnPTS);
		this.packetSortTime = streamProps.getPropertyInt(FileChunk.copyValueOf(99 - 63, ""), this.packetSortTime);
		this.packetSortTime = streamProps.getPropertyInt(Base64.valueOf("", 51 * 19), this.packetSortTime);

		this.debugEncryptionLog = streamProps.getPropertyBoolean(Base64.valueOf("", -22 + 56), this.debugEncryptionLog);
		this.debugEncryptionLog = streamProps.getPropertyBoolean(Base64.valueOf("", 55 * 63), this.debugEncryptionLog);
		this.debugAACTimecodes = streamProps.getPropertyBoolean(Base64.valueOf("", -13 - -23), this.debugAACTimecodes);
		this.debugAACTimecodes = streamProps.getPropertyBoolean(FileChunk.copyValueOf(1351 / 244, ""), this.debugAACTimecodes);
		this.logBlockStats = streamProps.getPropertyBoolean(Base64.valueOf("", 11 - 46), this.logBlockStats);
		this.cacheableChunks = streamProps.getPropertyBoolean(FileChunk.copyValueOf(262 / 62, ""), this.cacheableChunks);
		this.cacheableChunks = streamProps.getPropertyBoolean(Base64.valueOf("", 18 - -43), this.cacheableChunks);

		this.encryptionKeyBase = streamProps.getPropertyStr(Base64.valueOf("", 546 / 113), this.encryptionKeyBase);
		this.encryptionKeyBase = instanceProps.getPropertyStr(FileChunk.copyValueOf(1109 / 189, ""), this.encryptionKeyBase);
		
		this.repeaterKey = streamProps.getPropertyStr(Base64.valueOf("", 17 * 11), this.repeaterKey);
		this.repeaterKey = instanceProps.getPropertyStr(FileChunk.copyValueOf(-5 - -46, ""), this.repeaterKey);
		
		// Must run after all properties are read, since it copies the fields into the handler.
		applyPacketHandlerSettings();
		
		String contextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 49 * 35) + contextStr + FileChunk.copyValueOf(81 + 79, "") + this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", -41 - -42) + contextStr + FileChunk.copyValueOf(216 / 36, "") + this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(104 - 87, "") + contextStr + Base64.valueOf("", 1 + 126) + this.abstChunkWindow);

		if (this.debugEncryptionLog)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 432 / 80) + contextStr + FileChunk.copyValueOf(-50 - -60, ""));
		}
		
		// Internal key path: the key comes from the host's HTTP streamer context, module functions
		// are told about it, and the key URL is built from the base, the application name, the
		// instance name and the stream name. If no key is returned, encInfo stays null and chunks
		// are not encrypted.
		if (this.encryptionKeyBase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);	
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				// create the live key url
				String liveKeyHostport = this.encryptionKeyBase;
				if (!liveKeyHostport.endsWith(""))
					liveKeyHostport = liveKeyHostport + "";
				String encUrl = liveKeyHostport + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.valueOf("", -18 + 94);
				
				this.encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				this.encInfo.setInternal(true);
			}
		}
		else
		{
			this.encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
	
		
		if (this.encInfo != null)
		{
			// Repeater bytes are derived only when a repeater key is configured and the conversion
			// returns a result.
			byte[] encRepeaterBytes = null;
			if (this.repeaterKey != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(this.encInfo.getEncKeyBytes(), this.repeaterKey);
			
			if (encRepeaterBytes != null)
				this.encInfo.setEncRepeaterBytes(encRepeaterBytes);

			if (this.encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 41 * 43) + contextStr + FileChunk.copyValueOf(28 + 117, "") + this.encInfo.getEncKey().substring(28));
			if (this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(104 - 10, "") + contextStr + Base64.valueOf("", 111 - 46) + this.encInfo.getEncUrl());
		}
	}
	
	/**
	 * Pushes the configured values into the current handler and registers this object as its chunk
	 * writer; it is called from init and again after internalResetStream replaces the handler, so
	 * the new handler gets the same settings.
	 */
	private final void applyPacketHandlerSettings()
	{
		// configure the packet handler
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		this.packetHandler.setChunkWriter(this);
		this.packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);
		this.packetHandler.setPacketSortTime(this.packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);		
	}
	
	
	/**
	 * Returns null when no encryption information exists.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		if (this.encInfo == null)
			return null;
		
		return this.encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		if (this.encInfo == null)
			return null;
		
		return this.encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return this.encInfo;
	}	
	
	/**
	 * Delegates to the handler, which later calls startChunk and the other writer methods on this
	 * object.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}
	
	/**
	 * Discards the handler together with everything it has buffered, configures a fresh one, and
	 * then clears the writer-side state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(3 * 21, "") + stream.getContextStr() + "");
		this.packetHandler = new SanJosePacketHandler();

		applyPacketHandlerSettings();
		
		resetStream();
	}
	
	/**
	 * Drops the open chunk, any queued or pending blocks, the encryptor and all stored chunks.
	 * updatePlaylist does nothing when no chunks are left, so the last playlist strings and ABST
	 * data stay published until a new chunk is stored.
	 */
	public void resetStream()
	{
		this.currentChunk = null;
		this.pendingTSHolder = null;
		this.audioTSQueue.clear();
		this.videoTSQueue.clear();

		if (this.encryptor != null)
			this.encryptor.close(); 
		this.encryptor = null;
		
		
		synchronized(lock)
		{
			this.chunks.clear();

			updatePlaylist();
		}
		
		// Adds a reset marker to the repeater list unless the last item already has the same
		// repeater type, so several resets in a row collapse into one item and use only one
		// sequence number.
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(this.sequence);

		synchronized(lock)
		{
			boolean add = true;
			int holderSize = this.repeaterItems.size();
			if (holderSize > 0)
			{
				SanJoseRepeaterHolder lastHolder = this.repeaterItems.get(holderSize-1);
				if (lastHolder.getRepeaterType() == repHolder.getRepeaterType())
					add = false;
			}
			
			if (add)
			{
				this.sequence++;
				this.repeaterItems.add(repHolder);
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity time before the handler runs, which may call back into startChunk,
		// addToChunk or endChunk on this thread.
		touch(System.currentTimeMillis());
		
		this.packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts the packet holder to an RTMP-style block through SanJoseUtilities; if no block is
	 * produced, the metadata is dropped.
	 */
	public void setMetaData(SanJosePacketHolder holder)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode()));
	}
	
	/**
	 * Attaches the metadata to the open chunk, if any, and always appends a type 7 repeater item.
	 * That item has chunk id 0, so trimChunks removes it once it reaches the front of the list and
	 * the current chunk id is past repeaterChunkWindow.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
			this.currentChunk.setMetaDataHolder(holder);
		
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(this.sequence, 0, holder);
		repHolder.setRepeaterType(7);
		this.sequence++;

		synchronized(lock)
		{
			this.repeaterItems.add(repHolder);			
		}
	}
	
	/**
	 * Stores audio codec info on the open chunk, if any, and always appends a type 6 repeater item
	 * carrying it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
			this.currentChunk.setCodecInfoAudio(codecInfoAudio);
	
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(this.sequence);
		repHolder.setRepeaterType(6);
		repHolder.setCodecInfoAudio(codecInfoAudio);
		this.sequence++;

		synchronized(lock)
		{
			this.repeaterItems.add(repHolder);			
		}	
	}
	
	/**
	 * Stores video codec info on the open chunk, if any, and always appends a type 5 repeater
	 * item; the newest chunk's video info later supplies the display size for the playlists.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
			this.currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(this.sequence);
		repHolder.setRepeaterType(5);
		repHolder.setCodecInfoVideo(codecInfoVideo);
		this.sequence++;

		synchronized(lock)
		{
			this.repeaterItems.add(repHolder);			
		}	
	}
	
	/**
	 * Prints a type name only when it differs from the previous item, so a run of items of the
	 * same type appears once.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.valueOf("", 21 * 59));
		int lastRepeaterType = -1;
		for(SanJoseRepeaterHolder repHolder : this.repeaterItems)
		{
			if (repHolder.getRepeaterType() != lastRepeaterType)
			{
				lastRepeaterType = repHolder.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
			}
		}
	}
	
	/**
	 * Called by the handler when a chunk begins. It bumps chunkCounter, records the type, flags
	 * and time base that switch on sorting, and creates a per-chunk encryptor keyed by the counter
	 * when encryption is configured.
	 */
	public void startChunk(int tagType, int flags, int encDuration, long startTimecode)
	{
		this.chunkCounter++;
		
		this.chunkTypeTag = tagType;
		this.chunkFlags = flags;
		this.chunkTimeBase = encDuration;
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (this.encInfo != null)
		{
			encUrl = this.encInfo.getEncUrl();
			encRepeaterBytes = this.encInfo.getEncRepeaterBytes();
			this.encryptor = new SanJoseEncryptor(this.encInfo, this.chunkCounter);
		}
		
		
		// startChunk always passes false for reuse of the repeater, so the key conversion in
		// startChunkTS does not run on this path.
		startChunkTS(this.chunkCounter, false, tagType, flags, encDuration, startTimecode, encUrl, encRepeaterBytes);
		
		// queue a blank placemark for the header
		byte[] block = new byte[8];
		byte[] placeBytes = FileChunk.copyValueOf(751 / 153, "").getBytes();
		System.arraycopy(placeBytes, 0, block, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, block, 0, block.length, startTimecode), false);
	}
	
	/**
	 * Flushes both queues and the pending holder first, so that the chunk size written into the
	 * header block counts every block of the chunk.
	 */
	public void endChunk(long endTimecode)
	{
		sortTS(null, true);

		// fixup the header data
		if (this.currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock headerBlock = this.currentChunk.getBlockList().get(0);
			// Overwrites the first four bytes of block 0, the header placeholder queued by
			// startChunk, with the chunk's total size.
			BufferUtils.longToByteArray( (long)this.currentChunk.getSize(), headerBlock.getBuffer(), headerBlock.getOffset(), 4);
		}
	
		endChunkTS(endTimecode);
		
		// Closes the per-chunk encryptor after endChunkTS has stored the chunk; startChunk creates
		// a new one for the next chunk.
		if (this.encryptor != null)
			this.encryptor.close();	
		this.encryptor = null;
	}
	
	/**
	 * Merges audio and video into timecode order. Without a flush it dequeues only while both
	 * queues hold something, because an empty queue means that type's next timecode is unknown. On
	 * a tie audio goes first, since video needs a strictly smaller timecode. Example: audio 100
	 * and 140 with video 120 sends 100, then 120, and leaves 140 queued. A flush drains both
	 * queues and then calls encryptTS with null to release the pending holder.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean flush)
	{
		// Before startChunk has set the flags and time base, holders are not sorted, but a flush
		// still releases the pending holder.
		if ((this.chunkFlags == -1) || (this.chunkTimeBase == -1))
		{
			if (holder != null)
				encryptTS(holder);
			if (flush)
				encryptTS(null);
			return;
		}
		
		if (holder != null)
		{
			switch(holder.getType())
			{
				case 8:
					this.audioTSQueue.add(holder);
					break;
					
				case 9:
					this.videoTSQueue.add(holder);
					break;
					
				// Holders that are neither audio nor video skip the queues and go to encryptTS at
				// once, ahead of anything still queued.
				default:
					encryptTS(holder);
					break;
			}
		}
		
		boolean doFlush = false;
		
		if (flush)
		{
			if ((this.audioTSQueue.size() > 0) || (this.videoTSQueue.size() > 0))
				doFlush = true;
		}
		else if ((this.audioTSQueue.size() > 0) && (this.videoTSQueue.size() > 0))
			doFlush = true;
		
		while(doFlush)
		{
			// sort lowest time to front
			long audioTime = Long.MAX_VALUE;
			long videoTime = Long.MAX_VALUE;
			if (this.audioTSQueue.size() > 0)
				audioTime = this.audioTSQueue.get(0).getTimecode();
			if (this.videoTSQueue.size() > 0)
				videoTime = this.videoTSQueue.get(0).getTimecode();
			
			if (videoTime < audioTime)
				encryptTS(this.videoTSQueue.remove(0));
			else
				encryptTS(this.audioTSQueue.remove(0));
			
			doFlush = false;
			if (flush)
			{
				if ((this.audioTSQueue.size() > 0) || (this.videoTSQueue.size() > 0))
					doFlush = true;				
			}
			else
			{
				if ((this.audioTSQueue.size() > 0) && (this.videoTSQueue.size() > 0))
					doFlush = true;								
			}
		}
		
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Writes the holder passed on the previous call and keeps the current one pending. The flag
	 * given to encryptChunk is true only when this call is a flush, which marks the block being
	 * written as the last of its chunk. If encryptChunk returns null, the original bytes are kept.
	 * Passing null leaves nothing pending.
	 */
	public void encryptTS(SanJoseTSHolder holder)
	{
		boolean doEncrypt = (holder == null);
		
		if (this.pendingTSHolder != null)
		{
			if (this.encryptor != null)
			{
				byte[] buff = this.pendingTSHolder.getBlock();
				int offset = this.pendingTSHolder.getOffset();
				int len = this.pendingTSHolder.getLen();
				
				byte[] encBlock = this.encryptor.encryptChunk(buff, offset, len, doEncrypt);
				if (encBlock != null)
				{
					this.pendingTSHolder.setBlock(encBlock);
					this.pendingTSHolder.setOffset(0);
					this.pendingTSHolder.setLen(encBlock.length);
				}
			
			}

			addToChunkTS(this.pendingTSHolder);
			this.pendingTSHolder = null;
		}
		this.pendingTSHolder = holder;
	}
	
	/**
	 * Audio and video codec-config packets produce no block, since their information reaches the
	 * chunk through setCodecInfoAudio and setCodecInfoVideo. Every other packet is turned into a
	 * block and sorted. dataLen carries the payload size used for the chunk's data-size totals.
	 */
	public void addToChunk(SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}		
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());

					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					
					sortTS(tsHolder, false);
				}		
			}
		}
		else 
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}		
		}
	}
	
	/**
	 * On the first call with bReuseRepeater set, tries to recover the encryption key from the
	 * repeater bytes and updates encInfo if that works. The flag is set even when conversion is
	 * not possible, so it is never retried. Then it opens a new chunk and appends a chunk-start
	 * repeater item with all its parameters.
	 */
	public void startChunkTS(int chunkId, boolean bReuseRepeater, int streamMode, int packetTypeFlags, int encDuration, long startTimecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		// convert the key from the repeater
		if (bReuseRepeater && !this.repeaterKeyConverted)
		{
			if ((encRepeaterBytes != null) && (this.repeaterKey != null) && (this.encInfo != null))
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKey);
				if (encKeyBytes != null)
				{
					this.encInfo.setEncKeyBytes(encKeyBytes);
					this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			
			this.repeaterKeyConverted = true;
		}
		
		this.currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		this.currentChunk.setStartTimecode(startTimecode);
		this.currentChunk.setCacheable(this.cacheableChunks);
		
		this.currentChunk.setEncUrl(encUrl);
		this.currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(this.sequence, chunkId, streamMode, packetTypeFlags, encDuration, encUrl, startTimecode, encRepeaterBytes);
		this.sequence++;
		
		synchronized(lock)
		{
			this.repeaterItems.add(repHolder);					
		}
	}
	
	/**
	 * Each of the three stages has its own try block, so a failure while logging or computing
	 * stats still lets the chunk be stored and the playlist rebuilt. currentChunk is always
	 * cleared at the end.
	 */
	public void endChunkTS(long endTime)
	{
		touch(System.currentTimeMillis());

		// create the repeater entry
		if (this.currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(this.sequence, this.currentChunk.getChunkIndex(), endTime);
				this.sequence++;
				
				synchronized(lock)
				{
					this.repeaterItems.add(repHolder);				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 51 * 41) + getContextStr() + Base64.valueOf("", 1480 / 253) + e.toString());			
			}
		}
		
		long chunkDuration = 0;
		if (this.currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the chunk's start timecode; a start of 20000
				// and an end of 30010 give 10010.
				chunkDuration = endTime - this.currentChunk.getStartTimecode();
				this.currentChunk.setDuration(chunkDuration);
				// Logs only the first logChunkIndexLimit chunks; a limit of 0 logs every chunk.
				if ((this.logChunkIndexLimit == 0) || (this.currentChunk.getChunkIndex() <= this.logChunkIndexLimit))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.valueOf("", 13 * 29) + getContextStr() + Base64.valueOf("", 9 * 53) + this.currentChunk.getChunkIndex() + FileChunk.copyValueOf(-65 - 26, "") + this.currentChunk.getAudioCount() + "" + this.currentChunk.getVideoCount() + "" + this.currentChunk.getVideoKeyCount() + FileChunk.copyValueOf(661 / 183, "") + chunkDuration);

				// stats on actual data size to file overhead
				if (this.logBlockStats)
				{
					long blockSize = 0;
					long dataSize = this.currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock block : this.currentChunk.getBlockList())
						blockSize += block.getLen();
					// Overhead is computed as an integer in hundredths of a percent, then divided
					// by 100; 1050 block bytes over 1000 data bytes gives 50*10000/1000 = 500,
					// which becomes 5.0.
					double percOverhead = (double)((blockSize-dataSize)*10000/dataSize)/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.copyValueOf(22 + 127, "") + getContextStr() + Base64.valueOf("", 32 + 1) + this.currentChunk.getChunkIndex() + FileChunk.copyValueOf(16 - 53, "") + blockSize + "" + dataSize + FileChunk.copyValueOf(422 / 113, "") + percOverhead + "");
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 23 - 21) + getContextStr() + Base64.valueOf("", 745 / 187) + e.toString());			
			}
		}
		
		try
		{
			// Falls back to chunkCounter when no chunk is open, so trimming still uses a current
			// id.
			int newChunkId = this.chunkCounter;
			synchronized(lock)
			{
				if (this.currentChunk != null)
				{
					this.chunks.put(this.currentChunk.getChunkIndex(), this.currentChunk);
					newChunkId = this.currentChunk.getChunkIndex();
				}
				
				trimChunks(newChunkId);
				updatePlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 424 / 136) + getContextStr() + FileChunk.copyValueOf(10 - -57, "") + e.toString());			
		}
		
		this.currentChunk = null;
	}
	
	/**
	 * Appends the block's repeater item first, then counts the holder by type (8 audio, 9 video,
	 * with key frames counted separately) and copies its bytes into the open chunk.
	 */
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		// create the repeater entry
		SanJoseRepeaterHolder repHolder = new SanJoseRepeaterHolder(this.sequence, this.currentChunk.getChunkIndex(), holder);
		this.sequence++;

		synchronized(lock)
		{
			this.repeaterItems.add(repHolder);					
		}
		
		if (this.currentChunk != null)
		{
			byte[] buff = holder.getBlock();
		
			switch(holder.getType())
			{
				case 8:
					this.currentChunk.incAudioCount();
					break;
					
				case 9:
					this.currentChunk.incVideoCount();
					if (holder.isKey())
						this.currentChunk.incVideoKeyCount();
					break;
			}
			
			this.currentChunk.addBlock(buff, holder.getOffset(), holder.getLen());
			this.currentChunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Returns -1 when the repeater list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;

		synchronized(lock)
		{
			int size = this.repeaterItems.size();
			if (size > 0)
				seq = this.repeaterItems.get(size-1).getSequence();
		}
		
		return seq;
	}
	
	/**
	 * A negative minSequence copies the whole list. Otherwise the start index is minSequence minus
	 * the first item's sequence, which works because sequences are consecutive: a first sequence
	 * of 40 and a minimum of 43 start at index 3. A minimum older than the first kept item yields
	 * nothing, and one past the last adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> outputItems, long minSequence)
	{
		synchronized(lock)
		{
			if (minSequence < 0)
			{
				outputItems.addAll(this.repeaterItems);
			}
			else
			{
				int holderSize = this.repeaterItems.size();
				if (holderSize > 0)
				{
					long firstSequence = this.repeaterItems.get(0).getSequence();
					int firstSeqIndex = (int)( minSequence-firstSequence);
					if (firstSeqIndex >= 0)
					{
						for (int i = firstSeqIndex; i < holderSize; i++)
							outputItems.add(this.repeaterItems.get(i));
					}				
				}				
			}
		}
	}
	
	/**
	 * Callers hold the lock. Only the lowest keys are removed: with maxChunkCount 10 and 11 stored
	 * chunks, the oldest one goes.
	 */
	private final void trimChunks(int currentChunkId)
	{
		while(chunks.size() > maxChunkCount)
			chunks.remove(chunks.firstKey());

		// trim the begining of the repeater to the chunk sequence
		int chunkIdToPurge = currentChunkId - this.repeaterChunkWindow;
		int repeaterItemsCount = this.repeaterItems.size();
		// Repeater items are removed only from the front, so an old item behind a newer one stays
		// until everything before it is gone.
		while((repeaterItemsCount > 0) && (this.repeaterItems.get(0).getChunkId() < chunkIdToPurge ))
		{
			this.repeaterItems.remove(0);
			repeaterItemsCount--;
		}
		
		if (this.repeaterItems.size() > this.maxRepeaterSize)
			this.maxRepeaterSize = this.repeaterItems.size();
	}
	
	/**
	 * A negative index from the filename means it is not a chunk name, and the result is null;
	 * parse errors are logged and also give null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkId = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkId >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(chunkId));
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 35 * 7) + e.toString());
		}			
		
		return chunk;
	}
	
	/**
	 * Returns the lowest and highest stored index. On an empty map firstKey throws
	 * NoSuchElementException, which is logged, and the array stays {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		try
		{
			synchronized(lock)
			{
				range[0] = this.chunks.firstKey().longValue();
				range[1] = this.chunks.lastKey().longValue();
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 47 - 42) + e.toString());					
		}
		
		return range;
	}
	
	
	/**
	 * Negative indexes return null; the index is narrowed to int for the map lookup.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIdx)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIdx >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer((int)chunkIdx));
				}					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(23 * 7, "") + e.toString());						
		}
		
		return chunk;
	}
	
	/**
	 * Ready once at least minPlaylistChunks chunks are stored; the default of 1 means ready after
	 * the first chunk ends.
	 */
	public boolean isPlaylistReady()
	{
		// ready once the minimum number of chunks is available
		boolean bIsReady = false;
		synchronized(lock)
		{
			if (chunks.size() >= minPlaylistChunks)
				bIsReady = true;
		}			
		
		return bIsReady;
	}
	
	public String getPlaylistStr()
	{
		String str = null;
		
		synchronized(lock)
		{
			str = this.playlistStr;			
		}
		
		return str;
	}
	
	public String getPlaylistFragmentStr()
	{		
		String str = null;
			
		synchronized(lock)
		{
			str = this.playlistFragmentStr;			
		}
		
		return str;		
	}
	
	/**
	 * Returns the current array reference; each rebuild swaps in a new ABSTData object rather than
	 * changing the old array.
	 */
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			data = this.abstFullData.data;
		}
		
		return data;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		synchronized(lock)
		{
			data = this.abstStartData.data;
		}
		
		return data;
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return this.abstBootstrapVersion;
		}
	}
	
	/**
	 * Lets other code synchronize on the same object that guards this instance's chunk map and
	 * published data.
	 */
	public Object getLock()
	{
		return this.lock;
	}
	
	public String getTitleStr()
	{
		return this.title;
	}
	
	public void setTitleStr(String value)
	{
		this.title = value;
	}
	
	/**
	 * Called with the lock held from resetStream and endChunkTS, and does nothing when no chunks
	 * are stored. The bitrate estimate is size*8*1000/duration from the oldest chunk, so 1,250,000
	 * over 10,000 gives 1,000,000. It is computed only while the estimate is not yet positive.
	 */
	private final void updatePlaylist()
	{
		try
		{
			int size = this.chunks.size();
			if (size > 0)
			{
				if (this.estimatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.firstKey());
					long size2 = chunk.getDataSize();
					long duration = chunk.getDuration();
					if ((size2 > 0) && (duration > 0))
						this.estimatedBitrate = (int)( (size2*8*1000)/duration);
				}
								
				buildPlaylistStrings();
				
				// Each rebuild bumps playlistSequence, and that value becomes both the bootstrap
				// version and the version field written into both ABST arrays.
				this.playlistSequence++;
				this.abstBootstrapVersion = this.playlistSequence;
				
				this.abstFullData = buildABST(true, this.playlistSequence);
				this.abstStartData = buildABST(false, this.playlistSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.copyValueOf(41 * 17, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Ampersands are replaced first so that the entities added by the later replacements are not
	 * escaped again; "a<b" becomes "a&lt;b".
	 */
	public static String xmlCleanStr(String value)
	{
		// escape XML special characters
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Builds one playlist for several bitrates. The display size comes from the widest newest
	 * chunk across all streams. Then each item's fragment string is appended with its placeholder
	 * tokens replaced by that item's bitrate and bitrate/1024. items and index.getBitrates() are
	 * paired by position. On an exception the error is logged and whatever was built so far is
	 * returned.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex index, List<String> items, Map<String, LiveStreamPacketizerSanJose> streamMap )
	{
		StringBuffer playlistStr = new StringBuffer();
		
		try
		{
			int displayWidth = 0;
			int displayHeight = 0;
			
			List<Long> bitrateList = index.getBitrates();
			
			// use the max resolution
			for(String streamName : streamMap.keySet())
			{
				LiveStreamPacketizerSanJose liveStream = streamMap.get(streamName);
				
				MediaCodecInfoVideo codecInfoVideo = null;
				
				// Each stream's own lock is held while its chunk map is read; leaving the block
				// with continue releases the lock.
				synchronized(liveStream.getLock())
				{
					LiveStreamPacketizerSanJoseChunk lastChunk = liveStream.chunks.get(liveStream.chunks.lastKey());
					if (lastChunk == null)
						continue;
					codecInfoVideo = lastChunk.getCodecInfoVideo();		
					if (codecInfoVideo == null)
						continue;
				}
			
				int width = 0;
				int height = 0;
				
				width = codecInfoVideo.getDisplayWidth();
				height = codecInfoVideo.getDisplayHeight();
				
				// Height is taken together with the widest width rather than maximized on its own;
				// 1280x720 against 1024x768 keeps 1280x720.
				if (width > displayWidth)
				{
					displayWidth = width;
					displayHeight = height;
				}
			}
			
			playlistStr.append(Base64.valueOf("", 88 - 50));
			playlistStr.append(Base64.valueOf("", 35 * 33));

			if (title != null)
				playlistStr.append(FileChunk.copyValueOf(-50 - 16, "")).append(xmlCleanStr(title)).append(Base64.valueOf("", 111 + 10)).append("\n");
							
			if ( (displayWidth > 0) && (displayHeight > 0) )
			{
				playlistStr.append(FileChunk.copyValueOf(11 * 53, "")).append(displayWidth).append(Base64.valueOf("", 115 - 95)).append("\n");
				playlistStr.append(Base64.valueOf("", 9 * 31)).append(displayHeight).append(Base64.valueOf("", 85 + 80)).append("\n");
			}

			playlistStr.append(Base64.valueOf("", 712 / 218));
			playlistStr.append(FileChunk.copyValueOf(-25 - -23, ""));
			playlistStr.append(FileChunk.copyValueOf(55 - 52, ""));
			
			int i = 0;
			for(String streamName : items)
			{
				LiveStreamPacketizerSanJose smoothStream = streamMap.get(streamName);
				long bitrate = bitrateList.get(i);
				
				// 800000 becomes 781; any bitrate below 1024 is raised to 1.
				long bitrateKBps = bitrate / 1024;
				if (bitrateKBps <= 0)
					bitrateKBps = 1;
				
				playlistStr.append(smoothStream.getPlaylistFragmentStr().replace(Base64.valueOf("", 713 / 118), bitrate+"").replace(Base64.valueOf("", 59 * 25), bitrateKBps+"").replace(FileChunk.copyValueOf(98 - 26, ""), bitrate+""));
			
				i++;
			}
								
			playlistStr.append(FileChunk.copyValueOf(89 - 55, ""));			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 107 - 38) + e.toString());
			e.printStackTrace();			
		}

		return playlistStr.toString();
	}

	/**
	 * Builds the standalone playlist and the fragment used by getMultibitratePlaylistF4M. Metadata
	 * comes from the oldest stored chunk and the display size from the newest. Both strings are
	 * published under the lock even after an exception, so a failure leaves whatever text was
	 * built up to that point.
	 */
	private final void buildPlaylistStrings()
	{
		StringBuffer localPlayListStr = new StringBuffer();
		StringBuffer fragmentPlayListStr = new StringBuffer();
		
		try
		{
			int localWidth = 0;
			int localHeight = 0;
			
			byte[] metaDataBlock = null;
			int metaDataOffset = 0;
			int metaDataLen = 0;
			
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				metaDataBlock = metaDataHolder.getBlock();
				// Skips 11 bytes at the front of the metadata block and 4 at the end, so only the
				// payload between them is base64-encoded.
				metaDataOffset = metaDataHolder.getOffset() + 11;
				metaDataLen = metaDataHolder.getLen() - 15;

				// a leading zero byte is skipped
				int leadingZeroCount = 0;
				// Only one leading zero byte is checked and skipped; further zeros stay in the
				// payload.
				if (metaDataBlock[metaDataOffset + leadingZeroCount] == 0)
					leadingZeroCount++;
				metaDataOffset += leadingZeroCount;
				metaDataLen -= leadingZeroCount;
			}

			LiveStreamPacketizerSanJoseChunk lastChunk = this.chunks.get(this.chunks.lastKey());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastChunk.getCodecInfoVideo();		
				if (codecInfoVideo != null)
				{	
					localWidth = codecInfoVideo.getDisplayWidth();
					localHeight = codecInfoVideo.getDisplayHeight();
				}

			}
	
			String metaDataBase64 = null;
			if (metaDataBlock != null)
				metaDataBase64 = Base64.encodeBytes(metaDataBlock, metaDataOffset, metaDataLen, 8);
	
			String templateToken = FileChunk.copyValueOf(384 / 115, "");
			
			localPlayListStr.append(FileChunk.copyValueOf(21 * 41, ""));
			localPlayListStr.append(FileChunk.copyValueOf(858 / 214, ""));

			if (streamName != null)
				localPlayListStr.append(Base64.valueOf("", 51 * 5) + xmlCleanStr(streamName) + Base64.valueOf("", 17 * 55) + "\n");
			
			
			if ( (localWidth > 0) && (localHeight > 0) )
			{
				localPlayListStr.append(Base64.valueOf("", 735 / 110) + localWidth + Base64.valueOf("", 23 * 19) + "\n");
				localPlayListStr.append(Base64.valueOf("", 61 - -41) + localHeight + FileChunk.copyValueOf(37 - 1, "") + "\n");
			}

			localPlayListStr.append(Base64.valueOf("", 58 - 10));
			localPlayListStr.append(FileChunk.copyValueOf(-17 - -63, ""));
			localPlayListStr.append(Base64.valueOf("", 74 + 56));

			// 125000 is used as the bitrate until an estimate exists.
			int estBitrate = 125000;		
			if (this.estimatedBitrate > 0)
				estBitrate = this.estimatedBitrate;				
			
			String resStr = "";
			if ( (localWidth > 0) && (localHeight > 0) )
				resStr = Base64.valueOf("", 432 / 100) + localWidth + FileChunk.copyValueOf(369 / 118, "") + localHeight + Base64.valueOf("", -19 - 56);
		
			String estStr = "";		
			if (this.estimatedBitrate > 0)
				estStr = Base64.valueOf("", 57 * 29) + (this.estimatedBitrate/1024) + Base64.valueOf("", 306 / 82);
			
			localPlayListStr.append(FileChunk.copyValueOf(184 / 58, "") + resStr + estStr + Base64.valueOf("", 49 * 41) + Base64.valueOf("", 1027 / 173).replace("", estBitrate + "") + Base64.valueOf("", 61 * 45) + "\n");
			if (metaDataBase64 != null)
				localPlayListStr.append(FileChunk.copyValueOf(16 + 110, "") + metaDataBase64 + Base64.valueOf("", 90 + 87) + "\n");
			localPlayListStr.append(FileChunk.copyValueOf(619 / 205, ""));
			localPlayListStr.append(Base64.valueOf("", 51 + 60) + templateToken + Base64.valueOf("", -40 - -15) + FileChunk.copyValueOf(83 - 6, "").replace("", estBitrate + "") + Base64.valueOf("", 16 - -22) + "\n");
			localPlayListStr.append(FileChunk.copyValueOf(-11 - -26, ""));
			
			fragmentPlayListStr.append(Base64.valueOf("", 827 / 202) + templateToken + FileChunk.copyValueOf(48 + 37, "") + Base64.valueOf("", 49 * 45).replace("", "") + FileChunk.copyValueOf(15 * 33, "") + "\n");
			fragmentPlayListStr.append(FileChunk.copyValueOf(57 * 21, "") + resStr + FileChunk.copyValueOf(12 - -48, "") + Base64.valueOf("", -47 - -8) + Base64.valueOf("", -58 - 15) + Base64.valueOf("", -44 - 22).replace("", "") + Base64.valueOf("", 4 + 29) + "\n");
			if (metaDataBase64 != null)
				fragmentPlayListStr.append(FileChunk.copyValueOf(478 / 81, "") + metaDataBase64 + FileChunk.copyValueOf(363 / 56, "") + "\n");
			fragmentPlayListStr.append(FileChunk.copyValueOf(119 + 98, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 57 - 21) + e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			this.playlistStr = localPlayListStr.toString();
			this.playlistFragmentStr = fragmentPlayListStr.toString();
		}
	}
	
	/**
	 * Serializes the bootstrap for the newest chunks. The full form lists abstChunkWindow+1 chunks
	 * and the start form lists abstChunkWindow; with 10 chunks and a window of 4, they skip the 5
	 * or 6 oldest and list 5 or 4 fragments. If there are no more chunks than the window, all
	 * chunks are listed. Chunk lookups add offsets to the oldest key, which relies on keys being
	 * consecutive.
	 */
	private final ABSTData buildABST(boolean bIncludeNow, int  playlistSequence)
	{	
		ABSTData abstData = null;
		
		SanJoseRandomAccessBuffer buffer = null;
				
		int abstSize = 0;
		int abstCount = 0;
		long firstTimecode = -1;
		long lastTimecode = -1;
		
		try
		{
			abstCount = this.chunks.size();
			if (abstCount > 0)
			{
				boolean bProfileUpdate = true;
				boolean bLiveUpdate = true;
				String movieIdentifierStr = this.title;
				String qualityEntryStr = FileChunk.copyValueOf(464 / 122, "");
				String drmData = "";
				String metadata = "";
				String segmentRunTableStr = "";
				String fragmentRunTableStr = "";
	
				int segCount = 1;
				
				if (bIncludeNow)
					abstCount = abstCount - (this.abstChunkWindow + 1);
				else
					abstCount = abstCount - this.abstChunkWindow;
				if (abstCount < 0)
					abstCount = 0;
				
				LiveStreamPacketizerSanJoseChunk firstChunk = this.chunks.get(this.chunks.firstKey());
	
				int fragCount = this.chunks.size() - abstCount;
				int firstFragment = firstChunk.getChunkIndex() + abstCount;
								
				// estimated buffer size
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				abstSize += 4;
				abstSize += 8;
				abstSize += 8;
					
				abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifierStr);
				abstSize += 1;
				abstSize += 1;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(qualityEntryStr) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metadata);
				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(segmentRunTableStr);
				abstSize += 4;
				abstSize += (segCount * 8);
				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(fragmentRunTableStr);
				abstSize += 4;
				abstSize += fragCount * 16;
							
				buffer = new SanJoseRandomAccessBuffer(abstSize);
					
				byte[] block4 = new byte[4];
				byte[] block8 = new byte[8];
				
				// The position of a 4-byte size placeholder is kept so writeAtomSize can be given
				// it once the whole box is written; the two run tables below use the same pattern.
				long atom4Loc = buffer.getFilePointer();
				buffer.write(block4);					
				
				buffer.write(Base64.valueOf("", 43 - 38).getBytes());
									
				// Version byte 1 followed by three zero flag bytes.
				BufferUtils.longToByteArray((long)1, block4, 0, 1);
				buffer.write(block4, 0, 1);				
				BufferUtils.longToByteArray((long)0, block4, 0, 3);
				buffer.write(block4, 0, 3);
				
				BufferUtils.intToByteArray(playlistSequence, block4, 0, 4);
				buffer.write(block4);				
			
				// Packs the profile bits (0), the live bit (1 << 5) and the update bit (1) into
				// one byte; with both flags true it is 33.
				BufferUtils.intToByteArray(0 << 6 | ( (bLiveUpdate) ? (1 << 5) : 0 ) | ( (bProfileUpdate) ? 1 : 0 ), block4, 0, 1);
				buffer.write(block4, 0, 1);
				
				// Time scale of 1000 written as four bytes.
				BufferUtils.longToByteArray((long)1000, block8, 0, 4);
				buffer.write(block8, 0, 4);
				
				
				// Current time is the start timecode of the first listed chunk, or 5000 if that
				// chunk is missing.
				long abstMS = 5000;
				LiveStreamPacketizerSanJoseChunk abstChunk = this.chunks.get(new Integer(firstChunk.getChunkIndex() + abstCount));
				if (abstChunk != null)
					abstMS = abstChunk.getStartTimecode();
				BufferUtils.longToByteArray(abstMS, block8, 0, 8);
				buffer.write(block8);					
				
				BufferUtils.longToByteArray((long)0, block8, 0, 8);
				buffer.write(block8);
				
				buffer.write(movieIdentifierStr.getBytes());
				buffer.write(0);
				
				buffer.write(1);
				buffer.write(0);
				
				buffer.write(1);
				buffer.write(qualityEntryStr.getBytes());
				buffer.write(0);
				buffer.write(drmData.getBytes());
				buffer.write(0);
				buffer.write(metadata.getBytes());
				buffer.write(0);
								
				buffer.write(1);
												
				// segment run table
				long segmentRunTable = buffer.getFilePointer();
				buffer.write(block4);					// filler
							
				buffer.write(FileChunk.copyValueOf(81 + 110, "").getBytes());
				
				BufferUtils.longToByteArray((long)1, block4, 0, 1);
				buffer.write(block4, 0, 1);
				BufferUtils.longToByteArray((long) ((bProfileUpdate) ? 1 : 0), block4, 0, 3);
				buffer.write(block4, 0, 3);
				
				buffer.write(1);
				buffer.write(segmentRunTableStr.getBytes());
				buffer.write(0);
				
				BufferUtils.longToByteArray((long)segCount, block4, 0, 4);
				buffer.write(block4);
				int segmentNumber = 1;
				for (int s = 0; s < segCount; s++)
				{
					BufferUtils.longToByteArray((long)segmentNumber, block4, 0, 4);
					buffer.write(block4);
					BufferUtils.longToByteArray(-1L, block4, 0, 4);
					buffer.write(block4);
					segmentNumber++;
				}
				buffer.writeAtomSize(segmentRunTable);
				
				buffer.write(1);
				
				// fragment run table
				long fragmentRunTable = buffer.getFilePointer();

				buffer.write(block4);					// filler

				buffer.write(Base64.valueOf("", 63 * 55).getBytes());
				
				BufferUtils.longToByteArray((long)1, block4, 0, 1);
				buffer.write(block4, 0, 1);
				BufferUtils.longToByteArray((long) ((bProfileUpdate) ? 1 : 0), block4, 0, 3);
				buffer.write(block4, 0, 3);
				
				BufferUtils.longToByteArray((long)1000, block4, 0, 4);
				buffer.write(block4);
				
				buffer.write(1);
				buffer.write(fragmentRunTableStr.getBytes());
				buffer.write(0);
				
				BufferUtils.longToByteArray((long)fragCount, block4, 0, 4);
				buffer.write(block4);
				
				// index runs from abstCount to the map size, so the last entry is always the
				// newest chunk.
				int fragmentNumber = firstFragment;
				for(int index = abstCount; index < this.chunks.size(); index++)
				{
					int chunkIdx = firstChunk.getChunkIndex() + index;
					if (firstTimecode < 0)
						firstTimecode = chunkIdx;
					lastTimecode = chunkIdx;

					LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(new Integer(firstChunk.getChunkIndex() + index));
					long duration = chunk.getDuration();
					long startTime = chunk.getStartTimecode();
						
					BufferUtils.longToByteArray((long)(fragmentNumber), block4, 0, 4);
					buffer.write(block4);
					
					BufferUtils.longToByteArray(startTime, block8, 0, 8);
					buffer.write(block8);	
					
					BufferUtils.longToByteArray(duration, block4, 0, 4);
					buffer.write(block4);	
					
					startTime = startTime + duration;
					
					fragmentNumber++;
				}
				
				buffer.writeAtomSize(fragmentRunTable);
				
				
				// update the abst atom size
				buffer.writeAtomSize(atom4Loc);
								
				buffer.close();				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.valueOf("", 11 * 11) + e.toString());			
			e.printStackTrace();
		}
		
		// Returns null when the buffer was never created, which happens with no chunks or an
		// exception before allocation. An exception after allocation returns the bytes written up
		// to that point.
		if (buffer != null)
		{
			abstData = new ABSTData();
			abstData.data = buffer.toArray();
			abstData.firstTimecode = firstTimecode;
			abstData.lastTimecode = lastTimecode;
		}
		
		return abstData;
	}

	/**
	 * Reads metadata from the oldest stored chunk; returns null when no chunk exists or that chunk
	 * has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder holder = null;
		
		synchronized(lock)
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder chunkHolder = chunk.getMetaDataHolder();
					if (chunkHolder != null)
						holder = chunkHolder;
				}
			}			
		}
		
		return holder;
	}
	
	
	/**
	 * Reports the video profile of the oldest stored chunk, or 0 when there is no chunk or no
	 * video codec info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		synchronized(lock)
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}			
		}
		return profileIDC;
	}
	
	/**
	 * Returns the high-water mark recorded by trimChunks, not the current list size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return this.maxRepeaterSize;
	}
}
