/*
 * Assembles the audio, video and data message chunks of one published live stream into whole
 * packets, stamps them with timecodes and sequence numbers, and publishes them in batches to a
 * shared list that players read. Each add*Data call appends a chunk to the packet in progress for
 * its kind. When that packet is complete it is classified as codec config, key frame or metadata,
 * passed to packetizer, transcoder and DVR runners that are started lazily, queued, and then
 * flushIfDue decides whether to publish. Publishing copies the current list, appends the queued
 * packets, trims the result to a latency window and swaps it in through the packets reference, so
 * readers of getPlayPackets never see a half-built list. Codec config packets are kept in maps
 * sorted by timecode so a reader can find the config in force at any timecode. The first add*Data
 * call runs a license connection check, and close releases it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Stream this receiver feeds. It is set in init and nearly every method dereferences it, so
	 * init must run before any packet arrives.
	 */
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when sorting is off. flushPacketList appends
	 * them to the published list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame queued since the last unsorted flush. The flush promotes it to
	 * lastKeyFramePacket, so a key frame becomes visible only once it has been published.
	 */
	private AMFPacket pendingKeyFrame = null;
	
	/**
	 * Packets being assembled from chunks, one per kind. Each is null between packets, is created
	 * by its ensure method on the first chunk, and is set back to null once it completes or a new
	 * start call discards it.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;

	/**
	 * Incremented once for every accepted audio, video or data packet. It is the sequence number
	 * when sorting is off, and it ages maxTimecode.
	 */
	private long packetSeq = 0;
	/**
	 * Sequence numbers handed out at flush time to packets leaving the sorter, so sorted packets
	 * are numbered in output order rather than arrival order.
	 */
	private long sentPacketSeq = 0;
	
	/**
	 * Milliseconds of stream time that trim keeps behind the newest published packet.
	 */
	private int maximumLiveLatency = 8000;
	/**
	 * Together with maximumLiveLatency this caps the published list: 200 * 8000 / 1000 = 1600
	 * packets by default. Zero or less disables the cap.
	 */
	private int maximumPacketsPerSecond = 200;
	/**
	 * Value passed as the src of every new AMFPacket built here.
	 */
	private int src = 0;
	
	/**
	 * Milliseconds added to incoming audio and video timecodes, read from the stream properties in
	 * init. Data timecodes get no offset.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	
	/**
	 * Normalized timecode of the last accepted packet of each kind, or -1 before the first one.
	 * Used to compute each packet's delta.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	
	/**
	 * Copies of the flush values, taken whenever a player calls getPlayPackets.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	
	/**
	 * Received timecodes as they stood at the last flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	
	/**
	 * Pool that runs the notify task. It comes from the vhost in init.
	 */
	private ThreadPool threadPool = null;
	
	/**
	 * When true, every flush also dispatches the notify task to wake the players of this stream.
	 */
	private boolean useSorter = false;
	
	/**
	 * When sortPackets is on, packets go to packetSorter with their arrival time instead of
	 * pendingPackets. The sorter releases them at flush time according to sortWindowMillis.
	 */
	private boolean sortPackets = false;
	private int sortWindowMillis =  250;
	private LiveReceiverPacketSorter packetSorter = null;
	
	/**
	 * Flush threshold in milliseconds, applied both to stream time and to wall-clock time since
	 * the last batch flush.
	 */
	private int flushBatchSize = 50;
	/**
	 * Highest media timecode seen by flushIfDue. The three fields after it hold the stream
	 * timecode, the wall-clock time and the wall-clock time of the last batch flush.
	 */
	private long pendingTimecode = -1;
	private long lastFlushTimecode = -1;
	private long lastFlushTimeMillis = -1;
	private long lastFlushRTTimecode = -1;
	
	/**
	 * Logger debug state, cached once in init. The three timestamps are used only to compute the
	 * intervals that debug logging shows, except firstFlush*, which also drives timecodeOffset.
	 */
	private boolean debugEnabled = false;
	private long firstFlushTimecode = -1;
	private long firstFlushTime = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;

	private boolean logPacketDetails = false;

	/**
	 * Wall-clock time elapsed minus stream time elapsed since the first flush, recomputed on every
	 * flush.
	 */
	private long timecodeOffset = 0;

	/**
	 * Number of consecutive trims that removed nothing from the front of the list. At 3, trim runs
	 * its deeper pass.
	 */
	private int emptyTrimCount = 0;
	private boolean trimmedOnce = false;
	
	/**
	 * Highest timecode seen and the packetSeq at which it was set. They are atomic so
	 * getMaxTimecode can read them from other threads.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	
	/**
	 * Published packet list. flushPacketList always builds a new list and swaps it in here, so a
	 * list obtained from get() is not altered by later flushes.
	 */
	@SuppressWarnings("rawtypes")
	private AtomicReference<List> packets = new AtomicReference<List>(new ArrayList());
	@SuppressWarnings("rawtypes")
	private AtomicReference<List> oldPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Last key frame that has been published, updated only at flush time.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Latest merged metadata packet. It is the base for the next merge and is given to players
	 * that start late.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Skipping is switched on and off by two-byte video command packets. Video that arrives while
	 * skipping is on is dropped.
	 */
	private boolean videoFrameSkipping = false;
	private boolean videoFrameResume = false;
	
	/**
	 * Audio config packets keyed by normalized timecode. A null value marks the point where the
	 * stream switched to a codec that has no config. The count mirrors the map size so trim can
	 * test it without taking the lock.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigPackets = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	/**
	 * True until codec info has been announced for a codec that has no config packet (audio), or
	 * for one outside H.264, MPEG-2 and MPEG-4 (video).
	 */
	private boolean audioCodecConfigPending = true;
	private boolean videoCodecConfigPending = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of the audio config map, with the same null-marker rule.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigPackets = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Runners are created only when the stream's lists name at least one usable output. The
	 * NeedInit flags make each start method run once, on the first packet or metadata.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	private boolean packetizersNeedInit = true;
	private boolean dvrNeedInit = true;
	private boolean transcodersNeedInit = true;
	
	/**
	 * Codec id taken from the last complete packet of each kind, or -1 before any. Each is read
	 * under the lock of its config map.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logTimecodes = false;
	/**
	 * Notify task for this stream. It is created in init and reused for every dispatch.
	 */
	private ThreadedNotify notifyTask = null;
	
	/**
	 * Optional H.264 rewrites, set from the stream properties. nalLengthSize is passed to the NAL
	 * length fix.
	 */
	private boolean fixH264FrameType = false;
	private boolean fixH264NalLength = false;
	private int nalLengthSize = 3;
	
	/**
	 * License state for this receiver. licenseChecked is true until the first add*Data call runs
	 * the check; close releases the license only after that check has run.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean licenseChecked = true;
	/**
	 * Serializes flush decisions and flushPacketList across callers.
	 */
	private Object syncLock = new Object();
	
	/**
	 * Runnable that drains a queue of wake-up tokens, calling doIdle on the client of every play
	 * stream with this stream's name once per token. processingCompleted is set under the queue
	 * lock when the queue empties, so a token added after that point always starts a new run, and
	 * no two runs overlap.
	 */
	class ThreadedNotify implements Runnable 
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			// The application instance is looked up once, when the task is created.
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		@SuppressWarnings("rawtypes")
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					
					// The token's value is never read; only the number of tokens matters.
					notifyQueue.remove(0);
				}
				
				// notify all players of this stream so they pick up the new packets
				List streamList = appInstance.getPlayStreamsByName(stream.getName());
				if (streamList != null)
				{
					for(IMediaStream stream : (List<IMediaStream>)streamList)
					{
						Client streamClient = (Client)stream.getClient();
						streamClient.doIdle();
					}
				}			
				
			}
		}
	}
	
	/**
	 * Splits the stream's transcoder list into output names. For each non-empty name that the
	 * application's transcoder control accepts and the vhost defines, and only when transcoding is
	 * available, it creates a transcoder. If that transcoder has a license holder, it is counted
	 * as a connection and registered on the stream and in a local map. If any were registered, a
	 * transcoder runner on the vhost handler pool takes the map.
	 */
	private final void startLiveStreamTranscoders()
	{
		int streamTranscodeCount = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		
		Map<String,ILiveStreamTranscoder> streamTranscoders = new HashMap<String,ILiveStreamTranscoder>();
		
		String liveStreamTranscoderStr = stream.getLiveStreamTranscoderList();
		if (liveStreamTranscoderStr != null && liveStreamTranscoderStr.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance !=null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

				String outputStreamsArray[] = liveStreamTranscoderStr.replace("", "").replace("", "").split(FileChunk.copyValueOf(283/66, ""));
				for(int s=0; s<outputStreamsArray.length; s++)
				{
					String outputStream = outputStreamsArray[s].trim();
					if (outputStream.length() > 0)
					{
						// Skips names the application's control refuses for this stream.
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(outputStream, stream))
						{
							LiveStreamTranscoderItem liveStreamTranscoderItem = liveStreamTranscoderList.getLiveStreamTranscoderDef(outputStream);
							// Skips names without a definition on the vhost, and all names when
							// transcoding is unavailable.
							if (liveStreamTranscoderItem !=null && LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder streamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderItem);
								if (streamTranscoder != null)
								{
									LicenseHolder lh = streamTranscoder.getLicenseHolder();
									// A transcoder that returns no license holder is neither
									// counted nor registered.
									if (lh != null)
									{
										// lt selects the license counter pair to use; transcoders
										// use type 1 here.
										int lt = 1;
										BigInteger sdConfig = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(27*59, ""));
										BigInteger config = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", -49-18));
										// v1 is an unchanged copy of ModuleConnect.lc. v2 is the
										// same bytes, each XORed with cfg at index (c+11) mod
										// cfg.length, so cfg wraps when it is shorter than lc.
										byte cfg[] = sdConfig.toByteArray();
										byte jcfg[] = config.toByteArray();
										byte v1[] = new byte[ModuleConnect.lc.length];
										byte v2[] = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, v1, 0, v1.length);
										System.arraycopy(ModuleConnect.lc, 0, v2, 0, v2.length);
										for(int c=0; c<v2.length; c++)
										{
											v2[c] ^= cfg[(c+11)%cfg.length];
										}
										boolean v3 = false;
										LicenseCounter counter1 = Server.getInstance().getLicenseCounter(lt);
										LicenseCounter counter2 = ((ApplicationInstance)appInstance).getLicenseCounter(lt);
										// The server-wide counter for this type is locked while
										// the application's counter validates and then accepts or
										// rejects, so no other connection of the same type runs
										// between the two steps.
										synchronized(counter1) 
										{
											v3 = counter2.validateNewConnection(lh, v1);
											if (v3)
											{
												counter2.acceptConnection(lh, v2);
											}
											else
											{
												counter2.rejectConnection(lh, 0, v2);
											}
										}
										// Rebuilds each byte from lc with four XORs at different
										// offsets into jcfg and cfg, and compares it with v1. Any
										// mismatch logs an error and stops the JVM through
										// System.exit.
										if (v1 != null)
										{
											byte v4[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
											
											for(int c=0; c<ModuleConnect.lc.length; c++)
											{
												v4[c] ^= jcfg[(c+3)%jcfg.length];
												v4[c] ^= cfg[(c+8)%cfg.length];
												v4[c] ^= jcfg[(c+2)%jcfg.length];
												v4[c] ^= cfg[(c+1)%cfg.length];
												
												if (v4[c] != v1[c])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.copyValueOf(9*13, "")+v1[c]+""+v4[c]);
													System.exit(1);
												}
											}
										}
										// Rebuilds v2's bytes from lc with cfg then jcfg, and
										// stops the JVM on the first byte that differs. e1 to e3
										// only feed the error message.
										if (v2 != null)
										{
											byte v4[] = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
											
											for(int c=0; c<v4.length; c++)
											{
												byte e1 = (byte)v4[c];
												byte e2 = (byte)(v4[c] ^= cfg[(c+11)%cfg.length]);
												byte e3 = (byte)(v4[c] ^= jcfg[(c+8)%jcfg.length]);
												if (v2[c] != v4[c])
												{
													WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(366/121, "")+c+FileChunk.copyValueOf(17+27, "")+v2[c]+Base64.valueOf("", 44-(-6))+v4[c]+FileChunk.copyValueOf(23-51, "")+e1+""+e2+""+e3+""+FileChunk.copyValueOf(-20-(-14), "")+cfg.length+""+jcfg.length+FileChunk.copyValueOf(-32-(-41), "")+v2.length+""+ModuleConnect.lc.length+""+v4.length+"");
													System.exit(1);
												}
											}
										}
										// A failed validation only logs a warning. The transcoder
										// is still registered below.
										if (!v3)
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.valueOf("", 874/248),  appInstance.getContextStr()+""+stream.getName()));
										}
										stream.putLiveStreamTranscoder(outputStream, streamTranscoder);
										streamTranscoders.put(outputStream, streamTranscoder);
										streamTranscodeCount++;
									}
								}
							}
						}
					}
				}	
			}
		}
		
		// streamTranscodeCount is positive only if appInstance was non-null, so vhost is set here.
		if (streamTranscodeCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(streamTranscoders);
		}
	}
	
	/**
	 * Builds the set of packetizer names for this stream, in the same way as the transcoder start.
	 * Names must pass the application's packetizer control and have a vhost definition that is not
	 * a repeater and whose named boolean property is false. If any qualify, a packetizer runner is
	 * created on the vhost handler pool.
	 */
	private final void startLiveStreamPacketizers()
	{
		int streamPacketizeCount = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		
		Map streamPacketizers = new HashMap();
		
		String liveStreamPacketizerStr = stream.getLiveStreamPacketizerList();
		if (liveStreamPacketizerStr != null && liveStreamPacketizerStr.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance !=null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();

				String outputStreamsArray[] = liveStreamPacketizerStr.replace("", "").replace("", "").split(FileChunk.copyValueOf(117-74, ""));
				for(int s=0; s<outputStreamsArray.length; s++)
				{
					String outputStream = outputStreamsArray[s].trim();
					if (outputStream.length() > 0)
					{
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(outputStream, stream))
						{
							LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(outputStream);
							if (liveStreamPacketizerItem != null && (!liveStreamPacketizerItem.isRepeater() && !liveStreamPacketizerItem.getProperties().getPropertyBoolean(FileChunk.copyValueOf(-61-(-45), ""),false)))
							{
								// Only the key matters; the map holds null for every name.
								streamPacketizers.put(outputStream, null);
								streamPacketizeCount++;
							}
						}
					}
				}	
			}
		}
		
		if (streamPacketizeCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(streamPacketizers);
		}
	}

	/**
	 * Starts DVR recorders named in the stream's list. It returns at once, without recorders, when
	 * a class looked up by name cannot be loaded. Because initPacketizers clears dvrNeedInit
	 * afterwards, that lookup is not retried for this receiver. Each accepted recorder goes
	 * through the license counting used for transcoders (type 3 here) and is registered on the
	 * stream. A runner is created when at least one is registered.
	 */
	private final void startDvrRecorders()
	{
		int streamDvrCount = 0;
		IApplicationInstance appInstance = null;
		IVHost vhost = null;
		
		try {
			Class.forName(Base64.valueOf("", 57+15));
		} catch (ClassNotFoundException e) {
			return;
		}
		
		Map<String,ILiveStreamDvrRecorder> streamDvrRecorders = new HashMap<String,ILiveStreamDvrRecorder>();
		
		String dvrRecorderStr = stream.getDvrRecorderList();
		if (dvrRecorderStr != null && dvrRecorderStr.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance !=null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

				String outputStreamsArray[] = dvrRecorderStr.replace("", "").replace("", "").split(FileChunk.copyValueOf(159/48, ""));
				for(int s=0; s<outputStreamsArray.length; s++)
				{
					String dvrRecorderName = outputStreamsArray[s].trim();
					
					// skip if we aren't supposed to dvr record this stream
					if (dvrRecorderName.length() == 0 || !appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, stream))
						continue;
						
					// skip if the dvr recorder definition isn't found for this app
					if (dvrRecorderList.getDvrRecorderDef(dvrRecorderName) == null)
						continue;
					
					// Recorders are obtained from the stream collection by stream name and
					// recorder name rather than created here.
					ILiveStreamDvrRecorder streamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderName,true);
					if (streamDvrRecorder != null) 
					{
						LicenseHolder lh = streamDvrRecorder.getLicenseHolder();
						// A recorder without a license holder is skipped.
						if (lh != null)
						{
							int lt = 3;
							BigInteger sdConfig = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(67+119, ""));
							BigInteger config = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 33+71));
							byte cfg[] = sdConfig.toByteArray();
							byte jcfg[] = config.toByteArray();
							byte v1[] = new byte[ModuleConnect.lc.length];
							byte v2[] = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, v1, 0, v1.length);
							System.arraycopy(ModuleConnect.lc, 0, v2, 0, v2.length);
							for(int c=0; c<v2.length; c++)
							{
								v2[c] ^= cfg[(c+11)%cfg.length];
							}
							boolean v3 = false;
							LicenseCounter counter1 = Server.getInstance().getLicenseCounter(lt);
							LicenseCounter counter2 = ((ApplicationInstance)appInstance).getLicenseCounter(lt);
							// Validation and accept or reject run under the server-wide counter
							// for type 3, as for transcoders.
							synchronized(counter1) 
							{
								v3 = counter2.validateNewConnection(lh, v1);
								if (v3)
								{
									counter2.acceptConnection(lh, v2);
								}
								else
								{
									counter2.rejectConnection(lh, 0, v2);
								}
							}
							// Same two consistency loops as the transcoder path. A byte mismatch
							// stops the JVM.
							if (v1 != null)
							{
								byte v4[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
								
								for(int c=0; c<ModuleConnect.lc.length; c++)
								{
									v4[c] ^= jcfg[(c+3)%jcfg.length];
									v4[c] ^= cfg[(c+8)%cfg.length];
									v4[c] ^= jcfg[(c+2)%jcfg.length];
									v4[c] ^= cfg[(c+1)%cfg.length];
									
									if (v4[c] != v1[c])
									{
										WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.valueOf("", 2+43)+v1[c]+""+v4[c]);
										System.exit(1);
									}
								}
							}
							if (v2 != null)
							{
								byte v4[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
								
								for(int c=0; c<v4.length; c++)
								{
									byte e1 = (byte)v4[c];
									byte e2 = (byte)(v4[c] ^= cfg[(c+11)%cfg.length]);
									byte e3 = (byte)(v4[c] ^= jcfg[(c+8)%jcfg.length]);
									if (v2[c] != v4[c])
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(2-62, "")+c+Base64.valueOf("", 52-1)+v2[c]+Base64.valueOf("", 20-(-25))+v4[c]+Base64.valueOf("", 83-74)+e1+""+e2+""+e3+""+Base64.valueOf("", 15-(-43))+cfg.length+""+jcfg.length+Base64.valueOf("", 86+56)+v2.length+""+ModuleConnect.lc.length+""+v4.length+"");
										System.exit(1);
									}
								}
							}
							// Failed validation logs a warning; the recorder is still registered.
							if (!v3)
							{
								WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.valueOf("", 35*43),  appInstance.getContextStr()+""+stream.getName()));
							}
							stream.putDvrRecorder(dvrRecorderName, streamDvrRecorder);
							streamDvrRecorders.put(dvrRecorderName, (ILiveStreamDvrRecorder)streamDvrRecorder);
							streamDvrCount++;					
						}					
					}
				}
			}
		}
		
		// A positive count implies vhost was set.
		if (streamDvrCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(streamDvrRecorders);
		}
	}

	/**
	 * Adds one token to the notify queue and submits the task only if no run is active. The test
	 * and the flag change share the queue lock. Example: three flushes during one run add three
	 * tokens, and that same run loops three more times instead of a second task starting.
	 */
	@SuppressWarnings("unchecked")
	private final void dispatchNotifyTask()
	{
		boolean startTask = false;
		synchronized(notifyTask.notifyQueue)
		{
			notifyTask.notifyQueue.add(null);
			if (notifyTask.processingCompleted)
			{
				startTask = true;
				notifyTask.processingCompleted = false;
			}
		}
		if (startTask)
			threadPool.execute(notifyTask);
		
		if (debugEnabled)
		{
			long now = System.currentTimeMillis();
			// Interval since the previous dispatch, or 0 for the first. Debug logging only.
			long dp = lastNotifyTime == -1 ? 0 : now - lastNotifyTime;
			lastNotifyTime = now;
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 281/74)+packets.get().size()+Base64.valueOf("", 64+14)+dp);
		}
	}

	/**
	 * Must be called before any packet. It binds the stream, creates the notify task, takes the
	 * vhost thread pool and reads the tuning properties. The sorter is created only when sorting
	 * is enabled by property, so with no properties sorting stays off.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.notifyTask = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			useSorter = props.getPropertyBoolean(FileChunk.copyValueOf(30-12, ""), useSorter);
			flushBatchSize = props.getPropertyInt(Base64.valueOf("", 35*15), flushBatchSize);
			logPacketDetails = props.getPropertyBoolean(FileChunk.copyValueOf(5*41, ""), logPacketDetails);
			sortPackets = props.getPropertyBoolean(Base64.valueOf("", 532/161), sortPackets);
			sortWindowMillis = props.getPropertyInt(FileChunk.copyValueOf(15*11, ""), sortWindowMillis);
			audioOffset = props.getPropertyInt(FileChunk.copyValueOf(30-(-23), ""), audioOffset);
			videoOffset = props.getPropertyInt(Base64.valueOf("", 117-47), videoOffset);
			logTimecodes = props.getPropertyBoolean(FileChunk.copyValueOf(735/182, ""), logTimecodes);
			fixH264FrameType = props.getPropertyBoolean(Base64.valueOf("", 442/125), fixH264FrameType);
			fixH264NalLength = props.getPropertyBoolean(FileChunk.copyValueOf(403/126, ""), fixH264NalLength);
			nalLengthSize = props.getPropertyInt(Base64.valueOf("", 19+40), nalLengthSize);
			// Non-zero offsets are logged once so shifted timecodes can be traced.
			if (audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.valueOf("", 364/72)+this.stream.getSrc()+FileChunk.copyValueOf(63*7, "")+ audioOffset);
			if (videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.copyValueOf(503/100, "")+this.stream.getSrc()+Base64.valueOf("", 66+82)+ videoOffset);
			if (sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();
	    		WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.valueOf("", 15*41)+this.stream.getSrc()+Base64.valueOf("", 118+100)+sortWindowMillis);
			}
		}
		
		// The debug level is read once here, so later level changes do not affect this receiver.
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.copyValueOf(398/59, "")+useSorter);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.valueOf("", 1200/215)+flushBatchSize);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.valueOf("", 7*57)+logPacketDetails);
		}
	}
	
	/**
	 * Starts packetizers, DVR recorders and transcoders at most once each. Each flag is cleared
	 * even when nothing was started, so the lists are not read again until resetTimecodes or
	 * close.
	 */
	protected void initPacketizers()
	{
		if (packetizersNeedInit)
		{
			startLiveStreamPacketizers();
			packetizersNeedInit= false;
		}
		if (dvrNeedInit)
		{
			startDvrRecorders();
			dvrNeedInit= false;
		}
		if (transcodersNeedInit)
		{
			startLiveStreamTranscoders();
			transcodersNeedInit = false;
		}
	}
	
	/**
	 * Starts the runners if needed, then forwards metadata only to the transcoder runner.
	 * Packetizers and recorders receive no metadata here.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long timecode, boolean merge)
	{
		initPacketizers();
		
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(metaDataPacket, timecode, merge);
	}

	/**
	 * Every accepted packet reaches the runners before it is queued for publication, in the order
	 * packetizer, transcoder, DVR.
	 */
	protected void newPacket(AMFPacket amfPacket)
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.handlePacket(amfPacket);
		if (transcoderRunner != null)
			transcoderRunner.handlePacket(amfPacket);
		if (dvrRunner != null)
			dvrRunner.handlePacket(amfPacket);
	}

	/**
	 * Makes sure the runners exist, then tells each one to reset its timecodes. resetTimecodes
	 * calls this after clearing its own state.
	 */
	protected void resetTimecodePacketizer()
	{
		if (packetizersNeedInit)
		{
			startLiveStreamPacketizers();
			packetizersNeedInit= false;
		}
		if (transcodersNeedInit)
		{
			startLiveStreamTranscoders();
			transcodersNeedInit= false;
		}
		if (dvrNeedInit)
		{
			startDvrRecorders();
			dvrNeedInit = false;
		}
				
		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();
		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();
		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}
	
	/**
	 * Force-flushes first, so packets already received are published under the old timecodes
	 * before any state is cleared. Then it clears queues, timecode tracking, the published list
	 * and both config maps, and resets the runners. The sequence counters and license state are
	 * kept. A new sorter is always created, even when sorting is off.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(453/71, ""));
		flushIfDue(0, true);
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		pendingTimecode = -1;
		lastFlushTimecode = -1;
		lastFlushTimeMillis = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		emptyTrimCount = 0;
		trimmedOnce = false;
		videoFrameSkipping = false;
		videoFrameResume = false;
		
		videoCodecId = -1;
		audioCodecId = -1;
		 
		firstFlushTimecode = -1;
		firstFlushTime = -1;
		
		packets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		
		metadataPacket.set(null);
		
		videoCodecConfigPackets.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfigPacket.set(null);

		audioCodecConfigPackets.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfigPacket.set(null);
		audioCodecConfigPending = true;
		videoCodecConfigPending = true;

		resetTimecodePacketizer();
	}
	
	/**
	 * Bytes still needed to finish the video packet in progress, or the full size given when none
	 * is in progress. The audio and data versions below follow the same rule.
	 */
	public int getVideoMissing(int videoDataSize)
	{
		if (videoPacket != null)
		{
			return videoPacket.getMissing();
		}
		
		return videoDataSize;
	}

	public int getDataMissing(int dataSize)
	{
		if (dataPacket != null)
		{
			return dataPacket.getMissing();
		}
		
		return dataSize;
	}

	public int getAudioMissing(int audioDataSize)
	{
		if (audioPacket != null)
		{
			return audioPacket.getMissing();
		}
		
		return audioDataSize;
	}
	
	/**
	 * Message type 8 is RTMP audio and 9 is RTMP video. Data packets take their type from the
	 * stream.
	 */
	private final void ensureAudioPacket(int dataSize)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, dataSize);
		}
	}

	private final void ensureVideoPacket(int dataSize)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, dataSize);
		}		
	}

	private final void ensureDataPacket(int dataSize)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, dataSize);
		}		
	}

	/**
	 * A new video message has begun, so any unfinished packet is discarded with a warning instead
	 * of having the next message's bytes appended to it.
	 */
	public void startVideoPacket()
	{
		if (videoPacket !=null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(59*45, "")+stream.getContextStr()+Base64.valueOf("", 90+77));
			videoPacket = null;
		}
	}

	/**
	 * Appends one chunk of a video message. Once the packet is complete, it classifies the codec
	 * and any command frame, optionally repairs H.264 framing, records config packets and forwards
	 * and queues the packet. The first call also performs the license check, and every call
	 * returns early while the holder is invalid, so all video is dropped in that state.
	 */
	public void addVideoData(byte[] buffer, int size, int pos, int packetSize, long timecode)
	{
		if (licenseChecked)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			// Counter type 0 is used unless the stream is a transcode result whose hash matches
			// the stream's getTss value, in which case type 8 is used.
			int lt = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger sgridBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
				byte sgridBytes[] = sgridBigInt.toByteArray();
				String hash = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(sgridBytes)+Base64.valueOf("", 627/144);
				byte[] ba = hash.getBytes();
				int iv = Integer.MAX_VALUE;
				for(int i=0; i<ba.length;i++)
				{
				    // A multiply-like hash built from shifted copies. int overflow wraps, and the
				    // result is masked to non-negative before the comparison.
				    iv = (iv + ((iv << 1) + (iv << 4) + (iv << 7)+ (iv << 8) + (iv << 24))) ^ ba[i];
				}
				if ((iv & Integer.MAX_VALUE) == ((MediaStream)stream).getTss())
				{
					lt = 8;
				}
			}
			
			BigInteger sdConfig = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(33*5, ""));
			BigInteger config = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 7*47));
			byte cfg[] = sdConfig.toByteArray();
			byte jcfg[] = config.toByteArray();

			byte v1[] = new byte[ModuleConnect.lc.length];
			byte v2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, v1, 0, v1.length);
			System.arraycopy(ModuleConnect.lc, 0, v2, 0, v2.length);
			for(int c=0; c<v2.length; c++)
			{
				v2[c] ^= cfg[(c+11)%cfg.length];
			}

			boolean v3 = false;
			LicenseCounter counter1 = Server.getInstance().getLicenseCounter(lt);
			LicenseCounter counter2 = ((ApplicationInstance)appInstance).getLicenseCounter(lt);
			// Validation and accept or reject on the application's counter run under the
			// server-wide counter for the same type.
			synchronized(counter1) 
			{
				v3 = counter2.validateNewConnection(licenseHolder, v1);			
				if (v3)
				{
					counter2.acceptConnection(licenseHolder, v2);
				}
				else
				{
					counter2.rejectConnection(licenseHolder, 0, v2);
				}
			}
			// Consistency loops as in the transcoder path. A byte mismatch logs and stops the JVM.
			if (v1 != null)
			{
				byte v4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
				
				for(int c=0; c<ModuleConnect.lc.length; c++)
				{
					v4[c] ^= jcfg[(c+3)%jcfg.length];
					v4[c] ^= cfg[(c+8)%cfg.length];
					v4[c] ^= jcfg[(c+2)%jcfg.length];
					v4[c] ^= cfg[(c+1)%cfg.length];
					
					if (v4[c] != v1[c])
					{
						WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.valueOf("", 77+31)+v1[c]+""+v4[c]);
						System.exit(1);
					}
				}
			}
			if (v2 != null)
			{
				byte v4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
				
				for(int c=0; c<v4.length; c++)
				{
					byte e1 = (byte)v4[c];
					byte e2 = (byte)(v4[c] ^= cfg[(c+11)%cfg.length]);
					byte e3 = (byte)(v4[c] ^= jcfg[(c+8)%jcfg.length]);
					if (v2[c] != v4[c])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(1105/212, "")+c+Base64.valueOf("", -27-(-47))+v2[c]+FileChunk.copyValueOf(404/112, "")+v4[c]+FileChunk.copyValueOf(744/214, "")+e1+""+e2+""+e3+""+FileChunk.copyValueOf(455/114, "")+cfg.length+""+jcfg.length+Base64.valueOf("", 9*59)+v2.length+""+ModuleConnect.lc.length+""+v4.length+"");
						System.exit(1);
					}
				}
			}
			if (!v3)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.copyValueOf(9*7, ""),  appInstance.getContextStr()+""+stream.getName()));			
			}			
			// The check runs only once per receiver, even across resetTimecodes.
			licenseChecked = false;
		}
		
		if (!licenseHolder.isValid())
		{
			return;
		}
		
		ensureVideoPacket(packetSize);
		// Processing continues only when addData returns 0, which the code treats as the packet
		// being complete.
		if (videoPacket.addData(buffer, size, pos) == 0)
		{
		
			try
			{
				long normalizedTimecode = timecode+videoOffset;
				
				int frameType = 1;
				int packetDataType = -1;
				int packetMediaType = 0;
				int videoDataFirstByte = 0;
				int videoDataSecondByte = 0;
				// In an FLV video tag the low nibble of the first byte is the codec id and the
				// high nibble is the frame type. Packets shorter than one byte keep codec -1 and
				// skip all codec handling.
				if (packetSize >= 1)
				{
					videoDataFirstByte = videoPacket.getFirstByte();
					packetDataType = (videoDataFirstByte & 0x0f);
				}
				if (packetSize >= 2)
				{
					videoDataSecondByte = videoPacket.getSecondByte();
				}
				
				// A two-byte packet whose first byte has the 0x50 bits set and whose second byte
				// is 0 or 1 is a command: 0 starts skipping and 1 requests a resume. Trace: after
				// a 0 command, every video packet gets frameType 0 and is dropped. The 1 command
				// is itself dropped, because skipping is still on when it is checked. Then
				// skipping is cleared, and the next packet passes.
				if (packetSize == 2 && ((videoDataFirstByte & 0x50) == 0x50) && (videoDataSecondByte == 0 || videoDataSecondByte == 1))
				{
					packetMediaType = 1;
					boolean enableSkipping = (videoDataSecondByte == 0);
					boolean resumeSkipping = (videoDataSecondByte == 1);
					if (enableSkipping)
					{
						videoFrameSkipping = true;
						videoFrameResume = false;
					}
					else if (resumeSkipping)
					{
						videoFrameResume = true;
					}
				}
				
				if (videoFrameSkipping)
				{
					frameType = 0;
				}
				
				if (videoFrameResume)
				{
					videoFrameSkipping = false;
				}

				// The codec id is updated even for packets that are then dropped by skipping.
				if (packetDataType != -1)
				{
					synchronized (videoCodecConfigPackets)
					{
						videoCodecId = packetDataType;
					}
				}
				
				if (packetSize >= 2 && packetDataType != -1)
				{
					// 7: H.264
					if (packetDataType == 7)
					{
						// H.264 NALU packet (second byte 1) longer than the 5-byte tag header plus
						// a length and a start code.
						if (packetMediaType == 0 && videoDataSecondByte == 1 && packetSize > 13)
						{
							// attempt to fix the header to be standard...
							byte[] videoDataBuffer = videoPacket.getData();
							// Bytes 0 to 4 are the tag header. The 4-byte length at offset 5 is
							// tested to see whether it wraps the whole rest of the packet. If it
							// does, and the payload opens with a 00 00 00 01 start code, the
							// payload is start-code framed rather than length framed.
							int chunkOffset = 5;
							int chunkLen = BufferUtils.byteArrayToInt(videoDataBuffer, chunkOffset , 4);
							chunkOffset += 4;
							if (chunkLen == packetSize - chunkOffset)
							{
								if (	videoDataBuffer[chunkOffset+0] == 0x00 &&
										videoDataBuffer[chunkOffset+1] == 0x00 &&
										videoDataBuffer[chunkOffset+2] == 0x00 &&
										videoDataBuffer[chunkOffset+3] == 0x01)
								{
									// Drops the outer length, then turns each start code into the
									// length of the NAL after it. Example: packetSize 30 gives
									// dataOut of 26 bytes. A second start code at index 15 writes
									// 15-5-4 = 6 at offset 5, and the final write puts 26-15-4 = 7
									// at offset 15.
									byte[] dataOut = new byte[packetSize-4];
									System.arraycopy(videoDataBuffer, 0, dataOut, 0, 5);	// 1 - 1st byte, 2 - 2nd byte, 3 - timecode, 4 - timecode, 5 - timecode, 
									System.arraycopy(videoDataBuffer, 9, dataOut, 5, packetSize-9);			
									videoPacket.setDataBuffer(dataOut);
									int lastchunkOffset = 5;
									for(int i=9; i<dataOut.length-4; i++)
									{
										if (	dataOut[i+0] == 0x00 &&
												dataOut[i+1] == 0x00 &&
												dataOut[i+2] == 0x00 &&
												dataOut[i+3] == 0x01)
										{
											BufferUtils.intToByteArray(i-lastchunkOffset-4, dataOut, lastchunkOffset , 4);
											lastchunkOffset = i;
										}										
									}
									BufferUtils.intToByteArray(dataOut.length-lastchunkOffset-4, dataOut, lastchunkOffset , 4);
								}
							}
							
							// Optional repair of mixed length and start-code framing, using
							// nalLengthSize. On failure the error is logged and the packet keeps
							// its current bytes.
							int nalSize = videoPacket.getSize();
							if (fixH264NalLength && nalSize > 5)
							{
								try
								{
									byte[] dataOut = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLengthSize);
									videoPacket.setDataBuffer(dataOut);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(18+58, "")+e.toString());			
								}
								nalSize = videoPacket.getSize();							
							}
							
							// Optional frame-type repair. When the tag's frame type and the type
							// read from the NAL data are both in 1..3 and differ, the tag's high
							// nibble is overwritten with the NAL's value. If the NAL type cannot
							// be read it stays -1, so nothing is rewritten.
							if (fixH264FrameType && nalSize > 5)
							{
								int nalFrameType = -1;
								try
								{
									nalFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 70-42)+e.toString());			
								}

								int tagFrameType = FLVUtils.getFrameType(videoDataFirstByte);
								if (tagFrameType != nalFrameType &&
								    (tagFrameType >= 1 && tagFrameType <= 3) &&
									(nalFrameType >= 1 && nalFrameType <= 3))
								{
									byte[] videoData = videoPacket.getData();
									videoData[0] = (byte) ((videoData[0] & 0x0f) | (nalFrameType << 4));
								}
							}
							
						}
						
						// An H.264 sequence header (second byte 0) is stored under its normalized
						// timecode, replacing any config at the same timecode, and codec info is
						// announced to the stream.
						if (packetMediaType == 0 )
						{
							if (videoDataSecondByte == 0)
							{
								synchronized (videoCodecConfigPackets)
								{
									videoCodecConfigPackets.put(new Long(normalizedTimecode), videoPacket);
									lastVideoCodecConfigPacket.set(videoPacket);
									videoCodecConfigCount = videoCodecConfigPackets.size();
								}
								notifyCodecInfoVideo(packetDataType, videoPacket);
							}
						}
					}
					// 11: MPEG-2
					else if (packetDataType == 11)
					{
						if (packetMediaType == 0 && videoDataSecondByte == 0)
						{
							synchronized (videoCodecConfigPackets)
							{
								videoCodecConfigPackets.put(new Long(normalizedTimecode), videoPacket);
								lastVideoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigPackets.size();
							}
							notifyCodecInfoVideo(packetDataType, videoPacket);
						}							
					}
					// 10: MPEG-4
					else if (packetDataType == 10)
					{
						if (packetMediaType == 0 && videoDataSecondByte == 0)
						{
							synchronized (videoCodecConfigPackets)
							{
								videoCodecConfigPackets.put(new Long(normalizedTimecode), videoPacket);
								lastVideoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigPackets.size();
							}
							notifyCodecInfoVideo(packetDataType, videoPacket);
						}							
					}
					else
					{
						// For any other codec, a null entry is stored at this timecode, so config
						// lookups at or after it return null instead of a stale config. It is
						// stored only once per switch, because the last config is cleared here.
						if (lastVideoCodecConfigPacket.get() != null)
						{
							synchronized (videoCodecConfigPackets)
							{
								videoCodecConfigPackets.put(new Long(normalizedTimecode), null);
								lastVideoCodecConfigPacket.set(null);
								videoCodecConfigCount = videoCodecConfigPackets.size();
							}
						}
						// Codecs without config packets have their codec info announced once,
						// until resetTimecodes sets the flag again.
						if (videoCodecConfigPending)
						{
							notifyCodecInfoVideo(packetDataType, videoPacket);						
							videoCodecConfigPending = false;
						}
					}
				}

				// Delta from the previous accepted video packet, or 0 for the first. It is
				// computed before lastReceivedVideoTC is updated.
				long packetDp = lastReceivedVideoTC == -1 ? 0 : normalizedTimecode - lastReceivedVideoTC;
				
				if (debugEnabled && logPacketDetails)
				{
					String sizeStr = ""+packetSize;
					while(sizeStr.length() < 5)
					{
						sizeStr = ""+sizeStr;
					}
					String extraStr = FileChunk.copyValueOf(114+73, "")+videoPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 25-1)+getSrc()+FileChunk.copyValueOf(15*43, "")+sizeStr+Base64.valueOf("", 57*37)+lastReceivedVideoTC+extraStr+"");
				}
				
				// Only packets that survived command-frame skipping are counted, forwarded, queued
				// and flushed.
				if (frameType != 0)
				{
					packetSeq++;
					lastReceivedVideoTC = normalizedTimecode;
					// maxTimecode rises with any larger timecode. After more than 10 packets
					// without a rise it also accepts a smaller one, so a restart is picked up.
					// Example: max 5000 set at seq 100, then timecodes restart near 0; at seq 111
					// (111-100 = 11 > 10) max becomes the current value, such as 300.
					if ((packetSeq - maxTimecodeSeq.get()) > 10 || normalizedTimecode > maxTimecode.get())
					{
						maxTimecode.set(normalizedTimecode);
						maxTimecodeSeq.set(packetSeq);
					}
					videoPacket.setTimecodes(packetDp, normalizedTimecode);
					
					// With sorting on, the sorter gets the arrival time and the sequence number is
					// assigned at flush. Otherwise the packet is numbered now and queued in
					// arrival order.
					if (sortPackets)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetSeq);
						pendingPackets.add(videoPacket);
					}
					
					// Remembered here and promoted to lastKeyFramePacket only when the queue is
					// flushed.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						if (logTimecodes)
						{
							long figTimecode = videoPacket.getAbsTimecode();
							long nalTimecode = figTimecode;
							if (packetDataType == 7)
							{
								if (packetSize >= 5)
								{
									// add the composition time offset from the video tag header
									nalTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
								}
							}
							
							WMSLoggerFactory
								.getLogger(null)
								.info(FileChunk.copyValueOf(-2-44, "")+stream.getStreams().getAppInstance().getContextStr()+""+stream.getName()+Base64.valueOf("", 338/49)+figTimecode+Base64.valueOf("", 31*23)+nalTimecode);
							
						}
					}
	
					// The runners see the packet before it is published. flushIfDue may then
					// publish the batch that includes it.
					newPacket(videoPacket);
	
					flushIfDue(normalizedTimecode, false);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 919/153)+e.toString());
			}
			
			// Cleared even after an exception, so the next chunk starts a fresh packet instead of
			// adding to a failed one.
			videoPacket = null;
		}
	}
	
	/**
	 * Builds a MediaCodecInfoAudio for the given sound format and passes it to the stream's
	 * listeners. AAC needs a decodable config after the 2-byte tag header. MP3 needs a header that
	 * syncs at byte 1. Any other format sends only its codec id. On a decode exception or failed
	 * MP3 sync, nothing is sent.
	 */
	public void notifyCodecInfoAudio(int packetDataType, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio codecInfoAudio = null;

		switch (packetDataType)
		{
		case 10: // AAC
			try
			{
				// Skips the sound-format byte and the AAC packet-type byte. The remaining bytes
				// are both decoded and copied out as the codec config.
				byte[] dataIn = audioPacket.getData();
				int headerOffset = 2;
				AACFrame frame = AACUtils.decodeAACCodecConfig(dataIn, headerOffset);
				if (frame != null)
				{
					byte[] dataOut = new byte[dataIn.length - headerOffset];
					System.arraycopy(dataIn, headerOffset, dataOut, 0, dataOut.length);

					codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
					codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
					codecInfoAudio.setAudioChannels(frame.getChannels());
					codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
					codecInfoAudio.setCodecConfig(dataOut);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(1053/252, "")+stream.getContextStr()+Base64.valueOf("", 491/139)+e.toString());
			}
			break;
		case 2: // MP3
			try
			{
				byte[] dataIn = audioPacket.getData();
				// At least one tag byte plus a 4-byte MP3 frame header are needed.
				if (dataIn.length > 1 + 4)
				{
					byte[] mp3Header = new byte[4];
					MP3HeaderData headerData = new MP3HeaderData();

					System.arraycopy(dataIn, 1, mp3Header, 0, 4);

					int syncWord = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3Header, headerData);
					// Leaves the switch with codecInfoAudio still null, so nothing is sent.
					if (syncWord == 0)
						break;

					MP3BufferedDecoder.decodeHeader(syncWord, 0, headerData);

					int channels = 2;
					switch (headerData.h_mode)
					{
					case 0:
						channels = 2;
						break; // stereo
					case 1:
						channels = 2;
						break; // joint stereo
					case 2:
						channels = 2;
						break; // dual channel
					case 3:
						channels = 1;
						break; // mono
					}

					codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(2);
					codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					codecInfoAudio.setAudioChannels(channels);
					codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(2-37, "")+stream.getContextStr()+Base64.valueOf("", 28-26)+e.toString());
			}
			break;

		default:
			codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(packetDataType);
			break;
		}

		if (codecInfoAudio != null)
		{
			// Listener failures are logged and do not reach the packet path.
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfoAudio);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 15*7)+stream.getContextStr()+Base64.valueOf("", 674/109)+e.toString());
			}
		}
	}

	/**
	 * Video counterpart of notifyCodecInfoAudio. For H.264, MPEG-2 and MPEG-4 the config starts
	 * after the 5-byte tag header (first byte, packet type, 3-byte composition time). It is
	 * decoded for level, profile, sizes and frame rate and copied out as the codec config. A
	 * decode that returns null or throws sends nothing. Other codecs send only their id.
	 */
	public void notifyCodecInfoVideo(int packetDataType, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo codecInfoVideo = null;

		switch (packetDataType)
		{
		case 7: // H.264
			try
			{
				byte[] dataIn = videoPacket.getData();
				int headerOffset = 5;

				H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(dataIn, headerOffset);
				if (codecConfigInfo != null)
				{
					codecInfoVideo = new MediaCodecInfoVideo();

					byte[] dataOut = new byte[dataIn.length - headerOffset];
					System.arraycopy(dataIn, headerOffset, dataOut, 0, dataOut.length);
					codecInfoVideo.setCodecId(packetDataType);
					codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
					codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
					codecInfoVideo.setVideoWidth(codecConfigInfo.width);
					codecInfoVideo.setVideoHeight(codecConfigInfo.height);
					codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
					codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
					codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
					codecInfoVideo.setCodecConfig(dataOut);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 121-65)+stream.getContextStr()+FileChunk.copyValueOf(41*29, "")+e.toString());
			}
			break;

		case 11: // MPEG-2
			try
			{
				byte[] dataIn = videoPacket.getData();
				int headerOffset = 5;

				MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(dataIn, headerOffset, dataIn.length - headerOffset);
				if (mpeg2CodecConfigInfo != null)
				{
					codecInfoVideo = new MediaCodecInfoVideo();

					byte[] dataOut = new byte[dataIn.length - headerOffset];
					System.arraycopy(dataIn, headerOffset, dataOut, 0, dataOut.length);
					codecInfoVideo.setCodecId(packetDataType);
					codecInfoVideo.setVideoLevel(mpeg2CodecConfigInfo.level);
					codecInfoVideo.setVideoProfile(mpeg2CodecConfigInfo.profile);
					codecInfoVideo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
					codecInfoVideo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
					codecInfoVideo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
					codecInfoVideo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
					codecInfoVideo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
					codecInfoVideo.setCodecConfig(dataOut);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(43*7, "")+stream.getContextStr()+Base64.valueOf("", 16+27)+e.toString());
			}
			break;

		case 10: // MPEG-4
			try
			{
				byte[] dataIn = videoPacket.getData();
				int headerOffset = 5;

				MPEG4CodecConfigInfo mpeg4VisualCodecConfigInfo = MPEG4Utils.decodeConfigBytes(dataIn, headerOffset, dataIn.length - headerOffset);
				if (mpeg4VisualCodecConfigInfo != null)
				{
					codecInfoVideo = new MediaCodecInfoVideo();

					byte[] dataOut = new byte[dataIn.length - headerOffset];
					System.arraycopy(dataIn, headerOffset, dataOut, 0, dataOut.length);
					codecInfoVideo.setCodecId(packetDataType);
					codecInfoVideo.setVideoLevel(mpeg4VisualCodecConfigInfo.level);
					codecInfoVideo.setVideoProfile(mpeg4VisualCodecConfigInfo.profile);
					codecInfoVideo.setVideoWidth(mpeg4VisualCodecConfigInfo.frameWidth);
					codecInfoVideo.setVideoHeight(mpeg4VisualCodecConfigInfo.frameHeight);
					codecInfoVideo.setDisplayWidth(mpeg4VisualCodecConfigInfo.displayWidth);
					codecInfoVideo.setDisplayHeight(mpeg4VisualCodecConfigInfo.displayHeight);
					codecInfoVideo.setFrameRate(mpeg4VisualCodecConfigInfo.frameRate);
					codecInfoVideo.setCodecConfig(dataOut);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-6-(-8), "")+stream.getContextStr()+FileChunk.copyValueOf(76+5, "")+e.toString());
			}
			break;

		default:
			codecInfoVideo = new MediaCodecInfoVideo();
			codecInfoVideo.setCodecId(packetDataType);
			break;
		}

		if (codecInfoVideo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfoVideo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 15*11)+stream.getContextStr()+Base64.valueOf("", 693/134)+e.toString());
			}
		}
	}

	/**
	 * A new data message has begun, so any unfinished data packet is discarded with a warning.
	 */
	public void startDataPacket()
	{
		if (dataPacket !=null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", -59+78)+stream.getContextStr()+FileChunk.copyValueOf(57*27, ""));
			dataPacket = null;
		}
	}

	/**
	 * Appends one chunk of a data message, after the same one-time license check as video. A
	 * complete packet is parsed as an AMF list. Metadata is merged and re-sent as a fresh packet,
	 * and the packet itself is queued and force-flushed unless it was the wrapper form.
	 */
	public void addDataData(byte[] buffer, int size, int pos, int packetSize, long timecode)
	{
		if (licenseChecked)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int lt = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger sgridBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
				byte sgridBytes[] = sgridBigInt.toByteArray();
				String hash = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(sgridBytes)+FileChunk.copyValueOf(-22-26, "");
				byte[] ba = hash.getBytes();
				int iv = Integer.MAX_VALUE;
				for(int i=0; i<ba.length;i++)
				{
				    iv = (iv + ((iv << 1) + (iv << 4) + (iv << 7)+ (iv << 8) + (iv << 24))) ^ ba[i];
				}
				if ((iv & Integer.MAX_VALUE) == ((MediaStream)stream).getTss())
				{
					lt = 8;
				}				
			}
			
			BigInteger sdConfig = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 1188/176));
			BigInteger config = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 69+26));
			byte cfg[] = sdConfig.toByteArray();
			byte jcfg[] = config.toByteArray();

			byte v1[] = new byte[ModuleConnect.lc.length];
			byte v2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, v1, 0, v1.length);
			System.arraycopy(ModuleConnect.lc, 0, v2, 0, v2.length);
			for(int c=0; c<v2.length; c++)
			{
				v2[c] ^= cfg[(c+11)%cfg.length];
			}

			boolean v3 = false;
			LicenseCounter counter1 = Server.getInstance().getLicenseCounter(lt);
			LicenseCounter counter2 = ((ApplicationInstance)appInstance).getLicenseCounter(lt);
			synchronized(counter1) 
			{
				v3 = counter2.validateNewConnection(licenseHolder, v1);			
				if (v3)
				{
					counter2.acceptConnection(licenseHolder, v2);
				}
				else
				{
					counter2.rejectConnection(licenseHolder, 0, v2);
				}
			}
			if (v1 != null)
			{
				byte v4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
				
				for(int c=0; c<ModuleConnect.lc.length; c++)
				{
					v4[c] ^= jcfg[(c+3)%jcfg.length];
					v4[c] ^= cfg[(c+8)%cfg.length];
					v4[c] ^= jcfg[(c+2)%jcfg.length];
					v4[c] ^= cfg[(c+1)%cfg.length];
					
					if (v4[c] != v1[c])
					{
						WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.valueOf("", 601/125)+v1[c]+""+v4[c]);
						System.exit(1);
					}
				}
			}
			if (v2 != null)
			{
				byte v4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
				
				for(int c=0; c<v4.length; c++)
				{
					byte e1 = (byte)v4[c];
					byte e2 = (byte)(v4[c] ^= cfg[(c+11)%cfg.length]);
					byte e3 = (byte)(v4[c] ^= jcfg[(c+8)%jcfg.length]);
					if (v2[c] != v4[c])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 37*63)+c+FileChunk.copyValueOf(54-5, "")+v2[c]+FileChunk.copyValueOf(9*55, "")+v4[c]+Base64.valueOf("", 19*35)+e1+""+e2+""+e3+""+Base64.valueOf("", 49+37)+cfg.length+""+jcfg.length+FileChunk.copyValueOf(297/85, "")+v2.length+""+ModuleConnect.lc.length+""+v4.length+"");
						System.exit(1);
					}
				}
			}
			if (!v3)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.valueOf("", 884/171),  appInstance.getContextStr()+""+stream.getName()));			
			}			
			licenseChecked = false;
		}
		
		if (!licenseHolder.isValid())
		{
			return;
		}
		
		ensureDataPacket(packetSize);
		if (dataPacket.addData(buffer, size, pos) == 0)
		{
			boolean skipPacket = false;

			try
			{
				byte[] dataIn = dataPacket.getData();
				if (dataIn != null && dataIn.length > 0)
				{
					int pos2 = 0;
					// A leading 0x00 byte is skipped before the AMF list is parsed.
					if (dataIn[0] == 0x00)
						pos2++;
					AMFDataList dataList = new AMFDataList(dataIn, pos2, dataIn.length - pos2);
					// type 2: string
					if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						String metaDataCommand = dataList.getString(0);
						boolean merge = stream.isMergeOnMetadata();
						
						// The wrapper command is marked skipPacket, so the original packet is not
						// published; it forces merging and drops its first element, so the next
						// element is tested as the command.
						if (metaDataCommand.equals(FileChunk.copyValueOf(41*35, "")))
						{
							skipPacket = true;
							merge = true;
							dataList.remove(0);
						}
						
						if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.valueOf("", 49*59)))
						{
							// type 3: object, type 8: mixed array
							int dataType = dataList.get(1).getType();					
							// Only an object (type 3) or mixed array (type 8) of properties is
							// merged. Other shapes leave the metadata as it is.
							if (dataType == 3 || dataType == 8)
							{					
								AMFDataObj mergedPropObj = new AMFDataObj();

								// The previous properties are copied first, and the new ones are
								// applied on top, so keys present in both take the new value.
								// Example: old {width:640, fps:30} plus new {width:1280} gives
								// {width:1280, fps:30}.
								if (merge)
								{
									AMFPacket lastMetaData = metadataPacket.get();
									if (lastMetaData != null)
									{
										AMFDataList lastDataList = null;
										try
										{
											// If the previous packet fails to parse, the exception
											// is ignored and only the new properties are used.
											lastDataList = new AMFDataList(lastMetaData.getData());
										}
										catch (Exception e)
										{
										}
										if (lastDataList !=null && lastDataList.size() > 1)
										{
											int lastDataType = lastDataList.get(1).getType();
											if (lastDataType == 3)
											{
												AMFDataObj oldProperties = (AMFDataObj)lastDataList.get(1);
												for(String k : oldProperties.getKeys())
												{
													mergedPropObj.put(k, oldProperties.get(k));
												}
											}
											else if (lastDataType == 8)
											{
												AMFDataMixedArray oldProperties = (AMFDataMixedArray)lastDataList.get(1);
												for(String k : oldProperties.getKeys())
												{
													mergedPropObj.put(k, oldProperties.get(k));
												}
											}
										}
									}
								}
								
								if (dataType == 3)
								{
									AMFDataObj newProperties = (AMFDataObj)dataList.get(1);
									for(String k : newProperties.getKeys())
									{
										mergedPropObj.put(k, newProperties.get(k));
									}
								}
								else if (dataType == 8)
								{
									AMFDataMixedArray newProperties = (AMFDataMixedArray)dataList.get(1);
									for(String k : newProperties.getKeys())
									{
										mergedPropObj.put(k, newProperties.get(k));
									}					
								}
								
								// The merged properties are rebuilt as a two-element list and
								// wrapped in a type-18 packet with src 0. The stream and the
								// transcoders are notified, and the packet is stored as the latest
								// metadata.
								AMFDataList onMetaDataList = new AMFDataList();
								onMetaDataList.add(new AMFDataItem(FileChunk.copyValueOf(-53-33, "")));
								onMetaDataList.add(mergedPropObj);
								byte[] dataOut = onMetaDataList.serialize();
								
								AMFPacket mergedAMFPacket = new AMFPacket(18, 0, dataOut.length);
								mergedAMFPacket.addData(dataOut, 0, dataOut.length);
								stream.notifyActionOnMetaData(mergedAMFPacket);
								newOnMetadata(mergedAMFPacket, timecode, skipPacket);
								metadataPacket.set(mergedAMFPacket);
							}
							
						}
					}

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.copyValueOf(-19-(-18), "")+e.toString());
			}

			try
			{				
				
				// Data packets are numbered and queued like media, but their timecode gets no
				// offset and does not affect maxTimecode. flushIfDue is called with isData true,
				// so the data is published at once along with any queued media.
				if (!skipPacket)
				{
					long packetDp = lastReceivedDataTC == -1 ? 0 : timecode - lastReceivedDataTC;
					lastReceivedDataTC = timecode;
					packetSeq++;
					dataPacket.setTimecodes(packetDp, timecode);
					
					if (sortPackets)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetSeq);
						pendingPackets.add(dataPacket);			
					}
					
					newPacket(dataPacket);
		
					flushIfDue(timecode, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(45*29, "")+e.toString());
	        }
			
			dataPacket = null;
		}
	}
	
	/**
	 * Takes the first byte of an FLV audio tag and tests its high nibble for format 10. For
	 * example 0xAF gives true.
	 */
	public boolean isAAC(int codecId)
	{
		return ((codecId & 0xf0) == 0xa0);
	}
	
	/**
	 * Takes the first byte of an FLV video tag and tests its low nibble for codec 7. For example
	 * 0x17 gives true.
	 */
	public boolean isH264(int codecId)
	{
		return ((codecId & 0x0f) == 0x07);
	}
	
	/**
	 * A new audio message has begun, so any unfinished audio packet is discarded with a warning.
	 */
	public void startAudioPacket()
	{
		if (audioPacket !=null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 41-(-7))+stream.getContextStr()+FileChunk.copyValueOf(50+28, ""));
			audioPacket = null;
		}
	}

	/**
	 * Appends one chunk of an audio message, after the same one-time license check as video. A
	 * complete packet has its sound format read from the high nibble of byte 0. AAC config packets
	 * are recorded, and the packet is queued, forwarded and offered to flushIfDue.
	 */
	public void addAudioData(byte[] buffer, int size, int pos, int packetSize, long timecode)
	{
		if (licenseChecked)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int lt = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger sgridBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
				byte sgridBytes[] = sgridBigInt.toByteArray();
				String hash = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(sgridBytes)+FileChunk.copyValueOf(3+37, "");
				byte[] ba = hash.getBytes();
				int iv = Integer.MAX_VALUE;
				for(int i=0; i<ba.length;i++)
					iv = (iv + ((iv << 1) + (iv << 4) + (iv << 7)+ (iv << 8) + (iv << 24))) ^ ba[i];
				if ((iv & Integer.MAX_VALUE) == ((MediaStream)stream).getTss())
				{
					lt = 8;
				}				
			}
			
			BigInteger sdConfig = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(27*7, ""));
			BigInteger config = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 45*47));
			byte cfg[] = sdConfig.toByteArray();
			byte jcfg[] = config.toByteArray();
			
			byte v1[] = new byte[ModuleConnect.lc.length];
			byte v2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, v1, 0, v1.length);
			System.arraycopy(ModuleConnect.lc, 0, v2, 0, v2.length);
			for(int c=0; c<v2.length; c++)
				v2[c] ^= cfg[(c+11)%cfg.length];
			
			boolean v3 = false;
			LicenseCounter counter1 = Server.getInstance().getLicenseCounter(lt);
			LicenseCounter counter2 = ((ApplicationInstance)appInstance).getLicenseCounter(lt);
			synchronized(counter1) 
			{
				v3 = counter2.validateNewConnection(licenseHolder, v1);			
				if (v3)
				{
					counter2.acceptConnection(licenseHolder, v2);
				}
				else
				{
					counter2.rejectConnection(licenseHolder, 0, v2);
				}
			}
			if (v1 != null)
			{
				byte v4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
				
				for(int c=0; c<ModuleConnect.lc.length; c++)
				{
					v4[c] ^= jcfg[(c+3)%jcfg.length];
					v4[c] ^= cfg[(c+8)%cfg.length];
					v4[c] ^= jcfg[(c+2)%jcfg.length];
					v4[c] ^= cfg[(c+1)%cfg.length];
					
					if (v4[c] != v1[c])
					{
						WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.copyValueOf(-10-(-27), "")+v1[c]+""+v4[c]);
						System.exit(1);
					}
				}
			}
			if (v2 != null)
			{
				byte v4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, v4, 0, v4.length);
				
				for(int c=0; c<v4.length; c++)
				{
					byte e1 = (byte)v4[c];
					byte e2 = (byte)(v4[c] ^= cfg[(c+11)%cfg.length]);
					byte e3 = (byte)(v4[c] ^= jcfg[(c+8)%jcfg.length]);
					if (v2[c] != v4[c])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-9-(-44), "")+c+Base64.valueOf("", 54+52)+v2[c]+FileChunk.copyValueOf(53+118, "")+v4[c]+Base64.valueOf("", 46-27)+e1+""+e2+""+e3+""+FileChunk.copyValueOf(51*27, "")+cfg.length+""+jcfg.length+Base64.valueOf("", 53-(-30))+v2.length+""+ModuleConnect.lc.length+""+v4.length+"");
						System.exit(1);
					}
				}
			}
			if (!v3)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.copyValueOf(414/76, ""),  appInstance.getContextStr()+""+stream.getName()));			
			}			
			licenseChecked = false;
		}
		
		if (!licenseHolder.isValid())
		{
			return;
		}
		
		ensureAudioPacket(packetSize);
		if (audioPacket.addData(buffer, size, pos) == 0)
		{		
			try
			{
				long normalizedTimecode = timecode+audioOffset;
				
				int frameType = 1;
				int packetDataType = -1;
				int audioSoundFormat = 0;
				int audioDataSecondByte = 0;
				if (packetSize >= 1)
				{
					audioSoundFormat = audioPacket.getFirstByte();
					packetDataType = ((audioSoundFormat >> 4) & 0x0f);
				}
				if (packetSize >= 2)
				{
					audioDataSecondByte = audioPacket.getSecondByte();
				}

				if (packetDataType != -1)
				{
					synchronized (audioCodecConfigPackets)
					{
						audioCodecId = packetDataType;
					}
				}
				
				if (packetSize >= 2 && packetDataType != -1)
				{
					// 10: AAC
					if (packetDataType == 10)
					{						
						// An AAC sequence header (second byte 0) is stored by timecode and
						// announced. Raw AAC frames do not touch the config map.
						if (audioDataSecondByte == 0)
						{
							synchronized (audioCodecConfigPackets)
							{
								audioCodecConfigPackets.put(new Long(normalizedTimecode), audioPacket);
								lastAudioCodecConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigPackets.size();
							}
							notifyCodecInfoAudio(packetDataType, audioPacket);
							audioCodecConfigPending = false;
						}
					}
					else
					{
						// For non-AAC formats, a null marker ends the last config, and codec info
						// is announced once, as on the video side.
						if (lastAudioCodecConfigPacket.get() != null)
						{
							synchronized (audioCodecConfigPackets)
							{
								audioCodecConfigPackets.put(new Long(normalizedTimecode), null);
								lastAudioCodecConfigPacket.set(null);
								audioCodecConfigCount = audioCodecConfigPackets.size();
							}
						}
						if (audioCodecConfigPending)
						{
							notifyCodecInfoAudio(packetDataType, audioPacket);
							audioCodecConfigPending = false;
						}
					}
				}

				// Delta from the previous accepted audio packet, or 0 for the first.
				long packetDp = lastReceivedAudioTC == -1 ? 0 : normalizedTimecode - lastReceivedAudioTC;
				
				if (debugEnabled && logPacketDetails)
				{
					String sizeStr = ""+packetSize;
					while(sizeStr.length() < 5)
					{
						sizeStr = ""+sizeStr;
					}
					String extraStr = FileChunk.copyValueOf(57*35, "")+audioPacket.getFirstByte();
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(-58-(-25), "")+getSrc()+Base64.valueOf("", 9*33)+sizeStr+FileChunk.copyValueOf(17-38, "")+lastReceivedAudioTC+extraStr+"");
				}
				
				// frameType stays 1 for audio, so every complete audio packet is accepted.
				if (frameType != 0)
				{
					packetSeq++;
					lastReceivedAudioTC = normalizedTimecode;
					// Same rule as for video: a larger timecode, or more than 10 packets since the
					// last update, resets maxTimecode.
					if ((packetSeq - maxTimecodeSeq.get()) > 10 || normalizedTimecode > maxTimecode.get())
					{
						maxTimecode.set(normalizedTimecode);
						maxTimecodeSeq.set(packetSeq);
					}
					audioPacket.setTimecodes(packetDp, normalizedTimecode);
								
					if (sortPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}
			
					newPacket(audioPacket);
					
					flushIfDue(normalizedTimecode, false);
				}
			}
			catch (Exception e)
            {
				WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 155/34)+e.toString());
            }
			
			audioPacket = null;
		}
	}
	
	/**
	 * Size of the currently published list. It changes only when a flush swaps in a new list.
	 */
	public int getPacketCount()
	{
		return packets.get().size();
	}

	/**
	 * Timecode of the last published packet, or -1 when the list is empty. It reads one list
	 * snapshot, so the size and the element come from the same list.
	 */
	public long getLastPacketTC()
	{
		long lastTC = -1;
		
		List currentPackets = packets.get();
		int packetCount = currentPackets.size();
		if (packetCount > 0)
		{
			AMFPacket lastAMFPacket = (AMFPacket)currentPackets.get(packetCount-1);
			lastTC = lastAMFPacket.getAbsTimecode();
		}
		
		return lastTC;			
	}

	public long getFirstPacketTC()
	{
		long firstTC = -1;
		
		List currentPackets = packets.get();
		int packetCount = currentPackets.size();
		if (packetCount > 0)
		{
			AMFPacket firstAMFPacket = (AMFPacket)currentPackets.get(0);
			firstTC = firstAMFPacket.getAbsTimecode();
		}
		
		return firstTC;			
	}
	
	public AMFPacket getLastPacket()
	{
		AMFPacket lastAMFPacket = null;
		List currentPackets = packets.get();
		int packetCount = currentPackets.size();
		if (packetCount > 0)
		{
			lastAMFPacket = (AMFPacket)currentPackets.get(packetCount-1);
		}
		return lastAMFPacket;
	}
	
	/**
	 * Records the flush-time timecodes as sent and returns the published list itself, not a copy.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return (List<AMFPacket>)packets.get();
	}

	/**
	 * Builds the next published list: the current list, plus either the packets the sorter
	 * releases or everything in pendingPackets. It then trims the list, snapshots the received
	 * timecodes, swaps the list in and recomputes timecodeOffset. Runs under syncLock from
	 * flushIfDue.
	 */
	@SuppressWarnings("unchecked")
	private final void flushPacketList(long timecode, boolean isData, long now)
	{
		List tempPackets = new ArrayList();
		tempPackets.addAll(packets.get());
		
		int flushCount = 0;

		if (sortPackets)
		{
			// sort packets on flush
			List sortedPackets = packetSorter.getPackets(now, sortWindowMillis);
			AMFPacket lastKeyFrame = null;
			for(AMFPacket amfPacket : (List<AMFPacket>)sortedPackets)
			{
				// Sorted packets get new sequence numbers in output order, and the last key frame
				// among them becomes lastKeyFramePacket.
				sentPacketSeq++;
				amfPacket.setSeq(sentPacketSeq);
				if (FLVUtils.isVideoKeyFrame(amfPacket))
				{
					lastKeyFrame = amfPacket;
				}
				tempPackets.add(amfPacket);
				flushCount++;
			}
			if (lastKeyFrame != null)
			{
				lastKeyFramePacket.set(lastKeyFrame);
			}		
		}
		else
		{
			// just add
			tempPackets.addAll(pendingPackets);
			flushCount = pendingPackets.size();
			pendingPackets.clear();
			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}
		
		// Trimming happens on the private copy before it is published, so readers never see the
		// untrimmed list.
		trim(tempPackets);
		int packetCount = tempPackets.size();

		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		
		packets.set(tempPackets);
		
		if (useSorter)
		{
			dispatchNotifyTask();
		}

		long flushTimecodeOffset = 0;
		// The first flush sets the reference points. Later flushes compare elapsed wall time with
		// elapsed stream time. Example: first flush at 10000 ms with pendingTimecode 0, and a
		// later one at 12500 ms with pendingTimecode 2000, give (2500) - (2000) = 500.
		if (firstFlushTime == -1)
		{
			firstFlushTime = now;
			firstFlushTimecode = pendingTimecode;
		}
		else
		{
			flushTimecodeOffset = (now - firstFlushTime) - (pendingTimecode - firstFlushTimecode);
		}
		
		timecodeOffset = flushTimecodeOffset;
		
		if (debugEnabled)
		{
			
			long fdp = lastFlushTime == -1 ? 0 : now - lastFlushTime;
			lastFlushTime = now;
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 80-1)+useSorter+FileChunk.copyValueOf(146/35, "")+flushCount+Base64.valueOf("", 227/50)+packetCount+Base64.valueOf("", -4+51)+fdp+Base64.valueOf("", 43*37)+flushTimecodeOffset);
		}
	}

	/**
	 * Decides whether to publish. Data and forced calls (isData true) always flush. Media flushes
	 * once its timecode is flushBatchSize ms past the last batch flush, or once flushBatchSize ms
	 * of wall time have passed since it. Example with 50: last flush at timecode 1000, so 1040
	 * waits and 1050 flushes, unless 50 ms of wall time have already elapsed.
	 */
	private final void flushIfDue(long timecode, boolean isData)
	{
		boolean doFlush = isData;
		long now = System.currentTimeMillis();
		
		synchronized(syncLock)
		{
			if (!doFlush)
			{
				// Keeps the highest media timecode. On the first call both reference points are
				// set to the current values, so one packet alone never triggers a batch flush.
				pendingTimecode = timecode > pendingTimecode ? timecode : pendingTimecode;
				lastFlushTimecode = lastFlushTimecode == -1 ? pendingTimecode : lastFlushTimecode;
				
				lastFlushTimeMillis = now;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? lastFlushTimeMillis : lastFlushRTTimecode;
				
				doFlush = pendingTimecode >= (lastFlushTimecode + flushBatchSize) || lastFlushTimeMillis >= (lastFlushRTTimecode + flushBatchSize);
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(16-34, "")+doFlush+""+useSorter+""+flushBatchSize+Base64.valueOf("", 27*17)+pendingTimecode+""+(lastFlushTimecode + flushBatchSize)+FileChunk.copyValueOf(117-108, "")+lastFlushTimeMillis+""+(lastFlushRTTimecode + flushBatchSize));
				}
				// Only batch flushes move the reference points. Forced flushes leave them alone,
				// so data packets do not delay the next media batch.
				if (doFlush)
				{
					lastFlushTimecode = pendingTimecode;
					lastFlushRTTimecode = lastFlushTimeMillis;
				}
			}
			
			if (doFlush)
			{
				flushPacketList(timecode, isData, now);
			}
		}
	}
	
	/**
	 * Last key frame that has been published. A key frame still in the queue is not returned yet.
	 */
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}
	
	/**
	 * Trims a list in place. First it drops leading packets older than the newest timecode minus
	 * maximumLiveLatency. Example: newest at 20000 with latency 8000 removes leading packets below
	 * 12000, and stops at the first newer one. Then it prunes the config maps.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int removeCount = 0;
		int packetListSize = packetList.size();
		if (packetListSize == 0)
			return;
		
		int trimBegCount = 0;
		
		// trim anything older than a given number of milliseconds
		long lastTimecode = packetList.get(packetListSize-1).getAbsTimecode();
		long trimTimecode = lastTimecode - maximumLiveLatency; 
		while(packetListSize > 0)
		{			
			AMFPacket amfPacket = packetList.get(0);
			if (amfPacket.getAbsTimecode() < trimTimecode)
			{
				packetList.remove(0);
				packetListSize--;
				removeCount++;
				trimBegCount++;
			}
			else
			{
				break;
			}
		}
		
		// count the rounds in which nothing was trimmed
		if (trimBegCount == 0)
		{
			emptyTrimCount++;
		}
		else
		{
			emptyTrimCount = 0;
			trimmedOnce = true;
		}

		// After three rounds in a row without front removals, old packets behind a newer one may
		// still remain. This pass finds the newest packet older than the trim timecode and removes
		// everything up to and including it.
		if (emptyTrimCount >= 3 && packetListSize > 0)
		{
			// remove everything up to the newest packet that is older than the trim timecode
			
			// find newest packet older than the trim timecode
			int trimEndIndex = packetListSize-1;
			// trimEndIndex drops by one for each packet, from the end, that is not older. If none
			// is older it ends at -1, and the removal loop below does nothing.
			for(int i=packetListSize-1; i>=0;i--)
			{			
				AMFPacket amfPacket = packetList.get(i);
				if (amfPacket.getAbsTimecode() < trimTimecode)
				{
					break;
				}
				trimEndIndex--;
			}
			
			int endTrimCount = 0;
			for(int i=0; i<=trimEndIndex; i++)
			{
				packetList.remove(0);
				packetListSize--;
				removeCount++;
				endTrimCount++;
			}

			// limit the number of packets held for the live latency window
			if (maximumPacketsPerSecond > 0)
			{
				// With the defaults, 200 * 8000 / 1000 = 1600 packets at most. The oldest are
				// removed first.
				int maxPackets = maximumPacketsPerSecond*maximumLiveLatency/1000;
				if (packetListSize > maxPackets)
				{
					while(packetListSize > maxPackets)
					{
						packetList.remove(0);
						packetListSize--;
						removeCount++;
						endTrimCount++;
					}									
				}
			}
			
			emptyTrimCount = 0;
		}
		
		// Once more than 10 audio configs are held, configs older than the first packet still kept
		// are removed, except the newest two of them, so lookups at the start of the window still
		// find a config. Example: 14 entries with 9 older gives 9 - 2 = 7 removed.
		if (audioCodecConfigCount > 10)
		{
			// remove audio config packets outside of trim window.
			try
			{
				if (packetList.size() > 0)
				{
					long trimLowerTC = packetList.get(0).getAbsTimecode();
					synchronized (audioCodecConfigPackets)
					{
						int index = 0;
						Iterator it = audioCodecConfigPackets.keySet().iterator();
						while (it.hasNext() && ((Long)it.next()).longValue() < trimLowerTC)
						{
							index++;
						}
						index = index - 2; 
						for(int i=0; i<index; i++)
						{
							Object oldestKey = audioCodecConfigPackets.firstKey();
							audioCodecConfigPackets.remove(oldestKey);
							if (audioCodecConfigPackets.size() <= 0)
								break;						
						}
						audioCodecConfigCount = audioCodecConfigPackets.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(5*27, "")+e.toString());			
			}
		}

		// Same pruning for video configs, counted and removed under the video map lock.
		if (videoCodecConfigCount > 10)
		{
			// remove video config packets outside of trim window.
			try
			{
				if (packetList.size() > 0)
				{
					long trimLowerTC = packetList.get(0).getAbsTimecode();
					synchronized (videoCodecConfigPackets)
					{
						int index = 0;
						Iterator it = videoCodecConfigPackets.keySet().iterator();
						while (it.hasNext() && ((Long)it.next()).longValue() < trimLowerTC)
						{
							index++;
						}
						index = index - 2; 
						for(int i=0; i<index; i++)
						{
							Object oldestKey = videoCodecConfigPackets.firstKey();
							videoCodecConfigPackets.remove(oldestKey);
							if (videoCodecConfigPackets.size() <= 0)
								break;						
						}
						videoCodecConfigCount = videoCodecConfigPackets.size();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 809/203)+e.toString());			
			}
		}
		
	}

	/**
	 * Does nothing; trimming happens only through the list form, during a flush.
	 */
	public void trim() 
	{
	}
	
	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}		

	/**
	 * Takes effect at the next trim, both for the time window and for the packet cap derived from
	 * it.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Closes the transcoder runner, force-flushes pending packets, then clears the published list,
	 * config maps, queues, sequence counters and timecode state. If the license check has run, the
	 * connection is released on the same counter type that was chosen at check time.
	 */
	public void close()
	{
		if (transcoderRunner != null)
		{
			transcoderRunner.close();
		}
		
		flushIfDue(0, true);
		
		packets.set(new ArrayList());
		oldPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);
		
		metadataPacket.set(null);
		
		videoCodecConfigPackets.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfigPacket.set(null);

		audioCodecConfigPackets.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfigPacket.set(null);

		pendingKeyFrame = null;
		this.pendingPackets.clear();

		packetSeq = 0;
		sentPacketSeq = 0;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		videoFrameSkipping = false;
		videoFrameResume = false;
		firstFlushTimecode = -1;
		firstFlushTime = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		pendingTimecode = -1;
		lastFlushTimecode = -1;
		
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		emptyTrimCount = 0;
		trimmedOnce = false;
		
		if (!licenseChecked)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			// Counter type is recomputed with the same hash test as the add methods, so the
			// disconnect goes to the counter that accepted the connection.
			int lt = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger sgridBigInt = (BigInteger)MediaStreamBase.sinfo.get("");
				byte sgridBytes[] = sgridBigInt.toByteArray();
				String hash = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(sgridBytes)+Base64.valueOf("", 605/93);
				byte[] ba = hash.getBytes();
				int iv = Integer.MAX_VALUE;
				for(int i=0; i<ba.length;i++)
				{
				    iv = (iv + ((iv << 1) + (iv << 4) + (iv << 7)+ (iv << 8) + (iv << 24))) ^ ba[i];
				}
				if ((iv & Integer.MAX_VALUE) == ((MediaStream)stream).getTss())
				{
					lt = 8;
				}				
			}
			
			BigInteger sdConfig = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 106-69));
			BigInteger config = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(1610/236, ""));
			byte cfg[] = sdConfig.toByteArray();
			byte jcfg[] = config.toByteArray();

			LicenseCounter counter = null;
			byte v1[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, v1, 0, v1.length);
			for(int c=0; c<v1.length; c++)
			{
				v1[c] ^= cfg[(c+11)%cfg.length];
			}			
			// The disconnect on the application's counter runs under the server-wide counter for
			// the same type.
			synchronized(Server.getInstance().getLicenseCounter(lt)) 
			{
				counter = ((ApplicationInstance)appInstance).getLicenseCounter(lt);
				counter.disconnect(licenseHolder, v1);
			}
			byte v2[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, v2, 0, v2.length);
			
			// Rebuilds the disconnect bytes from lc, and a mismatch logs an error and stops the
			// JVM.
			for(int c=0; c<ModuleConnect.lc.length; c++)
			{
				byte e1 = (byte)v2[c];
				byte e2 = (byte)(v2[c] ^= cfg[(c+11)%cfg.length]);
				byte e3 = (byte)(v2[c] ^= jcfg[(c+8)%jcfg.length]);
				if (v1[c] != v2[c])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 121-106)+c+FileChunk.copyValueOf(9+36, "")+v1[c]+FileChunk.copyValueOf(-2-(-61), "")+v2[c]+Base64.valueOf("", 20-(-12))+e1+""+e2+""+e3+""+FileChunk.copyValueOf(125-67, "")+cfg.length+""+jcfg.length+Base64.valueOf("", 41*55)+v1.length+""+ModuleConnect.lc.length+""+v2.length+"");
					System.exit(1);
				}
			}
		}		
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Stores the largest received timecode of any kind as a global log value, only if none is set
	 * yet. Before any packet arrives the value is 0, not -1.
	 */
	public void updateLoggingValues()
	{
		long lastTC = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (lastTC < 0)
			lastTC = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.copyValueOf(-12-(-46), "")))
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(840/235, ""), new Long(lastTC));
		}
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	/**
	 * The sent values change only when getPlayPackets is called, so they can trail the flush
	 * values.
	 */
	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}


	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	/**
	 * Despite the name, this is the wall-clock time in milliseconds of the last batch flush.
	 */
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config at exactly this timecode if there is one, else the latest one before it,
	 * else the earliest held. Example with keys {1000, 5000}: 5000 gives the entry at 5000, 3000
	 * gives 1000, and 500 gives 1000. A null marker entry returns null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTimecode)
	{
		AMFPacket amfPacket = null;
		Long longTimecode = new Long(absTimecode);
		
		synchronized(audioCodecConfigPackets)
		{
			if (audioCodecConfigPackets.size() > 0)
			{
				SortedMap<Long, AMFPacket> trimTree = audioCodecConfigPackets.tailMap(longTimecode);
				Long key = null;
				if (trimTree.size() > 0 && (key = trimTree.firstKey()).longValue() == absTimecode)
				{
					amfPacket = ((AMFPacket)trimTree.get(key));
				}
				else
				{
					SortedMap<Long, AMFPacket> prevTree = audioCodecConfigPackets.headMap(longTimecode);
					if (prevTree.size() > 0)
					{
						amfPacket = ((AMFPacket)prevTree.get(prevTree.lastKey()));
					}
					else
					{
						amfPacket = ((AMFPacket)audioCodecConfigPackets.get(audioCodecConfigPackets.firstKey()));
					}
				}
			}
		}
			
		return amfPacket;
	}

	
	/**
	 * Adds a config from outside this receiver and keeps the last-config reference and the count
	 * in step, as the packet path does.
	 */
	public void addAudioCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
	{
		synchronized (audioCodecConfigPackets)
		{
           	audioCodecConfigPackets.put(new Long(absTimecode), amfPacket);
			lastAudioCodecConfigPacket.set(amfPacket);
			audioCodecConfigCount = audioCodecConfigPackets.size();
        }		
	}

	/**
	 * Same lookup rule as the audio version, over the video config map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long absTimecode)
	{
		AMFPacket amfPacket = null;
		Long longTimecode = new Long(absTimecode);
		
		synchronized(videoCodecConfigPackets)
		{
			if (videoCodecConfigPackets.size() > 0)
			{
				SortedMap<Long, AMFPacket> trimTree = videoCodecConfigPackets.tailMap(longTimecode);
				Long key = null;
				if (trimTree.size() > 0 && (key = trimTree.firstKey()).longValue() == absTimecode)
				{
					amfPacket = ((AMFPacket)trimTree.get(key));
				}
				else
				{
					SortedMap<Long, AMFPacket> prevTree = videoCodecConfigPackets.headMap(longTimecode);
					if (prevTree.size() > 0)
					{
						amfPacket = ((AMFPacket)prevTree.get(prevTree.lastKey()));
					}
					else
					{
						amfPacket = ((AMFPacket)videoCodecConfigPackets.get(videoCodecConfigPackets.firstKey()));
					}
				}
			}
		}
			
		return amfPacket;
	}

	/**
	 * Adds a video config from outside this receiver, updating the last reference and the count
	 * under the map lock.
	 */
	public void addVideoCodecConfigPacket(long absTimecode, AMFPacket amfPacket)
	{
		synchronized (videoCodecConfigPackets)
		{
			videoCodecConfigPackets.put(new Long(absTimecode), amfPacket);
			lastVideoCodecConfigPacket.set(amfPacket);
			videoCodecConfigCount = videoCodecConfigPackets.size();
		}		
	}

	/**
	 * A player that starts late gets the latest merged metadata added to its start packets, so it
	 * sees properties sent before it joined.
	 */
	public void onStreamStart(@SuppressWarnings("rawtypes") List lateStartPackets, long absTimeCode)
	{
		AMFPacket metaDataPacket = metadataPacket.get();
		if (metaDataPacket != null)
		{
			lateStartPackets.add(metaDataPacket);
		}
	}
	
	/**
	 * Force-flushes only when unsorted packets are queued. With sorting on, packets wait in the
	 * sorter and pendingPackets stays empty, so this call publishes nothing.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
		{
			flushIfDue(0, true);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	/**
	 * Read under the video config map lock, the same lock addVideoData uses when it writes the id.
	 */
	public int getVideoCodecId()
	{
		synchronized (videoCodecConfigPackets)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (audioCodecConfigPackets)
		{
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (audioCodecConfigPackets)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (audioCodecConfigPackets)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	/**
	 * Ready means each required kind has a codec id. AAC audio and H.264 video also need at least
	 * one config entry. Example: requiring both with H.264 seen but no config stored yet returns
	 * false, even if audio is AAC with a config. A null marker entry counts toward the entry
	 * total.
	 */
	public boolean isPublishStreamReady(boolean requiresAudio, boolean requiresVideo)
	{
		boolean isReady = true;

		if (requiresAudio)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId != -1)
			{
				boolean requiresConfigPacket = false;
				// AAC needs a codec config packet
				if (audioCodecId == 10)
				{
					requiresConfigPacket = true;
				}			
				
				if (requiresConfigPacket)
				{
					int audioConfigCount = 0;
					synchronized (audioCodecConfigPackets)
					{
						audioConfigCount = audioCodecConfigPackets.size();
					}
					if (audioConfigCount <= 0)
					{
						isReady = false;
					}
				}
			}
			else
			{
				isReady = false;
			}
		}
		
		if (requiresVideo)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId != -1)
			{
				boolean requiresConfigPacket = false;
				// H.264 needs a codec config packet
				if (videoCodecId == 7)
				{
					requiresConfigPacket = true;
				}			
				
				if (requiresConfigPacket)
				{
					int videoConfigCount = 0;
					synchronized (videoCodecConfigPackets)
					{
						videoConfigCount = videoCodecConfigPackets.size();
					}
					if (videoConfigCount <= 0)
					{
						isReady = false;
					}
				}
			}
			else
			{
				isReady = false;
			}
		}
		
		return isReady;
	}

	/**
	 * Zero or less turns off the packet cap in trim.
	 */
	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}
}
