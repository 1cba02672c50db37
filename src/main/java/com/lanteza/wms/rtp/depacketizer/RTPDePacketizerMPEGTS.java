/*
 * Turns RTP payloads that carry 188-byte MPEG transport stream packets into audio and video
 * packets, which it writes to tracks it creates on the stream. handleRTPPacket strips an RTP
 * header when it detects one. handleRTPPacketInner then walks each TS packet and reassembles PAT
 * and PMT sections; parsePAT and parsePMT use them to choose one audio PID and one video PID and
 * to create their tracks. PES payload on those PIDs flows through startAudioFrame, appendAudioData
 * and flushAudio for AAC or MP3, and through startVideoPes, appendVideoData and flushVideo for
 * video. Per-PES state lives in fields that each flush resets, so each PID must follow the order
 * start, append, flush.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts as the IRTPTimecodeProvider for its own timecodeEventHandler, which startup registers with
 * rtcpHandler; getAdjTimecode is the method that provider role exposes.
 */
@SuppressWarnings("unchecked")
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	public static final int TS_PACKETLEN = 188;		// MPEG Transport Stream Packet Length (bytes)
	public static final int TS_RTPHEADER = 12;		// MPEG Transport Stream RTP Packet Header Length (bytes)
	public static final int TS_SYNCBYTE = 0x47;		// MPEG Transport Stream Sync Byte
	public static final int TS_CONTINUITYOFFSET = 3;// MPEG Transport Stream Continuity Counter Offset

	/**
	 * Splice command types from a splice info section. handleRTPPacketInner compares only against
	 * SPLICECOMMANDTYPE_SPLICEINSERT; any other type is logged as a warning, and its descriptor
	 * loop is not read.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	/**
	 * PMT stream_type values that parsePMT accepts as video.
	 */
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * Pairs of {PMT stream_type, internal codec id} searched by streamTypeToVideoCodec. The ids
	 * drive flushVideo: 7 gets start-code conversion and H.264 codec config, 10 goes through
	 * MPEG4Utils and 11 through MPEG2Utils. For example, stream type 0x1b maps to 7.
	 */
	public static final int STREAMTYPES_VIDEO[][] = {{STREAMTYPE_VIDEO_MPEG2, 11}, {STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO_MPEG4, 10}};

	/**
	 * PMT stream_type values that parsePMT accepts as audio.
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;

	/**
	 * Pairs of {PMT stream_type, internal codec id} for audio. Both AAC types map to 10 and both
	 * MP3 types map to 2, which are the two values that flushAudio and appendAudioData branch on.
	 */
	public static final int STREAMTYPES_AUDIO[][] = {{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}};

	/**
	 * Added to every PTS and DTS decoded in handleRTPPacketInner. Because the field is static, a
	 * change shifts the timestamps of every instance at once.
	 */
	public static long debugTSOffset = 0L;
	/**
	 * Prints the new offset to standard output before storing it, so the value reaches all
	 * instances from their next decoded PES header onward.
	 */
	public static void setDebugTSOffset(long _debugTSOffset)
	{
		System.out.println(FileChunk.copyValueOf(708 / 195, "")+_debugTSOffset);
		debugTSOffset = _debugTSOffset;
	}

	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private long timeSyncTimecode = -1;
	private long pendingTimecode = -1;
	private boolean waitForFirstEnd = true;

	private int packetCount = 0;
	/**
	 * PID that the PAT gives for program number 0. Packets on this PID reach only the dump branch
	 * and are not parsed further.
	 */
	private int pmtPid = -1;
	/**
	 * PIDs of all non-zero programs named by any PAT seen so far. Payload on these PIDs is treated
	 * as PMT sections, and entries are only added, so a PID stays in the set once listed.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT, -1 until chosen. handleRTPPacketInner routes only
	 * payload on these two PIDs into the audio and video assembly paths.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Preferred PIDs copied from the stream in startup. A value of 0 or more makes parsePMT accept
	 * only that exact PID instead of picking the first match.
	 */
	private int configuredVideoPid = -1;
	private int configuredAudioPid = -1;
	/**
	 * When set and no audio PID is configured, parsePMT selects audio entries whose ISO 639
	 * descriptor matches this value after lowercasing both sides.
	 */
	private String audioLanguage = null;
	/**
	 * Program filter compared with the program number that parsePMT receives. When it is below
	 * zero, streams from every program are candidates.
	 */
	private int programId = -1;
	private boolean dumpPackets = false;
	private boolean pendingFlag = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	private long previousTimestamp = -1;
	private long currentTimestamp = -1;
	private int audioCodec = -1;

	/**
	 * Audio PES bookkeeping. startAudioFrame sets expectedLength from the PES header, and
	 * appendAudioData adds to receivedLength. flushAudio writes only when the two are equal and
	 * expectedLength is positive.
	 */
	private int expectedLength = -1;
	private int receivedLength = 0;
	private boolean firstFrame = true;
	/**
	 * Holds the audio PES timestamp in 90 kHz-style ticks; the width of 33 matches the 33-bit PTS
	 * and DTS values that handleRTPPacketInner assembles.
	 */
	private RolloverLong audioTimecode = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Number of ADTS header bytes still to drop on the inline AAC path: 7, or 9 when a CRC is
	 * present. A header split across TS packets keeps the remainder here for the next chunk.
	 */
	private int headerSkip = 0;
	/**
	 * Sample rate and channel indexes of the AAC config last sent. Starting at -1 makes the first
	 * frame count as a change, which builds and sends a codec config.
	 */
	private int audioRateIndex = -1;
	private int audioChannelIndex = -1;
	/**
	 * Set when a new AAC codec config has been placed on audioTrack. flushAudio writes it ahead of
	 * the frames of the same PES and then clears it.
	 */
	private boolean codecConfigPending = false;
	/**
	 * 0 means not yet known for this PES. 1 means the PES holds more than one frame and is copied
	 * into audioFrameBuffer. -1 means a single frame whose payload is added directly to
	 * audioPacket as fragments.
	 */
	private int fragmentState = 0;
	/**
	 * When false, audio PES data is copied whole into audioFrameBuffer and split into frames only
	 * in flushAudio, carrying incomplete tails forward in audioLeftover.
	 */
	private boolean parseAudioFrames = true;
	/**
	 * When true, consecutive video PES packets with the same PTS are merged into one frame. At
	 * most maxRepeatCount repeats are merged in a row.
	 */
	private boolean groupVideoFrames = true;
	private int repeatCount = 0;
	private int maxRepeatCount = 30;
	private boolean hasPreviousFrame = false;
	/**
	 * Used only when groupVideoFrames is false. The first two TS payloads of a new video PES are
	 * collected here so the real frame start code can be found before the frame is opened.
	 */
	private byte pendingBuffer[] = null;
	private int pendingOffset = 0;
	private int pendingPacketCount = 0;
	private long pendingAudioTimecode = 0;
	private long pendingTimecodeOffset = 0;
	private int pendingIndex = 0;
	private byte audioFrameBuffer[] = null;
	/**
	 * Bytes left at the end of the previous audioFrameBuffer that did not form a complete frame.
	 * The next PES buffer reserves room for them at its front.
	 */
	private byte audioLeftover[] = null;
	/**
	 * Largest audio frame seen so far. It caps the kept leftover at three frames so that a buffer
	 * with no sync does not grow without end.
	 */
	private int maxFrameSize = -1;
	private boolean loggedTsFormat = false;

	/**
	 * Continuity tracking for audio payload chunks. The counter holds the next expected 4-bit
	 * continuity value, and it is reset to -1 on every flushAudio.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;
	/**
	 * Continuity tracking that appendVideoPayload updates for video payload. flushVideo reads the
	 * flag, when logVideoTimecodes is set, to drop a frame with a gap, and resets both fields.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private boolean logVideoTimecodes = false;
	private boolean logTimecodes = false;

	private int videoCodec = -1;
	/**
	 * Video PES payload length that flushVideo expects to have received. A value of 0 or -1 turns
	 * the completeness check off, which is what an unbounded PES (length field 0) or a
	 * pending-buffer start produces.
	 */
	private int pendingVideoLength = -1;
	private int videoBytesReceived = 0;
	/**
	 * Stays true until flushVideo finds a codec config for the video codec. No video frame is
	 * written before then.
	 */
	private boolean needsCodecConfig = true;
	/**
	 * Decode timestamp of the current video frame, taken from DTS when present and otherwise from
	 * PTS. videoPts and videoDts keep the separate values used to compute the composition offset.
	 */
	private RolloverLong videoTimecode = new RolloverLong(33);
	private RolloverLong videoPts = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong videoDts = new RolloverLong(33);
	private boolean hasDts = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoPendingCount = 0;
	private PendingFragment pendingVideoFragment = new PendingFragment();
	private RTPPacketFragment pendingFragment = null;
	private int pendingSize = 0;
	private boolean pendingIncomplete = false;
	private Set<Integer> loggedStreamPids = new HashSet<Integer>();
	private Set<Integer> loggedPmtPids = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkTotal = 0;
	private ITranscode transcoder = null;
	private int unusedPid = -1;
	private int payloadIndex = -1;
	private byte currentPacket[] = null;
	private int currentPacketOffset = 0;
	private long unusedTimestampA = -1;
	private long unusedTimestampB = -1;
	/**
	 * When true for H.264, flushVideo holds one packet in pendingPacket and adjusts its timecode
	 * against the next one before writing it. maxTimecode tracks the largest timecode written on
	 * that path.
	 */
	private boolean reorderFrames = false;
	private RTPPacket pendingPacket = null;
	private long maxTimecode = -1;
	private boolean spliceInfoEnabled = false;
	private RolloverLong rolloverTimecode = new RolloverLong(33);
	private byte pendingBytes[] = null;
	private int pendingPid = -1;
	private int pendingFlags = 0;
	/**
	 * PID of the first PMT entry with stream type 0x86 while spliceInfoEnabled is set. Sections on
	 * this PID are decoded to standard output.
	 */
	private int spliceInfoPid = -1;
	/**
	 * Limits how often the warnings and errors on the packet path are logged, so a damaged stream
	 * does not flood the log.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private MP3HeaderData mp3Header = null;
	private byte mp3HeaderBytes[] = null;

	/**
	 * Partially received PMT sections, keyed by the PID they arrive on. patHolder plays the same
	 * role for the single PAT on PID 0.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		// The base init must run first because the properties and debugLog read below are set up
		// there.
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 26 - -16));

		// The audio packet is given type 8 and the video packet type 9, the same values that
		// parsePMT later gives to the tracks it creates. The codec ids are defaults until a PMT
		// selects real ones.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		// Each setting is read under two keys, and the second read uses the first result as its
		// default. So the second key wins when both are present, and the field's initial value
		// applies when neither is.
		parseAudioFrames = properties.getPropertyBoolean(Base64.valueOf("", -42 - -33), parseAudioFrames);
		parseAudioFrames = properties.getPropertyBoolean(Base64.valueOf("", 29 * 39), parseAudioFrames);
		groupVideoFrames = properties.getPropertyBoolean(Base64.valueOf("", 47 * 55), groupVideoFrames);
		groupVideoFrames = properties.getPropertyBoolean(Base64.valueOf("", -49 - -4), groupVideoFrames);
		reorderFrames = properties.getPropertyBoolean(Base64.valueOf("", 680 / 201), reorderFrames);
		reorderFrames = properties.getPropertyBoolean(Base64.valueOf("", 39 * 13), reorderFrames);
		spliceInfoEnabled = properties.getPropertyBoolean(FileChunk.copyValueOf(84 + 78, ""), spliceInfoEnabled);
		logVideoTimecodes = properties.getPropertyBoolean(FileChunk.copyValueOf(5 - 4, ""), logVideoTimecodes);
		logTimecodes = properties.getPropertyBoolean(Base64.valueOf("", -27 - 23), logTimecodes);
		// Upper bound on consecutive same-PTS video PES packets merged into one frame. Once
		// repeatCount exceeds it, the next PES starts a new frame even with an equal timestamp.
		maxRepeatCount = properties.getPropertyInt(Base64.valueOf("", 41 * 57), maxRepeatCount);

		if (!parseAudioFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 267 / 59)+this.parseAudioFrames);

		if (!groupVideoFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(413 / 79, "")+this.groupVideoFrames);

		if (reorderFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(65 + 13, "")+this.reorderFrames);

		if (logVideoTimecodes)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 71 + 56));

		if (logTimecodes)
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 462 / 143));
	}

	/**
	 * Linear search of STREAMTYPES_AUDIO. It returns the codec id, or -1 when the stream type is
	 * not audio; for example, 0x03 gives 2 and 0x1b gives -1.
	 */
	protected int streamTypeToAudioCodec(int type)
	{
		for(int i=0;i<STREAMTYPES_AUDIO.length;i++)
			if (type==STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		return -1;
	}

	/**
	 * Same search over STREAMTYPES_VIDEO, for example 0x02 to 11 and 0x10 to 10, with -1 for any
	 * other stream type.
	 */
	protected int streamTypeToVideoCodec(int type)
	{
		for(int i=0;i<STREAMTYPES_VIDEO.length;i++)
			if (type==STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		return -1;
	}

	/**
	 * Returns false for a track with no sample type. Otherwise it compares the lowercased sample
	 * type against two prefixes and accepts the track when either one matches.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;
		if (sampleType.toLowerCase().startsWith(FileChunk.copyValueOf(40 + 116, "")) || sampleType.toLowerCase().startsWith(FileChunk.copyValueOf(-14 - 18, "")))
			return true;
		return false;
	}

	/**
	 * Returns -1 while timeSyncTimecode is -1 or rtcpHandler does not report time sync ready for
	 * the track. Otherwise the handler converts the value using the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack videoTrack)
	{
		if (timeSyncTimecode != -1 && rtcpHandler.isTimeSyncReady(videoTrack, timeSyncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, videoTrack.getTimescale());
		else
			return -1;
	}

	/**
	 * RTCP packets are accepted and ignored; timing comes only from PES timestamps and
	 * rtcpHandler.
	 */
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] packet, int offset, int length)
	{
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Must run before packets arrive: it wires the RTCP timecode listener and reads the PID,
	 * program and language preferences that parsePMT applies.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);

		RTPStream stream = track.getRTPStream();
		configuredAudioPid = stream.getMPEGTSAudioPID();
		configuredVideoPid = stream.getMPEGTSVideoPID();
		programId = stream.getMPEGTSProgramID();
		audioLanguage = stream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads the program loop of a PAT section. buf holds only 4-byte entries, after the section
	 * header and without the CRC, because the callers subtract those 9 bytes from section_length.
	 */
	public void parsePAT(RTPTrack track, byte[] buf, int off, int len)
	{
		try
		{
			int bytesRead = 0;
			// Whole entries only; a trailing partial entry of 1 to 3 bytes is ignored.
			int count = len/4;
			for(int i=0;i<count;i++)
			{
				int program_id = BufferUtils.byteArrayToInt(buf, off+bytesRead, 2);
				bytesRead += 2;
				// The low 13 bits of the second pair of bytes are the PID. For example, bytes 00
				// 01 E1 00 give program 1 and PID 0x100.
				int PID = BufferUtils.byteArrayToInt(buf, off+bytesRead, 2) & 0x1fff;
				bytesRead += 2;

				// Program number 0 names the network PID rather than a PMT. Every other program's
				// PID is added to the set that handleRTPPacketInner treats as PMT traffic.
				if (program_id==0)
					pmtPid = PID;
				else
					pmtPids.add(new Integer(PID));

				if(dumpPackets)
				{
					System.out.println(FileChunk.copyValueOf(17 * 39, "")+program_id);
					System.out.println(FileChunk.copyValueOf(693 / 153, "")+Integer.toHexString(PID));
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as an index past the buffer, is logged and ends parsing of this
			// section. The PIDs already recorded stay in place.
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 19 - -29)+e.toString());
		}
	}

	/**
	 * Reads the elementary stream loop of a PMT section and picks the audio and video PIDs. The
	 * pmtPid parameter receives the program number from the callers, and it shadows the field of
	 * the same name inside this method.
	 */
	public void parsePMT(RTPTrack track, int pmtPid,byte[] buf, int off, int len)
	{
		try
		{
			int bytesRead = 0;
			// Local to this section: with no PID or language configured, the first audio and the
			// first video entry of the section are chosen and later entries of the same kind are
			// skipped.
			int audioPidFound = -1;
			int videoPidFound = -1;

			do
			{
				// Each entry needs 5 fixed bytes: stream type, 13-bit PID and 10-bit
				// ES_info_length. A shorter tail ends the loop.
				if (bytesRead + 5 > len)
					break;

				int streamType = buf[off+bytesRead] & 0xff;
				bytesRead ++;

				int PID = BufferUtils.byteArrayToInt(buf, off+bytesRead, 2) & 0x1fff;
				bytesRead += 2;

				int ESInfoLength = BufferUtils.byteArrayToInt(buf, off+bytesRead, 2) & 0x03ff;
				bytesRead += 2;

				Set<String> languages = new HashSet<String>();
				String commaSepLangs = "";

				if (ESInfoLength > 0)
				{
					int bytesConsumed = 0;
					// Walks the descriptors inside ES_info, each a tag byte, a length byte and a
					// body. It stops at the ES_info length or at the end of buf, whichever comes
					// first.
					while (bytesConsumed + 2 <= ESInfoLength && bytesRead + bytesConsumed + 2 <= len)
					{
						int tagId = buf[off+bytesRead+bytesConsumed] & 0xff;
						bytesConsumed++;
						int descriptorLen = buf[off+bytesRead+bytesConsumed] & 0xff;
						bytesConsumed++;
						// ISO 639 language descriptor
						if (tagId == 0x0a && descriptorLen >= 3 && bytesRead + bytesConsumed + 3 <= len)
						{
							String lang = null;
							try
							{
								lang = new String(buf, off+bytesRead+bytesConsumed, 3);
							}
							catch(Exception e) {}
							if (lang != null)
							{
								lang = lang.toLowerCase();
								languages.add(lang);
								if (commaSepLangs.length() > 0)
									commaSepLangs += "";
								commaSepLangs += lang;
							}
						}
						// The body is skipped by its own length whether or not it was read, so
						// unknown descriptors are passed over.
						bytesConsumed += descriptorLen;
						if (bytesConsumed >= ESInfoLength)
							break;
					}
					// Advances by the declared ES_info length rather than by bytesConsumed, so the
					// next entry starts where the PMT says it does even when a descriptor was cut
					// short.
					bytesRead += ESInfoLength;
				}

				// With no language descriptor, a fixed placeholder text is used, but only for
				// logging; the languages set stays empty.
				if (commaSepLangs.length() <= 0)
					commaSepLangs = FileChunk.copyValueOf(1048 / 214, "");

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(299 / 48, "")+
							Integer.toHexString(PID)+Base64.valueOf("", 10 + 40)+
							Integer.toHexString(streamType)+Base64.valueOf("", 119 + 41)+
							commaSepLangs);

				// A configured programId restricts selection to PMTs whose program number matches
				// it; otherwise every program's streams are candidates.
				boolean programMatches = programId < 0 || programId == pmtPid;

				Integer pmtPidKey = new Integer(pmtPid);
				Integer pidKey = new Integer(PID);

				// Logs each PMT's match result once, tracked by program number in loggedPmtPids.
				if (!loggedPmtPids.contains(pmtPidKey))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(1134 / 183, "")+(programMatches?FileChunk.copyValueOf(-65 - -24, ""):FileChunk.copyValueOf(-34 + 38, ""))+Base64.valueOf("", -35 - -50)+
						Integer.toHexString(pmtPid)+Base64.valueOf("", 624 / 173)+
						(programId>=0?Base64.valueOf("", 47 * 3)+Integer.toHexString(programId):Base64.valueOf("", 19 * 59))+
						""
						);
					loggedPmtPids.add(pmtPidKey);
				}

				if (programMatches)
				{
					int audioFormat = streamTypeToAudioCodec(streamType);
					int videoFormat = streamTypeToVideoCodec(streamType);

					if (audioFormat >= 0)
					{
						// audio
						boolean selectedPid = false;
						// A configured audio PID overrides everything else. Otherwise a language
						// match is required when a language is set, and failing both, the first
						// audio entry in this section is taken.
						if (configuredAudioPid >= 0)
						{
							if (configuredAudioPid == PID)
								selectedPid = true;
						}
						else
						{
							if (audioLanguage != null)
							{
								if (languages.contains(audioLanguage.toLowerCase()))
									selectedPid = true;
							}
							else
							if (audioPidFound < 0)
							{
								selectedPid = true;
								audioPidFound = PID;
							}
						}
						if (selectedPid)
						{
							// With a program filter set, a newly selected PID replaces an already
							// chosen audio PID. The stream is given the audioPid held before the
							// change, and the existing audioTrack and codec are kept.
							if (programId >= 0 && (audioPid >= 0 && audioPid != PID))
							{
								WMSLoggerFactory.getLogger(null).info(
										Base64.valueOf("", 472 / 101)+
										Integer.toHexString(pmtPid)+
										FileChunk.copyValueOf(429 / 99, "")+
										Integer.toHexString(PID)+
										Base64.valueOf("", -21 - 42)+
										(configuredAudioPid>=0?FileChunk.copyValueOf(1149 / 204, "")+Integer.toHexString(configuredAudioPid):(audioLanguage!=null)?Base64.valueOf("", 27 * 5)+audioLanguage:Base64.valueOf("", -62 - -12))+
										Base64.valueOf("", 15 - 16)+
										FLVUtils.audioCodecToString(audioFormat)+""+streamType+FileChunk.copyValueOf(31 * 59, "")+
										commaSepLangs
										);

								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = PID;
							}
							else
							if (audioPid == -1)
							{
								loggedStreamPids.add(pidKey);
								WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(57 * 45, "")+
										Integer.toHexString(pmtPid)+
										Base64.valueOf("", 42 + 87)+
										Integer.toHexString(PID)+
										FileChunk.copyValueOf(13 * 57, "")+
										(configuredAudioPid>=0?Base64.valueOf("", 20 + 125)+
												Integer.toHexString(configuredAudioPid):(audioLanguage!=null)?FileChunk.copyValueOf(15 * 53, "")+
														audioLanguage:Base64.valueOf("", 1252 / 222))+
										Base64.valueOf("", 27 * 15)+
										FLVUtils.audioCodecToString(audioFormat)+""+streamType+FileChunk.copyValueOf(919 / 214, "")+
										commaSepLangs
										);
								audioCodec = audioFormat;
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = PID;
								audioTrack = new RTPTrack(FileChunk.copyValueOf(39 - -61, ""));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);

								setAudioCodecId(track, audioCodec);
								audioPacket.setCodec(audioCodec);

								// copy track info to new track
								RTPTrack sdpTrack = track.getStream().getTrack(Base64.valueOf("", 30 - 27));
								if (sdpTrack != null)
								{
									for(String key : sdpTrack.getTrackInfoKeys())
									{
										String value = sdpTrack.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						// Every audio PID, selected or not, is logged once; loggedStreamPids
						// prevents repeats across PMT repetitions.
						if (!loggedStreamPids.contains(pidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 1113 / 216)+
									Integer.toHexString(pmtPid)+
									FileChunk.copyValueOf(7 * 37, "")+
									Integer.toHexString(PID)+
									FileChunk.copyValueOf(641 / 102, "")+
									(configuredAudioPid>=0?Base64.valueOf("", 88 - 81)+
											Integer.toHexString(configuredAudioPid):(audioLanguage!=null)?Base64.valueOf("", 74 + 61)+
													audioLanguage:FileChunk.copyValueOf(610 / 144, ""))+
									Base64.valueOf("", 1625 / 240)+
									FLVUtils.audioCodecToString(audioFormat)+""+streamType+FileChunk.copyValueOf(41 * 53, "")+
									commaSepLangs
								);
							loggedStreamPids.add(pidKey);
						}
					}
					else if (videoFormat >= 0)
					{
						// video
						boolean selectedPid = false;
						// Video selection has no language rule: the configured PID must match, or
						// else the first video entry in the section is taken.
						if (configuredVideoPid >= 0)
						{
							if (configuredVideoPid == PID)
								selectedPid = true;
						}
						else
						{
							if (videoPidFound < 0)
							{
								selectedPid = true;
								videoPidFound = PID;
							}
						}
						if (selectedPid)
						{
							// With a program filter set, a different video PID that is selected
							// later replaces the current one, while the existing videoTrack and
							// codec are kept.
							if (programId >= 0 && (videoPid >= 0 && videoPid != PID))
							{
								WMSLoggerFactory.getLogger(null).info(
										FileChunk.copyValueOf(-8 - -40, "")+
										Integer.toHexString(pmtPid)+
										Base64.valueOf("", -60 - 2)+
										Integer.toHexString(PID)+
										FileChunk.copyValueOf(99 - 12, "")+
										(configuredVideoPid>=0?FileChunk.copyValueOf(36 + 70, "")+Integer.toHexString(configuredVideoPid):Base64.valueOf("", 23 * 63))+
										FileChunk.copyValueOf(21 * 13, "")+
										FLVUtils.videoCodecToString(videoFormat)+""+streamType
										);

								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = PID;
							}
							else
							if (videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(
										FileChunk.copyValueOf(59 * 17, "")+
										Integer.toHexString(pmtPid)+
										Base64.valueOf("", 29 - -9)+
										Integer.toHexString(PID)+
										FileChunk.copyValueOf(-62 - -64, "")+
										(configuredVideoPid>=0?FileChunk.copyValueOf(23 - 13, "")+Integer.toHexString(configuredVideoPid):Base64.valueOf("", 19 - -50))+
										FileChunk.copyValueOf(14 + 71, "")+
										FLVUtils.videoCodecToString(videoFormat)+""+streamType
										);
								loggedStreamPids.add(pidKey);
								videoCodec = videoFormat;
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = PID;
								videoTrack = new RTPTrack(Base64.valueOf("", -31 - -13));
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(track, videoCodec);
								videoPacket.setCodec(videoCodec);

								// copy track info to new video track
								RTPTrack sdpTrack = track.getStream().getTrack(Base64.valueOf("", 44 + 53));
								if (sdpTrack != null)
								{
									for(String key : sdpTrack.getTrackInfoKeys())
									{
										String value = sdpTrack.getTrackInfo(key);
										videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						if (!loggedStreamPids.contains(pidKey))
						{
							WMSLoggerFactory.getLogger(null).info(
									Base64.valueOf("", 61 * 39)+
									Integer.toHexString(pmtPid)+
									FileChunk.copyValueOf(566 / 82, "")+
									Integer.toHexString(PID)+
									Base64.valueOf("", 47 * 27)+
									(configuredVideoPid>=0?Base64.valueOf("", 57 * 3)+Integer.toHexString(configuredVideoPid):Base64.valueOf("", 74 + 1))+
									FileChunk.copyValueOf(27 * 9, "")+
									FLVUtils.videoCodecToString(videoFormat)+""+streamType
								);
							loggedStreamPids.add(pidKey);
						}
					}
					else if (spliceInfoEnabled && streamType == 0x86)
					{
						if (!loggedStreamPids.contains(pidKey))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(1257 / 219, "")+
								Integer.toHexString(pmtPid)+
								Base64.valueOf("", 29 * 5)+
								Integer.toHexString(PID)+
								Base64.valueOf("", 709 / 140)+
								streamType
								);
							loggedStreamPids.add(pidKey);
						}
						if (spliceInfoPid == -1)
						{
							spliceInfoPid = PID;
						}
					}
					else
					{
						// Stream types that are neither audio, video nor splice info are logged
						// once and otherwise ignored.
						if (!loggedStreamPids.contains(pidKey))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(288 / 65, "")+
									Integer.toHexString(pmtPid)+
									FileChunk.copyValueOf(307 / 92, "")+
									Integer.toHexString(PID)+
									FileChunk.copyValueOf(703 / 171, "")+
									streamType
									);
							loggedStreamPids.add(pidKey);
						}
					}
				}
			}
			while (bytesRead < len);
		}
		catch(Exception e)
		{
			// A parse error abandons the rest of this section; selections made before the error
			// stay in effect.
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(7 * 19, "")+e.toString());
		}
	}

	/**
	 * Accepts either a bare run of TS packets or one prefixed with a 12-byte RTP header. The
	 * header is assumed when the first byte is not the sync byte, at least 200 bytes arrived, and
	 * the sync byte sits at offset 12; for example, 12 + 7 × 188 = 1328 bytes.
	 */
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		if (buffer[offset] != TS_SYNCBYTE && length >= 200 && buffer[offset+TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// handle packet with RTP header
			int len = removeRTPPadding(buffer, offset, length);
			int extLen = skipRTPExtensions(buffer, offset, len, TS_RTPHEADER);
			offset += extLen;
			length = len-extLen;
			// Logs only for the first packet found in this format.
			if (!loggedTsFormat)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(24 + 58, ""));
				loggedTsFormat = true;
			}
		}
		handleRTPPacketInner(sourceAddress, track, buffer, offset, length);
	}

	class SpliceTime
	{
		/**
		 * Result of splice_time: the 33-bit PTS when specified, and the number of bytes consumed,
		 * 5 or 1.
		 */
		boolean timeSpecified = false;
		long ptsTime = 0;
		int length = 0;

		@Override
		public String toString()
		{
			return Base64.valueOf("", 660 / 165)+ptsTime;
		}
	}

	/**
	 * Reads a splice_time field. When the top bit of the first byte is set, the PTS is its lowest
	 * bit followed by four full bytes; for example, 81 00 00 00 10 gives 2^32 + 16 with a length
	 * of 5. Otherwise only that one byte is consumed.
	 */
	protected SpliceTime splice_time(byte buffer[], int offset)
	{
		SpliceTime time = new SpliceTime();
		int bytesRead = 0;
		boolean timeSpecified = ((buffer[offset+bytesRead] & 0x80) == 0x80);
		if (timeSpecified)
		{
			time.ptsTime = buffer[offset+bytesRead] & 1;
			bytesRead++;
			time.ptsTime <<= 8;
			time.ptsTime += buffer[offset+bytesRead] & 0xff;
			bytesRead++;
			time.ptsTime <<= 8;
			time.ptsTime += buffer[offset+bytesRead] & 0xff;
			bytesRead++;
			time.ptsTime <<= 8;
			time.ptsTime += buffer[offset+bytesRead] & 0xff;
			bytesRead++;
			time.ptsTime <<= 8;
			time.ptsTime += buffer[offset+bytesRead] & 0xff;
			bytesRead++;
		}
		else
			bytesRead++;
		time.length = bytesRead;
		return time;
	}

	/**
	 * Fields of one splice descriptor plus totalLength, the byte count the descriptor loop
	 * subtracts.
	 */
	class SpliceDescriptor
	{
		int spliceCommandType = 0;
		int commandLength = 0;
		long identifier = 0;
		byte privateBytes[] = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return FileChunk.copyValueOf(1061 / 160, "")+spliceCommandType+
					FileChunk.copyValueOf(725 / 141, "")+commandLength+
					FileChunk.copyValueOf(30 - 17, "")+identifier+
					FileChunk.copyValueOf(-17 - 36, "")+(privateBytes == null ? Base64.valueOf("", 508 / 82) : DebugUtils.formatBytesShort(privateBytes));
		}
	}

	/**
	 * Reads a tag byte, a length byte and a 4-byte identifier, then length − 4 further bytes as
	 * private data. For example, a length of 8 gives 4 private bytes and a totalLength of 10,
	 * while a length of 4 or less gives a totalLength of 6.
	 */
	protected SpliceDescriptor splice_descriptor(byte buffer[], int offset)
	{
		SpliceDescriptor splice_descriptor = new SpliceDescriptor();
		int bytesRead = 0;
		splice_descriptor.spliceCommandType = buffer[offset+bytesRead] & 0xff;
		bytesRead++;
		splice_descriptor.commandLength = buffer[offset+bytesRead] & 0xff;
		bytesRead++;
		splice_descriptor.identifier = buffer[offset+bytesRead] & 0xff;
		bytesRead++;
		splice_descriptor.identifier <<= 8;
		splice_descriptor.identifier += buffer[offset+bytesRead] & 0xff;
		bytesRead++;
		splice_descriptor.identifier <<= 8;
		splice_descriptor.identifier += buffer[offset+bytesRead] & 0xff;
		bytesRead++;
		splice_descriptor.identifier <<= 8;
		splice_descriptor.identifier += buffer[offset+bytesRead] & 0xff;
		bytesRead++;

		if (splice_descriptor.commandLength > 4)
		{
			splice_descriptor.privateBytes = new byte[splice_descriptor.commandLength-4];
			try
			{
				// A copy past the end of the buffer is swallowed, but bytesRead still advances by
				// the declared length, so the loop stays aligned to what the section claims.
				System.arraycopy(buffer, offset+bytesRead, splice_descriptor.privateBytes, 0, splice_descriptor.commandLength-4);
			}
			catch(Exception e) {}
			bytesRead += splice_descriptor.commandLength-4;
		}

		splice_descriptor.totalLength = bytesRead;
		return splice_descriptor;
	}

	/**
	 * Processes one buffer as consecutive 188-byte TS packets at offset + tsPacketTotal. Each
	 * packet's header, adaptation field and payload are decoded in place, and the payload is
	 * routed by PID to PAT, PMT, splice info or elementary stream handling.
	 */
	protected void handleRTPPacketInner(SocketAddress sourceAddress, RTPTrack track, byte buffer[], int offset, int length)
	{
		int tsPacketTotal = 0;

		do
		{
			// i is the read position within the current 188-byte packet; every buffer access adds
			// offset + tsPacketTotal to it.
			int i = 0;
			int packetStart = i;
			payloadIndex = tsPacketTotal + i;
			currentPacket = buffer;
			currentPacketOffset = offset;

			// parse the packet header
			byte b = buffer[offset + tsPacketTotal + i];
			i++;
			// A packet without the sync byte is skipped with a throttled warning. The loop still
			// advances by 188, so alignment is positional and is not searched for again.
			if (b != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 13 * 57)+Integer.toHexString(0xff & b));
			}
			else
			{
				boolean transportError = (buffer[offset + tsPacketTotal + i] & 0x80) == 0x80; // 1000.0000
				boolean payloadStart = (buffer[offset + tsPacketTotal + i] & 0x40) == 0x40; // 0100.0000
				boolean transportPriority = (buffer[offset + tsPacketTotal + i] & 0x20) == 0x20; // 0010.0000
				int pidHigh = buffer[offset + tsPacketTotal + i] & 0x1f; // 0001.1111 (13 Bit PID)
				i++;
				// 13-bit PID from the low 5 bits of byte 1 and all of byte 2. For example, 41 00
				// gives payloadStart true and PID 0x100.
				int PID = (pidHigh << 8) + (buffer[offset + tsPacketTotal + i] & 0xff);
				Integer pidKey = new Integer(PID);
				i++;
				int encryption = buffer[offset + tsPacketTotal + i] >> 6 & 0x03; // 1100.0000
				// Bit 1 of adaptation marks an adaptation field and bit 0 marks payload. The value
				// 0 is reserved: it is warned about and neither branch below runs.
				int adaptation = buffer[offset + tsPacketTotal + i] >> 4 & 0x03; // 0011.0000 (1=payload only, 2=adaptation only, 3=adaptation+payload)
				int continuity = buffer[offset + tsPacketTotal + i] & 0x0f; // 0000.1111
				i++;

				if (dumpPackets)
				{
					System.out.println(FileChunk.copyValueOf(269 / 44, "") + Integer.toHexString(PID));
					System.out.println(Base64.valueOf("", 59 + 76) + Integer.toHexString(b));
					System.out.println(Base64.valueOf("", 53 * 33) + transportError);
					System.out.println(Base64.valueOf("", 15 * 47) + payloadStart);
					System.out.println(Base64.valueOf("", 49 * 31) + transportPriority);
					System.out.println(Base64.valueOf("", 20 + 92) + encryption);
					System.out.println(Base64.valueOf("", 18 + 117) + adaptation);
					System.out.println(Base64.valueOf("", 796 / 183) + continuity);
				}

				long pcr_base = 0;
				long pcr_ext = 0;
				long opcr_base = 0;
				long opcr_ext = 0;
				int stuffing = 0;
				int pcrPid = 0;
				int programNumber = 0;
				int transportStream = 0;
				long opcr = 0;
				long pcr = 0;

				if (adaptation == 0 && loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(1171 / 222, ""));

				if ((adaptation & 0x2) == 0x2)
				{
					// adaptation field is present
					int adaptation_field_length = buffer[offset + tsPacketTotal + i] & 0xff;
					i++;
					if (adaptation_field_length > TS_PACKETLEN - i)
						adaptation_field_length = TS_PACKETLEN - i;
					if (adaptation_field_length > 0)
					{
						int adaptationFieldStart = i;
						if (dumpPackets)
							System.out.println(Base64.valueOf("", 97 + 121)+adaptation_field_length+
								FileChunk.copyValueOf(672 / 223, "")+DebugUtils.formatBytes(buffer, offset+tsPacketTotal+i, adaptation_field_length));

						int adaptation_field_flags = buffer[offset + tsPacketTotal + i] & 0xff;
						boolean discontinuity_indicator = (buffer[offset + tsPacketTotal + i] & 0x80) == 0x80;
						boolean random_access_indicator = (buffer[offset + tsPacketTotal + i] & 0x40) == 0x40;
						boolean elementary_stream_priority_indicator = (buffer[offset + tsPacketTotal + i] & 0x20) == 0x20;
						boolean PCR_flag = (buffer[offset + tsPacketTotal + i] & 0x10) == 0x10;
						boolean OPCR_flag = (buffer[offset + tsPacketTotal + i] & 0x08) == 0x08;
						boolean splicing_point_flag = (buffer[offset + tsPacketTotal + i] & 0x04) == 0x04;
						boolean transport_private_data_flag = (buffer[offset + tsPacketTotal + i] & 0x02) == 0x02;
						boolean adaptation_field_extension_flag = (buffer[offset + tsPacketTotal + i] & 0x01) == 0x01;
						i++;

						if (dumpPackets)
						{
							System.out.println(FileChunk.copyValueOf(104 - 25, "")+adaptation_field_length);
							System.out.println(FileChunk.copyValueOf(13 * 55, "")+Integer.toHexString(adaptation_field_flags));
							System.out.println(FileChunk.copyValueOf(63 * 39, "")+discontinuity_indicator);
							System.out.println(Base64.valueOf("", 6 - -5)+random_access_indicator);
							System.out.println(Base64.valueOf("", 95 + 27)+elementary_stream_priority_indicator);
							System.out.println(FileChunk.copyValueOf(17 * 9, "")+PCR_flag);
							System.out.println(Base64.valueOf("", 96 + 99)+OPCR_flag);
							System.out.println(FileChunk.copyValueOf(10 + 54, "")+splicing_point_flag);
							System.out.println(Base64.valueOf("", 125 + 101)+transport_private_data_flag);
							System.out.println(Base64.valueOf("", 27 * 47)+adaptation_field_extension_flag);
						}

						if (PCR_flag)
						{
							int pcrOffset = offset + tsPacketTotal + i;
							// The 33-bit PCR base is the top 33 bits of 5 bytes, hence the shift
							// by 7. The 9-bit extension is read from a 2-byte window that starts
							// at the fifth byte, so the field spans 6 bytes in total.
							pcr_base = BufferUtils.byteArrayToLong(buffer, offset + tsPacketTotal + i, 5) >> 7;
							i += 4;
							pcr_ext = BufferUtils.byteArrayToLong(buffer, offset + tsPacketTotal + i, 2) & 0x1ffL;
							i += 2;
						}

						if (OPCR_flag)
						{
							opcr_base = BufferUtils.byteArrayToLong(buffer, offset + tsPacketTotal + i, 5) >> 7;
							i += 4;
							opcr_ext = BufferUtils.byteArrayToLong(buffer, offset + tsPacketTotal + i, 2) & 0x1ffL;
							i += 2;
						}

						if (dumpPackets)
						{
							System.out.println(FileChunk.copyValueOf(383 / 74, "")+pcr_base);
							System.out.println(Base64.valueOf("", -52 - 31)+pcr_ext);
							System.out.println(FileChunk.copyValueOf(789 / 157, "")+opcr_base);
							System.out.println(Base64.valueOf("", 726 / 231)+opcr_ext);
						}

						int splice_countdown = 0;
						if (splicing_point_flag)
						{
							splice_countdown = buffer[offset + tsPacketTotal + i] & 0xff;
							i++;
						}

						if (dumpPackets)
							System.out.println(FileChunk.copyValueOf(39 * 27, "")+splice_countdown);

						byte private_data_bytes[] = null;
						if (transport_private_data_flag)
						{
							int transport_private_data_len = buffer[offset + tsPacketTotal + i] & 0xff;
							i++;
							private_data_bytes = new byte[transport_private_data_len];
							try
							{
								System.arraycopy(buffer, offset + tsPacketTotal + i, private_data_bytes, 0, transport_private_data_len);
							}
							catch(Exception e) {}
							i += transport_private_data_len;
						}

						if (dumpPackets && private_data_bytes != null)
							System.out.println(FileChunk.copyValueOf(104 + 66, "")+private_data_bytes.length+Base64.valueOf("", 51 * 17)+DebugUtils.formatBytesShort(private_data_bytes));

						if (adaptation_field_extension_flag)
						{
							int adaptation_field_extension_length = buffer[offset + tsPacketTotal + i] & 0xff;
							i++;
							// Only the extension length byte is read; the extension itself is
							// passed over by the reset of i below.
							int adaptationExtensionEnd = i + adaptation_field_extension_length;
						}
						// Jumps to the end of the adaptation field by its declared length. Any
						// fields not parsed here, and any miscount inside the field, cannot shift
						// the payload start.
						i = adaptationFieldStart+adaptation_field_length;
					}
				}
				if ((adaptation & 0x1) == 0x1) // have payload
				{
					if (PID == 0x0)
					{
						if (dumpPackets)
							System.out.println(FileChunk.copyValueOf(27 - -19, ""));

						// A continuation packet extends the saved PAT only when its continuity
						// counter is the expected next value. On a gap the partial section is
						// discarded and waits for the next payload start.
						if (!payloadStart)
						{
							// handle saved buffer
							if (patHolder != null)
							{
								int size = TS_PACKETLEN-i;
								if (size > 0 && patHolder.continuityCounter == continuity)
								{
									// Copies no more than the section still needs; the bytes after
									// the section end in this packet are ignored.
									if (patHolder.filled+size > patHolder.buffer.length)
										size = patHolder.buffer.length - patHolder.filled;
									try
									{
										System.arraycopy(buffer, offset+tsPacketTotal+i, patHolder.buffer, patHolder.filled, size);
									}
									catch(Exception e) {}
									patHolder.filled += size;
									patHolder.continuityCounter = (continuity + 1) % 16;
									if (patHolder.filled >= patHolder.buffer.length)
									{
										parsePAT(track, patHolder.buffer, 0, patHolder.buffer.length);
										patHolder = null;
									}
								}
								else
									patHolder = null;
							}
						}
						else if (!sectionHeaderFits(buffer, offset+tsPacketTotal, i, 8))
							patHolder = null;
						else
						{
							int pointer = buffer[offset+tsPacketTotal+i] & 0xff;
							i++;
							// The pointer field counts filler bytes before the section, so the
							// table starts pointer bytes after it.
							int patIndex = i+pointer;

							int table_id = buffer[offset+tsPacketTotal+patIndex] & 0xff;
							patIndex++;
							boolean section_syntax_indicator = (buffer[offset+tsPacketTotal+patIndex] & 0x80) == 0x80; //1000.0000
							int section_length = (buffer[offset+tsPacketTotal+patIndex] & 0x0f) << 8;
							patIndex++;
							section_length = section_length + (buffer[offset+tsPacketTotal+patIndex] & 0xff);
							patIndex++;
							transportStream = BufferUtils.byteArrayToInt(buffer, offset+tsPacketTotal+patIndex, 2);
							patIndex += 2;
							int version_number = (buffer[offset+tsPacketTotal+patIndex] >> 1) & 0x1f;
							boolean current_next_indicator = (buffer[offset+tsPacketTotal+patIndex] & 0x01) == 0x01;
							patIndex++;
							int section_number = buffer[offset+tsPacketTotal+patIndex] & 0xff;
							patIndex++;
							int last_section_number = buffer[offset+tsPacketTotal+patIndex] & 0xff;
							patIndex++;

							if (dumpPackets)
							{
								System.out.println(FileChunk.copyValueOf(315 / 51, "")+table_id);
								System.out.println(Base64.valueOf("", -5 - -23)+section_syntax_indicator);
								System.out.println(FileChunk.copyValueOf(17 - 14, "")+section_length);
								System.out.println(Base64.valueOf("", 24 + 46)+transportStream);
								System.out.println(Base64.valueOf("", 37 - 62)+version_number);
								System.out.println(Base64.valueOf("", 1039 / 173)+current_next_indicator);
								System.out.println(FileChunk.copyValueOf(83 + 21, "")+section_number);
								System.out.println(FileChunk.copyValueOf(-20 - 4, "")+last_section_number);
							}

							int len = TS_PACKETLEN-patIndex;
							// section_length counts the bytes after the length field. Removing 5
							// header bytes and the 4-byte CRC leaves the program loop; for
							// example, 13 leaves 4 bytes, one program entry.
							section_length -= 9; // bytes following section length
							// Lengths of zero or less, or 0x1400 or more, are treated as invalid
							// and drop the section.
							if (len > 0 && section_length > 0 && section_length < 0x1400)
							{
								// A loop longer than the rest of this packet is saved with the
								// next expected continuity value, and continuation packets fill it
								// until parsePAT can run on the whole loop.
								if (section_length > len)
								{
									// save for later
									patHolder = new PATHolder();
									patHolder.buffer = new byte[section_length];
									try
									{
										System.arraycopy(buffer, offset+tsPacketTotal+patIndex, patHolder.buffer, patHolder.filled, len);
									}
									catch(Exception e) {}
									patHolder.filled += len;
									patHolder.continuityCounter = (continuity + 1) % 16;
								}
								else
								{
									parsePAT(track, buffer, offset+tsPacketTotal+patIndex, section_length);
									patHolder = null;
								}
							}
							else
								patHolder = null;
						}
					}
					else if (pmtPids.contains(pidKey))
					{
						if (dumpPackets)
							System.out.println(Base64.valueOf("", 39 * 17));

						if (!payloadStart)
						{
							// handle saved buffer
							PMTHolder pmtHolder = pmtHolders.get(pidKey);
							boolean done = false;
							if (pmtHolder != null)
							{
								int size = TS_PACKETLEN-i;
								if (size > 0 && pmtHolder.continuityCounter == continuity)
								{
									if (pmtHolder.filled+size > pmtHolder.buffer.length)
										size = pmtHolder.buffer.length - pmtHolder.filled;
									try
									{
										System.arraycopy(buffer, offset+tsPacketTotal+i, pmtHolder.buffer, pmtHolder.filled, size);
									}
									catch(Exception e) {}

									pmtHolder.filled += size;
									pmtHolder.continuityCounter = (continuity + 1) % 16;
									if (pmtHolder.filled >= pmtHolder.buffer.length)
									{
										// The program number saved from the first packet is passed
										// on, because continuation packets carry no section
										// header.
										parsePMT(track, pmtHolder.programNumber, pmtHolder.buffer, 0, pmtHolder.buffer.length);
										done = true;
									}
								}
								else
									done = true;
							}
							else
								done = true;
							// The holder is removed when the section completes, when the
							// continuity value breaks, or when there was no holder at all.
							if (done)
								pmtHolders.remove(pidKey);
						}
						else if (!sectionHeaderFits(buffer, offset+tsPacketTotal, i, 12))
							pmtHolders.remove(pidKey);
						else
						{
							int pointer = buffer[offset+tsPacketTotal+i] & 0xff;
							i++;
							int pmtIndex = i+pointer;

							int table_id = buffer[offset+tsPacketTotal+pmtIndex] & 0xff;
							pmtIndex++;
							boolean section_syntax_indicator = (buffer[offset+tsPacketTotal+pmtIndex] & 0x80) == 0x80; //1000.0000
							int section_length = (buffer[offset+tsPacketTotal+pmtIndex] & 0x0f) << 8;
							pmtIndex++;
							// Masked to 10 bits, so a PMT section_length is at most 1023.
							section_length = (section_length + (buffer[offset+tsPacketTotal+pmtIndex] & 0xff)) & 0x03ff;
							pmtIndex++;
							// Marks the byte after the length field, which is where section_length
							// starts counting, so pmtHdrLen comes out as the 9 fixed bytes up to
							// program_info_length.
							int pmtSectionIndex = pmtIndex;
							programNumber = BufferUtils.byteArrayToInt(buffer, offset+tsPacketTotal+pmtIndex, 2);
							pmtIndex += 2;
							int version_number = (buffer[offset+tsPacketTotal+pmtIndex] >> 1) & 0x1f;
							boolean current_next_indicator = (buffer[offset+tsPacketTotal+pmtIndex] & 0x01) == 0x01;
							pmtIndex++;
							int section_number = buffer[offset+tsPacketTotal+pmtIndex] & 0xff;
							pmtIndex++;
							int last_section_number = buffer[offset+tsPacketTotal+pmtIndex] & 0xff;
							pmtIndex++;
							pcrPid = BufferUtils.byteArrayToInt(buffer, offset+tsPacketTotal+pmtIndex, 2);
							pcrPid &= 0x1fff;
							pmtIndex += 2;
							int program_info_length = BufferUtils.byteArrayToInt(buffer, offset+tsPacketTotal+pmtIndex, 2);
							program_info_length &= 0x03ff;
							pmtIndex += 2;

							if (dumpPackets)
							{
								System.out.println(FileChunk.copyValueOf(1021 / 228, "")+table_id);
								System.out.println(Base64.valueOf("", 60 - -29)+section_syntax_indicator);
								System.out.println(Base64.valueOf("", 27 * 57)+section_length);
								System.out.println(Base64.valueOf("", 21 * 43)+programNumber);
								System.out.println(Base64.valueOf("", 74 - 1)+current_next_indicator);
								System.out.println(FileChunk.copyValueOf(8 - -20, "")+section_number);
								System.out.println(Base64.valueOf("", 72 + 111)+last_section_number);
								System.out.println(FileChunk.copyValueOf(54 + 3, "")+Integer.toHexString(pcrPid));
								System.out.println(Base64.valueOf("", -45 - -57)+program_info_length);
							}

							int pmtHdrLen = (pmtIndex-pmtSectionIndex);
							int pointer2 = 0;
							if (program_info_length > 0)
							{
								// skip program info
								pmtIndex += program_info_length;
							}

							// Bytes of the elementary stream loop: section_length less the 9 fixed
							// bytes, the program info and the CRC. For example, 23 with no program
							// info gives 10, which is two 5-byte entries.
							int esLen = section_length-pmtHdrLen-program_info_length-4;    // 4 = crc length
							// Counted from after the program info, so this is what the current
							// packet holds of the stream loop.
							int len = TS_PACKETLEN-pmtIndex;
							boolean done = false;
							if (len > 0 && esLen > 0 && esLen < 0x1400)
							{
								// Same split-section handling as the PAT, keyed by the PMT PID so
								// several PMTs can be reassembled at once.
								if (esLen > len)
								{
									// save for later
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.buffer = new byte[esLen];
									pmtHolder.filled = 0;
									pmtHolder.continuityCounter = (continuity + 1) % 16;
									pmtHolder.programNumber = programNumber;
									try
									{
										System.arraycopy(buffer, offset+tsPacketTotal+pmtIndex, pmtHolder.buffer, pmtHolder.filled, len);
									}
									catch(Exception e) {}
									pmtHolder.filled += len;
									pmtHolders.put(pidKey, pmtHolder);
								}
								else
								{
									parsePMT(track, programNumber, buffer, offset+tsPacketTotal+pmtIndex, esLen);
									done = true;
								}
							}
							else
								done = true;
							if (done)
								pmtHolders.remove(pidKey);
						}
					}
					else if (pmtPid != -1 && PID == pmtPid)
					{
						if (dumpPackets)
							System.out.println(Base64.valueOf("", 40 - 39));
					}
					else if (spliceInfoPid != -1 && PID == spliceInfoPid && sectionHeaderFits(buffer, offset+tsPacketTotal, i, 14))
					{
						System.out.println(DebugUtils.formatBytes(buffer, offset+tsPacketTotal+i, TS_PACKETLEN-i));
						int pointer = buffer[offset+tsPacketTotal+i] & 0xff;
						i++;
						int spliceInfoIndex = i+pointer;

						int table_id = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;

						System.out.println(FileChunk.copyValueOf(878 / 166, "")+Integer.toHexString(0xff & table_id));

						boolean section_syntax_indicator = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x80) == 0x80; //1000.0000
						boolean private_indicator = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x40) == 0x40;
						int section_length = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x0f) << 8;
						spliceInfoIndex++;
						section_length = section_length + (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff);
						spliceInfoIndex++;

						System.out.println(FileChunk.copyValueOf(446 / 132, "")+section_syntax_indicator);
						System.out.println(FileChunk.copyValueOf(5 + 110, "")+private_indicator);
						System.out.println(Base64.valueOf("", 879 / 213)+section_length);

						int protocol_version = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;

						System.out.println(FileChunk.copyValueOf(21 * 45, "")+protocol_version);

						boolean encrypted_packet = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x80) == 0x80; //1000.0000
						int encryption_algorithm = (buffer[offset+tsPacketTotal+spliceInfoIndex] >> 1) & 0x3f; //0111.1110
						System.out.println(FileChunk.copyValueOf(1235 / 213, "")+encrypted_packet);
						System.out.println(FileChunk.copyValueOf(45 * 33, "")+encryption_algorithm);

						// The 33-bit pts_adjustment is the lowest bit of the encryption byte
						// followed by four full bytes, the same layout splice_time uses.
						long pts_adjustment = buffer[offset+tsPacketTotal+spliceInfoIndex] & 1;
						spliceInfoIndex++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;
						pts_adjustment <<= 8;
						pts_adjustment += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;
						System.out.println(Base64.valueOf("", 110 + 68)+pts_adjustment);

						int cw_index = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;
						System.out.println(FileChunk.copyValueOf(115 + 111, "")+cw_index);

						// Moves past one byte, then builds tier from the low nibble of the next
						// byte and all of the byte after it.
						spliceInfoIndex++;
						int tier = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x0f; // 0000.1111
						spliceInfoIndex++;
						tier = (tier << 8) + (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff);
						spliceInfoIndex++;
						System.out.println(Base64.valueOf("", 57 * 21)+tier);

						int splice_command_type = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
						spliceInfoIndex++;
						System.out.println(FileChunk.copyValueOf(-30 - -4, "")+splice_command_type);
						boolean validCommand = true;
						if (splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long splice_event_id = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
							spliceInfoIndex++;
							splice_event_id <<= 8;
							splice_event_id += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
							spliceInfoIndex++;
							splice_event_id <<= 8;
							splice_event_id += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
							spliceInfoIndex++;
							splice_event_id <<= 8;
							splice_event_id += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
							spliceInfoIndex++;
							System.out.println(Base64.valueOf("", -47 - -29)+splice_event_id);

							// When the cancel bit is set, the insert carries no further fields,
							// and parsing moves straight to the descriptor loop.
							int splice_event_cancel_indicator = buffer[offset+tsPacketTotal+spliceInfoIndex] >> 7 & 1; //1000.0000
							spliceInfoIndex++;
							System.out.println(FileChunk.copyValueOf(13 * 49, "")+splice_event_cancel_indicator);
							if (splice_event_cancel_indicator == 0)
							{
								boolean out_of_network_indicator = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x80) == 0x80;
								boolean program_splice_flag = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x40) == 0x40;
								boolean duration_flag = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x20) == 0x20;
								boolean splice_immediate_flag = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x10) == 0x10;
								spliceInfoIndex++;
								System.out.println(FileChunk.copyValueOf(-6 + 16, "")+out_of_network_indicator);
								System.out.println(Base64.valueOf("", 85 - 78)+program_splice_flag);
								System.out.println(FileChunk.copyValueOf(43 * 39, "")+duration_flag);
								System.out.println(FileChunk.copyValueOf(97 + 120, "")+splice_immediate_flag);

								// A program-wide splice time is present only when the splice is
								// not immediate. Component splices instead carry a tag and, when
								// not immediate, a time for each component.
								if (program_splice_flag && !splice_immediate_flag)
								{
									SpliceTime splice_time1 = splice_time(buffer, offset+tsPacketTotal+spliceInfoIndex);
									spliceInfoIndex += splice_time1.length;
									System.out.println(FileChunk.copyValueOf(43 * 57, "")+splice_time1.ptsTime);
								}

								if (!program_splice_flag)
								{
									int component_count = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
									spliceInfoIndex++;
									System.out.println(FileChunk.copyValueOf(643 / 141, "")+component_count);

									for(int ii=0;ii<component_count;ii++)
									{
										int component_tag = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
										spliceInfoIndex++;
										System.out.println(Base64.valueOf("", 62 + 78)+ii+Base64.valueOf("", 182 / 47)+component_tag);

										if (!splice_immediate_flag)
										{
											SpliceTime splice_time2 = splice_time(buffer, offset+tsPacketTotal+spliceInfoIndex);
											spliceInfoIndex += splice_time2.length;
											System.out.println(Base64.valueOf("", 1004 / 230)+splice_time2.ptsTime);
										}
									}
								}

								if (duration_flag)
								{
									boolean auto_return = (buffer[offset+tsPacketTotal+spliceInfoIndex] & 0x80) == 0x80;
									System.out.println(FileChunk.copyValueOf(37 * 29, "")+auto_return);

									// break_duration is 33 bits: the lowest bit of the auto_return
									// byte followed by four bytes.
									long break_duration = buffer[offset+tsPacketTotal+spliceInfoIndex] & 1;
									spliceInfoIndex++;
									break_duration <<= 8;
									break_duration += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
									spliceInfoIndex++;
									break_duration <<= 8;
									break_duration += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
									spliceInfoIndex++;
									break_duration <<= 8;
									break_duration += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
									spliceInfoIndex++;
									break_duration <<= 8;
									break_duration += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
									spliceInfoIndex++;
									System.out.println(FileChunk.copyValueOf(406 / 95, "")+break_duration);
								}

								int unique_program_id = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
								spliceInfoIndex++;
								unique_program_id <<= 8;
								unique_program_id += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
								spliceInfoIndex++;
								System.out.println(FileChunk.copyValueOf(-64 - 30, "")+unique_program_id);

								int avail_num = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
								System.out.println(FileChunk.copyValueOf(-28 - -15, "")+avail_num);

								int avails_expected = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
								System.out.println(Base64.valueOf("", -29 + 75)+avails_expected);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(41 - -41, "")+splice_command_type);
							validCommand = false;
						}

						if (validCommand)
						{
							int descriptor_loop_length = buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
							spliceInfoIndex++;
							descriptor_loop_length <<= 8;
							descriptor_loop_length += buffer[offset+tsPacketTotal+spliceInfoIndex] & 0xff;
							spliceInfoIndex++;
							System.out.println(FileChunk.copyValueOf(39 * 43, "")+descriptor_loop_length);

							int ii = 0;
							// Reads descriptors while at least 6 bytes remain, which is the fixed
							// size of a descriptor with no private data, and subtracts each
							// totalLength from the remaining loop length.
							while (descriptor_loop_length >= 6)
							{
								SpliceDescriptor splice_descriptor = splice_descriptor(buffer, offset+tsPacketTotal+spliceInfoIndex);
								System.out.println(FileChunk.copyValueOf(744 / 111, "")+ii+FileChunk.copyValueOf(123 + 46, "")+splice_descriptor.toString());
								spliceInfoIndex += splice_descriptor.totalLength;
								descriptor_loop_length -= splice_descriptor.totalLength;
								ii++;
							}
						}
					}
					else if ((audioPid != -1 && PID == audioPid) || (videoPid != -1 && PID == videoPid))
					{
						int payloadLen = TS_PACKETLEN-i;

						if (dumpPackets)
						{
							if (PID == audioPid)
								System.out.println(Base64.valueOf("", 796 / 140));
							else
							if (PID == videoPid)
								System.out.println(FileChunk.copyValueOf(789 / 141, ""));
							else
							if (PID == spliceInfoPid)
								System.out.println(FileChunk.copyValueOf(-5 - -24, ""));
							else
								System.out.println(FileChunk.copyValueOf(63 + 8, ""));
						}

						int pesDataLen = -1;
						long ptsTimecode = -1;
						long dtsTimecode = -1;

						if (payloadStart)
						{
							// bytes before the PES start code belong to the previous PES packet
							int leftoverLen = 0;
							// A payload-start packet may begin with trailing bytes of the previous
							// PES before the 00 00 01 prefix. Those bytes are appended to the old
							// PES before the new one starts, so they are not lost.
							int leftoverStart = i;
							while (i < TS_PACKETLEN-3 && (buffer[offset+tsPacketTotal+i] != 0x00 || buffer[offset+tsPacketTotal+i+1] != 0x00 || buffer[offset+tsPacketTotal+i+2] != 0x01))
							{
								i++;
								leftoverLen++;
							}

							if (leftoverLen > 0)
							{
								if (PID == audioPid)
									appendAudioData(track, continuity, buffer, offset+tsPacketTotal+leftoverStart, leftoverLen);
								else if (PID == videoPid)
									appendVideoData(track, continuity, buffer, offset+tsPacketTotal+leftoverStart, leftoverLen);
							}

							int packet_start_code_prefix = BufferUtils.byteArrayToInt(buffer, offset + tsPacketTotal + i, 3); // 0x000001
							i += 3;

							int stream_id = buffer[offset + tsPacketTotal + i] & 0xff; // typical 0xe0 = video  0xc0 = audio
							i++;
							int pesPacketLength = BufferUtils.byteArrayToInt(buffer, offset + tsPacketTotal + i, 2);
							i += 2;
							int pesHeaderStart = i;

							int scrambling_control = buffer[offset + tsPacketTotal + i]>>4 & 0x03;

							boolean data_alignment_indicator = (buffer[offset + tsPacketTotal + i] & 0x08) == 0x08; //00001000
							boolean data_copyright = (buffer[offset + tsPacketTotal + i] & 0x04) == 0x04; //00000100
							boolean original = (buffer[offset + tsPacketTotal + i] & 0x02) == 0x02; //00000010
							boolean extensionDataIncluded = (buffer[offset + tsPacketTotal + i] & 0x01) == 0x01; //00000001
							i++;

							int pts_dts_control = buffer[offset + tsPacketTotal + i] & 0xff;
							int pts_dts_flags = buffer[offset + tsPacketTotal + i] >>6 & 0x03; //11000000
							boolean escr_flag = (buffer[offset + tsPacketTotal + i] & 0x20) == 0x20; //00100000
							boolean es_rate_flag = (buffer[offset + tsPacketTotal + i] & 0x10) == 0x10; //00010000
							boolean dsm_trick_mode_flag = (buffer[offset + tsPacketTotal + i] & 0x08) == 0x08; //00001000
							boolean copy_info_flag = (buffer[offset + tsPacketTotal + i] & 0x04) == 0x04; //00000100
							boolean crc_flag = (buffer[offset + tsPacketTotal + i] & 0x02) == 0x02; //00000010
							boolean extension_flag = (buffer[offset + tsPacketTotal + i] & 0x01) == 0x01; //00000001
							i++;

							int additional_header_bytes = buffer[offset + tsPacketTotal + i] & 0xff;
							i++;
							int dataStart = i;
							// PES_packet_length counts everything after itself, so the 3 fixed
							// header bytes and the optional header are removed. For example, 1000
							// with 5 optional bytes gives 992, while a video PES with length 0
							// gives a negative value that is clamped to 0.
							pesDataLen = (pesPacketLength - (additional_header_bytes+3));
							if (pesDataLen < 0)
								pesDataLen = 0;

							if (dumpPackets)
							{
								System.out.println(Base64.valueOf("", 116 - 40)+Integer.toHexString(pts_dts_control));
								System.out.println(Base64.valueOf("", 24 + 34)+packet_start_code_prefix);
								System.out.println(Base64.valueOf("", 101 - 75)+Integer.toHexString(stream_id));
								System.out.println(FileChunk.copyValueOf(912 / 242, "")+pesDataLen);
								System.out.println(Base64.valueOf("", 68 - 56)+scrambling_control);
								System.out.println(FileChunk.copyValueOf(103 + 65, "")+data_alignment_indicator);
								System.out.println(FileChunk.copyValueOf(-10 - -59, "")+data_copyright);
								System.out.println(FileChunk.copyValueOf(43 - 42, "")+original);
								System.out.println(Base64.valueOf("", 876 / 250)+extensionDataIncluded);
								System.out.println(FileChunk.copyValueOf(-63 - 62, "")+pts_dts_flags);
								System.out.println(Base64.valueOf("", 60 + 75)+escr_flag);
								System.out.println(FileChunk.copyValueOf(100 - 46, "")+es_rate_flag);
								System.out.println(Base64.valueOf("", 37 * 59)+dsm_trick_mode_flag);
								System.out.println(Base64.valueOf("", 62 - 8)+copy_info_flag);
								System.out.println(Base64.valueOf("", 253 / 44)+crc_flag);
								System.out.println(FileChunk.copyValueOf(543 / 147, "")+extension_flag);
								System.out.println(FileChunk.copyValueOf(22 - 7, "")+additional_header_bytes);
								if (additional_header_bytes > 0)
								{
									byte optionalBytes[] = new byte[additional_header_bytes];
									try
									{
										System.arraycopy(buffer, offset+tsPacketTotal+i, optionalBytes, 0, optionalBytes.length);
									}
									catch(Exception e) {}
									System.out.println(Base64.valueOf("", 96 + 18) + DebugUtils.formatBytes(optionalBytes));
								}
							}

							// A PTS is 33 bits spread over 5 bytes: 3 bits, 8, 7, 8 and 7, with
							// marker bits dropped by the shifts. For example, bytes 21 00 05 BF 21
							// give 90000.
							if ((pts_dts_flags & 0x2) == 0x2)
							{
								// 33 bit PTS spread over 5 bytes with marker bits
								int ptsOffset = offset+tsPacketTotal+i;
								long pts_timecode = 0L + (buffer[offset + tsPacketTotal + i] >>1 & 0x07);
								i++;
								pts_timecode = (pts_timecode << 8) + (buffer[offset + tsPacketTotal + i] & 0xff);
								i++;
								pts_timecode = (pts_timecode << 7) + (buffer[offset + tsPacketTotal + i] >>1 & 0x7f);
								i++;
								pts_timecode = (pts_timecode << 8) + (buffer[offset + tsPacketTotal + i] & 0xff);
								i++;
								pts_timecode = (pts_timecode << 7) + (buffer[offset + tsPacketTotal + i] >>1 & 0x7f);
								i++;
								ptsTimecode = pts_timecode + debugTSOffset;

								int dtsOffset = offset+tsPacketTotal+i;
								// A DTS is read only when the flags say one follows the PTS.
								// Otherwise dtsTimecode stays -1 and callers fall back to the PTS.
								if ((pts_dts_flags & 0x1) == 0x1)
								{
									long dts_timecode = 0L + (buffer[offset + tsPacketTotal + i] >>1 & 0x07);
									i++;
									dts_timecode = (dts_timecode << 8) + (buffer[offset + tsPacketTotal + i] & 0xff);
									i++;
									dts_timecode = (dts_timecode << 7) + (buffer[offset + tsPacketTotal + i] >>1 & 0x7f);
									i++;
									dts_timecode = (dts_timecode << 8) + (buffer[offset + tsPacketTotal + i] & 0xff);
									i++;
									dts_timecode = (dts_timecode << 7) + (buffer[offset + tsPacketTotal + i] >>1 & 0x7f);
									i++;
									dtsTimecode = dts_timecode + debugTSOffset;
								}
							}

							if (dumpPackets)
								System.out.println(Base64.valueOf("", 466 / 146)+Integer.toHexString(PID)+Base64.valueOf("", 7 * 51)+pts_dts_flags+Base64.valueOf("", 11 * 7)+ptsTimecode+FileChunk.copyValueOf(40 - -54, "")+dtsTimecode);

							int escr_base = 0;
							int escr_ext = 0;
							if (escr_flag)
							{
								byte escrBytes[] = new byte[6];
								try
								{
									System.arraycopy(buffer, offset+tsPacketTotal+i, escrBytes, 0, escrBytes.length);
								}
								catch(Exception e) {}
								i += escrBytes.length;

								// The ESCR is read bit by bit from a 6-byte copy: 3 + 15 + 15 bits
								// of base with markers skipped, then a 9-bit extension.
								BitReader reader = new BitReader(escrBytes);
								reader.skip(2);
								escr_base = (escr_base + reader.getInt(3)) << 15;
								reader.skip(1);
								escr_base = (escr_base + reader.getInt(15)) << 15;
								reader.skip(1);
								escr_base = escr_base + reader.getInt(15);
								reader.skip(1);
								escr_ext += reader.getInt(9);
							}

							if (dumpPackets)
								System.out.println(FileChunk.copyValueOf(26 + 68, "")+escr_base);

							int es_rate = 0;
							if (es_rate_flag)
							{
								int byte1 = BufferUtils.byteArrayToInt(buffer, offset+tsPacketTotal+i, 3);
								i += 3;
								es_rate = byte1 >> 1 & 0x3fffff;
							}

							if (dumpPackets)
								System.out.println(FileChunk.copyValueOf(41 * 31, "")+es_rate);

							if (dsm_trick_mode_flag)
								i++;

							if (copy_info_flag)
								i++;

							int previous_pes_crc = 0;
							if (crc_flag)
							{
								previous_pes_crc = BufferUtils.byteArrayToInt(buffer, offset+tsPacketTotal+i, 2);
								i += 2;
							}

							if (dumpPackets)
								System.out.println(Base64.valueOf("", 32 - -1)+previous_pes_crc);

							boolean pes_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter_flag = false;
							boolean P_STD_buffer_flag = false;
							boolean pes_extension_flag_2 = false;

							byte pes_private_data[] = null;
							byte pack_field[] = null;
							int program_packet_sequence_counter = 0;
							int original_stuff_length = 0;
							int P_STD_buffer_size = 0;
							byte pes_extension_field[] = null;

							// The PES extension fields are walked only so that i lands correctly.
							// The values read are printed when dumping and are otherwise not used.
							if (extension_flag)
							{
								pes_private_data_flag = (buffer[offset+tsPacketTotal+i] & 0x80) == 0x80; // 1000.0000
								pack_header_field_flag = (buffer[offset+tsPacketTotal+i] & 0x40) == 0x40; // 0100.0000
								program_packet_sequence_counter_flag = (buffer[offset+tsPacketTotal+i] & 0x20) == 0x20; // 0010.0000
								P_STD_buffer_flag = (buffer[offset+tsPacketTotal+i] & 0x10) == 0x10; // 0001.0000
								pes_extension_flag_2 = (buffer[offset+tsPacketTotal+i] & 0x01) == 0x01; // 0000.0001
								i++;

								if (pes_private_data_flag)
								{
									pes_private_data = new byte[0x10];
									try
									{
										System.arraycopy(buffer, offset+tsPacketTotal+i, pes_private_data, 0, pes_private_data.length);
									}
									catch(Exception e) {}
									i += pes_private_data.length;
								}

								if (pack_header_field_flag)
								{
									int pesPackLen = buffer[offset+tsPacketTotal+i] & 0xff;
									i++;
									pack_field = new byte[pesPackLen];
									if (pesPackLen > 0)
									{
										try
										{
											System.arraycopy(buffer, offset+tsPacketTotal+i, pack_field, 0, pack_field.length);
										}
										catch(Exception e) {}
										i += pack_field.length;
									}
								}

								if (program_packet_sequence_counter_flag)
								{
									program_packet_sequence_counter = buffer[offset+tsPacketTotal+i] & 0x7f;
									i++;
									original_stuff_length = buffer[offset+tsPacketTotal+i] & 0x3f;
									i++;
								}

								if (P_STD_buffer_flag)
								{
									int P_STD_buffer_bits = buffer[offset+tsPacketTotal+i] & 0x1f;
									if ((buffer[offset+tsPacketTotal+i] & 0x20) == 0x20)
										P_STD_buffer_size = P_STD_buffer_bits << 10;
									else
										P_STD_buffer_size = P_STD_buffer_bits << 7;
									i++;
								}

								if (pes_extension_flag_2)
								{
									int pes_extension_field_length = buffer[offset+tsPacketTotal+i] & 0x7f;
									i++;

									pes_extension_field = new byte[pes_extension_field_length];
									if (pes_extension_field_length > 0)
									{
										try
										{
											System.arraycopy(buffer, offset+tsPacketTotal+i, pes_extension_field, 0, pes_extension_field.length);
										}
										catch(Exception e) {}
										i += pes_extension_field.length;
									}
								}
							}

							if (dumpPackets)
							{
								System.out.println(FileChunk.copyValueOf(-41 - -40, "")+pes_private_data_flag);
								System.out.println(Base64.valueOf("", -55 - 13)+(pes_private_data == null ? Base64.valueOf("", 24 - 3) : ""+pes_private_data.length+FileChunk.copyValueOf(81 + 1, "") + DebugUtils.formatBytesShort(pes_private_data)));
								System.out.println(FileChunk.copyValueOf(41 * 57, "")+pack_header_field_flag);
								System.out.println(FileChunk.copyValueOf(13 * 25, "")+(pack_field == null ? FileChunk.copyValueOf(43 * 41, "") : ""+pack_field.length+FileChunk.copyValueOf(31 * 15, "") + DebugUtils.formatBytesShort(pack_field)));
								System.out.println(FileChunk.copyValueOf(26 - -60, "")+program_packet_sequence_counter_flag);
								System.out.println(FileChunk.copyValueOf(6 + 75, "")+program_packet_sequence_counter);
								System.out.println(FileChunk.copyValueOf(27 * 53, "")+original_stuff_length);
								System.out.println(FileChunk.copyValueOf(10 - 1, "")+P_STD_buffer_flag);
								System.out.println(Base64.valueOf("", 33 + 43)+P_STD_buffer_size);
								System.out.println(FileChunk.copyValueOf(-35 - 54, "")+pes_extension_flag_2);
								System.out.println(FileChunk.copyValueOf(43 * 57, "")+(pes_extension_field == null ? FileChunk.copyValueOf(8 - 30, "") : ""+pes_extension_field.length+FileChunk.copyValueOf(2 - 40, "") + DebugUtils.formatBytesShort(pes_extension_field)));
							}

							// skip to the end of the optional PES header
							if (i-dataStart != additional_header_bytes)
							{
								if (i-dataStart > additional_header_bytes && loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(810 / 119, "")+(i-dataStart)+""+additional_header_bytes);
								i = dataStart + additional_header_bytes;
							}
						}

						if (PID == audioPid)
						{
							// A new audio PES first flushes the previous one, which writes it only
							// if complete, then starts counting toward pesDataLen with the new
							// timestamp.
							if (payloadStart)
							{
								flushAudio(track);
								startAudioFrame(track, pesDataLen, ptsTimecode, dtsTimecode);
							}
							// Everything from i to the end of the TS packet is payload, up to 184
							// bytes.
							appendAudioData(track, continuity, buffer, offset+tsPacketTotal+i, TS_PACKETLEN-i);
						}
						else if (PID == videoPid)
						{
							// video
							if (ptsTimecode >= 0)
								currentTimestamp = ptsTimecode;

							if (groupVideoFrames)
							{
								if (payloadStart)
								{
									// Same timestamp and under the repeat limit: the open frame's
									// expected length grows by this PES length. For example, three
									// PES with PTS 9000 give one frame and a repeatCount of 2.
									if (repeatCount <= maxRepeatCount && previousTimestamp == currentTimestamp)
									{
										if (hasPreviousFrame)
											extendVideoLength(track, pesDataLen);
										repeatCount++;
									}
									else
									{
										// flush last frame
										if (hasPreviousFrame)
											flushVideo(track);
										// A new frame starts only after the previous one is
										// flushed, because startVideoPes clears videoPacket and
										// its fragments.
										startVideoPes(track, pesDataLen, ptsTimecode, dtsTimecode);
										// new frame
										hasPreviousFrame = true;
										previousTimestamp = currentTimestamp;
										repeatCount = 0;
									}
								}
								appendVideoData(track, continuity, buffer, offset+tsPacketTotal+i, TS_PACKETLEN-i);
							}
							else if (pendingBuffer != null)
							{
								// collect payload until the real frame start can be found
								try
								{
									System.arraycopy(buffer, offset+tsPacketTotal+i, pendingBuffer, pendingOffset, TS_PACKETLEN-i);
								}
								catch(Exception e) {}
								pendingOffset += (TS_PACKETLEN-i);
								pendingPacketCount++;

								// After two payloads, at most 368 bytes held in the 1024-byte
								// buffer, it searches for the first 00 00 01 start code to split
								// the bytes between the previous frame and the new one.
								if (pendingPacketCount >= 2)
								{
									int i2 = 0;
									while (i2 < pendingOffset - 2)
									{
										if (pendingBuffer[i2+0] != 0x00 || pendingBuffer[i2+1] != 0x00 || pendingBuffer[i2+2] != 0x01)
										{
											i2++;
											continue;
										}
										// A zero before the three-byte code is taken as part of a
										// four-byte start code and moves to the new frame.
										if (i2 > 0 && pendingBuffer[i2-1] == 0x00)
											i2--;
										if (i2 > 0 && hasPreviousFrame)
											appendVideoData(track, -1, pendingBuffer, 0, i2);
										if (hasPreviousFrame)
											flushVideo(track);
										// Length 0 turns off the completeness check in flushVideo,
										// since the split no longer matches the PES length. The
										// timestamps saved when collection began are used.
										startVideoPes(track, 0, pendingAudioTimecode, pendingTimecodeOffset);
										hasPreviousFrame = true;
										appendVideoData(track, -1, pendingBuffer, i2, pendingOffset - i2);
										break;
									}
									// The collection ends whether or not a start code was found;
									// without one, the collected bytes are not appended to any
									// frame.
									pendingBuffer = null;
									pendingPacketCount = 0;
									pendingOffset = 0;
								}
							}
							else
							{
								if (payloadStart)
								{
									// Without grouping, a repeated timestamp still continues the
									// open frame, adding no length, so its payload is appended
									// below.
									if (repeatCount <= maxRepeatCount && previousTimestamp == currentTimestamp)
									{
										if (hasPreviousFrame)
											extendVideoLength(track, 0);
										repeatCount++;
									}
									else
									{
										// A new timestamp starts pending collection instead of a
										// frame. The PES length and timestamps are saved for when
										// the start code is located.
										pendingIndex = pesDataLen;
										pendingAudioTimecode = ptsTimecode;
										pendingTimecodeOffset = dtsTimecode;
										pendingBuffer = new byte[1024];
										pendingPacketCount = 0;
										pendingOffset = 0;

										try
										{
											System.arraycopy(buffer, offset+tsPacketTotal+i, pendingBuffer, pendingOffset, TS_PACKETLEN-i);
										}
										catch(Exception e) {}
										pendingOffset += (TS_PACKETLEN-i);
										pendingPacketCount++;
										previousTimestamp = currentTimestamp;
										repeatCount = 0;
									}
								}
								// Payload is appended directly only while nothing is being
								// collected; a payload-start packet that began collection is
								// already in pendingBuffer.
								if (pendingBuffer == null)
									appendVideoData(track, -1, buffer, offset+tsPacketTotal+i, TS_PACKETLEN-i);
							}
						}
					}
				}
			}
			tsPacketTotal += TS_PACKETLEN;
		}
		while (tsPacketTotal != length && (tsPacketTotal+TS_PACKETLEN) <= length);

		// A length that is not a whole number of 188-byte packets leaves a tail that is not
		// parsed, reported with a throttled warning.
		if (tsPacketTotal != length)
		{
			if (loggingThrottle.doLog())
				WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 1652 / 249)+(tsPacketTotal+TS_PACKETLEN)+""+length);
		}
	}

	/**
	 * Writes the completed audio PES, then resets the per-PES state whether or not anything was
	 * written. Timecodes go out in milliseconds: ticks × 1000 / timescale, so 90000 at a timescale
	 * of 90000 gives 1000.
	 */
	private final void flushAudio(RTPTrack track)
	{
		try
		{
			if (expectedLength > 0 && receivedLength == expectedLength)
			{
				int timescale = track.getTimescale();
				long timecode = Math.round(audioTimecode.get() * 1000.0 / timescale);

				// Buffered mode: the saved leftover is placed at the front of the buffer, where
				// appendAudioData left room for it, so a frame split across PES packets is joined.
				if (!parseAudioFrames && audioFrameBuffer != null)
				{
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioFrameBuffer, 0, audioLeftover.length);
						}
						catch(Exception e) {}
						audioLeftover = null;
					}

					int bytesConsumed = 0;
					long audioTimecodeEx = audioTimecode.get();
					if (audioCodec == 10)
					{
						int bytesRead = 0;
						int frameCount = 0;
						// Scans byte by byte for ADTS headers. A frame is accepted only if the
						// next frame's sync bits follow it, so the last frame in the buffer is
						// held back as leftover until more data arrives.
						while (bytesRead < audioFrameBuffer.length-7)
						{
							AACFrame audioFrame = AACUtils.decodeFrame(audioFrameBuffer, bytesRead);
							if (audioFrame == null)
							{
								bytesRead++;
								continue;
							}
							int aacFrameSize = audioFrame.getSize();
							if (aacFrameSize <= 0)
							{
								bytesRead++;
								continue;
							}
							// Stops when the frame plus the two sync bytes of the next header
							// would not fit in the buffer.
							if (bytesRead+aacFrameSize+2 >= audioFrameBuffer.length)
								break;

							// next frame must start with an ADTS sync word
							if ((audioFrameBuffer[bytesRead+aacFrameSize+0] & 0xff) == 0xff && (audioFrameBuffer[bytesRead+aacFrameSize+1] & 0xf0) == 0xf0)
							{
								boolean codecConfigChanged = true;
								if (audioRateIndex >= 0)
									codecConfigChanged = !AACUtils.compareFrameParams(audioFrameBuffer, bytesRead, audioRateIndex, audioChannelIndex);

								// The header is 7 bytes, plus 2 when the CRC is present; only the
								// raw AAC payload after it is written.
								int headerSkip = (audioFrame.isErrorBitsAbsent() ? 0 : 2) + 7;

								if (codecConfigChanged)
								{
									audioRateIndex = audioFrame.getRateIndex();
									audioChannelIndex = audioFrame.getChannelIndex();
									byte buffer[] = new byte[2];
									AACUtils.encodeAACCodecConfig(audioFrame, buffer, 0);
									audioTrack.setCodecConfig(buffer);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								timecode = Math.round(audioTimecodeEx * 1000.0 / timescale);

								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte codecConfig[] = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(32 - 21, "")+DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
									}
									codecConfigPending = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								RTPPacketFragment fragment = new RTPPacketFragment(audioFrameBuffer, bytesRead+headerSkip, aacFrameSize-headerSkip);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int sampleRate = audioFrame.getSampleRate();
								// Each frame advances the timestamp by its samples converted to
								// track ticks; for example, 1024 × 90000 / 48000 = 1920.
								if (sampleRate > 0)
									audioTimecodeEx += audioFrame.getSampleCount() * timescale / sampleRate;
								else
									audioTimecodeEx += audioFrame.getSampleCount();
								bytesRead += aacFrameSize;
								bytesConsumed = bytesRead;
								maxFrameSize = Math.max(maxFrameSize, aacFrameSize);
								frameCount++;
							}
							else
								bytesRead++;

							if (bytesRead >= audioFrameBuffer.length-7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						int bytesRead = 0;
						int frameCount = 0;
						// MP3 frames are written with their 4-byte header, and their length is
						// calculateFrameSize + 4; for example, 1152 samples at 44100 Hz advance
						// 2351 ticks at 90000.
						while (bytesRead+4 < audioFrameBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioFrameBuffer, bytesRead, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch(Exception e) {}
							int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (mp3HeaderInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
								int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (mp3FrameSize > 0)
								{
									if (bytesRead+mp3FrameSize+4 <= audioFrameBuffer.length)
									{
										timecode = Math.round(audioTimecodeEx * 1000.0 / timescale);
										audioPacket.clearFragments();
										audioPacket.setTimecode(timecode);
										RTPPacketFragment fragment = new RTPPacketFragment(audioFrameBuffer, bytesRead, mp3FrameSize+4);
										audioPacket.addFragment(fragment);
										audioPacket.write(audioTrack, timecode);

										int frequency = MP3BufferedDecoder.frequency(mp3Header);
										int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
										if (frequency > 0)
											audioTimecodeEx += sampleCount * timescale / frequency;
										else
											audioTimecodeEx += sampleCount;

										bytesRead += mp3FrameSize+4;
										bytesConsumed = bytesRead;
										maxFrameSize = Math.max(maxFrameSize, mp3FrameSize);
										frameCount++;
									}
									else
									{
										// Once a frame has been found, a frame that does not fit
										// ends the scan and becomes leftover. Before the first
										// frame, the scan slides one byte to look for sync.
										if (frameCount > 0)
											break;
										else
											bytesRead++;
									}
								}
								else
									bytesRead++;
							}
							else
								bytesRead++;
						}
					}

					// keep the incomplete tail for the next PES packet
					int leftoverBytes = audioFrameBuffer.length - bytesConsumed;
					// The unconsumed tail is kept when no frame size is known yet or when it is at
					// most three frames long. For example, with 372-byte frames, up to 1116 bytes
					// are kept and a longer tail is dropped.
					if (leftoverBytes > 0)
					{
						if (maxFrameSize <= 0 || leftoverBytes <= maxFrameSize*3)
						{
							audioLeftover = new byte[leftoverBytes];
							try
							{
								System.arraycopy(audioFrameBuffer, bytesConsumed, audioLeftover, 0, audioLeftover.length);
							}
							catch(Exception e) {}
						}
					}

					audioFrameBuffer = null;
				}

				// AAC output is held back until audioTrack has a codec config; other codecs clear
				// firstFrame on the first complete PES.
				if (firstFrame && (audioCodec != 10 || audioTrack.isCodecConfig()))
				{
					firstFrame = false;
				}

				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte codecConfig[] = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(1509 / 229, "")+DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
					}
					codecConfigPending = false;
				}

				// Parsed mode. A multi-frame PES in audioFrameBuffer is cut into frames here,
				// while a single-frame PES already sits in audioPacket as fragments and is written
				// as it is.
				if (!firstFrame && parseAudioFrames)
				{
					if (audioFrameBuffer != null)
					{
						int bytesRead = 0;
						long audioTimecodeEx = audioTimecode.get();
						int bytesTotal = receivedLength;

						if (audioCodec == 10)
						{
							while (bytesTotal > 7)
							{
								timecode = Math.round(audioTimecodeEx * 1000.0 / timescale);
								AACFrame audioFrame = AACUtils.decodeFrame(audioFrameBuffer, bytesRead);
								if (audioFrame == null)
									break;

								// decodeFrame reads the header at bytesRead, and the 7 header
								// bytes are then stepped over. Any CRC is skipped through
								// headerSkip when the fragment is built.
								bytesTotal -= 7;
								bytesRead += 7;

								int aacFrameSize = audioFrame.getSize();
								// Stops at a frame whose size is not larger than its header or
								// whose body exceeds the bytes left in the PES.
								if (aacFrameSize <= 7 || bytesTotal < (aacFrameSize-7))
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 29 * 29)+timecode);

								int headerSkip = audioFrame.isErrorBitsAbsent() ? 0 : 2;

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								RTPPacketFragment fragment = new RTPPacketFragment(audioFrameBuffer, bytesRead+headerSkip, aacFrameSize-7-headerSkip);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								bytesTotal -= (aacFrameSize-7);
								bytesRead += (aacFrameSize-7);

								if (bytesTotal <= 0)
									break;

								int sampleRate = audioFrame.getSampleRate();
								if (sampleRate > 0)
									audioTimecodeEx += audioFrame.getSampleCount() * timescale / sampleRate;
								else
									audioTimecodeEx += audioFrame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							do
							{
								if (bytesRead + 4 >= audioFrameBuffer.length)
									break;
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioFrameBuffer, bytesRead, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch(Exception e) {}
								int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (mp3HeaderInt == 0)
									break;
								MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
								int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (mp3FrameSize <= 0 || bytesRead + mp3FrameSize + 4 > audioFrameBuffer.length)
									break;

								timecode = Math.round(audioTimecodeEx * 1000.0 / timescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								RTPPacketFragment fragment = new RTPPacketFragment(audioFrameBuffer, bytesRead, mp3FrameSize+4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frequency > 0)
									audioTimecodeEx += sampleCount * timescale / frequency;
								else
									audioTimecodeEx += sampleCount;

								bytesTotal -= mp3FrameSize+4;
								bytesRead += mp3FrameSize+4;
							} while (bytesTotal > 0);
						}
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(9 * 49, "")+timecode);
						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch(Exception e) {}

		// The reset runs after success, failure or an incomplete PES alike, so the next
		// startAudioFrame begins from a clean state.
		expectedLength = -1;
		receivedLength = 0;
		audioPacket.clearFragments();
		fragmentState = 0;
		audioFrameBuffer = null;
		continuityCounter = -1;
		continuityOk = true;
	}

	/**
	 * Writes the assembled video frame and always resets the video state afterwards. An incomplete
	 * PES, or a continuity gap when logVideoTimecodes is set, is dropped, with a warning when
	 * logTimecodes is set.
	 */
	private final void flushVideo(RTPTrack track)
	{
		try
		{
			if (pendingVideoLength > 0 && videoBytesReceived != pendingVideoLength || logVideoTimecodes && !audioContinuityOk)
			{
				if (logTimecodes)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(471 / 154, "")+videoBytesReceived+
							""+pendingVideoLength+
							""+audioContinuityOk+
							FileChunk.copyValueOf(35 * 5, "")+videoTimecode.get()
							);
			}
			else
			{
				int timescale = track.getTimescale();
				long timecode = Math.round(videoTimecode.get() * 1000.0 / timescale);

				long timecodeOffset = 0;
				// With both timestamps, the frame is stamped with the DTS and carries PTS − DTS as
				// its offset. For example, a PTS of 93003 and a DTS of 90000 at a timescale of
				// 90000 give 1000 ms and an offset of 33.
				if (hasPts && hasDts)
				{
					long ptsTimecode = Math.round(videoPts.get() * 1000.0 / timescale);
					long dtsTimecode = Math.round(videoDts.get() * 1000.0 / timescale);
					timecode = dtsTimecode;
					timecodeOffset = ptsTimecode-dtsTimecode;
				}
				// H.264 start codes are rewritten as 4-byte lengths before the codec config is
				// looked for in the frame.
				if (videoCodec == 7)
					convertStartCodes(videoPacket);
				// Until a config is found, each frame is searched for one and is otherwise not
				// written. The first frame that yields a config sends it and is then written
				// itself.
				if (needsCodecConfig)
				{
					byte codecConfig[] = null;
					switch(videoCodec)
					{
						case 7:
							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (codecConfigInfo != null)
								{
									byte profileLevelIdBytes[] = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 120 / 37)+DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);

						needsCodecConfig = false;
					}
				}

				if (!needsCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 33 * 55)+timecode);
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timecodeOffset);

					// Reordering keeps one frame back. If the new frame's timecode is below the
					// held one's, the held frame is moved to the midpoint of the new frame and
					// maxTimecode, with an offset that keeps its presentation time; for example, a
					// held 1100, a new 1033 and a maxTimecode of 1000 give 1016 with an offset of
					// 84.
					if (videoCodec == 7 && reorderFrames)
					{
						// re-order
						if (pendingPacket != null)
						{
							long pendingTimecode = pendingPacket.getTimecode();
							if (timecode < pendingTimecode)
							{
								long timecodeEx = (timecode + maxTimecode) / 2;
								long offsetEx = pendingTimecode - timecodeEx;
								pendingPacket.setTimecode(timecodeEx);
								pendingPacket.setTimeoffset(offsetEx);
							}
							maxTimecode = Math.max(maxTimecode, pendingPacket.getTimecode());
							pendingPacket.write(videoTrack, pendingPacket.getTimecode());
						}
						// A clone is held because videoPacket is cleared and refilled for the next
						// frame.
						pendingPacket = videoPacket.clone();
					}
					else
					{
						boolean writePacket = true;
						videoPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packets = null;

						// (re)format video packet
						switch(videoCodec)
						{
							case 10:
								writePacket = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								// MPEG-2 formatting may return several packets, each written with
								// its own millisecond timecode; an empty list writes nothing.
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								writePacket = packets.size() > 0;
								break;
							default:
								break;
						}

						if (writePacket)
						{
							if (packets != null)
							{
								for(RTPPacket packet : packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged at a throttled rate, and the frame is dropped; the state reset
			// below still runs.
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 244 / 52) + track.getTrackId()+
					FileChunk.copyValueOf(10 + 33, "")+
					e.toString());
				e.printStackTrace();
			}
		}

		pendingVideoLength = -1;
		videoBytesReceived = 0;
		videoPendingCount = 0;
		videoPacket.clearFragments();
		pendingVideoFragment.clear();
		pendingFragment = null;
		pendingIncomplete = false;
		pendingSize = 0;
		tempChunks.clear();
		tempChunkTotal = 0;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}

	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			return Base64.valueOf("", 1379 / 217)+descriptorTag+FileChunk.copyValueOf(7 * 23, "")+
					descriptorLen+Base64.valueOf("", 15 + 62)+systemId+
					Base64.valueOf("", 605 / 109)+Integer.toHexString(pid)+Base64.valueOf("", 23 * 7)+
					(data == null ? Base64.valueOf("", 18 - 14) : ""+data.length+Base64.valueOf("", 195 / 36)+DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Holds a PAT program loop that spans packets. The buffer is sized to the loop, filled counts
	 * the bytes copied, and continuityCounter is the value the next continuation packet must
	 * carry.
	 */
	class PATHolder
	{
		private byte buffer[] = null;
		private int filled = 0;
		private int continuityCounter = -1;
	}

	/**
	 * Same as PATHolder for one PMT PID, plus the program number from the section header for
	 * parsePMT.
	 */
	class PMTHolder
	{
		private byte buffer[] = null;
		private int filled = 0;
		private int continuityCounter = -1;
		private int programNumber = 0;
	}

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int i = 0;

		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			i = 0;
		}
	}

	/**
	 * Adds a merged PES length to the open frame's expected length; a length of 0 leaves the check
	 * unchanged.
	 */
	private final void extendVideoLength(RTPTrack track, int len)
	{
		pendingVideoLength += len;
	}

	/**
	 * Returns false when i is past the packet or the packet does not lie wholly inside the buffer.
	 * Otherwise it checks that the pointer byte, the filler and headerLen bytes fit; for example,
	 * i = 4, pointer 0 and headerLen 8 give 13 ≤ 188.
	 */
	private static boolean sectionHeaderFits(byte[] buffer, int packetOffset, int i, int headerLen)
	{
		if (i >= TS_PACKETLEN || packetOffset < 0 || packetOffset + TS_PACKETLEN > buffer.length)
			return false;
		int pointer = buffer[packetOffset+i] & 0xff;
		return i + 1 + pointer + headerLen <= TS_PACKETLEN;
	}

	/**
	 * Prefers DTS over PTS for the audio timestamp. Clearing audioFrameBuffer and fragmentState
	 * makes the first chunk of this PES decide again between buffered and inline handling.
	 */
	private final void startAudioFrame(RTPTrack track, int length, long ptsTimecode, long dtsTimecode)
	{
		expectedLength = length;
		receivedLength = 0;
		headerSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		audioTimecode.set(dtsTimecode >= 0 ? dtsTimecode : ptsTimecode);
		fragmentState = 0;
		audioFrameBuffer = null;
	}

	private final void startVideoPes(RTPTrack track, int length, long ptsTimecode, long dtsTimecode)
	{
		pendingVideoLength = length;
		videoBytesReceived = 0;
		videoPacket.clearFragments();
		videoPendingCount = 0;
		// With neither timestamp present, the previous frame's videoTimecode is kept, while hasPts
		// and hasDts are cleared so that flushVideo uses that single value.
		if (ptsTimecode >= 0 || dtsTimecode >= 0)
			videoTimecode.set(dtsTimecode >= 0 ? dtsTimecode : ptsTimecode);
		hasPts = false;
		if (ptsTimecode >= 0)
		{
			videoPts.set(ptsTimecode);
			hasPts = true;
		}
		hasDts = false;
		if (dtsTimecode >= 0)
		{
			videoDts.set(dtsTimecode);
			hasDts = true;
		}
		pendingVideoFragment.clear();
		pendingFragment = null;
		pendingIncomplete = false;
		pendingSize = 0;
		tempChunks.clear();
		tempChunkTotal = 0;
	}

	class TempChunk
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte bytes[], int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Adds one chunk of audio payload to the PES in progress. When received bytes reach
	 * expectedLength, the PES is flushed immediately.
	 */
	private final void appendAudioData(RTPTrack track, int continuity, byte buffer[], int offset, int length)
	{
		// A continuity of -1 skips tracking. The first chunk seeds the expected next value, and
		// any later mismatch clears continuityOk until the next flush.
		if (continuity >= 0)
		{
			if (continuityCounter >= 0)
			{
				if (continuityCounter % 16 != continuity)
				{
					continuityOk = false;
				}
				continuityCounter ++;
			}
			else
			{
				continuityCounter = continuity+1;
				continuityOk = true;
			}
		}

		// Chunks arriving before a track or PES exists, or that would overrun the PES, are dropped
		// without counting. An overrun PES therefore never reaches expectedLength, and nothing is
		// written for it.
		if (audioTrack == null || expectedLength < 0 || receivedLength+length > expectedLength)
		{
			// skip packet
			return;
		}

		int bytesLeft = length;
		int bufferOffset = offset;
		if (parseAudioFrames)
		{
			// process packet inline
			if (audioCodec == 10)
			{
				AACFrame audioFrame = null;
				boolean codecConfigChanged = false;
				// The header is decoded only from the first chunk of the PES, and only when it
				// holds at least the 7 header bytes.
				if (receivedLength == 0 && bytesLeft >= 7)
				{
					audioFrame = AACUtils.decodeFrame(buffer, bufferOffset);

					if (audioRateIndex >= 0)
						codecConfigChanged = !AACUtils.compareFrameParams(buffer, bufferOffset, audioRateIndex, audioChannelIndex);
					else
						codecConfigChanged = true;

					headerSkip = 7;
					if (audioFrame != null)
						headerSkip += audioFrame.isErrorBitsAbsent() ? 0 : 2;
				}
				// A PES longer than its first frame holds several frames and is buffered; for
				// example, expectedLength 744 with a frame size of 372 gives 1, and an equal size
				// gives -1.
				if (fragmentState == 0 && audioFrame != null)
					fragmentState = expectedLength > audioFrame.getSize() ? 1 : -1;
				if (codecConfigChanged && audioFrame != null)
				{
					audioRateIndex = audioFrame.getRateIndex();
					audioChannelIndex = audioFrame.getChannelIndex();
					byte buffer2[] = new byte[2];
					AACUtils.encodeAACCodecConfig(audioFrame, buffer2, 0);
					audioTrack.setCodecConfig(buffer2);
					track.getStream().resetSentMetadataFlag();
					codecConfigPending = true;
				}
			}
			else if (audioCodec == 2)
			{
				if (receivedLength == 0 && bytesLeft >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try
					{
						System.arraycopy(buffer, bufferOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch(Exception e) {}
					int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (mp3HeaderInt != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3Header);
						int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						// The MP3 frame length here includes the 4 header bytes, matching how
						// flushAudio slices frames.
						fragmentState = expectedLength > mp3FrameSize+4 ? 1 : -1;
					}
				}
			}
		}

		// process packet aside
		if (!parseAudioFrames || fragmentState > 0)
		{
			// The buffer reserves space at its front for any leftover from the previous PES, which
			// flushAudio copies in before it scans.
			int headerOffset = audioLeftover != null ? audioLeftover.length : 0;
			if (audioFrameBuffer == null)
			{
				audioFrameBuffer = new byte[expectedLength+headerOffset];
			}
			try
			{
				System.arraycopy(buffer, offset, audioFrameBuffer, headerOffset+receivedLength, length);
			}
			catch(Exception e) {}
		}
		else
		{
			// A header split across TS packets is dropped in parts; for example, with headerSkip 9
			// and a 5-byte chunk, all 5 bytes are skipped and 4 remain for the next chunk.
			if (headerSkip > 0)
			{
				if (headerSkip <= bytesLeft)
				{
					bytesLeft -= headerSkip;
					bufferOffset += headerSkip;
					headerSkip = 0;
				}
				else
				{
					headerSkip -= bytesLeft;
					bufferOffset += bytesLeft;
					bytesLeft = 0;
				}
			}

			if (bytesLeft > 0)
			{
				// The fragment refers to the caller's buffer without copying, so the bytes must
				// remain intact until the PES is flushed.
				RTPPacketFragment fragment = new RTPPacketFragment(buffer, bufferOffset, bytesLeft);
				audioPacket.addFragment(fragment);
			}
		}

		receivedLength += length;
		if (receivedLength == expectedLength)
			flushAudio(track);
	}

	/**
	 * Video payload is never merged into a previous copy beyond what appendVideoPayload decides;
	 * doAppend is passed as false.
	 */
	private final void appendVideoData(RTPTrack track, int continuity, byte buffer[], int offset, int length)
	{
		appendVideoPayload(track, continuity, buffer, offset, length, false);
	}

	/**
	 * Rewrites Annex B start codes into 4-byte big-endian NAL lengths across all fragments,
	 * treated as one stream. For example, 00 00 01 65 AA BB 00 00 00 01 41 CC becomes 00 00 00 03
	 * 65 AA BB 00 00 00 02 41 CC.
	 */
	private final void convertStartCodes(RTPPacket packet)
	{
		// Running offset of the current fragment's first byte within the whole packet, used to
		// measure NAL lengths that cross fragments.
		int offset = 0;
		int prevOffset = -1;
		int prevWriteOffset = -1;
		int prevFragOffset = -1;
		byte prevFragBufBytes[] = null;
		for(RTPPacketFragment fragment : packet.getFragments())
		{
			byte bufBytes[] = fragment.getBuffer();
			int fragOffset = fragment.getOffset();
			int fragLen = fragment.getLen();

			boolean replaced = false;
			// Only bytes 0x00 and 0x01 can belong to a start code, and any three-byte code
			// contains one of every third byte, so a stride of 3 finds every candidate.
			for (int i = 0; i < fragLen; i += 3)
			{
				// a start code consists of 0x00 and 0x01 bytes only, so checking every third byte is enough
				if ((bufBytes[fragOffset+i] & 0xff) <= 1)
				{
					boolean foundStart = false;
					boolean hasPrefix = false;
					int indent = 0;
					int startpos = i;
					// move back up to 2 bytes and test for 00 00 01
					for (; (bufBytes[fragOffset+i] & 0xff) <= 1; i--)
					{
						if (i < fragLen-2 && bufBytes[fragOffset+i+0] == 0x00 && bufBytes[fragOffset+i+1] == 0x00 && bufBytes[fragOffset+i+2] == 0x01)
						{
							foundStart = true;
							break;
						}
						if (++indent > 2 || i <= 0)
							break;
					}

					if (!foundStart)
						i = startpos;
					else
					{
						// include a leading 0x00 (four byte start code)
						if (i > 0 && bufBytes[fragOffset+i-1] == 0x00)
						{
							i--;
							hasPrefix = true;
						}

						// The length of the previous NAL is known only when the next start code is
						// found. It is written into the previous code's four bytes: the distance
						// between the two codes minus 4.
						if (prevOffset >= 0)
						{
							// write len to previous start code
							BufferUtils.intToByteArray(offset+i-(prevOffset+prevWriteOffset)-4, prevFragBufBytes, prevFragOffset+prevWriteOffset, 4);
						}

						// A three-byte code has no room for a 4-byte length, so the fragment is
						// copied into a new array with a 0x00 inserted before it, and later
						// offsets in this fragment shift by one.
						if (!hasPrefix)
						{
							// widen the three byte start code to four bytes so it can hold the length
							int newLen = fragLen+1;
							byte newBytes[] = new byte[newLen];
							int offset2 = 0;
							if (i > 0)
							{
								try
								{
									System.arraycopy(bufBytes, fragOffset, newBytes, offset2, i);
								}
								catch(Exception e) {}
								offset2 += i;
							}
							newBytes[offset2] = 0x00;
							offset2++;
							try
							{
								System.arraycopy(bufBytes, fragOffset+i, newBytes, offset2, fragLen-i);
							}
							catch(Exception e) {}
							bufBytes = newBytes;
							fragOffset = 0;
							fragLen = newLen;
							replaced = true;
						}
						prevOffset = offset;
						prevWriteOffset = i;
						prevFragOffset = fragOffset;
						prevFragBufBytes = bufBytes;
						// Skips past the start code so that the stride does not find its own bytes
						// again.
						i += 2;
					}
				}
			}
			if (replaced)
			{
				fragment.setBuffer(bufBytes);
				fragment.setOffset(fragOffset);
				fragment.setLen(fragLen);
			}
			offset += fragLen;
		}

		// The last NAL runs to the end of the packet, so its length is the total size minus its
		// start code position minus 4.
		if (prevOffset >= 0)
		{
			// write len to previous start code
			BufferUtils.intToByteArray(offset-(prevOffset+prevWriteOffset)-4, prevFragBufBytes, prevFragOffset+prevWriteOffset, 4);
		}
		packet.setSize(offset);
	}

	/**
	 * Appends video payload to videoPacket. Continuity is tracked in the audioContinuity fields,
	 * which flushVideo consults and resets.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuity, byte[] buffer, int offset, int length, boolean doAppend)
	{
		if (continuity >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				if (audioContinuityCounter % 16 != continuity)
				{
					audioContinuityOk = false;
				}
				audioContinuityCounter ++;
			}
			else
			{
				audioContinuityCounter = continuity+1;
				audioContinuityOk = true;
			}
		}

		RTPPacketFragment fragment = videoPacket.getLastFragment();
		if (fragment != null)
		{
			byte fbuf[] = fragment.getBuffer();
			int flen = fragment.getLen();
			int foffset = fragment.getOffset();

			// a start code may be split across packets, so join with the previous fragment
			if (flen > 0 && (fbuf[foffset + (flen - 1)] & 0xff) <= 1)
			{
				byte newBytes[] = new byte[flen + length];
				int offset2 = 0;
				try
				{
					System.arraycopy(fbuf, foffset, newBytes, offset2, flen);
				}
				catch(Exception e) {}
				offset2 += flen;
				try
				{
					System.arraycopy(buffer, offset, newBytes, offset2, length);
				}
				catch(Exception e) {}
				offset2 += length;

				fragment.setBuffer(newBytes);
				fragment.setOffset(0);
				fragment.setLen(offset2);

				videoBytesReceived += length;
				videoPacket.incSize(length);
				return;
			}
		}

		// Otherwise the chunk is kept as a fragment that refers to the caller's buffer, and its
		// length counts toward the PES completeness check.
		videoPacket.addFragment(new RTPPacketFragment(buffer, offset, length));
		videoBytesReceived += length;
	}
}
