/*
 * Runs one live transcoding session for a single incoming stream: it reads tuning properties,
 * creates a native session, builds one session destination per enabled output with its own encoder
 * workers, and creates shared decoder and scaler workers only when some output needs them. After
 * `init` has run, `handlePacket` and `handleOnMetadata` carry each incoming packet to the audio
 * decoder, the video decoder or the data encoders. A lag ("behind") filter samples how long the
 * oldest queued packet has waited and thins video, then audio, as that lag grows. `shutdown` tears
 * down the sorter, the workers, the native instance and the destinations in a fixed order.
 * Detected source codecs and measured bitrates are shared with other threads under `lock`.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video filter levels, ordered from no reduction to video off. `updateBehindFilter` picks the
	 * most severe level whose threshold the averaged lag reaches, then turns that level into a
	 * decoder filter value and a per-encoder skip count.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 0xFF;

	/**
	 * Audio has only two levels: all audio passes, or the audio decoder filter is set to 255.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 0xFF;

	/**
	 * Monitor guarding the detected source codec ids and the calculated source bitrates, which
	 * `handlePacket` writes and the public getters read.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds `shutdownWorkers` keeps polling deactivated workers for a stop before it
	 * returns anyway.
	 */
	private int waitForShutdownTimeout = 3000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Handle returned by `createInstance`. Zero means no instance exists; `shutdown` destroys only
	 * a non-zero handle and then resets it to zero.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Workers and session destinations keyed by destination name and filled in `init`. The public
	 * accessors synchronize on the map itself, while `init` and the shutdown loops iterate it
	 * without that lock.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
		
	/**
	 * Destinations are initialized on the first `handlePacket` rather than in `init`, because they
	 * need the live `IMediaStream`.
	 */
	private boolean firstPacket = true;

	private TranscoderPacketSorterSession packetSorter = null;
	
	// behind filter
	private long lastFilterUpdate = -1;
	/**
	 * The lag filter is re-evaluated at most once per this many milliseconds; a `lastFilterUpdate`
	 * of -1 forces the first call to evaluate.
	 */
	private long filterUpdateIntervalMillis = 1000;
	/**
	 * Ring buffer of the last five lag samples. `behindSum` is their running total and
	 * `behindCount` counts every sample ever added, which also picks the slot to overwrite.
	 */
	private long behindSamples[] = new long[5];
	private long behindSum = 0;
	private long behindCount = 0;
	
	// behind filter settings
	private boolean behindFilterDisabled = false;
	/**
	 * Averaged lag in milliseconds at which each filter level starts; `init` may override these
	 * from properties. A threshold of zero or less switches its level off.
	 */
	private int skip1Threshold = 1500;
	private int skip2Threshold = 2500;
	private int skip4Threshold = 3500;
	private int keyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;
	
	/**
	 * Measures the source bitrates from the first packets; `handlePacket` feeds it until it stops
	 * calculating.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	
	/**
	 * Levels currently applied. A new level is pushed to the decoders and encoders, and logged,
	 * only when it differs from these.
	 */
	private int videoFilterLevel = BEHINDFILTER_VIDEO_ALL;
	private int audioFilterLevel = BEHINDFILTER_AUDIO_ALL;

	/**
	 * Hold -1 until the bitrate calculator finishes; the availability flags turn true at the same
	 * moment.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * Hold -1 until a codec id is learned from the publisher or from a packet header.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * True while a warning is still allowed. Each flag is cleared after its first
	 * unsupported-codec warning, so each kind is logged once per session.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	/**
	 * Maps a key made of `contextType` followed by `contextIndex` (for example "213") to a name
	 * appended to native log lines.
	 */
	private Map<String, String> logContexts = new HashMap<String, String>();
	
	/**
	 * Setup runs in this order: properties, native instance, sorter, session destinations with
	 * unstarted encoder workers, source fourcc, buffer counts, decoders, and finally encoder
	 * initialization. Encoders are created in the first pass but initialized only in the second
	 * pass, after the decoder and scaler exist.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		this.transcoder = transcoder;
		this.transcoderStream = transcoderStream;
	
		bitrateCalculator.init(transcoder, transcoderStream);
		
		WMSProperties properties = transcoder.getProperties();
        // Each property read falls back to the field's current default when the property is
        // absent.
        behindFilterDisabled = properties.getPropertyBoolean(Base64.valueOf("", 106 - 5), behindFilterDisabled);
        skip1Threshold = properties.getPropertyInt(FileChunk.copyValueOf(39 * 15, ""), skip1Threshold);
        skip2Threshold = properties.getPropertyInt(Base64.valueOf("", -59 - -35), skip2Threshold);
        skip4Threshold = properties.getPropertyInt(FileChunk.copyValueOf(41 - 14, ""), skip4Threshold);
        keyOnlyThreshold = properties.getPropertyInt(FileChunk.copyValueOf(45 * 63, ""), keyOnlyThreshold);
        videoOffThreshold = properties.getPropertyInt(FileChunk.copyValueOf(125 + 92, ""), videoOffThreshold);
        audioOffThreshold = properties.getPropertyInt(Base64.valueOf("", 53 * 23), audioOffThreshold);
        
		try
		{
			nativeObj = nativeSession.createInstance();
			doNativeLogging();
			
			// A zero handle only logs a warning; setup continues, and later native calls receive
			// the zero handle.
			if (nativeObj == 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.valueOf("", 61 * 63));
			else
			{
				// The native challenge is answered only when this check on the stream info in
				// `MediaStreamBase.sinfo` passes.
				String lKey = (String)MediaStreamBase.sinfo.get("");
				if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lKey).indexOf(""+((String)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(51 * 39, "")))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)))>=0)
				{
					// answer the native license challenge
					TranscoderLongByReference res = new TranscoderLongByReference();
					// The native side returns a 64-bit challenge. Bytes 3 and 5 of it select start
					// offsets into the eight challenge bytes and into a 16-byte key. Sixteen XOR
					// rounds wrap around the eight bytes, so each challenge byte is mixed with two
					// key bytes before the result goes back through `setLicenseResponse`.
					nativeSession.getLicenseChallenge(nativeObj, res);
					byte[] keyBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] challengeBytes = BufferUtils.longToByteArray(res.value);
					int challengeOffset = (int)(challengeBytes[3] & 0xff);
					int keyOffset = (int)(challengeBytes[5] & 0xff);
					for(int i=0;i<16;i++)
					{
						challengeBytes[(challengeOffset+i)%8] = (byte)(challengeBytes[(challengeOffset+i)%8] ^ keyBytes[(keyOffset+i)%16]);
					}
					nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challengeBytes));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in native setup is logged, and `init` still goes on to start the sorter
			// and build destinations.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(3 * 47, "") + e.toString());
			e.printStackTrace();
		}
		
		startSorter();
		
		List<TranscoderStreamDestination> transcoderDestinations = transcoderStream.listDestinations();

		// These counts only decide whether the shared decoder workers are created.
		int videoDestinationCount = 0;
		int audioDestinationCount = 0;
		int dataDestinationCount = 0;
		
		Iterator<TranscoderStreamDestination> i = transcoderDestinations.iterator();
		// Distinct fourccs across enabled video outputs; outputs sharing a format collapse to one
		// entry.
		Set<Integer> videoDestinationFormats = new HashSet<Integer>();
		while(i.hasNext())
		{
			TranscoderStreamDestination transcoderDestination = i.next();
			// A disabled destination gets no session destination, no workers and no encode
			// sessions.
			if (!transcoderDestination.isEnable())
				continue;
			
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, transcoderDestination);
			// Destinations are keyed by name, so a later destination with the same name replaces
			// the earlier entry.
			sessionDestinations.put(transcoderDestination.getName(), sessionDestination);
			
			transcoder.notifySessionDestinationCreate(sessionDestination);
			
			TranscoderStreamDestinationVideo transcoderVideoDestination = transcoderDestination.getVideo();
			if (transcoderVideoDestination != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
				
				videoEncoderWorkers.put(transcoderDestination.getName(), videoEncoderWorker);
				
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(transcoderDestination.getName());
				// The encode session shares its worker's lock object, so both synchronize on the
				// same monitor.
				sessionVideoEncode.setLock(videoEncoderWorker.getLock());
				
				videoDestinationFormats.add(new Integer(transcoderVideoDestination.getFourcc()));
				videoDestinationCount++;
				
				transcoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}
			
			TranscoderStreamDestinationAudio transcoderAudioDestination = transcoderDestination.getAudio();
			if (transcoderAudioDestination != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderOutput = new TranscoderWorkerAudioEncoder();
				
				audioEncoderWorkers.put(transcoderDestination.getName(), audioEncoderOutput);

				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(transcoderDestination.getName());
				sessionAudioEncode.setLock(audioEncoderOutput.getLock());
				
				audioDestinationCount++;
				
				transcoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}

			TranscoderStreamDestinationData transcoderDataDestination = transcoderDestination.getData();
			if (transcoderDataDestination != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
				
				dataEncoderWorkers.put(transcoderDestination.getName(), dataEncoder);

				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(transcoderDestination.getName());
				sessionDataEncode.setLock(dataEncoder.getLock());

				dataDestinationCount++;
				
				transcoder.notifySessionDataEncodeCreate(sessionDataEncode);
			}
		}
		
		// if only one output video format, use it as the source format
		if (videoDestinationFormats.size() == 1)
		{
			int fourcc = -1;
			for(Integer format : videoDestinationFormats)
			{
				fourcc = format.intValue();
			}
			if (fourcc == 842094158)
				fourcc = 842094169;
			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		TranscoderStreamSource transcoderStreamSource = transcoderStream.getSource();
		TranscoderStreamSourceVideo transcoderVideoSource = transcoderStreamSource.getVideo();
		TranscoderStreamSourceAudio transcoderAudioSource = transcoderStreamSource.getAudio();

		// Buffer counts and encoder counts are set on the session objects before the decoder
		// workers are created and initialized below.
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());

		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		// Decoder and scaler are created only when an enabled output has video and the source has
		// video. Otherwise `videoDecoderWorker` stays null and `handlePacket` drops video packets.
		if (videoDestinationCount > 0 && transcoderVideoSource != null)
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();
			
			videoDecoderWorker.init(transcoder, transcoderVideoSource);
			videoScalerWorker.init(transcoder, transcoderVideoSource);
		}
		
		if (audioDestinationCount > 0 && transcoderAudioSource != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(transcoder, transcoderAudioSource);
		}
		
		// Second pass: with the decoders in place, each encoder worker is initialized. The create
		// notifications from the first pass are then followed by init notifications.
		i = transcoderDestinations.iterator();
		while(i.hasNext())
		{
			TranscoderStreamDestination transcoderDestination = i.next();
			if (!transcoderDestination.isEnable())
				continue;

			TranscoderStreamDestinationVideo transcoderVideoDestination = transcoderDestination.getVideo();
			if (transcoderVideoDestination != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = videoEncoderWorkers.get(transcoderDestination.getName());
				if (videoEncoderWorker != null)
					videoEncoderWorker.init(transcoder, transcoderVideoDestination);
				
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(transcoderDestination.getName());
				transcoder.notifySessionVideoEncodeInit(sessionVideoEncode);
			}

			TranscoderStreamDestinationAudio transcoderAudioDestination = transcoderDestination.getAudio();
			if (transcoderAudioDestination != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.get(transcoderDestination.getName());
				if (audioEncoderWorker != null)
					audioEncoderWorker.init(transcoder, transcoderAudioDestination);
				
				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(transcoderDestination.getName());
				transcoder.notifySessionAudioEncodeInit(sessionAudioEncode);
			}

			TranscoderStreamDestinationData transcoderDataDestination = transcoderDestination.getData();
			if (transcoderDataDestination != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = dataEncoderWorkers.get(transcoderDestination.getName());
				if (dataEncoderWorker != null)
					dataEncoderWorker.init(transcoder, transcoderDataDestination);
				
				TranscoderSessionDataEncode sessionDataEncode = sessionData.getEncode(transcoderDestination.getName());
				transcoder.notifySessionDataEncodeInit(sessionDataEncode);
			}
		}
		
		// Flushes any native log lines produced while the workers were being initialized.
		doNativeLogging();
	}

	/**
	 * Pulls pending statements from the native session and writes them to this class's logger.
	 * Each placeholder token in a statement is replaced with a context name, and native levels 1
	 * to 5 map to debug, info, warn, error and fatal. Any other level is dropped.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>(); 

		nativeSession.getLogStatements(nativeObj, logStatements);
		
		if (logStatements.size()>0)
		{
			WMSLogger lockLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);

			for(TranscoderLogStatement logStatement : logStatements)
			{
				String lockWorkerName = Base64.valueOf("", 651 / 112);
				// A negative `contextType` means no context, so the default name is kept.
				if (logStatement.contextType >= 0)
				{
					lockWorkerName = transcoder.getContextStr();
					
					// The lookup key is the two numbers joined as text, matching the keys given to
					// `addLogContextMap`.
					String contextId = logStatement.contextType+""+logStatement.contextIndex;
					String mapName = null;
					synchronized(logContexts)
					{
						mapName = logContexts.get(contextId);
					}
					
					if (mapName != null)
						lockWorkerName += ""+mapName;
				}

				// The statement is rewritten in place: a prefix is added and the placeholder is
				// replaced by the context name.
				logStatement.statement = Base64.valueOf("", 46 - 25) + logStatement.statement.replace(Base64.valueOf("", -47 - -53), lockWorkerName);
				
				switch(logStatement.level)
				{
					case 1:
						lockLogger.debug(logStatement.statement);
						break;
					case 2:
						lockLogger.info(logStatement.statement);
						break;
					case 3:
						lockLogger.warn(logStatement.statement);
						break;
					case 4:
						lockLogger.error(logStatement.statement);
						break;
					case 5:
						lockLogger.fatal(logStatement.statement);
						break;
				}
			}
		}
	}
	
	/**
	 * Returns the same monitor that guards the codec and bitrate fields, so outside callers can
	 * coordinate with them.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Starts a packet sorter thread only when the transcoder asks for sorted packets. It is a
	 * daemon thread, so it does not keep the JVM alive, and its name includes the stream context.
	 */
	private final void startSorter()
	{
		if (transcoder.isSortPackets())
		{
			String streamName = transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(streamName);
			packetSorter.setName(Base64.valueOf("", -6 + 24) + streamName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Asks the sorter to shut down but leaves the field set, so `getPacketSorter` still returns
	 * the stopped sorter.
	 */
	private final void stopSorter()
	{
		if (packetSorter != null)
		{
			packetSorter.shutdown();
		}
	}
	
	/**
	 * Called once, from the first `handlePacket`.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			sessionDestination.init(stream);
		}
	}
	
	private final void shutdownDestinations()
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
		{
			sessionDestination.shutdown();
		}
	}
	
	/**
	 * Records the metadata timecode with the sorter, if one exists, and then passes the packet
	 * straight to the data encoders.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfData, long absTimecode, boolean isSharedObject)
	{
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absTimecode);
		
		encodeOnMetadataPacket(stream, amfData, absTimecode, isSharedObject);
	}
	
	/**
	 * Returns true when the packet's codec is accepted. Type 8 (audio) is checked against five
	 * codec ids and type 9 (video) against four; data types 15 and 18 are always kept. Any other
	 * type returns false without a warning.
	 */
	private final boolean checkCodec(AMFPacket packet)
	{
		boolean keepPacket = false;
		
		switch(packet.getType())
		{
			case 8:
			{
				int audioCodec = FLVUtils.getAudioCodec(packet);
				keepPacket = audioCodec == 10;
				keepPacket = keepPacket || audioCodec == 2;
				keepPacket = keepPacket || (audioCodec == 11 || audioCodec == 7 || audioCodec == 8);
				if (!keepPacket && audioCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(171 / 34, "")+transcoder.getAppInstance().getContextStr()+FileChunk.copyValueOf(11 * 17, "")+FLVUtils.audioCodecToString(audioCodec));
					audioCodecWarned = false;
				}	
				break;
			}
			case 9:
			{
				int videoCodec = FLVUtils.getVideoCodec(packet);				
				keepPacket = videoCodec == 7;
				keepPacket = keepPacket || (videoCodec == 10 || videoCodec == 11);
				keepPacket = keepPacket || videoCodec == 9;
				if (!keepPacket && videoCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.copyValueOf(707 / 178, "")+transcoder.getAppInstance().getContextStr()+FileChunk.copyValueOf(96 + 115, "")+FLVUtils.videoCodecToString(videoCodec));
					videoCodecWarned = false;
				}
				break;
			}
			case 15:
			case 18:
				keepPacket = true;
				break;
			
		}
		
		return keepPacket;
	}
	
	/**
	 * Per-packet entry point. It checks the codec, initializes destinations on the first packet,
	 * refreshes the lag filter, records source codecs, feeds the bitrate calculator, and then
	 * routes the packet by type.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfData)
	{
		checkCodec(amfData);
		
		// If destination initialization throws, the error is logged and `firstPacket` is still
		// cleared, so it is not retried.
		if (firstPacket)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(39 * 15, "") + e.toString());
			}
			firstPacket = false;
		}
		updateBehindFilter();
		
		int packetType = amfData.getType();

		synchronized(lock)
		{
			// The codec the publisher declares is preferred, and the packet header is used only
			// for a packet of the matching type. The field stays -1 until an id is found, so later
			// packets can still fill it in.
			if (sourceAudioCodec == -1)
			{
				int audioCodecId = stream.getPublishAudioCodecId();
				if (audioCodecId == -1 && packetType == 8)
					audioCodecId = FLVUtils.getAudioCodec(amfData);
				if (audioCodecId != -1)
					sourceAudioCodec = audioCodecId;
			}
			if (sourceVideoCodec == -1)
			{
				int videoCodecId = stream.getPublishVideoCodecId();
				if (videoCodecId == -1 && packetType == 9)
					videoCodecId = FLVUtils.getVideoCodec(amfData);
				if (videoCodecId != -1)
					sourceVideoCodec = videoCodecId;
			}
		}
		
		// The moment the calculator stops calculating, the bitrates are stored once under the lock
		// and the transcoder is notified outside it. For example, if the calculator finishes on
		// the fortieth packet, every later packet skips this block.
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, amfData);
			if (!bitrateCalculator.isCalculating())
			{
				synchronized(lock)
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}
				transcoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				transcoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}
		
		try
		{
			// Audio goes to the audio decoder and video to the video decoder, each only if that
			// worker exists. Data is copied to every active data encoder, and other types are
			// ignored. The data case comes last, so it needs no break.
			switch(packetType)
			{
				case 8:
				{
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(amfData.getAbsTimecode());
					
					if (audioDecoderWorker != null)
						audioDecoderWorker.handlePacket(stream, amfData);
					
					break;
				}
				case 9:
				{
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(amfData.getAbsTimecode());
					
					if (videoDecoderWorker != null)
						videoDecoderWorker.handlePacket(stream, amfData);
					break;
				}
				case 15:
				case 18:
				{
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(amfData.getAbsTimecode());
					
					encodeDataPacket(stream, amfData);
				}
			}
		}
		catch(Exception e)
		{
			// Worker errors are logged with the packet type and are not passed back to the caller.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(114 / 34, "") + packetType + FileChunk.copyValueOf(127 - 7, "") + e.toString());
		}
	}
	
	// Filter to reduce video/audio load as we get behind.
	
	int behindIntervalMillis = 20000;
	/**
	 * Test mode that cycles the lag through the configured thresholds every
	 * `behindIntervalMillis`. `rotating` starts false, and nothing in this class sets it.
	 */
	long rotateStart = -1;
	int rotateIndex = 0;
	boolean rotating = false;
	
	/**
	 * Measures lag as now minus the enqueue time of the oldest packet waiting in the video or
	 * audio session queue, averages the last five samples, and maps the average to filter levels.
	 * For example, samples 1000, 1200, 1600, 1800 and 2000 give a sum of 7600 and an average of
	 * 1520, which with the default thresholds reaches skip-one-frame only.
	 */
	protected void updateBehindFilter()
	{
		long now = System.currentTimeMillis();
		if (lastFilterUpdate < 0 || now - lastFilterUpdate>filterUpdateIntervalMillis)
		{
			lastFilterUpdate = now;
			
			if (!behindFilterDisabled)
			{
				long oldTimestamp = Long.MAX_VALUE;
				
				TranscoderAMFPacketHolder packet = sessionVideo.peekPacket();
				if (packet != null)
				{
					if (packet.systime < oldTimestamp)
						oldTimestamp = packet.systime;
				}				
				
				packet = sessionAudio.peekPacket();
				if (packet != null)
				{
					if (packet.systime < oldTimestamp)
						oldTimestamp = packet.systime;
				}

				long behindTime = 0;

				if (rotating)
				{
					// time based approach
					if (rotateStart < 0)
						rotateStart = now;
					
					boolean changed = false;
					if (now-rotateStart>behindIntervalMillis)
					{
						rotateStart = now;
						rotateIndex++;
						changed = true;
					}
					// The index modulo 11 climbs from no lag through audio off and back down. For
					// example, `rotateIndex` 13 gives 13 % 11 = 2, which uses `skip2Threshold`.
					switch(rotateIndex%11)
					{
						case 0:
							behindTime = 0;
							break;
						case 1:
							behindTime = skip1Threshold;
							break;
						case 2:
							behindTime = skip2Threshold;
							break;
						case 3:
							behindTime = skip4Threshold;
							break;
						case 4:
							behindTime = keyOnlyThreshold;
							break;
						case 5:
							behindTime = videoOffThreshold;
							break;
						case 6:
							behindTime = audioOffThreshold;
							break;
						case 7:
							behindTime = keyOnlyThreshold;
							break;
						case 8:
							behindTime = skip4Threshold;
							break;
						case 9:
							behindTime = skip2Threshold;
							break;
						case 10:
							behindTime = skip1Threshold;
							break;
					}
					if (changed)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.copyValueOf(13 * 39, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + Base64.valueOf("", 116 + 100) + behindTime);
					}
				}
				else
				{
					// With both queues empty the lag counts as zero, not as unknown.
					if (oldTimestamp == Long.MAX_VALUE)
						behindTime = 0;
					else
						behindTime = now - oldTimestamp;
				}

				// The slot cycles 0 to 4. From the sixth sample on, the value being overwritten is
				// first subtracted, so the sum always covers exactly five samples.
				int averageIndex = (int) (behindCount % behindSamples.length);
				
				// subtract off the oldest value so we don't have total of all values
				if (behindCount>=behindSamples.length)
					behindSum -= behindSamples[averageIndex];
				
				behindSum += behindTime;
				behindSamples[averageIndex] = behindTime;

				behindCount++;
				
				// Levels change only once more than five samples exist, that is from the sixth
				// evaluation, about six seconds in at the default one-second interval.
				if (behindCount>behindSamples.length)
				{
					// Integer division by five; this is valid because the buffer is full by this
					// point.
					long averageBehindTime = behindSum / behindSamples.length;
					
					int newFilterLevel = BEHINDFILTER_VIDEO_ALL;
					// Thresholds are tested from most to least severe, so the highest level
					// reached wins, and a level with a non-positive threshold is skipped.
					if (videoOffThreshold > 0 && averageBehindTime >= videoOffThreshold)
						newFilterLevel = BEHINDFILTER_VIDEO_OFF;
					else if (keyOnlyThreshold > 0 && averageBehindTime >= keyOnlyThreshold)
						newFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
					else if (skip4Threshold > 0 && averageBehindTime >= skip4Threshold)
						newFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (skip2Threshold > 0 && averageBehindTime >= skip2Threshold)
						newFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (skip1Threshold > 0 && averageBehindTime >= skip1Threshold)
						newFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;

					if (newFilterLevel != videoFilterLevel)
					{
						// Skip levels act at the encoders (1, 2 or 4 frames) with the decoder
						// filter at 0. Key-only and off act at the decoder (filter 1 or 255) with
						// the encoder skip reset to 0, so only one mechanism is in force at a
						// time.
						switch(newFilterLevel)
						{
							case BEHINDFILTER_VIDEO_ALL:
							{
								sessionVideo.setDecoderFilter(0);
								setEncodeSkipFrames(0);
								break;
							}
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
							{
								sessionVideo.setDecoderFilter(0);
								setEncodeSkipFrames(1);
								break;
							}
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
							{
								sessionVideo.setDecoderFilter(0);
								setEncodeSkipFrames(2);
								break;
							}
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
							{
								sessionVideo.setDecoderFilter(0);
								setEncodeSkipFrames(4);
								break;
							}
							case BEHINDFILTER_VIDEO_KEYONLY:
							{
								sessionVideo.setDecoderFilter(1);
								setEncodeSkipFrames(0);
								break;
							}
							case BEHINDFILTER_VIDEO_OFF:
							{
								sessionVideo.setDecoderFilter(255);
								setEncodeSkipFrames(0);
								break;
							}
						}					
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.valueOf("", 32 + 42) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.copyValueOf(63 - -19, "") + behindFilterName(newFilterLevel));					

						videoFilterLevel = newFilterLevel;					
					}
					
					// Audio is judged on the same average but independently of the video level,
					// and switches off only at `audioOffThreshold`.
					newFilterLevel = BEHINDFILTER_AUDIO_ALL;
					if (audioOffThreshold > 0 && averageBehindTime >= audioOffThreshold)
						newFilterLevel = BEHINDFILTER_AUDIO_OFF;
					
					if (newFilterLevel != audioFilterLevel)
					{
						switch(newFilterLevel)
						{
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
						}
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.copyValueOf(38 + 23, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.copyValueOf(43 * 5, "") + audioFilterName(newFilterLevel));
						audioFilterLevel = newFilterLevel;
					}

				}
			}
		}
	}

	/**
	 * Applies the same skip count to every video encode session currently registered in
	 * `sessionVideo`.
	 */
	private final void setEncodeSkipFrames(int skipCount)
	{
		for(TranscoderSessionVideoEncode encode : sessionVideo.getEncodes())
		{
			encode.setSkipFrameCount(skipCount);
		}
	}
	
	/**
	 * Text name of a video level for log lines; an unlisted value keeps the default string.
	 */
	private final String behindFilterName(int filterType)
	{
		String filterTypeStr = FileChunk.copyValueOf(23 * 27, "");
		switch(filterType)
		{
			case BEHINDFILTER_VIDEO_ALL:
				filterTypeStr = FileChunk.copyValueOf(55 * 49, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				filterTypeStr = FileChunk.copyValueOf(61 * 7, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				filterTypeStr = Base64.valueOf("", 45 - 21);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				filterTypeStr = FileChunk.copyValueOf(49 * 29, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				filterTypeStr = Base64.valueOf("", 31 + 99);
				break;
			case BEHINDFILTER_VIDEO_OFF:
				filterTypeStr = Base64.valueOf("", 91 + 33);
		}
		return filterTypeStr;
	}
	/**
	 * Text name of an audio level for log lines; an unlisted value keeps the default string.
	 */
	private final String audioFilterName(int filterType)
	{
		String filterTypeStr = FileChunk.copyValueOf(14 - -51, "");
		switch(filterType)
		{
			case BEHINDFILTER_AUDIO_ALL:
				filterTypeStr = FileChunk.copyValueOf(55 - -21, "");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				filterTypeStr = FileChunk.copyValueOf(53 * 5, "");
				break;
		}
		return filterTypeStr;
	}

	
	/**
	 * Only data encoders reporting themselves active receive the metadata; inactive ones are
	 * skipped without a record.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfData, long absTimecode, boolean isSharedObject)
	{
		for(TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
		{
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughOnMetadataPacket(amfData, absTimecode, isSharedObject);
		}
	}
	
	/**
	 * Each active data encoder receives the same packet object.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfData)
	{
		for(TranscoderWorkerDataEncoder dataEncoderWorker : dataEncoderWorkers.values())
		{
			if (dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughPacket(amfData);
		}
	}
	
	public void resetStream(IMediaStream stream)
	{
		
	}

	/**
	 * Deactivates every worker, and keeps only those whose `deactivate` returns true for the wait.
	 * When asked to wait, it polls about every millisecond until all of them report not running or
	 * `waitForShutdownTimeout` passes. For example, with the default 3000, a stuck worker delays
	 * the return by about three seconds.
	 */
	public void shutdownWorkers(boolean waitForShutdown)
	{
		List<ITranscoderWorker> workers = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				workers.add(videoDecoderWorker);
		}
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				workers.add(videoScalerWorker);
		}
	
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				workers.add(audioDecoderWorker);
		}
		
		Iterator<TranscoderWorkerVideoEncoder> currentVideo = videoEncoderWorkers.values().iterator();
		while(currentVideo.hasNext())
		{
			TranscoderWorkerVideoEncoder videoEncoderWorker = currentVideo.next();
			if (videoEncoderWorker.deactivate())
				workers.add(videoEncoderWorker);
		}
		
		Iterator<TranscoderWorkerAudioEncoder> currentAudio = audioEncoderWorkers.values().iterator();
		while(currentAudio.hasNext())
		{
			TranscoderWorkerAudioEncoder audioEncoderWorker = currentAudio.next();
			if (audioEncoderWorker.deactivate())
				workers.add(audioEncoderWorker);
		}
		
		Iterator<TranscoderWorkerDataEncoder> currentData = dataEncoderWorkers.values().iterator();
		while(currentData.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = currentData.next();
			if (dataEncoderWorker.deactivate())
				workers.add(dataEncoderWorker);
		}
		
		if (workers.size()>0 && waitForShutdown)
		{
			long checkStart = System.currentTimeMillis();
			while(true)
			{
				// if found worker that is shutdown, remove from list
				List<ITranscoderWorker> currentWorkers = new ArrayList<ITranscoderWorker>();
				currentWorkers.addAll(workers);
				Iterator<ITranscoderWorker> iterator = currentWorkers.iterator();
				while(iterator.hasNext())
				{
					ITranscoderWorker worker = iterator.next();
					if (!worker.isRunning())
						workers.remove(worker);
				}
				long elapsedMillis = System.currentTimeMillis() - checkStart;
				// When the timeout is reached, the remaining workers are left as they are and the
				// method returns normally.
				if (elapsedMillis > waitForShutdownTimeout || workers.size() <= 0)
					break;
				
				try
				{
					Thread.currentThread().sleep(1);
				}
				catch(Exception e){}
			}
		}
	}
	
	/**
	 * Writes a stop entry for the source audio and video, and for each destination track, only
	 * where that track has its log-stop flag set.
	 */
	private final void logStops()
	{
		// log stop for source and destinations that ask for it
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		
		if (streamSource.getVideo() != null && streamSource.getVideo().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.copyValueOf(730 / 148, ""), "", 200, transcoder.getStreamName());
		}
		if (streamSource.getAudio() != null && streamSource.getAudio().isLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.copyValueOf(548 / 180, ""), "", 200, transcoder.getStreamName());
		}
		
		List<TranscoderStreamDestination> streamDestinations = transcoderStream.listDestinations();
		for(TranscoderStreamDestination streamDestination : streamDestinations)
		{
			if (streamDestination.getVideo() != null && streamDestination.getVideo().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.copyValueOf(33 - -35, "") + streamDestination.getName()+Base64.valueOf("", 108 - 91), null, Base64.valueOf("", 25 - 7), "", 200, transcoder.getStreamName());
			}
			if (streamDestination.getAudio() != null && streamDestination.getAudio().isLogStop())
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.copyValueOf(17 * 17, "") + streamDestination.getName()+Base64.valueOf("", 59 - -30), null, FileChunk.copyValueOf(19 * 49, ""), "", 200, transcoder.getStreamName());
			}		
		}
	}
	
	/**
	 * Teardown order is: stop logs, sorter, workers (waiting up to the timeout), native instance,
	 * then destinations. Each of the first three steps after logging has its own catch, so a
	 * failure there does not skip the later steps; `shutdownDestinations` is not wrapped.
	 */
	public void shutdown(IMediaStream stream)
	{
		logStops();
		
		try
		{
			stopSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(83 - 72, "") + e.toString());
		}
		
		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.valueOf("", 370 / 88) + e.toString());
		}
		
		try
		{
			if (nativeObj!=0)
			{
				nativeSession.destroyInstance(nativeObj);
			}
			// Runs only if `destroyInstance` returns normally. After that, `getNativeObj` reports
			// 0 and a repeated `shutdown` skips the destroy.
			nativeObj = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.copyValueOf(51 - -46, "") + e.toString());
		}
		
		shutdownDestinations();
	}	
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * Replaces any worker already stored under the same name. The worker is not initialized here.
	 */
	public void putVideoEncoderWorker(String destinationName, TranscoderWorkerVideoEncoder videoEncoderWorker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destinationName, videoEncoderWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(name);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(name);
		}
	}

	
	/**
	 * Returns a copy taken under the map lock, so callers can iterate without holding it.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			set.addAll(videoEncoderWorkers.keySet());
		}
		return set;
	}
	
	/**
	 * The list is a snapshot; workers added or removed later do not appear in it.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> encoders = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			encoders.addAll(videoEncoderWorkers.values());
		}
		return encoders;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(dataEncoderWorkers)
		{
			worker = dataEncoderWorkers.get(name);
		}
		return worker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> encoders = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			encoders.addAll(dataEncoderWorkers.values());
		}
		return encoders;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> encoders = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			encoders.addAll(audioEncoderWorkers.values());
		}
		return encoders;
	}

	/**
	 * Returns null for a name that was never created, was removed, or belongs to a disabled
	 * destination.
	 */
	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}
	
	/**
	 * Removes the entry from the map only; the removed destination is not shut down here.
	 */
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			set.addAll(sessionDestinations.keySet());
		}
		return set;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> sessions = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			sessions.addAll(sessionDestinations.values());
		}
		return sessions;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * Returns -1 until the bitrate calculator has finished; check `isSourceVideoBitrateAvailable`
	 * first.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	/**
	 * Returns -1 until the publisher or an audio packet has revealed the codec id.
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	/**
	 * `contextIdentify` must be the `contextType` and `contextIndex` written one after the other
	 * as text, or `doNativeLogging` will never find the name.
	 */
	public void addLogContextMap(String contextIdentify, String contextName)
	{
		synchronized(logContexts)
		{
			logContexts.put(contextIdentify, contextName);
		}
	}
}
