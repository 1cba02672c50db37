/*
 * Records a live stream into chunked DVR storage. Packets pass through a DvrPacketHandler that has
 * this recorder as its chunk writer, and audio, video and data packets are grouped into one
 * pending holder per track for each chunk. startChunk creates any missing holders and addToChunk
 * fills them. endChunk measures each track's duration, corrects doubtful values, hands the holders
 * to the DVR manager while recording, and then clears them. Settings are read from properties in
 * init, copied into the handler, and copied again when a stream reset rebuilds the handler. Every
 * call on the DVR manager is made under the inherited lock.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	private static boolean debugLogging = false;

	/**
	 * Cap on the per-chunk info lines that endChunk writes; zero removes the cap.
	 */
	private int maxChunkLogs = 10;

	/**
	 * Defaults that init may override from properties; configurePacketHandler passes most of them
	 * to the handler, while maxChunkDuration, maxSyncDrift and maxChunkLogs are used only in
	 * endChunk.
	 */
	private int chunkDurationMinimum = 500;	
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkDuration = 60000;
	private int maxSyncDrift = 500;
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int packetSortTime = 0;
	
	/**
	 * Replaced by a new instance on each stream reset, so any state it keeps is dropped then.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	private int chunkLogCount = 0;
	/**
	 * Handed to the packet handler as its chunk writer; since it is this recorder, the
	 * IDvrPacketWriter methods of this class are the ones the handler writes chunks through.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Holders for the chunk being built, one per track. They are null between endChunk and the
	 * next startChunk, and addToChunk relies on them being non-null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes endChunk log codec details once per recorder instance; a stream reset does not set it
	 * back.
	 */
	private boolean needsCodecLog = true;
	/**
	 * Checked before each packet and metadata call; while it is not valid, those calls return
	 * without doing anything.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private boolean chunkBreakOnPts = true;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(String name, String path, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		super.init(name, path, appInstance, recorderItem);
		
		// Each setting is read with its current field value passed as the default.
		WMSProperties props = getProperties();
		appInstance.getProperties();
		
		maxChunkLogs = props.getPropertyInt(Base64.valueOf("", -25 - -21), maxChunkLogs);
		packetSortTime = props.getPropertyInt(Base64.valueOf("", 29 - 3), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(Base64.valueOf("", 43 - 44), chunkDurationMinimum);
		chunkTargetDuration = props.getPropertyInt(Base64.valueOf("", 345 / 68), chunkTargetDuration);

		waitForCodecTime = props.getPropertyInt(Base64.valueOf("", 31 * 37), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.copyValueOf(53 - 8, ""), maxSaveHolderSize);
		maxChunkDuration = props.getPropertyInt(Base64.valueOf("", 376 / 77), maxChunkDuration);
		maxSyncDrift = props.getPropertyInt(Base64.valueOf("", 6 - 33), maxSyncDrift);

		// The canRecord flags are inherited fields; they are read before configurePacketHandler so
		// the handler receives the configured capabilities.
		canRecordAudio = props.getPropertyBoolean(FileChunk.copyValueOf(47 - 61, ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.valueOf("", 3 + 60), canRecordVideo);
		canRecordData = props.getPropertyBoolean(Base64.valueOf("", 2 + 29), canRecordData);
		// With both audio and video turned off, an error is logged, but init still goes on to
		// configure the handler.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.valueOf("", -50 - 28), getContextStr()));
		
		debugRawPackets = props.getPropertyBoolean(Base64.valueOf("", 57 - 31), debugRawPackets);
		debugRawPacketLimit = props.getPropertyInt(FileChunk.copyValueOf(1161 / 166, ""), debugRawPacketLimit);
		
		// chunkBreakOnPts is read from two property keys in turn, each using the previous result
		// as its default.
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.copyValueOf(59 * 7, ""), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.copyValueOf(31 * 27, ""), chunkBreakOnPts);
		audioGroupCount = props.getPropertyInt(FileChunk.copyValueOf(43 - 44, ""), audioGroupCount);
		
		// Must come after all property reads, because configurePacketHandler copies the fields as
		// they stand at this point.
		configurePacketHandler();
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// The sort-time line is logged only when packetSortTime is positive.
		if (packetSortTime > 0)
			logger.info(Base64.valueOf("", 45 * 9) + getContextStr() + Base64.valueOf("", -13 - -33) + packetSortTime + Base64.valueOf("", 53 * 37));
		logger.info(FileChunk.copyValueOf(19 * 13, "") + getContextStr() + FileChunk.copyValueOf(34 - 14, "") + chunkTargetDuration + Base64.valueOf("", 31 * 5));
		logger.info(FileChunk.copyValueOf(127 - 23, "") + getContextStr() + Base64.valueOf("", 50 - 23) + waitForCodecTime + FileChunk.copyValueOf(53 * 27, ""));
		logger.info(FileChunk.copyValueOf(-19 - -6, "") + getContextStr() + Base64.valueOf("", 56 - -39) + canRecordAudio());
		logger.info(FileChunk.copyValueOf(55 * 63, "") + getContextStr() + FileChunk.copyValueOf(40 - 34, "") + canRecordVideo());
	}

	/**
	 * Pushes the chunk writer and current settings into packetHandler. It is called from init and
	 * again after a reset builds a fresh handler, so a setting that is not copied here is lost on
	 * reset.
	 */
	private final void configurePacketHandler()
	{
		this.packetHandler.setChunkWriter(chunkWriter);
		this.packetHandler.setAudioGroupCount(audioGroupCount);
		this.packetHandler.setWaitForCodecTime(waitForCodecTime);
		this.packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		this.packetHandler.setChunkTargetDuration(chunkTargetDuration);
		this.packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		this.packetHandler.setPacketSortTime(packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		this.packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		this.packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
	}
	
	/**
	 * Starts the handler on the given stream, then calls startStream with the inherited stream
	 * field rather than the argument.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(115 - 81, "") + stream.getContextStr() + "");
		this.packetHandler.startStream(stream);
		
		startStream(super.stream);
	}

	/**
	 * Discards the old handler and builds a new one from the same fields, then resets the DVR
	 * manager; the new handler is not started on a stream here.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 484 / 93) + stream.getContextStr() + "");
		this.packetHandler = new DvrPacketHandler();
		configurePacketHandler();
		resetStream();
	}

	public void resetStream()
	{
		// Does nothing when no DVR manager is attached.
		synchronized(lock)
		{
			if( dvrManager != null)
				dvrManager.resetStream();
		}
	}

	/**
	 * Drops the packet while the license is not valid; otherwise records the activity time via
	 * touch before the handler gets the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder==null || !licenseHolder.isValid())
			return;
		
		long cts = System.currentTimeMillis();
		touch(cts);
		this.packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Stores stream metadata with its timecode directly in the DVR manager instead of in a chunk,
	 * after the same license check and touch as packets.
	 */
	public void sendOnMetadata(long tc, AMFPacket metadata)
	{
		if (licenseHolder==null || !licenseHolder.isValid())
			return;
		
		long cts = System.currentTimeMillis();
		touch(cts);
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 56 + 20) + tc + FileChunk.copyValueOf(-36 - -11, "") + metadata);
		// A null metadata packet is ignored only after touch, so it still counts as activity.
		if (metadata == null)
			return;

    	synchronized (this.lock)
		{
			if( dvrManager != null )
			{
				// Metadata can start recording: if not yet recording and set to start on startup,
				// recording begins before the metadata is stored, so the metadata is kept.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				dvrManager.storeOnMetadata(tc, metadata);
			}
		}
	}

	/**
	 * Creates each missing pending holder with the current wall clock as its real timecode.
	 * Existing holders are kept, so a second call before endChunk changes neither their packets
	 * nor their codec. Audio and video start timecodes are filled later by addToChunk, while data
	 * gets packetTimecode here.
	 */
	public void startChunk(int chunkDuration, int videoCodecId, int audioCodecId, long packetTimecode)
	{
		long cts = System.currentTimeMillis();
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 39 * 57) + packetTimecode + Base64.valueOf("", 41 * 33) + super.recordingStreamName + Base64.valueOf("", 283 / 53) + chunkDuration + Base64.valueOf("", 521 / 114) + videoCodecId + FileChunk.copyValueOf(692 / 119, "") + audioCodecId);
		
		// Types 8, 9 and 18 mark the audio, video and data holders, and addToChunk dispatches on
		// the same values.
		if( this.pendingAudioPackets == null)
		{	
			this.pendingAudioPackets = new DvrPacketHolder();
			this.pendingAudioPackets.setRealTimecode(cts);
			this.pendingAudioPackets.setType(8);
			this.pendingAudioPackets.setCodec(audioCodecId);
		}

		if( this.pendingVideoPackets == null)
		{
			this.pendingVideoPackets = new DvrPacketHolder();
			this.pendingVideoPackets.setRealTimecode(cts);
			this.pendingVideoPackets.setType(9);
			this.pendingVideoPackets.setCodec(videoCodecId);
		}
		
		if( this.pendingDataPackets == null)
		{
			this.pendingDataPackets = new DvrPacketHolder();
			this.pendingDataPackets.setRealTimecode(cts);
			this.pendingDataPackets.setType(18);
			this.pendingDataPackets.setPacketTimecode(packetTimecode);
		}
		
	}
	
	/**
	 * Writes one info line per track from the codec id and codec info, then any warnings. A null
	 * holder leaves its codec at -1, and that track is reported as absent.
	 */
	private final void logCodecInfo(DvrPacketHolder apktHolder, DvrPacketHolder vpktHolder) 
	{
		int audioCodec = -1;
		MediaCodecInfoAudio aci = null;
		
		int videoCodec = -1;
		MediaCodecInfoVideo vci = null;
		
		if (apktHolder != null)
		{
			audioCodec = apktHolder.getCodec();
			aci = (MediaCodecInfoAudio) apktHolder.getCodecInfo();
		}
		
		if (vpktHolder != null)
		{
			videoCodec = vpktHolder.getCodec();
			vci = (MediaCodecInfoVideo) vpktHolder.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String prefix = Base64.valueOf("", 40 + 100) + getContextStr() + "";
		String sVideoCodec = "";
		String sVideoInfo = vci == null ? "" : Base64.valueOf("", 13 * 55) + vci.toString();
		String sAudioCodec = "";
		String sAudioInfo = aci == null ? "" : FileChunk.copyValueOf(1122 / 165, "") + aci.toString();

		if (videoCodec == -1)
		{
			sVideoCodec = prefix + Base64.valueOf("", 60 + 16);
			sVideoInfo = "";
		}
		else
		{
			String vcname = null;
			// Codec 7 with known info is named from its profile and level; other ids are logged by
			// number.
			if (videoCodec == 7 && vci != null)
				vcname = FileChunk.copyValueOf(-4 + 58, "") + vci.getVideoProfile() + "" + vci.getVideoLevel();

			sVideoCodec = prefix + ""  + (vcname == null ? Base64.valueOf("", 13 + 77) + videoCodec : vcname) +  "";
		}

		if (audioCodec == -1)
		{
			sAudioCodec = prefix + FileChunk.copyValueOf(19 - -13, "");
			sAudioInfo = "";
		}
		else
		{
			String acname = null;
			// Audio codecs 10 and 2 are named with the audio object type when codec info is
			// present; otherwise the number is logged.
			if (aci != null)
			{
				if (audioCodec == 10)
					acname = Base64.valueOf("", 405 / 98) + aci.getAudioObjectType();
				else if (audioCodec == 2)
					acname = FileChunk.copyValueOf(7 * 63, "") + aci.getAudioObjectType();
				
			}
			sAudioCodec = prefix + "" + (acname == null ? FileChunk.copyValueOf(450 / 66, "") + audioCodec : acname) +  "";
		}
		
    	if (videoCodec == 7)
    		logger.info(sVideoCodec + Base64.valueOf("", 204 / 38) + sVideoInfo);
		else
			logger.info(sVideoCodec);
    	
    	if (audioCodec == 10)
    		logger.info(sAudioCodec + Base64.valueOf("", -57 - -41) + sAudioInfo);
    	else if (audioCodec == 2)
    		logger.info(sAudioCodec + FileChunk.copyValueOf(99 - 31, "") + sAudioInfo);
		else
			logger.info(sAudioCodec);
    	    	
		// Warns on codec 10 with more than 2 channels or a sample rate above 48000, and on codec 7
		// whose profile is not 66 or whose level is above 30; other non-absent ids get their own
		// warnings below.
		if (audioCodec == 10 && aci != null && (aci.getAudioChannels() > 2 || aci.getAudioSampleFrequency() > 48000))
    		logger.warn(sAudioCodec + FileChunk.copyValueOf(52 - 43, "") + sAudioInfo);
		
		if (videoCodec == 7 && vci != null && (vci.getVideoProfile() != 66 || vci.getVideoLevel() > 30))
    		logger.warn(sVideoCodec + FileChunk.copyValueOf(34 - -22, "") + sVideoInfo);
		
		if (videoCodec != -1 && videoCodec != 7)
    		logger.warn(sVideoCodec + Base64.valueOf("", 61 * 11) + sVideoInfo);
		
		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
    		logger.warn(sAudioCodec + FileChunk.copyValueOf(718 / 127, "") + sAudioInfo);
		
		// At most one missing-track warning is written; audio is checked first, so a chunk with
		// neither track warns only about audio.
		if (audioCodec == -1)
    		logger.warn(sAudioCodec + Base64.valueOf("", -44 - -27));
		else if (videoCodec == -1)
    		logger.warn(sVideoCodec + FileChunk.copyValueOf(33 * 19, ""));
	}
	
	public void endChunk(long videoTimecode, long defaultTimecode)
	{
		// Codec details come from the first chunk's holders, so this runs before they are cleared
		// below.
		if (needsCodecLog)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			needsCodecLog = false;
		}

		// end timecode of the pending audio
		long audioTimecode = computeEndTimecode(defaultTimecode, this.pendingAudioPackets);
					
		// The lock covers storing the chunk and clearing the pending holders, so both happen as
		// one step.
		synchronized(lock)
		{
			DvrPacketHolder apktHolder = null;
			int audioDuration = -1;
			
			DvrPacketHolder vpktHolder = null;
			int videoDuration = -1;

			DvrPacketHolder dpktHolder = null;
			int dataDuration = -1;

			// A track counts only when its holder exists and has at least one packet; other tracks
			// reach the manager as a null holder with duration -1.
			boolean hasVideo = this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = this.pendingDataPackets != null && this.pendingDataPackets.getPacketCount() > 0;
			
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					vpktHolder = this.pendingVideoPackets;
					// Duration is the end timecode minus the start, e.g. 12000 minus 10000 gives
					// 2000. It is recomputed from the packets when not positive, above
					// maxChunkDuration, or when audio is present and its end is negative or
					// differs by more than maxSyncDrift; e.g. an audio end of 12700 against 12000
					// drifts 700, over the default 500.
					videoDuration = (int)(videoTimecode - this.pendingVideoPackets.getPacketTimecode());
					boolean recheckDuration = false;
					if (videoTimecode < 0 || videoDuration <= 0)
						recheckDuration = true;
					else if (videoDuration > maxChunkDuration)
						recheckDuration = true;
					else if (hasAudio && audioTimecode < 0)
						recheckDuration = true;
					else if (hasAudio && Math.abs(audioTimecode - videoTimecode) > this.maxSyncDrift)
						recheckDuration = true;
					
					if (recheckDuration)
						videoDuration = correctDuration(this.pendingVideoPackets, videoDuration);
				}
				
				if (hasAudio)
				{
					apktHolder = this.pendingAudioPackets;
					// Same checks as for video, mirrored to compare against the video end.
					audioDuration = (int)(audioTimecode - this.pendingAudioPackets.getPacketTimecode());
					boolean recheckDuration = false;
					if (audioTimecode < 0 || audioDuration <= 0)
						recheckDuration = true;
					else if (audioDuration > maxChunkDuration)
						recheckDuration = true;
					else if (hasVideo && videoTimecode < 0)
						recheckDuration = true;
					else if (hasVideo && Math.abs(audioTimecode - videoTimecode) > this.maxSyncDrift)
						recheckDuration = true;
					
					if (recheckDuration)
						audioDuration = correctDuration(this.pendingAudioPackets, audioDuration);
				}
				
				// dataDuration stays -1, so data holders are stored without a measured duration.
				if (hasData)
					dpktHolder = this.pendingDataPackets;
				
				// When not recording, the chunk is still measured, then dropped as the holders are
				// cleared.
				if (isRecording())
				{
					// Zero logs every chunk; otherwise logging stops once chunkLogCount has passed
					// maxChunkLogs.
					if (maxChunkLogs == 0 || chunkLogCount <= maxChunkLogs)
					{
						chunkLogCount++;
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(1 - -20, ""),
								Base64.valueOf("", 52 + 77),
								getContextStr(), 
								apktHolder == null ? 0 : apktHolder.getPacketCount(), 
								vpktHolder == null ? 0 : vpktHolder.getPacketCount(), 
								dpktHolder == null ? 0 : dpktHolder.getPacketCount(),
								audioDuration, 
								videoDuration, 
								dataDuration));
					}
					dvrManager.storeChunks(videoDuration, vpktHolder, audioDuration, apktHolder, dataDuration, dpktHolder);
				}
			}
			
			// Cleared whether or not anything was stored, so the next startChunk always builds
			// fresh holders.
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;	
			this.pendingDataPackets = null;	
		}
	}

	/**
	 * Scales the holder duration by count/(count-1). E.g. 10 packets with duration 990 give
	 * round(990*10/9) = 1100. A measured 1400 differs by more than 50, so 1100 is returned with a
	 * warning; a measured 1120 is within 50, so the plain 990 is returned.
	 */
	private final int correctDuration(DvrPacketHolder dvrPacketHolder, int duration) 
	{
		// estimate the chunk duration from the packets' own durations
		int packetCount = dvrPacketHolder.getPacketCount();
		int packetDuration = dvrPacketHolder.getDuration();
		int correctedDuration = (int)Math.round((packetDuration * 1000d * packetCount) / ((packetCount-1)*1000d));
		if (Math.abs(duration - correctedDuration) > 50)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(513 / 88, ""), duration, correctedDuration));
		else
			correctedDuration = packetDuration;
		return correctedDuration;
	}

	/**
	 * Merges one holder from the handler into the pending holder of its type; other types are
	 * ignored. The matching pending holder must already exist from startChunk.
	 */
	public void addToChunk(DvrPacketHolder dvrPacketHolder)
	{
		// set pkt tc & pkt tc-90 if not defined  
		long pktTimecode = dvrPacketHolder.getPacketTimecode();
		long tc90 = dvrPacketHolder.getPacketTimecode90();
		// timecode taken from tc90 when it disagrees with the packet timecode
		long codecFixTC = -1;
		
		if (dvrPacketHolder.getType() == 8)
		{
        	// Audio codec info and id come from the first packets that carry them and are kept
        	// after that.
        	if (this.pendingAudioPackets.getCodecInfo() == null)
        		this.pendingAudioPackets.setCodecInfo(dvrPacketHolder.getCodecInfo());
        	
        	if (this.pendingAudioPackets.getCodec() == -1)
        		this.pendingAudioPackets.setCodec(dvrPacketHolder.getCodec());
        	
        	// Start timecodes are set once, from the first non-zero value, since -1 marks them as
        	// unset.
        	if (this.pendingAudioPackets.getPacketTimecode() == -1 && pktTimecode != 0)
        		this.pendingAudioPackets.setPacketTimecode(pktTimecode);
        	
        	if (this.pendingAudioPackets.getPacketTimecode90() == -1 && tc90 != 0)
        	{
            	this.pendingAudioPackets.setPacketTimecode90(tc90);

            	// ms and 90kHz timecodes disagree: use the converted 90kHz one if it is close
            	if( Math.abs((pktTimecode * 90) - tc90) > 90)
            	{
            		// E.g. packet timecode 1000 and tc90 90200 differ by 200 > 90; 90200/90 rounds
            		// to 1002, within 3 of 1000, so both the pending and the incoming holder take
            		// 1002. A gap over 3 leaves both unchanged.
            		codecFixTC = Math.round(tc90 / 90.0);
            		if( Math.abs(pktTimecode - codecFixTC) <= 3)
            		{
                		this.pendingAudioPackets.setPacketTimecode(codecFixTC);
                		dvrPacketHolder.setPacketTimecode(codecFixTC);
            		}
            		else 
            		{
            			codecFixTC = -1;
            		}
            	}
        	}
			
			appendHolders(dvrPacketHolder, this.pendingAudioPackets);
			// Set again after appending, so the pending holder ends with the corrected start
			// timecode.
			if (codecFixTC != -1)
    			this.pendingAudioPackets.setPacketTimecode(codecFixTC);
		} 
		else if (dvrPacketHolder.getType() == 9)
		{
        	if (this.pendingVideoPackets.getPacketTimecode() == -1 && pktTimecode != 0)
        		this.pendingVideoPackets.setPacketTimecode(pktTimecode);
			
        	if (this.pendingVideoPackets.getPacketTimecode90() == -1 && tc90 != 0)
        		this.pendingVideoPackets.setPacketTimecode90(tc90);

        	// Video codec-config packets only update codec info and id and are not appended;
        	// unlike audio, each new config replaces the stored info.
        	if (dvrPacketHolder.isCodecConfig())
			{
            	IMediaCodecInfo vci = dvrPacketHolder.getCodecInfo();
            	this.pendingVideoPackets.setCodecInfo(vci);
				if (this.pendingVideoPackets.getCodec() == -1)
					this.pendingVideoPackets.setCodec(dvrPacketHolder.getCodec());
			}
        	else
        	{
				appendHolders(dvrPacketHolder, this.pendingVideoPackets);
        	}
		}
		else if (dvrPacketHolder.getType() == 18)
		{
			// Data holders take only a 90kHz start here; their millisecond start comes from
			// startChunk.
			if (this.pendingDataPackets.getPacketTimecode90() == -1 && tc90 != 0)
        		this.pendingDataPackets.setPacketTimecode90(tc90);
        	
			appendHolders(dvrPacketHolder, this.pendingDataPackets);
		}
	}

	/**
	 * A group holder adds its children one by one, so the target holds a flat list; a group with
	 * no child list adds nothing.
	 */
	private final void appendHolders(DvrPacketHolder fromDvrPacketHolder, DvrPacketHolder toDvrPacketHolder)
	{
		if (fromDvrPacketHolder.isGroup())
		{
			List<DvrPacketHolder> holders = fromDvrPacketHolder.getHolders();
			if (holders != null)
			for (DvrPacketHolder dvrPktHolder : holders)
			{
				toDvrPacketHolder.addHolder(dvrPktHolder);
			}
		}
		else
			toDvrPacketHolder.addHolder(fromDvrPacketHolder);
	}

	/**
	 * Attaches codec info to the open audio holder and counts as activity; with no open chunk,
	 * only the touch happens.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (this.pendingAudioPackets != null)
			this.pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}
	
	/**
	 * Same as for audio, applied to the open video holder.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (this.pendingVideoPackets != null)
			this.pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}
	
	/**
	 * For a single holder, the end is its packet timecode plus its duration. For a group, it is
	 * the last child's timecode plus the integer mean child duration, e.g. durations 21, 23, 22
	 * with last timecode 5000 give 5000 + 66/3 = 5022. A missing or empty child list falls back to
	 * chunkTimecode.
	 */
	private final long computeEndTimecode(long chunkTimecode, DvrPacketHolder dvrPacketHolder)
	{
		long endTimecode = chunkTimecode;
		
		if (!dvrPacketHolder.isGroup())
		{
			endTimecode = dvrPacketHolder.getPacketTimecode() + dvrPacketHolder.getDuration();
		}
		else
		{
			List<DvrPacketHolder> holders = dvrPacketHolder.getHolders();
			if (holders != null && !holders.isEmpty())
			{
				int holderCount = holders.size();
				long duration = 0;
				long t = -1;
				for (DvrPacketHolder holder : holders)
				{
					duration += holder.getDuration();
					t = holder.getPacketTimecode();
				}
				t += (duration / holderCount) ;
				endTimecode = t;
			}
		}
		return endTimecode;
	}

	/**
	 * Gives access to the holder that the packet and metadata paths check.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
