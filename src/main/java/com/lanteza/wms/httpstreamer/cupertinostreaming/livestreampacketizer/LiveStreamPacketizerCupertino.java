/*
 * Turns live media packets into numbered chunks of byte blocks and keeps text playlists plus a
 * sequenced event log describing them. Packets enter through internalHandlePacket and go to a
 * CupertinoPacketHandler, which is handed this object as its chunk writer by default; the writer
 * calls startChunk, addToChunk and endChunk. Those calls convert packets with a
 * CupertinoTSPacketizer, interleave audio and video by timecode, encrypt each block one step late,
 * and append it to the current chunk. Ended chunks go into index-keyed maps that are trimmed and
 * turned into playlist strings under listLock, then published under playlistLock. init reads the
 * configuration and pushes it into the packet handler, so it has to run before packets arrive.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The chunk writer given to the packet handler starts out as this object, so unless setChunkWriter
 * swaps it the handler's chunk callbacks arrive at the public chunk methods below.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream mode 1 makes startChunk open a chunk with the header from getTSHeader and convert
	 * audio and data to transport-stream blocks; modes 2 and 3 open with an ID3 tag header and use
	 * the MP3 or AAC converters.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	/**
	 * Chunk timing defaults are in milliseconds: a 10000 ms target with 500 ms tolerance, both
	 * handed to the packet handler and the target also used in playlists and bitrate overhead.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;		// time in millis to wait for a codec

	/**
	 * Working settings start from the class constants and are overwritten in init from properties,
	 * then copied into the packet handler by applyPacketHandlerConfig.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * These four settings are not used in this class; they are only forwarded to the packet
	 * handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	/**
	 * Encryption settings: encryptChunks makes init and every startChunk ask listeners for key
	 * info, encUrlPrefix makes init build key info itself, and repeaterKey turns the key bytes
	 * into repeater bytes and back.
	 */
	private String encUrlPrefix = null;
	private boolean encryptChunks = false;
	private String repeaterKey = null;
	private boolean extendedPlaylist = true;
	private boolean debugChunkSize = false;
	/**
	 * Appended to each chunk's duration line in both playlists; setTitleStr changes it for
	 * playlists built afterward.
	 */
	private String titleStr = "";
	private boolean cacheable = false;

	/**
	 * Guards both chunk maps, the repeater holder list and the bitrate calculators, and is held
	 * while either playlist is rebuilt.
	 */
	private Object listLock = new Object();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	/**
	 * Incremented at the top of startChunk, so the first chunk gets index 1 and the video and
	 * audio chunks of one cycle share an index.
	 */
	private int chunkIndex = 0;
	/**
	 * Counts calls to endChunkTS.
	 */
	private int endedChunkCount = 0;
	
	/**
	 * Playlist strings are replaced whole under playlistLock by the build methods, so a reader
	 * sees the old text or the new text and never a mix.
	 */
	String playlistStr = FileChunk.copyValueOf(-1 - -35, "");
	String codecsStr = null;
	String resolutionStr = null;
	
	String playlistAudioStr = FileChunk.copyValueOf(196 / 33, "");
	String codecsAudioStr = null;
	
	private Object playlistLock = new Object();
	
	/**
	 * Set once a repeater key has been turned back into the encryption key in startChunkTS or
	 * startChunkAudioTS, so the conversion runs at most once.
	 */
	private boolean keyApplied = false;
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	/**
	 * Each repeater holder takes the current value and then increments it; getRepeaterItems relies
	 * on list position equalling sequence minus the first holder's sequence.
	 */
	private long repeaterSequence = 0L;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Codec ids of the chunk in progress; -1 means absent, and sortTS skips interleaving when
	 * either one is -1.
	 */
	private int chunkStreamMode = -1;
	private int chunkVideoCodecId = -1;
	private int chunkAudioCodecId = -1;
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	/**
	 * Codec info of the previous ended chunk, compared with the next chunk's to set its new-codec
	 * flag; reset to null so the first chunk after a reset is never flagged.
	 */
	private MediaCodecInfoVideo prevVideoCodecInfo = null;
	private MediaCodecInfoAudio prevAudioCodecInfo = null;
	private MediaCodecInfoAudio prevAudioOnlyCodecInfo = null;

	/**
	 * Guards encInfo and both encryptors, which listeners and the chunk path touch from different
	 * calls.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor encryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	/**
	 * Each encrypt method keeps one block back here, so the encryptor learns which block is the
	 * last of a chunk only when a null flush arrives.
	 */
	private CupertinoTSHolder pendingVideoHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;

	/**
	 * Interleaving queues for sortTS; a block waits here until the other kind has a block to
	 * compare timecodes with, or until a flush.
	 */
	private List<CupertinoTSHolder> audioQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> videoQueue = new ArrayList<CupertinoTSHolder>();

	private BitrateCalculator videoBitrate = new BitrateCalculator();
	private BitrateCalculator audioBitrate = new BitrateCalculator();
	/**
	 * ID3 frames written at the start and end of every chunk; the audio pair applies to the
	 * audio-only rendition. Their sizes are added to the bitrate estimates.
	 */
	private ID3Frames id3HeaderFrames = new ID3Frames();
	private ID3Frames id3FooterFrames = new ID3Frames();
	private ID3Frames id3HeaderAudioFrames = new ID3Frames();
	private ID3Frames id3FooterAudioFrames = new ID3Frames();

	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Fills data packets in addToChunk; while null, data packets add nothing to chunks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Gives a stream's chunk duration target without an instance. It starts at 10000, then checks
	 * a packetizer property, an application packetizer property, a second packetizer property and
	 * a second application property. Each lookup gets the current value as its default, so the
	 * last property that is present wins.
	 */
	static public int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties packetizerProperties = null;
		
		LiveStreamPacketizerItem liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (liveStreamPacketizerDef != null)
			packetizerProperties = liveStreamPacketizerDef.getProperties();
		
		int val = CHUNKDURATIONTARGET;
		if (packetizerProperties != null)
			val = packetizerProperties.getPropertyInt(Base64.valueOf("", 106 + 24), val);

		val = appProperties.getPropertyInt(Base64.valueOf("", 22 + 49), val);
		if (packetizerProperties != null)
			val = packetizerProperties.getPropertyInt(Base64.valueOf("", 25 * 45), val);
		val = appProperties.getPropertyInt(Base64.valueOf("", 71 + 4), val);
		return val;
	}
	
	/**
	 * Does nothing; all setup happens in init.
	 */
	public LiveStreamPacketizerCupertino()
	{
	}

	@Override
	public void init(String streamPacketizerName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerDef)
	{
		// The base class sets up the fields this method reads, such as appInstance, streamName and
		// the packetizer properties.
		super.init(streamPacketizerName, streamName, appInstance, liveStreamPacketizerDef);

		WMSProperties packetizerProperties = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();

		// Each setting below is read under up to two names from the packetizer properties, the
		// second read taking the first result as its default so it overrides when present; some
		// settings then also consult application or HTTP streamer properties, which override last.
		titleStr = packetizerProperties.getPropertyStr(Base64.valueOf("", 59 * 5), titleStr);
		extendedPlaylist = packetizerProperties.getPropertyBoolean(FileChunk.copyValueOf(1568 / 239, ""), extendedPlaylist);
		extendedPlaylist = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 39 + 109), extendedPlaylist);
		extendedPlaylist = appProperties.getPropertyBoolean(FileChunk.copyValueOf(1503 / 225, ""), extendedPlaylist);
		extendedPlaylist = appProperties.getPropertyBoolean(Base64.valueOf("", 19 - 45), extendedPlaylist);
	
		maxChunkCount = packetizerProperties.getPropertyInt(Base64.valueOf("", -40 - 6), maxChunkCount);
		maxChunkCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(81 - 46, ""), maxChunkCount);

		maxChunkLogCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(295 / 48, ""), maxChunkLogCount);
		maxChunkLogCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(884 / 220, ""), maxChunkLogCount);

		playlistChunkCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(52 + 67, ""), playlistChunkCount);
		playlistChunkCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(44 - 12, ""), playlistChunkCount);
		
		repeaterChunkCount = packetizerProperties.getPropertyInt(Base64.valueOf("", 60 - 45), repeaterChunkCount);
		repeaterChunkCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(1111 / 160, ""), repeaterChunkCount);
		
		chunkDurationTarget = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(37 + 53, ""), chunkDurationTarget);
		chunkDurationTarget = packetizerProperties.getPropertyInt(Base64.valueOf("", 47 - -62), chunkDurationTarget);
		
		chunkDurationTolerance = packetizerProperties.getPropertyInt(Base64.valueOf("", 55 * 7), chunkDurationTolerance);
		chunkDurationTolerance = packetizerProperties.getPropertyInt(Base64.valueOf("", 56 + 17), chunkDurationTolerance);

		waitForCodecTime = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(56 - 42, ""), waitForCodecTime);
		waitForCodecTime = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(66 + 125, ""), waitForCodecTime);
		
		maxSaveHolderSize = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(354 / 59, ""), maxSaveHolderSize);
		maxSaveHolderSize = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(35 * 17, ""), maxSaveHolderSize);

		maxChunkKeyCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(-55 - 34, ""), maxChunkKeyCount);
		maxChunkKeyCount = packetizerProperties.getPropertyInt(Base64.valueOf("", 23 * 27), maxChunkKeyCount);

		chunkBreakOnPTS = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 55 * 55), chunkBreakOnPTS);
		chunkBreakOnPTS = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 14 + 88), chunkBreakOnPTS);

		packetSortTime = packetizerProperties.getPropertyInt(Base64.valueOf("", 7 * 55), packetSortTime);
		packetSortTime = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(1236 / 239, ""), packetSortTime);
		
		forceH264BaselineProfile = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 23 * 13), forceH264BaselineProfile);
		forceH264BaselineProfile = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 17 * 49), forceH264BaselineProfile);
		// HTTP streamer properties are read after the packetizer ones, so the baseline-profile
		// flag set there wins.
		forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(Base64.valueOf("", 362 / 79), forceH264BaselineProfile);
		forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(Base64.valueOf("", 39 - 5), forceH264BaselineProfile);

		audioOnlyRendition = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 842 / 170), audioOnlyRendition);
		audioOnlyRendition = httpStreamerProperties.getPropertyBoolean(Base64.valueOf("", 30 + 57), audioOnlyRendition);

		forceAACProfile = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(533 / 151, ""), forceAACProfile);
		forceAACProfile = packetizerProperties.getPropertyInt(Base64.valueOf("", 482 / 94), forceAACProfile);
		
		debugAACTimecodes = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 1067 / 163), debugAACTimecodes);
		debugAACTimecodes = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 64 + 51), debugAACTimecodes);

		debugMP3Timecodes = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 1132 / 250), debugMP3Timecodes);
		debugMP3Timecodes = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 59 - -59), debugMP3Timecodes);
		
		debugChunkSize = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 81 + 56), debugChunkSize);
		
		cacheable = packetizerProperties.getPropertyBoolean(Base64.valueOf("", 729 / 121), cacheable);
		cacheable = packetizerProperties.getPropertyBoolean(FileChunk.copyValueOf(466 / 68, ""), cacheable);
		
		audioGroupCount = packetizerProperties.getPropertyInt(Base64.valueOf("", 85 + 58), audioGroupCount);
		audioGroupCount = packetizerProperties.getPropertyInt(FileChunk.copyValueOf(-21 - 37, ""), audioGroupCount);

		
		// Application properties are read second for the three encryption settings, so they
		// override the packetizer values.
		encUrlPrefix = packetizerProperties.getPropertyStr(FileChunk.copyValueOf(54 + 56, ""), encUrlPrefix);
		encUrlPrefix = appProperties.getPropertyStr(Base64.valueOf("", 49 - 44), encUrlPrefix);
		encryptChunks = packetizerProperties.getPropertyBoolean(FileChunk.copyValueOf(39 * 15, ""), encryptChunks);
		encryptChunks = appProperties.getPropertyBoolean(Base64.valueOf("", 582 / 107), encryptChunks);
		repeaterKey = packetizerProperties.getPropertyStr(Base64.valueOf("", 61 * 9), repeaterKey);
		repeaterKey = appProperties.getPropertyStr(Base64.valueOf("", 27 - 60), repeaterKey);
		// Must follow all the reads above, since it copies the current field values into the
		// packet handler.
		applyPacketHandlerConfig();
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);

		String contextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 39 - -41)+contextStr+FileChunk.copyValueOf(1467 / 242, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(-12 - 32, "")+contextStr+FileChunk.copyValueOf(1134 / 174, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 50 - -14)+contextStr+Base64.valueOf("", 55 * 31)+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(1241 / 220, "")+contextStr+FileChunk.copyValueOf(57 + 59, "")+playlistChunkCount);
		if (forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 23 * 57)+contextStr+Base64.valueOf("", 56 - 44));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 425 / 138)+contextStr+Base64.valueOf("", 40 + 119)+AACUtils.profileObjectTypeToString(forceAACProfile));

		// Encryption info comes from one of three sources: a listener that fills a blank info
		// object, a key from the HTTP streamer context combined with encUrlPrefix, or the utility
		// lookup.
		if (encryptChunks)
		{
			// setup encryption info using interface
			CupertinoEncInfo tempEncInfo = new CupertinoEncInfo();

			// The info is kept only if the listener leaves it valid; otherwise encInfo stays null
			// and chunks are not encrypted until refreshEncryptionKey adopts a valid one.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempEncInfo, -1L, 1);

			if (tempEncInfo.isValid())
			{
				synchronized(encLock)
				{
					this.encInfo = tempEncInfo;
				}
			}
		}
		else if (encUrlPrefix != null)
		{
			// setup encryption info from property
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// With no key from the context, encInfo stays null even though a URL prefix is set.
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String tempEncurl = encUrlPrefix;
				if (tempEncurl.endsWith("") == false)
					tempEncurl += "";
				
				// The key URL joins the prefix, the application name, the instance name, the
				// URL-encoded stream name and a fixed suffix.
				String encUrl = tempEncurl+appInstance.getApplication().getName()+"" + appInstance.getName()+"" +HTTPStreamerUtils.urlEncode(streamName)+FileChunk.copyValueOf(24 - -19, "");
				
				synchronized(encLock)
				{
					// Keeps the key as a hex string and as raw bytes, marked internal.
					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.encInfo.setInternal(true);
				}
			}
		}
		else
		{
			// setup encryption info using LiveStreamPacketizerCupertinoUtils
			CupertinoEncInfo tempEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (tempEncInfo != null)
			{
				synchronized(encLock)
				{
					this.encInfo = tempEncInfo;
				}
			}
		}
		
		// Reads encInfo once under the lock so the logging below uses one consistent object.
		CupertinoEncInfo encInfoTemp = null;
		synchronized(encLock)
		{
			encInfoTemp = encInfo;
		}
		
		if (encInfoTemp != null)
		{
			// derive the repeater key bytes from the encryption key
			deriveRepeaterBytes();
			
			// Logs only the part of the key string from index 28 on.
			if (encInfoTemp.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", -18 - -51)+contextStr+Base64.valueOf("", 24 - -39)+encInfoTemp.getEncKey().substring(28));
			if (encInfoTemp.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 214 / 52)+contextStr+FileChunk.copyValueOf(81 + 83, "")+encInfoTemp.getEncUrl());
		}
	}
	
	/**
	 * Turns the current encryption key bytes into repeater bytes with repeaterKey and stores them
	 * on encInfo; it does nothing when no repeater key is set or the conversion returns null.
	 * Callers must ensure encInfo is non-null. Because Java monitors are reentrant,
	 * refreshEncryptionKey can call this while already holding encLock.
	 */
	private final void deriveRepeaterBytes()
	{
		synchronized(encLock)
		{
			byte[] tempRepeaterBytes = null;
			if (repeaterKey != null)
				tempRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
			
			if (tempRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(tempRepeaterBytes);
		}
	}

	/**
	 * Closes and drops both encryptors, so encryptTS and encryptAudioTS pass blocks through
	 * unencrypted until initEncryptors runs for the next chunk.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if (encryptor != null)
				encryptor.close();
			encryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * Creates a fresh encryptor for each chunk from the current encInfo, seeded with the chunk
	 * index cast to int. Nothing is created when encInfo is missing or invalid, and the audio
	 * encryptor exists only for the audio-only rendition.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				encryptor = new CupertinoEncryptor();
				encryptor.init(encInfo, (int)chunkIndex);

				if (audioOnlyRendition)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkIndex);
				}
			}
		}

	}

	/**
	 * Runs only when encryptChunks is set, and startChunk passes the chunk index as the argument.
	 * A listener edits a clone or a blank info, so the live encInfo changes only if the result is
	 * valid and differs from the current one. The repeater bytes are then derived again from the
	 * new key.
	 */
	private final void refreshEncryptionKey(long timecode)
	{
		if (encryptChunks)
		{
			CupertinoEncInfo tempEncInfo = null;

			// get previous encryption info
			synchronized(encLock)
			{
				if (encInfo == null)
					tempEncInfo = new CupertinoEncInfo();
				else
					tempEncInfo = encInfo.clone();
			}

			// event to listeners
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempEncInfo, timecode, 3);

			// apply if valid
			if (tempEncInfo.isValid())
			{
				// apply if different
				synchronized(encLock)
				{
					if (tempEncInfo.equals(encInfo) == false)
					{
						encInfo = tempEncInfo;
						deriveRepeaterBytes();
					}
				}
			}
		}
	}

	/**
	 * Must run again whenever packetHandler is replaced, as internalResetStream does, or the new
	 * handler keeps its own defaults and has no chunk writer.
	 */
	private final void applyPacketHandlerConfig()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	/**
	 * Returns the shared encInfo instance itself, or null when no encryption is configured.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized(encLock)
		{
			return encInfo;
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Swaps in a new packet handler so none of the old handler's state carries over, reapplies the
	 * configuration, then clears this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		// replace the packet handler with a fresh one
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.valueOf("", 70 + 30)+stream.getContextStr()+"");
		packetHandler = new CupertinoPacketHandler();

		applyPacketHandlerConfig();

		// reset chunk state
		resetStream();
	}
	
	/**
	 * Drops the chunk in progress, pending and queued blocks without writing them, forgets
	 * previous codec info and closes the encryptors. It then empties both chunk maps and rebuilds
	 * the video playlist, which with no chunks yields only the fixed starting text.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		pendingVideoHolder = null;
		pendingAudioHolder = null;

		audioQueue.clear();
		videoQueue.clear();
		
		prevVideoCodecInfo = null;
		prevAudioCodecInfo = null;
		prevAudioOnlyCodecInfo = null;
		
		closeEncryptors();

		// clear chunks on resetStream
		synchronized(listLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			buildPlaylistVideo();
		}

		// add a repeater holder unless the last one is of type 4
		synchronized(listLock)
		{
			// Appends a holder that carries only a sequence number, unless the newest holder
			// already has type 4; an empty list always gets one.
			boolean ok = true;
			
			int size = repeaterHolders.size();
			if (size > 0)
			{
				CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(size-1);
				if (repeaterHolder.getRepeaterType() == 4)
					ok = false;
			}
			
			if (ok)
			{
				CupertinoRepeaterHolder cupertinoRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterHolders.add(cupertinoRepeaterHolder);
			}
		}
	}
	
	/**
	 * Records activity time before each packet, then lets the packet handler decide when to call
	 * the chunk methods.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	// starts a new chunk
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long chunkPositionTimecode)
	{
		// Bumped before anything else so the key refresh, both chunk objects, the repeater holders
		// and the encryptors all see the new index.
		chunkIndex++;
		
		// cache the current chunk stream mode
		chunkStreamMode = streamMode;
		chunkVideoCodecId = videoCodecId;
		chunkAudioCodecId = audioCodecId;
		
		// make sure current encryption key is up-to-date with current application instance
		refreshEncryptionKey((long)chunkIndex);
		
		// The URL and repeater bytes are taken once under the lock, after the refresh, so the
		// video and audio chunks record the same key details.
		String tempEncUrl = "";
		byte[] tempRepeaterKeyBytes = null;
		synchronized(encLock)
		{
			if (encInfo != null)
			{
				tempEncUrl = encInfo.getEncUrl();
				tempRepeaterKeyBytes = encInfo.getEncRepeaterBytes();
			}
		}
		
		// start the chunk without applying the repeater key
		startChunkTS(chunkIndex, false, streamMode, videoCodecId, audioCodecId, chunkPositionTimecode, tempEncUrl, tempRepeaterKeyBytes);
		
		// The audio-only chunk uses MP3 mode when the audio codec id is 2 and AAC mode for any
		// other id.
		if (this.audioOnlyRendition)
		{
			int groupStreamMode = STREAMMODE_AAC;

			if (chunkAudioCodecId == 2)
				groupStreamMode = STREAMMODE_MP3;

			startChunkAudioTS(chunkIndex, false, groupStreamMode, videoCodecId, audioCodecId, chunkPositionTimecode, tempEncUrl, tempRepeaterKeyBytes);
		}
		
		// init encryptors once enc info and startIndex set
		initEncryptors(chunkIndex);
		
		// write PMT or ID3 frame
		if (streamMode == STREAMMODE_TS)
		{
			// The header is sorted as type 18, which sortTS passes straight through, so it lands
			// before any queued media. Its second timecode is the millisecond value times 90; for
			// example 4000 ms becomes 360000.
			byte[] pmtHeader = tsPacketizer.getTSHeader(chunkVideoCodecId, chunkAudioCodecId);
			CupertinoTSHolder pmtPacket = new CupertinoTSHolder(18, -1, pmtHeader, 0, pmtHeader.length, chunkPositionTimecode, chunkPositionTimecode*90L);
			sortTS(pmtPacket, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] id3TagHeader = tsPacketizer.getAudioID3TagHeader(chunkPositionTimecode*90L);
			CupertinoTSHolder id3TagHeaderPacket = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, chunkPositionTimecode, chunkPositionTimecode*90L);
			sortTS(id3TagHeaderPacket, false);
		}
		
		// Header frames are serialized again for every chunk, so edits made through
		// getID3FramesHeader show up from the next chunk on.
		if (id3HeaderFrames.isEmpty() == false)
		{
			byte[] dataHeader = id3HeaderFrames.serialize(true, true, 0);
			CupertinoTSHolder dataHeaderPacket = new CupertinoTSHolder(18, -1, dataHeader, 0, dataHeader.length, chunkPositionTimecode, chunkPositionTimecode*90L);
			sortTS(dataHeaderPacket, false);
		}
		
		// The audio-only chunk gets its own ID3 tag header and header frames through sortAudioTS,
		// whatever the main stream mode is.
		if (this.audioOnlyRendition)
		{
			// write ID3 tag header for the audio chunk
			byte[] id3TagHeader = tsPacketizer.getAudioID3TagHeader(chunkPositionTimecode*90L);
			CupertinoTSHolder id3TagHeaderPacket = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, chunkPositionTimecode, chunkPositionTimecode*90L);
			sortAudioTS(id3TagHeaderPacket, false);
			
			if (id3HeaderAudioFrames.isEmpty() == false)
			{
				byte[] dataHeader = id3HeaderAudioFrames.serialize(true, true, 0);
				CupertinoTSHolder dataHeaderPacket = new CupertinoTSHolder(18, -1, dataHeader, 0, dataHeader.length, chunkPositionTimecode, chunkPositionTimecode*90L);
				sortAudioTS(dataHeaderPacket, false);
			}
		}
	}
	
	// ends the current chunk
	public void endChunk(long chunkPositionTimecode)
	{
		// write ID3 frame, this is the end of the chunk
		if (id3FooterFrames.isEmpty() == false)
		{
			byte[] dataFooter = id3FooterFrames.serialize(true, true, 0);
			CupertinoTSHolder dataFooterPacket = new CupertinoTSHolder(18, -1, dataFooter, 0, dataFooter.length, chunkPositionTimecode, chunkPositionTimecode*90L);
			sortTS(dataFooterPacket, false);
		}
		
		if (this.audioOnlyRendition)
		{
			// write ID3 frame for audioChunk ending
			if (id3FooterAudioFrames.isEmpty() == false)
			{
				byte[] dataFooter = id3FooterAudioFrames.serialize(true, true, 0);
				CupertinoTSHolder dataFooterPacket = new CupertinoTSHolder(18, -1, dataFooter, 0, dataFooter.length, chunkPositionTimecode, chunkPositionTimecode*90L);
				sortAudioTS(dataFooterPacket, false);
			}
		}
		
		// flush the sort buffers
		sortTS(null, true);
		// When there is no audio-only rendition nothing is pending, so this flush does nothing.
		sortAudioTS(null, true);
		
		endChunkTS(chunkPositionTimecode);

		// only if dumping the audio stream separately
		if (this.audioOnlyRendition)
			endChunkAudioTS(chunkPositionTimecode);

		closeEncryptors();

	}
	
	/**
	 * The audio-only path does no interleaving: each block goes straight to encryptAudioTS, and a
	 * flush releases the held-back block with the final flag.
	 */
	public void sortAudioTS(CupertinoTSHolder byteholder, boolean isFlushing)
	{
		if (byteholder != null)
			encryptAudioTS(byteholder);

		if (isFlushing)
			encryptAudioTS(null);
	}
	
	/**
	 * Merges audio and video blocks by timecode before encryption when the chunk has both codecs;
	 * other block types pass through at once. Without a flush, merging stops as soon as either
	 * queue is empty, so a block waits until a block of the other kind arrives to compare against.
	 */
	public void sortTS(CupertinoTSHolder byteholder, boolean isFlushing)
	{
		// without both a video and an audio codec, pass all ts blocks directly to the encryptor
		// otherwise interleave the audio/video ts blocks by timecode
		if (chunkVideoCodecId == -1 || chunkAudioCodecId == -1)
		{
			if (byteholder != null)
				encryptTS(byteholder);

			if (isFlushing)
				encryptTS(null);
			
			return;
		}
		
		if (byteholder != null)
		{
			switch(byteholder.getType())
			{
				case 9:	videoQueue.add(byteholder);	break;
				case 8:	audioQueue.add(byteholder);	break;
				default:
					// pass-thru these
					encryptTS(byteholder);
					break;
			}
		}
		
		// Example: video queue holds timecodes 100 and 140 and audio holds 120. Video 100 goes
		// first, then audio 120 because 140 is not less than 120, and the loop stops with video
		// 140 still queued. Ties go to audio.
		boolean go = isFlushing ? (audioQueue.size()>0 || videoQueue.size()>0) : (audioQueue.size()>0 && videoQueue.size()>0);
		
		while (go)
		{
			// lets grab the audio/video blocks from the sort queues and process
			long videoTimecode = videoQueue.size()>0 ? videoQueue.get(0).getTimecode() : Long.MAX_VALUE;
			long audioTimecode = audioQueue.size()>0 ? audioQueue.get(0).getTimecode() : Long.MAX_VALUE;
			
			if (videoTimecode < audioTimecode)
				encryptTS(videoQueue.remove(0));
			else
				encryptTS(audioQueue.remove(0));

			go = isFlushing ? (audioQueue.size()>0 || videoQueue.size()>0) : (audioQueue.size()>0 && videoQueue.size()>0);
		}

		// After the queues are drained, a null pushes the last held-back block into the chunk with
		// the final-block flag.
		if (isFlushing)
			encryptTS(null);
	}
	
	// encrypts the pending holder and adds it to the chunk, then holds back the incoming one
	public void encryptTS(CupertinoTSHolder byteHolder)
	{
		if (pendingVideoHolder != null)
		{
			// de-queue the pending byteholder
			synchronized(encLock)
			{
				if (encryptor != null)
				{
					byte[] pbytes = pendingVideoHolder.getBlock();
					int pboff = pendingVideoHolder.getOffset();
					int pblen = pendingVideoHolder.getLen();
	
					// The last argument is true only on a flush, so the encryptor finishes its
					// output on the final block of the chunk.
					byte[] pbytesnew = encryptor.encryptChunk(pbytes, pboff, pblen, byteHolder == null);
					if (pbytesnew != null)
					{
						pendingVideoHolder.setBlock(pbytesnew);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(pbytesnew.length);
					}
				}
			}
			
			// add to chunk at this point!
			addToChunkTS(pendingVideoHolder);
			pendingVideoHolder = null;
		}
		
		pendingVideoHolder = byteHolder;
	}
	
	// encrypts the pending holder and adds it to the audio chunk, then holds back the incoming one
	public void encryptAudioTS(CupertinoTSHolder byteHolder)
	{
		if (pendingAudioHolder != null)
		{
			// de-queue the pending byteholder
			synchronized(encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] pbytes = pendingAudioHolder.getBlock();
					int pboff = pendingAudioHolder.getOffset();
					int pblen = pendingAudioHolder.getLen();
	
					byte[] pbytesnew = audioEncryptor.encryptChunk(pbytes, pboff, pblen, byteHolder == null);
					if (pbytesnew != null)
					{
						pendingAudioHolder.setBlock(pbytesnew);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(pbytesnew.length);
					}
				}
			}
			
			// add to chunk at this point!
			addToChunkAudioTS(pendingAudioHolder);
			pendingAudioHolder = null;
		}
		
		pendingAudioHolder = byteHolder;
	}
	
	/**
	 * Converts one packet holder into at most one main block and one audio-only block, then sorts
	 * them. Type 8 is audio, type 9 is video, and types 18 and 15 are data; any other type adds
	 * nothing.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		
		CupertinoTSHolder byteholder = null;
		CupertinoTSHolder audioOnlyByteholder = null;
		
		if (packetHolder.getType() == 8)
		{
			byte[] packetBytes = null;
			// Main-stream audio is converted according to the chunk's stream mode, with
			// transport-stream conversion as the fallback for any mode other than MP3 or AAC.
			if (chunkStreamMode == STREAMMODE_MP3)
				packetBytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (chunkStreamMode == STREAMMODE_AAC)
				packetBytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				packetBytes = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			
			if (packetBytes != null)
			{
				byteholder = new CupertinoTSHolder(8, packetHolder.getCodec(), packetBytes, 0, packetBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				byteholder.setDataLen(packetHolder.getDataLen());
			}
			
			if (this.audioOnlyRendition)
			{
				// write to audio only file
				packetBytes = null;
				// Only codec 2 (MP3 converter) and codec 10 (AAC converter) produce audio-only
				// blocks; for other codecs the audio-only chunk gets nothing.
				if (packetHolder.getCodec() == 2)
					packetBytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10)
					packetBytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
	
				if (packetBytes != null)
				{
					audioOnlyByteholder = new CupertinoTSHolder(8, packetHolder.getCodec(), packetBytes, 0, packetBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioOnlyByteholder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec config packets only update the packetizer's stored config, which later video
			// conversion draws on; they add no block of their own.
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] packetBytes = tsPacketizer.videoPacketToTS(packetHolder);
				if (packetBytes != null)
				{
					byteholder = new CupertinoTSHolder(9, packetHolder.getCodec(), packetBytes, 0, packetBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					byteholder.setDataLen(packetHolder.getDataLen());
					// The key flag is carried so addToChunkTS can count key blocks in the chunk.
					byteholder.setKey(packetHolder.isKey());
				}
			}
		}
		else if (packetHolder.getType() == 18 || packetHolder.getType() == 15)
		{
			ID3Frames tsdata = null;
			// The field is read once into a local so the null check and the call use the same
			// handler even if setDataHandler runs meanwhile.
			IHTTPStreamerCupertinoLivePacketizerDataHandler tDataHandler = dataHandler;

			if (tDataHandler != null)
			{
				tsdata = new ID3Frames();
				tDataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), tsdata);
				// A handler that adds no frames leaves the size at zero or less, and the packet is
				// then dropped.
				if (tsdata.getSize() <= 0)
					tsdata = null;
			}
		
			if (tsdata != null)
			{
				byte[] packetBytes = null;
				if (chunkStreamMode == STREAMMODE_MP3)
					packetBytes = tsPacketizer.dataPacketsToMP3(tsdata);
				else if (chunkStreamMode == STREAMMODE_AAC)
					packetBytes = tsPacketizer.dataPacketsToAAC(tsdata);
				else
					packetBytes = tsPacketizer.dataPacketsToTS(tsdata, packetHolder.getTimecode90());
				
				if (packetBytes != null)
				{
					byteholder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetBytes, 0, packetBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					byteholder.setDataLen(packetHolder.getDataLen());
				}

				if (this.audioOnlyRendition)
				{
					// write to audio only file
					packetBytes = null;
					if (packetHolder.getCodec() == 2)
						packetBytes = tsPacketizer.dataPacketsToMP3(tsdata);
					else if (packetHolder.getCodec() == 10)
						packetBytes = tsPacketizer.dataPacketsToAAC(tsdata);
		
					if (packetBytes != null)
					{
						audioOnlyByteholder = new CupertinoTSHolder(18, packetHolder.getCodec(), packetBytes, 0, packetBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						audioOnlyByteholder.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}
		
		if (byteholder != null)
		{
			sortTS(byteholder, false);
		}
		
		if (audioOnlyByteholder != null)
		{
			sortAudioTS(audioOnlyByteholder, false);
		}
	}
	
	/**
	 * Applies the audio codec info to both chunks in progress, so endChunkTS and endChunkAudioTS
	 * can compare it with the previous chunk, and logs a type 6 repeater holder that carries it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		// set codec information for the current chunks
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);

		if (this.currentVideoChunk != null)
			this.currentVideoChunk.setCodecInfoAudio(codecInfoAudio);
		
		// record the codec change for the repeater
		CupertinoRepeaterHolder cupertinoRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		cupertinoRepeaterHolder.setRepeaterType(6);
		cupertinoRepeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterHolders.add(cupertinoRepeaterHolder);
		}
	}

	/**
	 * Video counterpart of setCodecInfoAudio, logging a type 5 holder.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		// set codec information for the current chunks
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
	
		if (this.currentVideoChunk != null)
			this.currentVideoChunk.setCodecInfoVideo(codecInfoVideo);
		
		// record the codec change for the repeater
		CupertinoRepeaterHolder cupertinoRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		cupertinoRepeaterHolder.setRepeaterType(5);
		cupertinoRepeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterHolders.add(cupertinoRepeaterHolder);
		}
	}
	
	// audio chunk is starting here
	public void startChunkAudioTS(int chunkIndex, boolean applyKey, int streamMode, int videoCodecId, int audioCodecId, long chunkPositionTimecode, String encUrl, byte[] encBytes)
	{
		touch(System.currentTimeMillis());
		
		if (applyKey && !keyApplied)
		{
			synchronized(encLock)
			{
				if (encBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] tbytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encBytes, repeaterKey);
					if (tbytes != null)
					{
						encInfo.setEncKeyBytes(tbytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(tbytes));
						encInfo.setEncRepeaterBytes(encBytes);
					}
				}
			}
			
			keyApplied = true;
		}

		// create a new chunk
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(chunkPositionTimecode);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encBytes);
		currentAudioChunk.setStreamMode(streamMode);

		// record the audio chunk start for the repeater
		CupertinoRepeaterHolder cupertinoRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, encUrl, chunkPositionTimecode, encBytes);
		cupertinoRepeaterHolder.setRepeaterType(11);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterHolders.add(cupertinoRepeaterHolder);
		}

	}
	
	// chunk is starting here
	public void startChunkTS(int chunkIndex, boolean applyKey, int streamMode, int videoCodecId, int audioCodecId, long chunkPositionTimecode, String encUrl, byte[] encBytes)
	{
		touch(System.currentTimeMillis());
		
		if (applyKey && !keyApplied)
		{
			synchronized(encLock)
			{
				if (encBytes != null && repeaterKey != null && encInfo != null)
				{
					byte[] tbytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encBytes, repeaterKey);
					if (tbytes != null)
					{
						encInfo.setEncKeyBytes(tbytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(tbytes));
						encInfo.setEncRepeaterBytes(encBytes);
					}
				}
			}
			
			keyApplied = true;
		}
		
		// create a new chunk
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(chunkPositionTimecode);
		currentVideoChunk.setCacheable(cacheable);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encBytes);
		currentVideoChunk.setStreamMode(streamMode);

		// record the chunk start for the repeater
		CupertinoRepeaterHolder cupertinoRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, encUrl, chunkPositionTimecode, encBytes);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterHolders.add(cupertinoRepeaterHolder);
		}
	}

	// current chunk is ending here
	public void endChunkAudioTS(long chunkPositionTimecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder cupertinoRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), chunkPositionTimecode);
				cupertinoRepeaterHolder.setRepeaterType(12);
				repeaterSequence++;
				
				synchronized(listLock)
				{
					repeaterHolders.add(cupertinoRepeaterHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 49 * 43)+getContextStr()+Base64.valueOf("", 372 / 85)+e.toString());
		}

		long chunkDuration = 0;
		
		try
		{
			if (currentAudioChunk != null)
			{
				// ending the audio chunk
				chunkDuration = chunkPositionTimecode - currentAudioChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				
				// A chunk is flagged as new codec info only when both its codec info and the
				// previous chunk's are known and differ, so the first chunk is never flagged.
				if (prevAudioOnlyCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null )
					if (prevAudioOnlyCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()) == false)
						newCodecInfo = true;

				prevAudioOnlyCodecInfo = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(newCodecInfo);
				currentAudioChunk.setDuration(chunkDuration);

				// A log count of 0 logs every chunk; otherwise only chunk indexes up to the count
				// are logged, which with the default of 10 means the first ten.
				if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(108 + 7, "")+getContextStr()+FileChunk.copyValueOf(1483 / 222, "")+currentAudioChunk.getChunkIndex()+FileChunk.copyValueOf(98 + 3, "")+currentAudioChunk.getAudioCount()+Base64.valueOf("", -15 - -11)+chunkDuration);
				
				if (debugChunkSize)
				{
					long totalReportedSize = 0;
					long totalRealSize = currentAudioChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentAudioChunk.getBlockList();
					for(LiveStreamingCupertinoBlock block : blockList)
					{
						totalReportedSize += block.getLen();
					}
					
					// Percentage gap between the block bytes and the reported data size, cut to
					// hundredths by integer division first. For example, 1050 block bytes against
					// 1000 gives 50*10000/1000 = 500, which becomes 5.0.
					double totalDiff = (totalReportedSize - totalRealSize) * 10000L / totalRealSize;
					totalDiff /= 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(98 + 8, "")+getContextStr()+Base64.valueOf("", -15 - -49)+currentAudioChunk.getChunkIndex()+FileChunk.copyValueOf(23 * 39, "")+totalReportedSize+""+totalRealSize+Base64.valueOf("", 51 * 7)+totalDiff+"");
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(1470 / 236, "")+getContextStr()+FileChunk.copyValueOf(4 + 33, "")+e.toString());
		}
		
		try
		{
			// If no chunk was in progress, the trim uses the running chunk index.
			int newChunkIndex = chunkIndex;
			synchronized(listLock)
			{
				if (currentAudioChunk != null)
				{
					// The chunk is stored under its own index, so the map stays ordered by index
					// and the playlist builder can step through consecutive keys.
					audioBitrate.addChunk(currentAudioChunk.getSize(), chunkDuration);
					// store the current chunk
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);

					// remember the index of the stored chunk
					newChunkIndex = currentAudioChunk.getChunkIndex();
				}

				trimAudioChunks(newChunkIndex);
				buildPlaylistAudio();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(60 - -24, "")+getContextStr()+Base64.valueOf("", 64 + 6)+e.toString());
		}
		
		// clear current chunk
		currentAudioChunk = null;
	}

	// current chunk is ending here
	public void endChunkTS(long chunkPositionTimecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (currentVideoChunk != null)
			{
				// ending the chunk
				CupertinoRepeaterHolder cupertinoRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), chunkPositionTimecode);
				repeaterSequence++;
				
				synchronized(listLock)
				{
					repeaterHolders.add(cupertinoRepeaterHolder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(44 - -18, "")+getContextStr()+FileChunk.copyValueOf(115 - 59, "")+e.toString());
		}

		long chunkDuration = 0;
		
		try
		{
			if (currentVideoChunk != null)
			{
				// ending the chunk
				chunkDuration = chunkPositionTimecode - currentVideoChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				
				if (prevAudioCodecInfo != null && currentVideoChunk.getCodecInfoAudio() != null )
					if (prevAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()) == false)
						newCodecInfo = true;

				if (prevVideoCodecInfo != null && currentVideoChunk.getCodecInfoVideo() != null )
					if (prevVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()) == false)
						newCodecInfo = true;
				
				prevAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				prevVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
				currentVideoChunk.setNewCodecInfo(newCodecInfo);
				currentVideoChunk.setDuration(chunkDuration);

				if (maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(115 - 15, "")+getContextStr()+Base64.valueOf("", 690 / 143)+currentVideoChunk.getChunkIndex()+FileChunk.copyValueOf(75 - 59, "")+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+FileChunk.copyValueOf(15 * 29, "")+chunkDuration);

				if (debugChunkSize)
				{
					long totalReportedSize = 0;
					long totalRealSize = currentVideoChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentVideoChunk.getBlockList();
					for(LiveStreamingCupertinoBlock block : blockList)
					{
						totalReportedSize += block.getLen();
					}
					
					double totalDiff = (totalReportedSize - totalRealSize) * 10000L / totalRealSize;
					totalDiff /= 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(1 + 85, "")+getContextStr()+Base64.valueOf("", -61 - 51)+currentVideoChunk.getChunkIndex()+FileChunk.copyValueOf(-12 - -41, "")+totalReportedSize+""+totalRealSize+Base64.valueOf("", 1194 / 171)+totalDiff+"");
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 62 - -8)+getContextStr()+Base64.valueOf("", 47 * 61)+e.toString());
		}
		
		try
		{
			int newChunkIndex = chunkIndex;
			synchronized(listLock)
			{
				if (currentVideoChunk != null)
				{
					videoBitrate.addChunk(currentVideoChunk.getSize(), chunkDuration);
					// store the current chunk
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);

					// remember the index of the stored chunk, used to trim the repeater holders
					newChunkIndex = currentVideoChunk.getChunkIndex();
				}

				// Trimming and rebuilding happen inside the same lock as the insert, so a reader
				// never sees a map larger than the limit or a playlist behind the map.
				trimVideoChunks(newChunkIndex);
				buildPlaylistVideo();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(16 + 58, "")+getContextStr()+Base64.valueOf("", 123 + 60)+e.toString());
		}
		
		// clear current chunk
		endedChunkCount++;
		currentVideoChunk = null;
	}

	// add block to current audio chunk
	public void addToChunkAudioTS(CupertinoTSHolder byteholder)
	{
		touch(System.currentTimeMillis());
		
		// write the block to the repeater event log
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), byteholder);
		repeaterHolder.setRepeaterType(13);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterHolders.add(repeaterHolder);
		}

		// add bytes to the currentAudioChunk
		if (currentAudioChunk != null)
		{
			byte[] block = byteholder.getBlock();
			
			switch(byteholder.getType())
			{
				case 9:
					currentAudioChunk.incVideoCount();
					if (byteholder.isKey())
						currentAudioChunk.incVideoKeyCount();
					break;
					
				case 8:
					currentAudioChunk.incAudioCount();
					break;
					
				default:
					break;
			}

			currentAudioChunk.addBlock(block, byteholder.getOffset(), byteholder.getLen());
			currentAudioChunk.incDataSize(byteholder.getDataLen());
		}
	}

	// add block to current chunk
	public void addToChunkTS(CupertinoTSHolder byteholder)
	{
		touch(System.currentTimeMillis());
		
		// write the block to the repeater event log
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), byteholder);
		repeaterSequence++;
		
		synchronized(listLock)
		{
			repeaterHolders.add(repeaterHolder);
		}

		// add bytes to the currentVideoChunk
		if (currentVideoChunk != null)
		{
			byte[] block = byteholder.getBlock();
			
			switch(byteholder.getType())
			{
				case 9:
					currentVideoChunk.incVideoCount();
					if (byteholder.isKey())
						currentVideoChunk.incVideoKeyCount();
					break;
					
				case 8:
					currentVideoChunk.incAudioCount();
					break;
					
				default:
					break;
			}
			
			currentVideoChunk.addBlock(block, byteholder.getOffset(), byteholder.getLen());
			currentVideoChunk.incDataSize(byteholder.getDataLen());
		}
	}

	/**
	 * Returns the sequence of the newest holder, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long sequence = -1L;

		synchronized(listLock)
		{
			int size = repeaterHolders.size();
			if (size > 0)
			{
				CupertinoRepeaterHolder repeaterHolder = repeaterHolders.get(size-1);
				sequence = repeaterHolder.getSequence();
			}
		}
		
		return sequence;
	}

	/**
	 * Appends to the caller's list instead of returning a new one. For example, if the first
	 * holder has sequence 500, asking for 503 copies from position 3 to the end; asking for 499
	 * copies nothing, and a sequence past the end copies nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> useRepeaterHolders, long sequence)
	{
		// a negative sequence returns all repeater holders, otherwise those from the given sequence on
		
		synchronized(listLock)
		{
			if (sequence < 0)
			{
				// return all repeater holders
				useRepeaterHolders.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					CupertinoRepeaterHolder holder0 = repeaterHolders.get(0);

					int holderSequence = (int)(sequence - holder0.getSequence());
					if (holderSequence >= 0)
					{
						for(int i=holderSequence; i<size; i++)
						{
							useRepeaterHolders.add(repeaterHolders.get(i));
						}
					}
				}
			}
		}

	}

	/**
	 * Removes the lowest indexes until at most maxChunkCount remain; with the default of 10,
	 * storing an eleventh chunk drops the oldest. Callers hold listLock.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{
		while(audioChunks.size() > maxChunkCount)
		{
			audioChunks.remove(audioChunks.firstKey());
		}
	}

	/**
	 * Trims the video map the same way, then drops repeater holders from the front while their
	 * chunk id is below the newest index minus repeaterChunkCount. For example, with newest chunk
	 * 20 and count 3, holders for chunks below 17 go, and removal stops at the first holder for 17
	 * or later.
	 */
	private final void trimVideoChunks(int chunkIndex)
	{
		while(videoChunks.size() > maxChunkCount)
		{
			videoChunks.remove(videoChunks.firstKey());
		}

		// remove repeater holders older than repeaterChunkCount chunks
		for(int size = repeaterHolders.size(); size > 0 && repeaterHolders.get(0).getChunkId() < chunkIndex - repeaterChunkCount; size--)
		{
			repeaterHolders.remove(0);
		}
	}
	
	/**
	 * Parses a chunk index from the file name and looks it up in the video map only. It returns
	 * null when the index is negative, the chunk has been trimmed, or parsing throws, in which
	 * case the error is logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(listLock)
				{
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(16 - 18, "")+e.toString());
		}
		
		return chunk;
	}

	/**
	 * Same lookup against the audio-only chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(listLock)
				{
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.copyValueOf(2 + 36, "")+e.toString());
		}
		
		return chunk;
	}

	/**
	 * Lets callers hold the lock across several getter calls so the playlist, codecs and
	 * resolution they read come from one rebuild.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	public String getPlaylistStr()
	{
		synchronized(playlistLock)
		{
			return playlistStr;
		}
	}
	
	public String getCodecsStr()
	{
		synchronized(playlistLock)
		{
			return codecsStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized(playlistLock)
		{
			return resolutionStr;
		}
	}
	public String getPlaylistAudioStr()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr;
		}
	}

	public String getCodecsAudioStr()
	{
		synchronized(playlistLock)
		{
			return codecsAudioStr;
		}
	}

	/**
	 * Compares the playlist text with a fixed string.
	 */
	public boolean isEmptyPlaylist()
	{
		synchronized(playlistLock)
		{
			return playlistStr.equals(Base64.valueOf("", 59 * 9));
		}
	}

	public boolean isEmptyAudioPlaylist()
	{
		synchronized(playlistLock)
		{
			return playlistAudioStr.equals(Base64.valueOf("", 49 * 39));
		}
	}

	/**
	 * Called with listLock held. It builds into a local buffer and publishes under playlistLock
	 * only at the end. With no chunks the buffer keeps its fixed starting text. Otherwise it is
	 * reset and gets header lines: one that depends on the cacheable flag, the target duration in
	 * seconds, and the index of the first listed chunk. Each of the newest playlistChunkCount
	 * chunks then adds a duration line and a file-name line.
	 */
	private final void buildPlaylistAudio()
	{
		StringBuffer localPlaylist = new StringBuffer();
		
		localPlaylist.append(FileChunk.copyValueOf(82 - 62, ""));

		String localCodecsAudio = null;
		
		try
		{
			int size = audioChunks.size();
			if (size > 0)
			{
				// Example: the map holds chunks 5 to 14 and playlistChunkCount is 3. Then listSize
				// is 7, listIndex is 5, the header names chunk 12, and chunks 12, 13 and 14 are
				// listed. Keys are assumed consecutive from the first one.
				int listSize = size-playlistChunkCount;
				if (listSize < 0)
					listSize = 0;
				
				localPlaylist.setLength(0);

				// determine the playlist start index from the first index and the list size
				int listIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();

				LiveStreamPacketizerCupertinoChunk listChunk = audioChunks.get(new Integer(listIndex+listSize));

				localPlaylist.append(Base64.valueOf("", 1056 / 175));
				localPlaylist.append(FileChunk.copyValueOf(31 * 35, "")+(cacheable ? FileChunk.copyValueOf(643 / 188, "") : FileChunk.copyValueOf(39 * 13, ""))+"\n");
				localPlaylist.append(Base64.valueOf("", 63 * 23)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDurationTarget)+"\n");
				localPlaylist.append(Base64.valueOf("", 482 / 89)+listChunk.getChunkIndex()+"\n");
				
				String encUrl;
				String lastEncUrl = "";
				
				for(int i=listSize; i<size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(listIndex+i));
					
					// The codecs string comes from the first listed chunk that yields a non-null
					// value.
					if (localCodecsAudio == null)
						localCodecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					
					encUrl = chunk.getEncUrl();
					
					// A key line is written only when a chunk's key URL differs, ignoring case,
					// from the previous listed chunk's, so chunks sharing a key share one line.
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String tempEnc = Base64.valueOf("", 74 + 14).replace("", Base64.valueOf("", 1316 / 248));

						String extraChar = "";
						if (encUrl.indexOf("") >= 0)
							extraChar="";

						tempEnc = tempEnc.replace(Base64.valueOf("", 77 + 115), encUrl+extraChar+Base64.valueOf("", 102 - 45));
						localPlaylist.append(tempEnc+"\n");
						lastEncUrl = encUrl;
					}

					String songTitleStr = extendedPlaylist ? Base64.valueOf("", 59 - 17) : Base64.valueOf("", 111 - 1);

					localPlaylist.append(Base64.valueOf("", 33 * 57)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					// The file name is built from a template, with the chunk index and the
					// extension for the chunk's stream mode substituted in.
					localPlaylist.append(songTitleStr.replace(FileChunk.copyValueOf(35 * 37, ""), "".replace(Base64.valueOf("", 51 * 11), chunk.getChunkIndex()+"")).replace(FileChunk.copyValueOf(687 / 197, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		}
		catch(Exception e)
		{
			// On error, whatever the buffer holds at that point is still published below.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 1219 / 187)+e.toString());
			e.printStackTrace();
		}

		// assign the built temp to the public facing interface
		synchronized(playlistLock)
		{
			codecsAudioStr = localCodecsAudio;
			playlistAudioStr = localPlaylist.toString();
		}
	} 
	
	/**
	 * Video counterpart of buildPlaylistAudio. It also collects the video codecs and resolution,
	 * and writes a fixed marker line before any chunk flagged with new codec info.
	 */
	private final void buildPlaylistVideo()
	{
		StringBuffer localPlaylist = new StringBuffer();
		
		localPlaylist.append(Base64.valueOf("", 117 + 118));
		
		String localCodecsAudio = null;
		String localCodecsVideo = null;
		String localResolution = null;

		try
		{
			int size = videoChunks.size();
			if (size > 0)
			{
				int listSize = size-playlistChunkCount;
				if (listSize < 0)
					listSize = 0;
				
				localPlaylist.setLength(0);

				// determine the playlist start index from the first index and the list size
				int listIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();

				LiveStreamPacketizerCupertinoChunk listChunk = videoChunks.get(new Integer(listIndex+listSize));

				localPlaylist.append(Base64.valueOf("", 13 * 31));
				localPlaylist.append(Base64.valueOf("", 31 + 71)+(cacheable ? Base64.valueOf("", 3 * 23) : Base64.valueOf("", 123 - 11))+"\n");
				localPlaylist.append(FileChunk.copyValueOf(412 / 76, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDurationTarget)+"\n");
				localPlaylist.append(Base64.valueOf("", 17 + 42)+listChunk.getChunkIndex()+"\n");
				
				String encUrl;
				String lastEncUrl = "";
				
				for(int i=listSize; i<size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(listIndex+i));

					if (localCodecsAudio == null)
						localCodecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (localCodecsVideo == null)
						localCodecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);							
					if (localResolution == null)
						localResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
					
					encUrl = chunk.getEncUrl();
					
					if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
					{
						String tempEnc = FileChunk.copyValueOf(31 * 23, "").replace("", FileChunk.copyValueOf(31 * 5, ""));

						String extraChar = "";
						if (encUrl.indexOf("") >= 0)
							extraChar="";

						tempEnc = tempEnc.replace(FileChunk.copyValueOf(57 * 51, ""), encUrl+extraChar+Base64.valueOf("", 22 - -64));
						localPlaylist.append(tempEnc+"\n");
						lastEncUrl = encUrl;
					}

					String songTitleStr = extendedPlaylist ? Base64.valueOf("", -10 - -32) : Base64.valueOf("", 41 * 35);

					if (chunk.isNewCodecInfo())
						localPlaylist.append(FileChunk.copyValueOf(23 * 25, ""));

					localPlaylist.append(FileChunk.copyValueOf(448 / 80, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					localPlaylist.append(songTitleStr.replace(FileChunk.copyValueOf(41 - 48, ""), "".replace(Base64.valueOf("", 582 / 105), chunk.getChunkIndex()+"")).replace(Base64.valueOf("", 416 / 68), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.valueOf("", 21 * 39)+e.toString());
			e.printStackTrace();
		}

		// Video and audio codec strings are joined with a separator when both exist; otherwise
		// whichever exists is used, or null when neither does.
		String localCodecs = null;
		
		// combine the video and audio codec strings
		if (localCodecsVideo != null && localCodecsAudio != null)
			localCodecs = localCodecsVideo+FileChunk.copyValueOf(43 * 7, "")+localCodecsAudio;
		else if (localCodecsVideo != null)
			localCodecs = localCodecsVideo;
		else if (localCodecsAudio != null)
			localCodecs = localCodecsAudio;

		// assign the built temp to the public facing interface
		synchronized(playlistLock)
		{
			codecsStr = localCodecs;
			resolutionStr = localResolution;
			playlistStr = localPlaylist.toString();
		}
	} 
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}

	/**
	 * Rolling bitrate over the last three chunks, in bits per second. For example, 100000, 120000
	 * and 110000 bytes over 10000 ms each give 330000*8*1000/30000 = 88000. A fourth chunk
	 * overwrites slot count % 3 after its old values are subtracted from the totals. It stays -1
	 * until the first chunk, and callers hold listLock.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int count = 0;
		long totalSize = 0;
		long totalDuration = 0;
		int[] sizes = new int[3];
		long[] durations = new long[3];
		
		public BitrateCalculator()
		{
		}
		
		public void addChunk(int size, long duration)
		{
			if (count >= sizes.length)
			{
				totalSize -= sizes[count % sizes.length];
				totalDuration -= durations[count % sizes.length];
			}
			
			totalSize += size;
			totalDuration += duration;
			
			sizes[count % sizes.length] = size;
			durations[count % sizes.length] = duration;
			
			bitrate = totalSize * 8 * 1000 / totalDuration;
			
			count++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
		
	}

	class FlushResults
	{
	}
	
	/**
	 * Adds the per-second cost of the header and footer ID3 frames to the video bitrate; for
	 * example, a 200-byte header with a 10000 ms target adds 200*8*1000/10000 = 160.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = -1;
		
		synchronized(listLock)
		{
			bitrate = this.videoBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (id3FooterFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
		
		return bitrate;
	}
	
	/**
	 * Audio-only counterpart of getCalculatedBitrate, using the audio calculator and the audio ID3
	 * frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = -1;
		
		synchronized(listLock)
		{
			bitrate = this.audioBitrate.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate += (id3HeaderAudioFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
				bitrate += (id3FooterAudioFrames.getSize() * 8L * 1000L) / chunkDurationTarget;
			}
		}
		
		return bitrate;
	}
	
	/**
	 * Returns the instance that startChunk serializes, so frames added to it appear in chunks
	 * started afterward and also raise getCalculatedBitrate.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudioFrames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudioFrames;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return this.chunkWriter;
	}

	/**
	 * The packet handler receives the writer only in applyPacketHandlerConfig, so a writer set
	 * here takes effect after the next init or internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Read once per data packet in addToChunk; setting null makes later data packets add no
	 * blocks.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
}
