/*
 * Turns a live stream's packets into Smooth Streaming audio and video fragments and keeps a
 * manifest for them. Packets go through internalHandlePacket to a SmoothStreamingPacketHandler.
 * For each track, the fragment methods build a pending fragment keyed by its start timecode:
 * start, media packets, end (which sets the duration), then header. The header moves the fragment
 * into its SmoothStreamingFragments store and rebuilds the manifest. Every step is also copied
 * into a per-track repeater list; both lists share one lock and sequence counter. Manifest parts
 * are swapped in under ismcXMLLock and read through synchronized getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Converts milliseconds into the timecode units used by the fragment stores. The default 24000
	 * ms manifest target becomes 24000 * 10000 = 240,000,000 units, and dividing by 10000 turns
	 * units back into milliseconds for logs and getPlaylistDuration.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	// 9 = video, 8 = audio
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * An entry lives from startFragment* until setFragment*Header removes it. A second start at
	 * the same timecode replaces the first entry, because put overwrites the key.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * The full manifest text. updateISMCXML replaces it only when at least one track has stored
	 * fragments, so after everything is cleared it keeps its last value.
	 */
	protected String xmlISMC = FileChunk.copyValueOf(504 / 139, "");
	protected String xmlSmoothStreamingMedia = "";

	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards every xml* field so readers see one whole rebuild. The same object is handed to
	 * dataTracks, so data-track changes and manifest swaps take the same lock.
	 */
	protected Object ismcXMLLock = new Object();
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	/**
	 * Written into the root manifest element on each rebuild.
	 */
	protected int readAheadSize = 2;

	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/**
	 * Durations in milliseconds. init copies the buffer and manifest values into both fragment
	 * stores once, so changing these fields later does not reach the stores.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;

	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;

	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;

	protected int smoothPlayReadyH264ClearSize = 5;
	
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment ids count up from 0 with each startFragment* call. Clearing a track does
	 * not reset them, so ids keep rising across resets.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	/**
	 * A value of 0 logs every stored fragment. Otherwise only ids up to this value are logged, so
	 * the default of 10 logs ids 0 through 10, which is eleven fragments.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;
	
	/**
	 * Shared by both repeater lists, repeaterSeq and the three PlayReady fields. This keeps a key
	 * change and repeater additions from interleaving.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts holders added to either list, so it rises by one for every audio or video repeater
	 * item.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";
	
	/**
	 * Both repeater lists get the same lock, so add-and-trim steps on the two tracks never
	 * overlap.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String streamName, String playlistName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// The base init runs first, so the getProperties lookups below read this packetizer's
		// settings. Each getPropertyInt passes the field's current value as the default, so an
		// absent property keeps the value set above.
		super.init(streamName, playlistName, appInstance, packetizerItem);

		contextStr = appInstance.getContextStr() + "" + streamName;

		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		readAheadSize = props.getPropertyInt(FileChunk.copyValueOf(45 + 11, ""), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.copyValueOf(1605 / 240, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.valueOf("", 41 * 13), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.copyValueOf(35 * 41, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.copyValueOf(41 * 31, ""), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(FileChunk.copyValueOf(109 - 33, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.valueOf("", -48 - -18), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.copyValueOf(2 + 2, ""), smoothRepeaterMinFragmentCount);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(FileChunk.copyValueOf(-65 - -31, ""), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.valueOf("", 664 / 210), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.valueOf("", -57 - 42), smoothFragmentMaximumAudioDuration);

		maxChunkLogCount = props.getPropertyInt(FileChunk.copyValueOf(59 + 123, ""), maxChunkLogCount);
		// The second lookup overrides the first when its property is present. The same holds for
		// packetSortTime just below.
		maxChunkLogCount = props.getPropertyInt(FileChunk.copyValueOf(37 * 7, ""), maxChunkLogCount);
		
		packetSortTime = props.getPropertyInt(Base64.valueOf("", 73 - 60), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.valueOf("", 50 - 61), packetSortTime);

		// These are plain int copies into the stores, so they must follow the property reads above
		// to pick up configured values.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.copyValueOf(4 + 63, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.valueOf("", 1607 / 250), smoothStreamingMediaMinorVersion);

		// Application-level properties are read after the packetizer ones, so when both are set
		// the application value wins.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.valueOf("", 822 / 198), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.valueOf("", -59 - -64), smoothStreamingMediaMinorVersion);
		// Key info comes from the stream's encryption settings, or an empty object when none is
		// found. The module hook may then fill it in, and only key info that reports itself
		// complete turns on encryption.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		if (!keyInfo.isComplete())
			keyInfo = null;
		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);
		
		// The packet handler is set up last, after every setting and any key info is in place.
		packetHandler.init(this);
	}


	/**
	 * Both encryptors are built from the same key info and swapped together under the repeater
	 * lock, so a reader of one field never sees a mix of old and new. Passing null removes both
	 * encryptors.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadKeyInfo;
			if (playReadKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadKeyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		// The log line is written outside the lock so logging never holds up repeater access.
		if (playReadKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.valueOf("", 754 / 129) + contextStr + FileChunk.copyValueOf(1015 / 175, "") + PlayReadyUtils.algorithmIdToString(playReadKeyInfo.getAlgorithmId()) + Base64.valueOf("", 155 / 45) + playReadKeyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Replaces the packet handler so none of its earlier state carries over. Clearing both tracks
	 * then drops pending and stored fragments, rebuilds the manifest and emits a reset holder for
	 * each track.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(490 / 96, "") + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		long nowMs = System.currentTimeMillis();
		// The activity time is recorded before the packet is handled, so a slow handler does not
		// delay it.
		touch(nowMs);
		packetHandler.handlePacket(nowMs, stream, amfPacket);
	}
	
	public long getRepeaterAudioLastSeqence()
	{
		long seq = repeaterListAudio.getRepeaterLastSeqence();
		return seq;
	}
	
	/**
	 * Fills the caller's list from the audio repeater list, passing lastSeq through unchanged.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, lastSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		long seq = repeaterListVideo.getRepeaterLastSeqence();
		return seq;
	}
	
	/**
	 * Returns the shared counter read under the repeater lock, so it matches the lists at the
	 * moment of the read.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (reapeaterItemsLock)
		{
			seq = repeaterSeq;
		}
		return seq;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long lastSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, lastSeq);
	}
	
	// Repeater types: 1 = start, 2 = data, 3 = header, 4 = end, 5 = reset
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean trimFlag)
	{
		// The add, the counter increment and the optional trim happen as one step under the shared
		// lock. Only end holders pass trimFlag true, so the list is trimmed once per finished
		// fragment, relative to getTrimTimecode.
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trimFlag)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getTrimTimecode());
		}
	}

	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeaterHolder, boolean trimFlag)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			if (trimFlag)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getTrimTimecode());
		}
	}
	
	/**
	 * The fragment's payload is the header data first, then each frame's packet pieces in arrival
	 * order. The stop timecode is start plus the duration endFragment* set. After the fragment is
	 * added, the store is trimmed at lastRemoveTimecode and the manifest is rebuilt, so every
	 * completed fragment triggers a rebuild.
	 */
	private final void storeFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long lastRemoveTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);

		fragment.setDuration(pendingFragment.duration);

		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		for (SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());

		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(lastRemoveTimecode);

		updateISMCXML();
	}

	/**
	 * The manifest is rebuilt with no audio, leaving any video section in place. A reset holder
	 * (repeater type 5) is then queued without trimming.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);

		addAudioRepeaterHolder(repeaterHolder, false);
	}
	

	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;

		// The start timecode is boxed into the map key, so later calls must pass exactly the same
		// start time to find this fragment.
		pendingAudioFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);

		addAudioRepeaterHolder(repeaterHolder, false);
	}

	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		// A null packet is ignored. A start time with no pending fragment logs a warning and drops
		// the packet without adding a repeater holder.
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);

				addAudioRepeaterHolder(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 299 / 71) + this.getContextStr() + Base64.valueOf("", 27 * 51) + startTime);
		}
	}

	/**
	 * Returns the earlier of the two tracks' latest start timecodes, counting only positive
	 * values. If audio's latest start is 5,000,000 and video's is 4,800,000, the result is
	 * 4,800,000. A track whose latest start is 0 or negative counts as absent, and when both are
	 * absent the result is -1.
	 */
	private final long getTrimTimecode()
	{
		long lastAudioStartTc = audioFragments.getLastStartTimecode();
		long lastVideoStartTc = videoFragments.getLastStartTimecode();

		long trimTC = -1;
		if (lastAudioStartTc > 0 && lastVideoStartTc > 0)
			trimTC = Math.min(lastAudioStartTc, lastVideoStartTc);
		else if (lastAudioStartTc > 0)
			trimTC = lastAudioStartTc;
		else if (lastVideoStartTc > 0)
			trimTC = lastVideoStartTc;
		
		return trimTC;
	}
	
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		// remove, not get, so a second header for the same start time finds nothing and is
		// ignored. The duration used for storing is whatever endFragmentAudio set before this
		// call.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfo;
			storeFragment(audioFragments, pendingFragment, fragmentHeader, getTrimTimecode());
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfo);
			
			addAudioRepeaterHolder(repeaterHolder, false);

			// The logged duration is divided by 10000, which turns timecode units into
			// milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.valueOf("", 35 * 33) + this.getContextStr() + FileChunk.copyValueOf(47 * 27, "") + pendingFragment.fragmentId + Base64.valueOf("", 4 + 100) + pendingFragment.frames.size() + FileChunk.copyValueOf(289 / 60, "") + (pendingFragment.duration / 10000));
		}
	}
	/**
	 * Sums the gaps between consecutive frame timecodes, then adds the gap from the last frame to
	 * timecode. A negative gap is replaced by the last non-negative one. For frames 0, 400, 800,
	 * 300 and timecode 1200, the gaps are 400, 400 and -500, which becomes 400, giving 1200. The
	 * final gap is 900, for a total of 2100. No frames gives 0. With one frame and an earlier
	 * timecode, the result is also 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long timecode)
	{
		long duration = 0;

		long lastFrameTimecode = -1;
		long lastDuration = 0;
		for (SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
		{
			long frameTimecode = mediaPacket.getTimecode();
			
			if (lastFrameTimecode >= 0)
			{
				long frameDuration = frameTimecode - lastFrameTimecode;
				if (frameDuration < 0)
					frameDuration = lastDuration;
				else
					lastDuration = frameDuration;
				duration += frameDuration;
			}
			lastFrameTimecode = frameTimecode;
		}
		
		if (lastFrameTimecode >= 0)
		{
			long frameDuration = timecode - lastFrameTimecode;
			if (frameDuration < 0)
				frameDuration = lastDuration;
			duration += frameDuration;
		}
		
		return duration;
	}

	public void endFragmentAudio(long startTime, long endTime)
	{
		// Uses get, not remove, so the pending fragment stays in the map for
		// setFragmentAudioHeader to find.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			// A negative span, such as when endTime is earlier than startTime, falls back to
			// summing frame gaps.
			pendingFragment.duration = endTime - startTime;
			
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(endTime);

			addAudioRepeaterHolder(repeaterHolder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.copyValueOf(76 - 11, "") + this.getContextStr() + Base64.valueOf("", 59 * 3) + startTime);
		}
	}
	/**
	 * Mirrors clearFragmentAudio for the video track. The audio section of the rebuilt manifest is
	 * left untouched.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);

		addVideoRepeaterHolder(repeaterHolder, false);
	}
	
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;

		// The key must match the startTime later passed to the add, end and header calls for
		// video.
		pendingVideoFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);

		addVideoRepeaterHolder(repeaterHolder, false);
	}

	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		// Same lookup rule as the audio path: an unknown start time is logged and the packet
		// dropped.
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);

				addVideoRepeaterHolder(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 45 + 43) + this.getContextStr() + Base64.valueOf("", 423 / 91) + startTime);
		}
	}


	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		// Removing here ends the pending fragment's life. It stores the fragment using the
		// duration endFragmentVideo set.
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfo;
			
			storeFragment(videoFragments, pendingFragment, fragmentHeader, getTrimTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfo);
			
			addVideoRepeaterHolder(repeaterHolder, false);

			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.copyValueOf(38 + 122, "") + this.getContextStr() + Base64.valueOf("", 24 - -13) + pendingFragment.fragmentId + Base64.valueOf("", 37 * 15) + pendingFragment.frames.size() + Base64.valueOf("", 783 / 203) + (pendingFragment.duration / 10000));
		}
	}

	public void endFragmentVideo(long startTime, long endTime)
	{
		// Kept in the pending map so the header call can still find it. Only this end holder trims
		// the video repeater list.
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(endTime);

			addVideoRepeaterHolder(repeaterHolder, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.valueOf("", 35 * 5) + this.getContextStr() + FileChunk.copyValueOf(19 * 15, "") + startTime);
		}
	}

	/**
	 * Builds every part in locals, then swaps them into the fields under ismcXMLLock so readers
	 * never see a half-built manifest. The locals share the fields' names, so the fields are
	 * written through this. Any exception is logged and swallowed, leaving the previous manifest
	 * in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String xmlIsmc = "";

			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideoSB = new StringBuffer();

			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudioSB = new StringBuffer();

			StringBuffer xmlDataSB = new StringBuffer();
			StringBuffer xmlProtectionSB = new StringBuffer();
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataTrackCount = dataTracks.getDataTrackCount();

			if (videoFragmentCount > 0 || audioFragmentCount > 0)
			{
				// Each call returns null when that track has nothing usable. Index 0 is read as
				// the start, index 1 as the stop, and index 2 can only raise the target window.
				long audioTimeInfo[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long videoTimeInfo[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// With the default 24000 ms, the window is 240,000,000 units unless a track
				// reports a larger value at index 2.
				long targetDuration = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
				if (audioTimeInfo != null)
					targetDuration = Math.max(targetDuration, audioTimeInfo[2]);
				if (videoTimeInfo != null)
					targetDuration = Math.max(targetDuration, videoTimeInfo[2]);

				long startTC = -1;
				long stopTC = -1;

				// With both tracks, the window is taken from their overlap: the later start to the
				// earlier stop. Take audio 0 to 300M, video 10M to 290M and a 240M target. The
				// overlap is 10M to 290M, 280M long, so the window ends at 290M and starts at 50M.
				// A shorter positive overlap starts at the overlap start but is capped at the
				// later stop. With no overlap, the window ends at the later stop.
				if (audioTimeInfo != null && videoTimeInfo != null)
				{
					long combinedStartTC = Math.max(audioTimeInfo[0], videoTimeInfo[0]);
					long combinedStopTC = Math.min(audioTimeInfo[1], videoTimeInfo[1]);

					long combinedDuration = combinedStopTC - combinedStartTC;

					if (combinedDuration >= targetDuration)
					{
						stopTC = combinedStopTC;
						startTC = stopTC - targetDuration;
						// Every branch clamps the start at 0 and moves the stop to keep the full
						// target width.
						if (startTC < 0)
						{
							startTC = 0;
							stopTC = startTC + targetDuration;
						}
					}
					else if (combinedDuration > 0)
					{
						startTC = combinedStartTC;
						stopTC = startTC + targetDuration;
						long maxStopTC = Math.max(audioTimeInfo[1], videoTimeInfo[1]);
						if (stopTC > maxStopTC)
						{
							stopTC = maxStopTC;
							startTC = stopTC - targetDuration;
							if (startTC < 0)
							{
								startTC = 0;
								stopTC = startTC + targetDuration;
							}
						}
					}
					else
					{
						stopTC = Math.max(audioTimeInfo[1], videoTimeInfo[1]);
						startTC = stopTC - targetDuration;
						if (startTC < 0)
						{
							startTC = 0;
							stopTC = startTC + targetDuration;
						}
					}
				}
				else if (audioTimeInfo != null)
				{
					stopTC = audioTimeInfo[1];
					startTC = stopTC - targetDuration;
					if (startTC < 0)
					{
						startTC = 0;
						stopTC = startTC + targetDuration;
					}
				}
				else if (videoTimeInfo != null)
				{
					stopTC = videoTimeInfo[1];
					startTC = stopTC - targetDuration;
					if (startTC < 0)
					{
						startTC = 0;
						stopTC = startTC + targetDuration;
					}
				}

				// The root element carries the major and minor versions and readAheadSize.
				String xmlSmoothStreamingMedia1 = Base64.valueOf("", 16 - 60) + smoothStreamingMediaMajorVersion + Base64.valueOf("", -45 - 29) + smoothStreamingMediaMinorVersion + FileChunk.copyValueOf(118 - 83, "") + readAheadSize + Base64.valueOf("", -29 - 49) + "\n";

				if (audioFragmentCount > 0)
				{
					// The store's lock is held while media info and timecodes are read, so both
					// come from the same moment.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
						
						xmlStreamIndexAudio = Base64.valueOf("", -15 - -59);
						String waveFormatSB = "";
						// The wave-format data is hex-encoded and added only when present.
						if (mediaInfo.getAudioWaveFormatEx() != null)
							waveFormatSB = FileChunk.copyValueOf(12 - -56, "") + BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx()) + "";

						String fourCC = mediaInfo.getAudioFourCC();
						
						xmlQualityLevelAudio = Base64.valueOf("", 813 / 132) + fourCC + FileChunk.copyValueOf(465 / 74, "") + mediaInfo.getAudioSamplingRate() + Base64.valueOf("", 60 + 53) + mediaInfo.getAudioChannels() + FileChunk.copyValueOf(37 * 43, "") + mediaInfo.getAudioBitsPerSample() + FileChunk.copyValueOf(-33 - -34, "") + mediaInfo.getAudioPacketSize() + FileChunk.copyValueOf(62 - -54, "") + mediaInfo.getAudioTag() + "" + waveFormatSB + Base64.valueOf("", 41 * 57) + "\n";

						List<long[]>timecodeList = audioFragments.getTimeInfo(startTC, stopTC, smoothManifestMinFragmentCount);
						int timeInfoCnt = 0;
						Iterator<long[]> iter = timecodeList.iterator();
						while(iter.hasNext())
						{
							long[] timcodeRange = iter.next();
							
							timeInfoCnt++;
							// only the last sample carries its duration
							String tInfoD = "";
							// Comparing the running count with the list size picks out the final
							// range. An empty list writes no sample lines.
							if (timeInfoCnt == timecodeList.size())
								tInfoD = FileChunk.copyValueOf(55 * 37, "") + (timcodeRange[1] - timcodeRange[0]) + "";
							
							xmlSamplesAudioSB.append(FileChunk.copyValueOf(55 * 57, "") + timcodeRange[0] + "" + tInfoD + Base64.valueOf("", 35 - -2) + "\n");
						}
					}
				}

				if (videoFragmentCount > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
						
						xmlStreamIndexVideo = FileChunk.copyValueOf(1117 / 233, "") + mediaInfo.getVideoWidth() + FileChunk.copyValueOf(45 * 21, "") + mediaInfo.getVideoHeight() + Base64.valueOf("", 13 * 63) + mediaInfo.getDisplayWidth() + Base64.valueOf("", 835 / 166) + mediaInfo.getDisplayHeight() + FileChunk.copyValueOf(241 / 63, "") + Base64.valueOf("", 2 + 82) + FileChunk.copyValueOf(4 - -60, "") + FileChunk.copyValueOf(50 - -56, "") + Base64.valueOf("", 63 + 64) + "\n";
	
						String codecPrivateDataSB = "";
						// The codec private data is hex-encoded and added only when present.
						if (mediaInfo.getVideoCodecPrivateData() != null)
							codecPrivateDataSB = FileChunk.copyValueOf(694 / 138, "") + BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData()) + "";
	
						xmlQualityLevelVideo = Base64.valueOf("", 55 * 19) + mediaInfo.getVideoFourCC() + FileChunk.copyValueOf(84 - 2, "") + mediaInfo.getVideoWidth() + FileChunk.copyValueOf(72 - 71, "") + mediaInfo.getVideoHeight() + "" + codecPrivateDataSB + FileChunk.copyValueOf(5 * 63, "") + "\n"; 

						// Uses the same startTC and stopTC window as audio, so both tracks
						// describe the same time span.
						List<long[]>timecodeList = videoFragments.getTimeInfo(startTC, stopTC, smoothManifestMinFragmentCount);
						int timeInfoCnt = 0;
						Iterator<long[]> iter = timecodeList.iterator();
						while(iter.hasNext())
						{
							long[] timcodeRange = iter.next();
							
							timeInfoCnt++;
							// only the last sample carries its duration
							String tInfoD = "";
							if (timeInfoCnt == timecodeList.size())
								tInfoD = FileChunk.copyValueOf(73 + 42, "") + (timcodeRange[1] - timcodeRange[0]) + "";
							
							xmlSamplesVideoSB.append(FileChunk.copyValueOf(53 * 51, "") + timcodeRange[0] + "" + tInfoD + FileChunk.copyValueOf(39 * 51, "") + "\n");
						}
					}
				}


				// The data-track text is formatted into its own buffer and is attached to the
				// manifest only when tracks exist.
				if(dataTrackCount>0)
				{
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(xmlDataSB, dataTracks);
				}
				// A protection section is written only while key info is set. When the key info
				// has no header bytes, the Base64 header is left empty.
				if (playReadyKeyInfo != null)
				{
					String contentKeyB64 = "";
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if (headerBytes != null)
						contentKeyB64 = Base64.encodeBytes(headerBytes, 8);
					xmlProtectionSB.append(FileChunk.copyValueOf(21 * 61, ""));
					xmlProtectionSB.append(FileChunk.copyValueOf(35 * 47, "") + contentKeyB64 + Base64.valueOf("", 37 * 11) + "\n");
					xmlProtectionSB.append(FileChunk.copyValueOf(-45 - -44, ""));
				}

				StringBuffer xmlSB = new StringBuffer();
				// The pieces are assembled in this order: root, audio, video, data, protection and
				// closing. Every field is published inside the same block.
				synchronized (ismcXMLLock)
				{
					xmlSB.append(FileChunk.copyValueOf(18 - -42, ""));
					xmlSB.append(xmlSmoothStreamingMedia1);
					xmlSmoothStreamingMedia = xmlSmoothStreamingMedia1.toString();
					xmlIsAudio = (audioFragmentCount>0);
					if (xmlIsAudio)
					{
						xmlSB.append(xmlStreamIndexAudio);
						xmlSB.append(xmlQualityLevelAudio);
						xmlSB.append(xmlSamplesAudioSB);
						xmlSB.append(Base64.valueOf("", 53 - 36));
					}
					xmlIsVideo = (videoFragmentCount>0);
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream index with one substring
						// removed, while the xmlStreamIndexVideo field below keeps the unmodified
						// text.
						xmlSB.append(xmlStreamIndexVideo.toString().replace(FileChunk.copyValueOf(-5 - -4, ""), ""));
						xmlSB.append(xmlQualityLevelVideo);
						xmlSB.append(xmlSamplesVideoSB);
						xmlSB.append(Base64.valueOf("", -36 - -2));
					}
					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideoSB.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudioSB.toString();
					xmlIsData = (dataTrackCount>0);
					if(xmlIsData)
						xmlSB.append(xmlDataSB);
					this.xmlData = xmlDataSB.toString();
					xmlIsProtection = (xmlProtectionSB.length() > 0);
					if (xmlIsProtection)
						xmlSB.append(xmlProtectionSB);
					this.xmlProtection = xmlProtectionSB.toString();
					xmlSB.append(FileChunk.copyValueOf(-17 - 30, ""));
					xmlISMC = xmlSB.toString();
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.copyValueOf(-4 - -32, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 until the video store has media info, and reads it under the store's lock.
	 */
	public int getVideoBitrate()
	{
		int bitRate = 0;
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				bitRate = mediaInfo.getVideoBitrate();
		}
		return bitRate;
	}

	/**
	 * Returns 0 until the audio store has media info.
	 */
	public int getAudioBitrate()
	{
		int bitRate = 0;
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				bitRate = mediaInfo.getAudioBitrate();
		}
		return bitRate;
	}
	
	/**
	 * The lookup, including how a closest fragment is picked, is done by the audio fragment store.
	 */
	public RTPPacketFragmentList getAudioPacket(long timecode, boolean returnClosestFragment)
	{
		return audioFragments.getFragmentBytes(timecode, returnClosestFragment);
	}

	public RTPPacketFragmentList getVideoPacket(long timecode, boolean returnClosestFragment)
	{
		// Passes 0 as maxAttempts.
		return getVideoPacket(timecode, returnClosestFragment, 0);
	}

	public RTPPacketFragmentList getVideoPacket(long timecode, boolean returnClosestFragment, int maxAttempts)
	{
		return videoFragments.getFragmentBytes(timecode, returnClosestFragment, maxAttempts);
	}


	/**
	 * This and the getters below read under ismcXMLLock, so each value comes from one completed
	 * rebuild.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlSmoothStreamingMedia;
		}
		return val;
	}

	public boolean isXMLIsVideo()
	{
		boolean val = false;
		synchronized (ismcXMLLock)
		{
			val = xmlIsVideo;
		}
		return val;
	}

	public String getXMLStreamIndexVideo()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlStreamIndexVideo;
		}
		return val;
	}

	public String getXMLQualityLevelVideo()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlQualityLevelVideo;
		}
		return val;
	}

	public String getXMLSamplesVideo()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlSamplesVideo;
		}
		return val;
	}

	public boolean isXMLIsAudio()
	{
		boolean val = false;
		synchronized (ismcXMLLock)
		{
			val = xmlIsAudio;
		}
		return val;
	}

	public boolean isXMLIsData()
	{
		boolean val = false;
		synchronized (ismcXMLLock)
		{
			val = xmlIsData;
		}
		return val;
	}

	public boolean isXMLIsProtection()
	{
		boolean val = false;
		synchronized (ismcXMLLock)
		{
			val = xmlIsProtection;
		}
		return val;
	}


	public String getXMLStreamIndexAudio()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlStreamIndexAudio;
		}
		return val;
	}

	public String getXMLQualityLevelAudio()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlQualityLevelAudio;
		}
		return val;
	}

	public String getXMLSamplesAudio()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlSamplesAudio;
		}
		return val;
	}
	
	public String getXMLData()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlData;
		}
		return val;
	}
	
	public String getXMLProtection()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlProtection;
		}
		return val;
	}

	public String getXMLISMC()
	{
		String val = "";
		synchronized (ismcXMLLock)
		{
			val = xmlISMC;
		}
		return val;
	}

	/**
	 * Takes the longer of the two stores' durations and divides by 10000 to give milliseconds.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration())/10000;
	}

	/**
	 * 0 means no minimum is required. Otherwise the check passes only once the stored duration
	 * reaches the request: with 20000 requested and 18000 available it returns false.
	 */
	public boolean testPlaylistDuration(long duration)
	{
		long streamDuration = getPlaylistDuration();
		
		return (duration == 0 || streamDuration >= duration);
	}
	
	/**
	 * The returned tracks share ismcXMLLock with the manifest fields.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
}
