/*
 * Turns a live stream's audio, video and data packets into DVR chunks and passes them to an
 * IDvrPacketWriter. Packets enter through handlePacket, which can first reorder them with a
 * time-window sorter, and then through handlePacketSorted. That method drops backward timestamps,
 * reads codec setup into codec-info objects, smooths AAC and MP3 timestamps from sample counts,
 * and wraps packets in DvrPacketHolder objects, grouping audio several to a holder. handleHolder
 * feeds each holder to handleHolderInternal, which first queues everything until the codecs are
 * known, then opens chunks, writes holders and decides where a chunk ends. While a break is
 * pending, holders are held in the pending queue and replayed into the next chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;

	private static boolean debugEnabled = false;

	/**
	 * Set by resetStream and cleared when a chunk break is forced. With a valid video codec this
	 * happens at the next video key frame; in the audio/data-only branch it happens at the next
	 * holder of any type.
	 */
	private boolean resetPending = false;

	/**
	 * While true, video packets that are not key frames get no holder, so every recording starts
	 * on a key frame. It starts true only when video may be recorded.
	 */
	private boolean videoKeyFramePending = true;

	/**
	 * Last accepted absolute timecode for each packet type, or -1 before the first one. A later
	 * packet of the same type with a smaller timecode is skipped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;
	
	/**
	 * Last decoded AAC setup. It supplies the sample rate and samples per frame for AAC timestamp
	 * smoothing.
	 */
	private AACFrame aacConfig = null;
	private int aacSampleRate = -1;
	/**
	 * Despite its name, this holds the running AAC sample count in units of the sample rate, not a
	 * 90 kHz value. It is rebased from the packet timecode whenever the estimate drifts by more
	 * than 1 ms.
	 */
	private long timecode90k = -1;

	/**
	 * MP3 sample rate from the last synced frame header and the running sample count at that rate.
	 * Both are rebuilt when the rate changes or the estimate drifts.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	/**
	 * The active audio group
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids read from the publishing stream. They stay -1 until the stream reports them, and
	 * they decide which chunking branch handleHolderInternal takes.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Once true, holders skip the queue-until-codecs phase. resetState does not clear it.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while codecs were unresolved. It is used to
	 * measure the waitForCodecTime limit.
	 */
	private long firstTimecode = -1;
	
	/**
	 * Chunk type passed to the writer on startChunk. It is set to 2 for MP3 audio without usable
	 * video and to 3 for AAC audio without usable video; otherwise it stays 1.
	 */
	private int chunkType = 1;
	
	/**
	 * Queued packets
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	
	/**
	 * Number of audio packets grouped into a single holder
	 */
	private int audioGroupCount = 3;

	/**
	 * The amount of time to wait for codec and queue packets
	 */
	private int waitForCodecTime = 8000;
	
	/**
	 * Minimum chunk duration
	 */
	private int chunkDurationMinimum = 500;

	/**
	 * Target chunk duration
	 */
	private int chunkTargetDuration = 2000;
	
	/**
	 * Safety mechanism to save no more than this number of holders for codecs to be detected
	 */
	private int maxSaveHolderSize = 500;
	
	/**
	 * Safety mechanism to cut a chunk if too many key frames are received
	 */
	private int maxChunkKeyCount = 50;

	/**
	 * Will use the PTS to find packet timecode for breaking stream
	 */
	private boolean chunkBreakOnPTS = true;
	
	private boolean debugAACTimecodes = false;
	
	private boolean debugMP3Timecodes = false;
	
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	
	/**
	 * Timecode of the most recent audio holder in the current chunk. A pending break completes
	 * once this passes keyTimecode, and the value is also passed to endChunk.
	 */
	private long lastAudioPacketTimecode = -1;
	
	/**
	 * Timecode of the key frame that triggered the pending break. Audio continues into the old
	 * chunk until it reaches this point.
	 */
	private long keyTimecode = -1;
	private boolean chunkBreakPending = false;
	
	/**
	 * Start of the current chunk, taken from the first holder processed after the previous chunk
	 * ended. With chunkBreakOnPTS set it includes the video composition offset.
	 */
	private long chunkStartTimecode = -1;
	/**
	 * Key frames counted in the current chunk. In the audio-and-video branch, the first key frame
	 * never triggers a break.
	 */
	private long keyCount = 0;
	/**
	 * chunkOpen is true between startChunk and the decision to break. chunkEndPending defers
	 * endChunk until the next holder arrives, so that holder's timecode becomes the end time.
	 */
	private boolean chunkOpen = false;
	private boolean chunkEndPending = false;
	
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = null;
	
	/**
	 * Counts of consecutive backward-timestamp skips per type. More than 10 of either resets the
	 * stream. The warned flags start true so that only the first skip after a reset is logged.
	 */
	private int audioSkipCount = 0;
	private int videoSkipCount = 0;
	private boolean audioSkipWarned = true;
	private boolean videoSkipWarned = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Latest video codec-config packet that arrived while the handler was still waiting for the
	 * first key frame.
	 */
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	/**
	 * Data packet recognised as stream metadata. It takes priority over the stream's metadata
	 * provider in sendMetadataOnce.
	 */
	private AMFPacket onMetaDataPacket;
	
	private boolean recordAudioEnabled = true;
	private boolean recordVideoEnabled = true;
	private boolean recordDataEnabled = true;

	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;

	/**
	 * Sort window in milliseconds; 0 or less sends packets straight through. The sorter is
	 * replaced on every resetState, so packets held in it at that moment are discarded.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Also re-arms the wait for a video key frame, but only when video recording is enabled.
	 */
	public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		recordAudioEnabled = canRecordAudio;
		recordVideoEnabled = canRecordVideo;
		recordDataEnabled = canRecordData;
		videoKeyFramePending = canRecordVideo();
	}

	public void startStream(IMediaStream stream)
	{
		// Clears per-stream timing, queue and sorter state. The chunk state and the resolved
		// codecs are left as they are.
		resetState();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(51 * 21, "") + describeStream(stream) + "");
		}
	}
	
	/**
	 * Resets the packet state and forces a chunk break on the next key frame
	 */
	public void resetStream(IMediaStream stream)
	{
		// Unlike startStream, this also marks resetPending, so the next eligible holder starts a
		// new chunk.
		resetState();
		
		resetPending = true;
	}
	
	/**
	 * Resets only timestamp tracking, skip counters, the key-frame wait, the metadata flag, the
	 * pending queue and the sorter. Codec resolution, the open chunk, the audio group holder,
	 * lastDataTimecode and the AAC/MP3 sample counters all keep their values.
	 */
	private final void resetState()
	{
		this.audioSkipCount = 0;
		this.videoSkipCount = 0;
		this.audioSkipWarned = true;
		this.videoSkipWarned = true;

		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;

		this.lastAudioFrameTimecode = -1;
		this.lastVideoFrameTimecode = -1;
		
		this.videoKeyFramePending = canRecordVideo();

		this.metadataSent = false;

		// Queued holders are dropped without being written to any chunk.
		this.pendingHolders.clear();
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs one line per packet, with fields chosen by packet type: for video, the key-frame and
	 * config flags plus the codec id; for audio, the config flag plus the codec id; for other
	 * types, the packet alone.
	 */
	private final void logPacket(IMediaStream stream, AMFPacket packet)
	{
		String streamName = String.format(FileChunk.copyValueOf(747 / 200, ""), describeStream(stream));
		
		int type = packet.getType();
		
		if (type == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecSetup = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(4 - -4, ""),
					streamName,
					isKey?Base64.valueOf("", 36 - 22):Base64.valueOf("", 59 + 15),
					isCodecSetup?Base64.valueOf("", -13 - 27):FileChunk.copyValueOf(16 - -44, ""),
					codecId, 
					packet));
		}
		else if (type == 8)
		{
			boolean isCodecSetup = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(1192 / 188, ""),
					streamName,
					isCodecSetup?FileChunk.copyValueOf(846 / 254, ""):Base64.valueOf("%&'()", 535 / 103),
					codecId, 
					packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(408 / 108, ""), streamName, packet));
			
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(-8 - 26, ""), streamName, packet));
		}
	}

	/**
	 * Joins the application name, instance name and stream name for log lines. It assumes the
	 * stream is attached to an application instance.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * If packetSortTime > 0 then sort packets before sending to handlePacketSorted
	 * 
	 * @param stream - The current published stream
	 * @param packet - The current packet to be processed
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Without sorting, each packet is processed at once. With sorting, a packet may come out
		// on a later call, together with others, once the sorter releases it for that clock time.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long clockTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, clockTime);

			List<AMFPacket> sortedPackets = packetSorter.getPackets(clockTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket p : sortedPackets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
	}
	
	/**
	 * Processes a single packet; sends metadata once and passes packet holders on for chunking
	 * 
	 * @param stream - The current published stream
	 * @param packet - The current packet to be processed
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Any exception is logged and the packet is abandoned. The skip-count check after the try
		// block still runs.
		try
		{
			if (debugRawPackets)
			{
				// A limit of 0 means every packet is logged.
				if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
				{
					debugRawPacketCount++;
					logPacket(stream, packet);
				}
			}
			
			int type = packet.getType();
			
			if (shouldIgnorePacket(packet, type))
				return;

			long metadataTimecode;

			// Absolute timecode in milliseconds. timecode90K defaults to that value scaled to a 90
			// kHz clock, so 1000 ms becomes 90000, unless the AAC or MP3 smoothing below replaces
			// it.
			long timecode = packet.getAbsTimecode();
			metadataTimecode = timecode;
			long timecode90K = timecode*90;
			int packetSize = packet.getSize();

			
			if (packetSize <= 0)
				return;

			boolean isKey = false;
			boolean isConfig = false;
			int type1ByteHeaderCodec = -1;
			
			// Data packets are inspected only to spot metadata. The packet itself is passed on
			// unchanged as a data holder further down.
			if (type == 18)
			{
				try
				{
					// skip a leading zero byte before parsing the data
					byte[] oparatorByte = packet.getData();
					
					if (oparatorByte != null && oparatorByte.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped so AMF parsing starts at the first value.
						if (oparatorByte[0] == 0)
							offset++;
						
						AMFDataList dataList = new AMFDataList(oparatorByte, offset, oparatorByte.length-offset);
						// When the first entry is a string matching one fixed name, it is removed
						// first. The packet is kept as metadata only if the next entry is a string
						// matching a second fixed name, compared case-insensitively.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							if (dataList.getString(0).equals(Base64.valueOf("", 125 - 4)))
							{
								dataList.remove(0);
							}
							
							if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.valueOf("", 36 - 13)))
							{
								this.onMetaDataPacket = packet;
							}
						}					
					}
	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 19 + 54) + e.toString());
				}
			}
			
			// Codec ids come only from the publishing stream's reported codecs, never from the
			// packet bytes. Each id is looked up only while it is still -1 and its media type may
			// be recorded.
			if (!codecsResolved)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int vCodecId = stream.getPublishVideoCodecId();
					if (vCodecId != -1)
					{
						videoCodecId = vCodecId;
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 13 * 45) + describeStream(stream) + Base64.valueOf("", 1 + 58) + FLVUtils.videoCodecToString(videoCodecId) + Base64.valueOf("", 43 - -45) + isValidVideoCodec(videoCodecId));
					}
				}
				
				if (audioCodecId == -1 && canRecordAudio())
				{
					int aCodecId = stream.getPublishAudioCodecId();
					if (aCodecId != -1)
					{
						audioCodecId = aCodecId;
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(696 / 158, "") + describeStream(stream) + Base64.valueOf("", 107 + 37) + FLVUtils.audioCodecToString(audioCodecId) + Base64.valueOf("", 1221 / 254) + isValidAudioCodec(audioCodecId));
					}
				}
			}
			
			boolean createHolder = true;
			
			if (type == 9)
			{
				isConfig = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				type1ByteHeaderCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (isConfig)
				{
					// Decodes the AVC configuration starting after the first 5 bytes of the FLV
					// video tag body. Those same trailing bytes are stored as the codec config.
					H264CodecConfigInfo codecConfigInfo = packet.getSize() > 5?H264Utils.decodeAVCC(packet.getData(), 5):null;
					if (codecConfigInfo != null)
					{
						byte[] configBytes = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, configBytes, 0, configBytes.length);

						videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.setCodecId(7);
						videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
						videoCodecInfo.setVideoWidth(codecConfigInfo.width);
						videoCodecInfo.setVideoHeight(codecConfigInfo.height);
						videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
						videoCodecInfo.setCodecConfig(configBytes);
					}
				}
				
				// Until the first key frame arrives, non-key video is dropped. Config packets seen
				// in that time are remembered in videoConfigPacket.
				if (videoKeyFramePending)
				{
					if (isKey)
					{
						videoKeyFramePending = false;
					}
					else
					{
						createHolder = false;
						if (isConfig)
						{
							videoConfigPacket = packet;
						}
					}
				}
			}
			else if (type == 8)
			{
				isConfig = FLVUtils.isAudioCodecConfig(packet);
				type1ByteHeaderCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (isConfig)
				{
					if (type1ByteHeaderCodec == 10)
					{
						// The AAC config starts after the 2-byte FLV audio header. Packets shorter
						// than 4 bytes yield no config, and that also clears any earlier
						// aacConfig.
						aacConfig = packet.getSize() >= 4?AACUtils.decodeAACCodecConfig(packet.getData(), 2):null;
						if (aacConfig != null)
						{
							byte[] configBytes = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, configBytes, 0, configBytes.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
							audioCodecInfo.setAudioChannels(aacConfig.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
							audioCodecInfo.setCodecConfig(configBytes);
						}
					}
				}
				else
				{
					// MP3 codec info is built only once, from the first packet whose 4 bytes after
					// the FLV header sync as a frame header. Header mode 3 gives 1 channel; every
					// other mode gives 2.
					if (type1ByteHeaderCodec == 2 && audioCodecInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
							
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
							if (syncHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
	
								int channels = 2;
								switch(headerData.h_mode)
								{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
								}
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
								audioCodecInfo.setCodecConfig(headerBytes);
							}
						}
					}
				}
			}
			else if (type != 18)
			{
				createHolder = false;
			}
	
			if (createHolder)
			{
				if (type == 9)
				{
					// Each type keeps its own monotonic check. A backward timecode is skipped and
					// counted rather than accepted.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoSkipWarned)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", -11 - 54) + describeStream(stream) + FileChunk.copyValueOf(623 / 121, "") + timecode + "" + lastVideoTimecode);
							videoSkipWarned = false;
						}
						videoSkipCount++;
						createHolder = false;
					}
					else if (!isConfig && packet.getTimecode() > 3000)
					{
						System.out.println(FileChunk.copyValueOf(918 / 132, "") + packet);
						createHolder = false;
					}
					else
					{
						lastVideoTimecode = timecode;
						
						if (!isConfig)
							lastVideoFrameTimecode = timecode; 
						
						videoSkipCount = 0;
						
						if (createHolder)
						{
							// Metadata goes to the writer before the first holder of any type, and
							// at most once until the next reset.
							sendMetadataOnce(stream, metadataTimecode);
							
							DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 9, type1ByteHeaderCodec, isConfig, timecode, timecode90K);
							packetHolder.setKey(isKey);
							packetHolder.setCodecInfo(videoCodecInfo);
							handleHolder(packetHolder);
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioSkipWarned)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(-6 - -18, "") + describeStream(stream) + Base64.valueOf("", 123 + 74) + timecode + Base64.valueOf("", 617 / 141) + lastAudioTimecode);
							audioSkipWarned = false;
						}
						audioSkipCount++;
						createHolder = false;
					}
					else if (!isConfig && packet.getTimecode() > 3000)
					{
						System.out.println(FileChunk.copyValueOf(33 - -54, "") + packet);
						createHolder = false;
					}
					else
					{
						lastAudioTimecode = timecode;
						if (!isConfig)
							lastAudioFrameTimecode = timecode; 
						audioSkipCount = 0;
						
						boolean isMP3 = false;
						// For MP3, timestamps are rebuilt from frame sample counts. At 44100 Hz
						// and 1152 samples per frame, a stream starting at 0 ms gives a count of
						// 1152 on the next frame, which is 26.1 ms and rounds to 26. If the packet
						// says 26, timecode90K becomes round(1152*90000/44100) = 2351.
						if (packetSize >= 5 && type1ByteHeaderCodec == 2)
						{
							isMP3 = true;
							
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3Header = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (syncHeader != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
								int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								int frequency = MP3BufferedDecoder.frequency(mp3Header);
								
								// A changed or first-seen sample rate rebases the count from the
								// packet timecode instead of accumulating.
								if (mp3SampleRate != -1 && mp3SampleRate == frequency)
								{
									mp3SampleCount += samples_per_frame;

									double timeMS = (double)mp3SampleCount*1000./mp3SampleRate;
									long estTimecode = Math.round(timeMS);
									int eTimecode = (int)Math.abs(estTimecode-timecode);
									if (debugMP3Timecodes)
									{
										System.out.println(FileChunk.copyValueOf(358 / 93, "") + eTimecode + Base64.valueOf("", 26 + 116) + estTimecode + "" + timecode + "" + mp3SampleRate);
									}
									
									// Drift over 1 ms means the packet timecode wins, so the count
									// is rebased and timecode90K keeps its default of timecode*90.
									if (eTimecode > 1)
									{
										mp3SampleCount = Math.round(((double)timecode*(double)mp3SampleRate)/1000.);
										
										if (debugMP3Timecodes)
										{
											System.out.println(FileChunk.copyValueOf(1114 / 160, "") + mp3SampleCount);
										}
									}
									else
									{
										timecode90K = Math.round((double)(mp3SampleCount*90000L)/(double)mp3SampleRate);
									}
								}
								else
								{
									mp3SampleRate = frequency;
									mp3SampleCount = Math.round(((double)timecode*(double)mp3SampleRate)/1000.);
								}
							}
						}
						
						// Same scheme for AAC. For example, at 44100 Hz with 1024 samples per
						// frame and a count of 44100 at 1000 ms, the next frame raises the count
						// to 45124, an estimate of 1023 ms. A packet at 1023 ms is within 1 ms, so
						// timecode90K becomes round(45124*90000/44100) = 92090 instead of 92070.
						if (!isMP3 && (type1ByteHeaderCodec == 10 && !isConfig && aacConfig != null))
						{
							if (aacSampleRate != -1 && aacSampleRate == aacConfig.getSampleRate())
							{
								timecode90k += aacConfig.getSampleCount();

								double timeMS = (double)timecode90k*1000./aacSampleRate;
								long estTimecode = Math.round(timeMS);
								int eTimecode = (int)Math.abs(estTimecode-timecode);
								if (debugAACTimecodes)
								{
									System.out.println(FileChunk.copyValueOf(59 - -44, "") + eTimecode + FileChunk.copyValueOf(131 / 34, "") + estTimecode + "" + timecode + "" + aacSampleRate);
								}
								
								if (eTimecode > 1)
								{
									timecode90k = Math.round(((double)timecode*(double)aacSampleRate)/1000.);
									if (debugAACTimecodes)
										System.out.println(Base64.valueOf("", 41 + 112) + timecode90k);
								}
								else
								{
									timecode90K = Math.round((double)(timecode90k*90000L)/(double)aacSampleRate);
								}
							}
							else
							{
								aacSampleRate = aacConfig.getSampleRate();
								timecode90k = Math.round(((double)timecode*(double)aacSampleRate)/1000.);
							}
						}
						
						if (createHolder)
						{
							sendMetadataOnce(stream, metadataTimecode);

							// Audio holders collect into one group holder that takes the first
							// packet's timecodes. The group is handed on only once it holds
							// audioGroupCount packets, so a partial group waits for more audio.
							if (audioGroupHolder == null)
							{
								audioGroupHolder = new DvrPacketHolder(null, 8, type1ByteHeaderCodec, false, timecode, timecode90K);
								audioGroupHolder.setCodecInfo(audioCodecInfo);
							}
		
							DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 8, type1ByteHeaderCodec, isConfig, timecode, timecode90K);
							packetHolder.setCodecInfo(audioCodecInfo);
							audioGroupHolder.addHolder(packetHolder);
		
							if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroupHolder);
								audioGroupHolder = null;
							}
						}
					}
				}
				else if (type == 18)
				{
					// Backward data packets are dropped silently and are not counted toward the
					// reset threshold.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						createHolder = false;
					}
					else
					{
						lastDataTimecode = timecode;
	
						sendMetadataOnce(stream, metadataTimecode);
						
						if (createHolder)
						{
							DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 18, -1, isConfig, timecode, timecode90K);
							packetHolder.setKey(isKey);
							handleHolder(packetHolder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(575 / 115, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive skips of either type resets the stream, which also forces a
		// chunk break at the next eligible holder.
		if (videoSkipCount > 10 || audioSkipCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 117 + 97) + describeStream(stream) + Base64.valueOf("", 11 * 55) + audioSkipCount + "" + videoSkipCount + FileChunk.copyValueOf(33 * 63, ""));
			audioSkipCount = 0;
			videoSkipCount = 0;
			
			resetStream(stream);
		}
	}

	/**
	 * @return	True to ignore the packet
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		// Drops packet types that this handler may not record, checked before any parsing.
		if (type == 8 && !canRecordAudio())
			return true;
		else if (type == 9 && !canRecordVideo())
			return true;
		else if (type == 18 && !canRecordData())
			return true;
		
		return false;
	}
	
	/**
	 * metadataSent is set even when no metadata packet is found, so a stream without metadata is
	 * not searched again until the next reset.
	 */
	private final void sendMetadataOnce(IMediaStream stream, long timecode)
	{
		if (metadataSent == false)
		{
			AMFPacket metadataPacket = null;

			if (this.onMetaDataPacket != null)
				metadataPacket = this.onMetaDataPacket; 
			else
				metadataPacket = findMetadataPacket(stream, timecode);
			
			if (metadataPacket != null)
				sendMetadata(timecode, metadataPacket);

			metadataSent = true;
		}
	}
	
	/**
	 * Asks the stream's metadata provider to fill a list for the given start time and returns the
	 * first entry, or null when there is no stream, no provider or an empty list.
	 */
	private final AMFPacket findMetadataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
	
		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(dataPackets, timecode);
		
		if (dataPackets.size() <= 0)
			return null;
	
		return dataPackets.get(0);
	}
	
	/**
	 * Passes the holder through handleHolderInternal using the current queue length. When a flush
	 * is requested, the queue is drained front to back with a queue length of 0. A holder
	 * re-queued during the drain goes back to the front once; if the very next pass re-queues it
	 * again, it is logged and dropped. This guarantees the drain loop ends.
	 */
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult holderResult = handleHolderInternal(packetHolder, pendingHolders.size());
			
			// A queued holder is added to the end of the queue before a flush of that same call,
			// so it replays after everything queued earlier.
			if (holderResult.queueHolder)
				pendingHolders.add(packetHolder);
			
			if (holderResult.flushQueue)
			{
				DvrPacketHolder lastHolder = null;
				while (pendingHolders.isEmpty() == false)
				{
					DvrPacketHolder ph = pendingHolders.remove(0);
		
					HandlerHolderResult holderResult2 = handleHolderInternal(ph, 0);
					if (holderResult2.queueHolder)
					{
						if (ph != lastHolder)
						{
							pendingHolders.add(0, ph);
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 27 - -60) + ph);
						}
					}
					
					lastHolder = ph;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(61 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only codec id 7 is treated as usable video. Video holders with any other codec are discarded
	 * in handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}
	
	/**
	 * Codec ids 10 and 2, matching the AAC and MP3 paths above, are the only usable audio.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2;
	}
	
	/**
	 * Returns whether the holder must wait in the queue and whether the queue should be drained; a
	 * holder that is not queued is written here or discarded. hSize is the caller's queue length
	 * and is checked against maxSaveHolderSize. A chunk end decided here is carried out by the
	 * next holder processed, which calls endChunk.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int hSize)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		long timecode = packetHolder.getPacketTimecode();
		long packetTimecode = packetHolder.getPacketTimecode();
		int type = packetHolder.getType();
		int extraInfo = packetHolder.getCodec();

		long videoTimecodeOffset = 0l;
		if (type == 9 && packetHolder.getPacket() != null)
		{
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}
		
		// With chunkBreakOnPTS set, chunk start and duration checks use the video composition
		// offset added to the timecode. Key-frame and audio comparisons still use the plain
		// timecode.
		if (this.chunkBreakOnPTS)
		{
			packetTimecode += videoTimecodeOffset;
		}

		// Until codecs are resolved, every holder is queued. Resolution happens when each enabled
		// media type has a codec id, when the queue exceeds maxSaveHolderSize, or when more than
		// waitForCodecTime ms have passed since the first audio or video holder. Data holders
		// alone never trigger it.
		if (codecsResolved == false)
		{
			boolean readyToMux = false;
			
			if (type == 18)
			{
				readyToMux = true;
				holderResult.queueHolder = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
				
				if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
				{
					codecsResolved = true;
					readyToMux = true;
					holderResult.queueHolder = true;
					holderResult.flushQueue = true;
				}
				else if (canRecordAudio() && canRecordVideo() == false && audioCodecId != -1)
				{
					codecsResolved = true;
					readyToMux = true;
					holderResult.queueHolder = true;
					holderResult.flushQueue = true;
				}
				else if (canRecordAudio() == false && canRecordVideo() && videoCodecId != -1)
				{
					codecsResolved = true;
					readyToMux = true;
					holderResult.queueHolder = true;
					holderResult.flushQueue = true;
				}
				else if (hSize > maxSaveHolderSize || (timecode-firstTimecode) > waitForCodecTime)
				{
					codecsResolved = true;
					readyToMux = true;
					holderResult.queueHolder = true;
					holderResult.flushQueue = true;
				}
				else
				{
					readyToMux = true;
					holderResult.queueHolder = true;
				}
			}
			
			if (readyToMux)
			{
				if (codecsResolved)
				{
					// Reads chunkWriter, so setChunkWriter must be called before codecs resolve.
					if (audioCodecId == 2 && (videoCodecId == -1 || chunkWriter.canRecordVideo() == false))
					{
						chunkType = 2;
						return holderResult;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || chunkWriter.canRecordVideo() == false))
					{
						chunkType = 3;
						return holderResult;						
					}
				}
				return holderResult;
			}
		}
		
		boolean valid = true;
		
		// Audio or video holders with an unusable codec id return unqueued and are never written.
		if (type == 8)
		{
			valid = isValidAudioCodec(extraInfo);
			if (valid == false)
				return holderResult;
		}
		else if (type == 9)
		{
			valid = isValidVideoCodec(extraInfo);
			if (valid == false)
				return holderResult;
			if (chunkType == 2)
			{
				logger.warn(Base64.valueOf("", 119 - 16));
				return holderResult;
			}
		}
		
		// Closes the previous chunk using this holder's timecode and the last audio timecode, then
		// clears all per-chunk state so that this holder begins the next chunk.
		if (this.chunkEndPending)
		{
			if (debugEnabled)
				logger.info(FileChunk.copyValueOf(1352 / 240, "") + streamName + Base64.valueOf("", 261 / 72) + timecode);
			
			endChunk(timecode, lastAudioPacketTimecode);

			lastAudioPacketTimecode = -1;
			keyTimecode = -1;
			chunkStartTimecode = -1;
			chunkBreakPending = false; 
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			keyCount = 0;
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;
		
		boolean flushChunk = false;
		// With usable video and audio, a qualifying key frame only marks a pending break. From
		// then on, video is queued while audio still goes into the old chunk. The break completes
		// once audio passes the key frame's timecode, when the queue exceeds maxSaveHolderSize, or
		// when another key frame arrives. Example: a key frame at 6000 followed by audio at 6020
		// closes the chunk, and that audio holder is queued for the new one.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean flushPacket = false;
			if (type == 9)
			{
				if (chunkBreakPending)
				{
					holderResult.queueHolder = true;
					flushPacket = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					boolean breakChunk = false;
					
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						// A change in the video codec info forces a break, while the first
						// non-null info seen is kept for the chunk.
						if (chunkVideoInfo != null && chunkVideoInfo.equals(codecInfoVideo) == false)
							breakChunk = true;
						
						if (chunkVideoInfo == null)
							chunkVideoInfo = codecInfoVideo;
					}
					
					if (this.resetPending)
					{
						breakChunk = true;
						resetPending = false;
					}
					
					keyCount++;
					if (keyCount > 1)
					{
						// A break also happens when the key-frame count passes maxChunkKeyCount,
						// when timecode falls below the chunk start, or when the PTS-based
						// duration passes chunkDurationMinimum.
						if (breakChunk || (keyCount > this.maxChunkKeyCount || timecode < chunkStartTimecode) || isChunkDurationExceeded(packetTimecode))
						{
							keyTimecode = timecode;
							chunkBreakPending = true;
							holderResult.queueHolder = true;		
						}
					}
				}
			}
			else if (type == 8)
			{
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				
				lastAudioPacketTimecode = timecode;
			}
			
			if (chunkBreakPending)
			{
				// This check runs for every holder type while a break is pending, including the
				// key frame itself if audio was already past it.
				if (lastAudioPacketTimecode > keyTimecode)
				{
					flushChunk = true;
					if (type == 8)
						holderResult.queueHolder = true;
				}
				else if (hSize > this.maxSaveHolderSize)
				{
					flushChunk = true;

					if (type == 8)
						holderResult.queueHolder = true;					
				}
				else if (flushPacket)
				{
					flushChunk = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// With only usable video, a qualifying key frame breaks the chunk at once and is
			// queued as the first holder of the next chunk. The first key frame also counts, so a
			// duration or count limit can apply even to it.
			if (packetHolder.isKey())
			{
				boolean breakChunk = false;
				
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (codecInfoVideo != null)
				{
					if (chunkVideoInfo != null && chunkVideoInfo.equals(codecInfoVideo) == false)
						breakChunk = true;
					
					if (chunkVideoInfo == null)
						chunkVideoInfo = codecInfoVideo;
				}
				
				if (this.resetPending)
				{
					breakChunk = true;
					resetPending = false;
				}
				
				keyCount++;
				if (breakChunk || hSize > this.maxSaveHolderSize || (keyCount > this.maxChunkKeyCount || timecode < chunkStartTimecode || isChunkDurationExceeded(packetTimecode)))
				{
					keyTimecode = timecode;
					chunkBreakPending = true;
					
					flushChunk = true;
					holderResult.queueHolder = true;		
				}
			}
		}
		else
		{
			// Without usable video, chunks are cut by time. A holder is queued and the chunk
			// closed when the time since the chunk start exceeds chunkTargetDuration, when time
			// runs backwards, on a reset, or when the queue exceeds maxSaveHolderSize.
			boolean breakChunk = false;
			
			if (this.resetPending)
			{
				breakChunk = true;
				resetPending = false;
			}
			
			if (breakChunk || hSize > this.maxSaveHolderSize || (timecode < chunkStartTimecode || isTargetDurationExceeded(timecode)))
			{
				flushChunk = true;
				holderResult.queueHolder = true;
			}
		}
		
		// Only holders that are not held back reach the writer. The chunk is opened lazily on the
		// first such holder, using the chunk start recorded above.
		if (holderResult.queueHolder == false)
		{
			if (chunkOpen == false)
			{
				if (debugEnabled)
					logger.info(FileChunk.copyValueOf(622 / 192, "") + streamName + FileChunk.copyValueOf(103 + 58, "") + chunkStartTimecode);
				
				startChunk(chunkStartTimecode);
				chunkOpen = true;
			}
	
			if (packetHolder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			
			// Codec info goes to the writer once per chunk, before the first holder is added.
			if (chunkAudioInfo != null && audioInfoSent == false)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}
	
			if (chunkVideoInfo != null && videoInfoSent == false)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}
			
			boolean validPacketType = true;
			// The writer's own capabilities filter holders again, so a type it cannot record is
			// skipped while the chunk still stays open.
			switch (packetHolder.getType())
			{
				case 8:
					if (chunkWriter.canRecordAudio() == false)
						validPacketType = false;
					break;
				case 9:
					if (chunkWriter.canRecordVideo() == false)
						validPacketType = false;
					break;
				case 18:
					if (chunkWriter.canRecordData() == false)
						validPacketType = false;
					break;
			}
			
			if (validPacketType)
				addToChunk(packetHolder);
		}
		
		// A break only marks the chunk for ending. endChunk runs when the next holder, normally
		// the first one in the flushed queue, reaches the chunkEndPending block.
		if (flushChunk)
		{
			if (chunkOpen == false)
			{
				System.out.println(FileChunk.copyValueOf(59 * 39, ""));
			}
			
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}
			
			holderResult.flushQueue = true;
		}
		
		return holderResult;
	}
	
	/**
	 * Strictly greater than the minimum. With a chunk started at 10000 ms and a minimum of 500, a
	 * key frame at 10600 qualifies but one at 10500 does not.
	 */
	private final boolean isChunkDurationExceeded(long timecode)
	{
		return (timecode-chunkStartTimecode)>chunkDurationMinimum;
	}

	/**
	 * Same test against chunkTargetDuration, used when there is no usable video. It is also
	 * strictly greater, so with the default of 2000 a holder at exactly start+2000 stays in the
	 * chunk.
	 */
	private final boolean isTargetDurationExceeded(long timecode)
	{
		return (timecode-chunkStartTimecode)>chunkTargetDuration;
	}
	
	/**
	 * Sends metadata to the writer even if no chunk has been started yet.
	 */
	private final void sendMetadata(long timecode, AMFPacket dataPacket)
	{
		if (dataPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, dataPacket);
		}
	}

	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, timecode);
	}

	private final void endChunk(long timecode, long audioTimecode)
	{
		chunkWriter.endChunk(timecode, audioTimecode);
	}

	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio packets in each group holder. Values of 1 or less hand every audio packet on
	 * by itself.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Required before codecs resolve or any holder is written. Every writer call in this class
	 * uses it without a null check.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet; any other value caps the number of packets logged.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return recordAudioEnabled;
	}
	
	public boolean canRecordVideo()
	{
		return recordVideoEnabled;
	}
	
	public boolean canRecordData()
	{
		return recordDataEnabled;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	/**
	 * Result of one handleHolderInternal pass. queueHolder asks the caller to keep the holder for
	 * later replay instead of treating it as done, and flushQueue asks it to replay the pending
	 * queue now.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
		
		@Override
		public String toString()
		{
			return Base64.valueOf("", 45 - -25) + queueHolder + Base64.valueOf("", -65 - -63) + flushQueue;
		}
	}
}
