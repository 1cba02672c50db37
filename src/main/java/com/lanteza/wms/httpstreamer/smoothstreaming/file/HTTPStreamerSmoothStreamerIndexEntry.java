/*
 * Builds on-demand smooth streaming fragments for one media file. open runs once: it opens a media
 * reader, then scanFile reads the play range in ten-second windows. The scan collects codec
 * descriptions, bitrates and the start and end of each audio and video fragment in 100-nanosecond
 * units. getVideoFragment and getAudioFragment find the fragment at a requested time and read that
 * range again through the same reader. They return a moof header followed by the sample bytes,
 * encrypted when the streamer index supplies an encryptor. One lock serializes opening, closing
 * and fragment reads, since all of them use the one reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One rendition (file) of an on-demand smooth streaming presentation: reads the file once to find its
 * fragments (video fragments start on key frames) and media description, then builds each requested
 * fragment (moof and samples) from the file.
 */
public class HTTPStreamerSmoothStreamerIndexEntry
{
	private static final Class<HTTPStreamerSmoothStreamerIndexEntry> CLASS = HTTPStreamerSmoothStreamerIndexEntry.class;

	/**
	 * Timecodes in milliseconds are multiplied by this to get 100-nanosecond units: 2000 ms
	 * becomes 20,000,000.
	 */
	public static final long MILLISTO100NS = 10000L;
	/**
	 * Minimum spacing in milliseconds between fragment starts; a video fragment also needs a key
	 * frame to start.
	 */
	public static final int FRAGMENT_TARGET_DURATION = 2000;
	/**
	 * Milliseconds of timeline that scanFile asks the reader for in each pass.
	 */
	public static final int SCAN_WINDOW = 10000;
	/**
	 * Number of empty passes in a row after which scanFile stops when the reader reports no
	 * duration; 30 passes cover 300 seconds.
	 */
	public static final int MAX_EMPTY_WINDOWS = 30;
	/**
	 * Passed to PlayReadyUtils.encryptVideo with every video sample, as its clear-size argument.
	 */
	public static final int PLAYREADY_H264_CLEARSIZE = 5;

	public static final String FOURCC_H264 = "";
	public static final String FOURCC_AAC = "";
	public static final String FOURCC_MP3 = "";
	public static final String AUDIOTAG_AAC = "";
	public static final String AUDIOTAG_MP3 = "";

	/**
	 * Guards open, close, isOpen and getFragment; the reader keeps a read position, so two
	 * fragment reads must not interleave.
	 */
	private Object lock = new Object();
	private HTTPStreamerSmoothStreamerIndexBase streamerIndex = null;
	private String streamExt = null;
	private String streamName = null;
	private int index = 0;
	/**
	 * Both flags start false and scanFile can only clear them, so a caller must turn a track on
	 * with setAudio or setVideo before open for that track to stay on.
	 */
	private boolean audio = false;
	private boolean video = false;
	private boolean open = false;
	/**
	 * Set on the first open call even when opening fails, so a failed entry is never retried; in
	 * that case open stays false.
	 */
	private boolean openTried = false;
	/**
	 * When this is below 2, getFragment repacks video samples into delimited NAL units and never
	 * encrypts them.
	 */
	private int majorVersion = 2;

	/**
	 * playStart and playDuration are in milliseconds; a playDuration of 0 or less means the range
	 * runs to the end of the file.
	 */
	private long playStart = 0;
	private long playDuration = -1;
	private String playlistBitrate = null;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;

	private SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	private PlayReadyMediaInfo playReadyMediaInfo = null;
	private H264CodecConfigParts h264CodecConfigParts = null;

	/**
	 * Fragments are kept in rising start order, each ending where the next one begins; findFrag
	 * relies on this order.
	 */
	private List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
	private List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();

	private IMediaReader mediaReader = null;
	private IMediaStream stream = null;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamExt, String streamName)
	{
		this.streamExt = streamExt;
		this.streamName = streamName;
	}

	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		synchronized(lock)
		{
			if (openTried)
				return;
			openTried = true;
			this.majorVersion = majorVersion;

			try
			{
				// A MediaStreamDisconnected named after the file is built only to be handed to the
				// reader's init.
				stream = new MediaStreamDisconnected();
				stream.init(appInstance.getStreams(), 0, new WMSProperties());
				stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);

				mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
				if (mediaReader == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerSmoothStreamerIndexEntry.open: no media reader: " + streamExt + ":" + streamName);
					// Returning here leaves open false with openTried true, so every later
					// getFragment call returns null.
					return;
				}

				String storagePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, storagePath, streamName);
				mediaReader.open(storagePath, streamName);
				if (!mediaReader.isOpen())
				{
					WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerSmoothStreamerIndexEntry.open: cannot open: " + streamExt + ":" + streamName);
					closeReader();
					return;
				}

				// the protection header that the file's moov carries
				if (mediaReader instanceof MediaReaderH264)
					playReadyMediaInfo = ((MediaReaderH264)mediaReader).getContainer().getMoovAtom().getPlayReadyInfo();

				// scanFile runs before open is set, so an exception inside it leaves the entry
				// closed, and the catch block releases the reader.
				scanFile();
				open = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerSmoothStreamerIndexEntry.open[" + streamName + "]: " + e.toString());
				closeReader();
			}
		}
	}

	private void closeReader()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerSmoothStreamerIndexEntry.close[" + streamName + "]: " + e.toString());
		}
		mediaReader = null;
	}

	public void close()
	{
		// Does not reset openTried, so open cannot run again after close.
		synchronized(lock)
		{
			closeReader();
			open = false;
		}
	}

	public boolean isOpen()
	{
		synchronized(lock)
		{
			return open;
		}
	}

	private boolean inPlayRange(long timecodeMillis)
	{
		// With playStart 5000 and playDuration 10000, the range holds 5000 to 14999 ms.
		if (timecodeMillis < playStart)
			return false;
		return playDuration <= 0 || timecodeMillis < playStart + playDuration;
	}

	// reads the whole file once: media description, fragment boundaries and bitrates
	private void scanFile()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setWaitForKeyFrame(false);
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

		// Reading starts at playStart, and inPlayRange also drops any earlier packets the reader
		// returns.
		mediaReader.seek(playStart, 0);

		long fileDuration = mediaReader.getDuration();
		long windowEnd = playStart;
		long videoBytes = 0;
		long audioBytes = 0;
		long firstVideoTC = -1;
		long lastVideoTC = -1;
		long firstAudioTC = -1;
		long lastAudioTC = -1;
		long lastVideoDelta = 0;
		long lastAudioDelta = 0;
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean done = false;
		int emptyWindows = 0;

		while (!done)
		{
			// Each pass raises the read limit by SCAN_WINDOW, reusing the same cursor, write
			// control and results objects across passes.
			windowEnd += SCAN_WINDOW;
			writeControl.setMaxTC(windowEnd);
			writeResults.reset();

			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			mediaReader.writePackets(packets, cursor, writeControl, writeResults, new long[8], null);

			for (AMFPacket packet : packets)
			{
				long tc = packet.getAbsTimecode();
				int type = packet.getType();
				if (type == 9)
				{
					// Decoder config packets only describe the track; they are taken in here and
					// never counted or indexed.
					if (FLVUtils.isVideoCodecConfig(packet))
					{
						ingestVideoConfig(packet);
						continue;
					}
					// Only video codec 7 inside the play range is indexed.
					if (FLVUtils.getVideoCodec(packet) != 7 || !inPlayRange(tc))
						continue;

					boolean isKey = FLVUtils.isVideoKeyFrame(packet);
					// Nothing is counted before the first key frame, so both the first video
					// fragment and the bitrate span start there.
					if (videoFrags.size() <= 0 && !isKey)
						continue;

					hasVideo = true;
					// The 5 bytes left out are the same header that toVideoPacket skips, so the
					// count covers sample payload only.
					videoBytes += packet.getSize() - 5;
					if (firstVideoTC < 0)
						firstVideoTC = tc;
					if (lastVideoTC >= 0 && tc > lastVideoTC)
						lastVideoDelta = tc - lastVideoTC;
					lastVideoTC = tc;

					// A fragment starts on a key frame at least 2 s after the last fragment start.
					// For example, key frames at 0, 1000, 2000, 3500 and 4000 ms give starts of 0,
					// 20,000,000 and 40,000,000.
					if (isKey && (videoFrags.size() <= 0 || (tc * MILLISTO100NS - videoFrags.get(videoFrags.size() - 1).timecode) >= FRAGMENT_TARGET_DURATION * MILLISTO100NS))
						addFrag(videoFrags, tc * MILLISTO100NS);
				}
				else if (type == 8)
				{
					int codec = FLVUtils.getAudioCodec(packet);
					// A codec 10 config packet goes to ingestAACConfig, and codec 2 packets are
					// read by ingestMP3Header until a wave format exists; other audio codecs are
					// not indexed.
					if (codec == 10 && FLVUtils.isAudioCodecConfig(packet))
					{
						ingestAACConfig(packet);
						continue;
					}
					if (codec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						ingestMP3Header(packet);
					if ((codec != 10 && codec != 2) || !inPlayRange(tc))
						continue;

					hasAudio = true;
					// The header bytes left out match those toAudioPacket skips: 2 for codec 10
					// and 1 otherwise.
					audioBytes += packet.getSize() - (codec == 10 ? 2 : 1);
					if (firstAudioTC < 0)
						firstAudioTC = tc;
					if (lastAudioTC >= 0 && tc > lastAudioTC)
						lastAudioDelta = tc - lastAudioTC;
					lastAudioTC = tc;

					// Audio has no key frames, so any packet 2 s or more past the last start opens
					// a new fragment.
					if (audioFrags.size() <= 0 || (tc * MILLISTO100NS - audioFrags.get(audioFrags.size() - 1).timecode) >= FRAGMENT_TARGET_DURATION * MILLISTO100NS)
						addFrag(audioFrags, tc * MILLISTO100NS);
				}
			}

			// Scanning stops at the reader's end, after the window passes the end of the play
			// range, or after enough empty passes.
			if (writeResults.isHitEnd())
				done = true;
			else if (playDuration > 0 && windowEnd >= playStart + playDuration)
				done = true;
			else if (packets.size() <= 0)
			{
				// past the end of a reader that does not flag it
				emptyWindows++;
				// With a file duration of 60000 ms, the loop stops at the first empty pass whose
				// window end exceeds 70000, which is 80000. Without a duration it needs 30 empty
				// passes in a row.
				if (fileDuration > 0 ? windowEnd > fileDuration + SCAN_WINDOW : emptyWindows >= MAX_EMPTY_WINDOWS)
					done = true;
			}
			else
				emptyWindows = 0;
		}

		if (hasVideo)
		{
			// The last sample's length is taken to be the last gap seen. A last timecode of 59960
			// with a gap of 40 ends the track at 60000 ms, which is 600,000,000.
			long end = (lastVideoTC + lastVideoDelta) * MILLISTO100NS;
			closeFrags(videoFrags, end);
			mediaInfoVideo.setVideoTrackDuration(end);
			long durationMillis = lastVideoTC + lastVideoDelta - firstVideoTC;
			// The bitrate is bits per second over the scanned span: 750,000 bytes over 60000 ms
			// give 750000 × 8 × 1000 / 60000 = 100,000.
			if (durationMillis > 0)
				mediaInfoVideo.setVideoBitrate((int)(videoBytes * 8L * 1000L / durationMillis));
		}
		if (hasAudio)
		{
			long end = (lastAudioTC + lastAudioDelta) * MILLISTO100NS;
			closeFrags(audioFrags, end);
			mediaInfoAudio.setAudioTrackDuration(end);
			long durationMillis = lastAudioTC + lastAudioDelta - firstAudioTC;
			if (durationMillis > 0)
				mediaInfoAudio.setAudioBitrate((int)(audioBytes * 8L * 1000L / durationMillis));
		}

		// A track is switched off when no samples were indexed or no decoder description was
		// found.
		if (!hasVideo || mediaInfoVideo.getVideoCodecPrivateData() == null)
			video = false;
		if (!hasAudio || mediaInfoAudio.getAudioWaveFormatEx() == null)
			audio = false;
	}

	private static void addFrag(List<SmoothStreamerIndexBaseFrag> frags, long timecode)
	{
		// Each new start closes the previous fragment, so fragments always touch with no gap.
		if (frags.size() > 0)
			frags.get(frags.size() - 1).endTimecode = timecode;
		frags.add(new SmoothStreamerIndexBaseFrag(timecode));
	}

	private static void closeFrags(List<SmoothStreamerIndexBaseFrag> frags, long endTimecode)
	{
		if (frags.size() > 0)
		{
			SmoothStreamerIndexBaseFrag last = frags.get(frags.size() - 1);
			// The max keeps a fragment's end from falling before its start.
			last.endTimecode = Math.max(endTimecode, last.timecode);
		}
	}

	private void ingestVideoConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Packets of 5 bytes or fewer carry no configuration after the header that is skipped
		// below.
		if (size <= 5)
			return;

		// The split parts are used twice: as the stream description here, and for NAL unit
		// delimiting in toVideoPacket when majorVersion is below 2.
		h264CodecConfigParts = H264Utils.breakApartAVCC(data, 5, size - 5);
		if (h264CodecConfigParts != null)
			mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(h264CodecConfigParts));

		H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, 5);
		if (configInfo != null)
		{
			mediaInfoVideo.setVideoWidth(configInfo.width);
			mediaInfoVideo.setVideoHeight(configInfo.height);
			mediaInfoVideo.setDisplayWidth(configInfo.displayWidth);
			mediaInfoVideo.setDisplayHeight(configInfo.displayHeight);
		}
		mediaInfoVideo.setVideoFourCC(FOURCC_H264);
	}

	private void ingestAACConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (size <= 2)
			return;

		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
		if (aacFrame != null)
		{
			mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
			mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
			// Bits per sample are fixed at 16, so the packet size is 2 bytes per channel; stereo
			// gives 4.
			mediaInfoAudio.setAudioBitsPerSample(16);
			mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() * 2);
		}
		mediaInfoAudio.setAudioFourCC(FOURCC_AAC);
		mediaInfoAudio.setAudioTag(AUDIOTAG_AAC);
		mediaInfoAudio.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(data, 2, size - 2));
	}

	private void ingestMP3Header(AMFPacket packet)
	{
		if (packet.getSize() < 5)
			return;

		byte[] headerBytes = new byte[4];
		// Takes the 4 bytes after the 1-byte header that toAudioPacket also skips.
		System.arraycopy(packet.getData(), 1, headerBytes, 0, headerBytes.length);
		byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(headerBytes);
		if (waveFormatEx == null)
			return;

		MP3HeaderData headerData = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
		// Without a synced header, only the wave format and the type tags are stored; the sample
		// rate and channels keep their earlier values.
		if (header != 0)
		{
			MP3BufferedDecoder.decodeHeader(header, 0, headerData);
			// Mode 3 is read as one channel and every other mode as two.
			int channels = headerData.h_mode == 3 ? 1 : 2;
			mediaInfoAudio.setAudioSamplingRate(MP3BufferedDecoder.frequency(headerData));
			mediaInfoAudio.setAudioChannels(channels);
			mediaInfoAudio.setAudioBitsPerSample(16);
			mediaInfoAudio.setAudioPacketSize(channels * 2);
		}
		mediaInfoAudio.setAudioFourCC(FOURCC_MP3);
		mediaInfoAudio.setAudioTag(AUDIOTAG_MP3);
		mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
	}

	private static SmoothStreamerIndexBaseFrag findFrag(List<SmoothStreamerIndexBaseFrag> frags, long timecode, boolean closest)
	{
		SmoothStreamerIndexBaseFrag found = null;
		for (SmoothStreamerIndexBaseFrag frag : frags)
		{
			if (frag.timecode == timecode)
				return frag;
			// The lists are in rising order, so after the loop found is the last fragment starting
			// at or before the requested time. With starts of 0 and 20,000,000 and an end of
			// 40,000,000, a request for 25,000,000 gives the second fragment. A request for
			// 45,000,000 gives null unless closest is set.
			if (frag.timecode <= timecode)
				found = frag;
		}
		if (closest || (found != null && timecode < found.endTimecode))
			return found;
		return null;
	}

	public RTPPacketFragmentList getVideoFragment(long timecode, boolean debug)
	{
		return getFragment(9, timecode, debug);
	}

	public RTPPacketFragmentList getAudioFragment(long timecode, boolean debug)
	{
		return getFragment(8, timecode, debug);
	}

	// the moof box and samples of the fragment of the track (8 audio, 9 video) that starts at timecode (100 ns units)
	private RTPPacketFragmentList getFragment(int type, long timecode, boolean debug)
	{
		synchronized(lock)
		{
			if (!open || mediaReader == null)
				return null;

			// findFrag is called without closest, so only an exact start or a time inside a
			// fragment is served.
			SmoothStreamerIndexBaseFrag frag = findFrag(type == 9 ? videoFrags : audioFrags, timecode, false);
			if (frag == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerSmoothStreamerIndexEntry.getFragment[" + streamName + "]: no fragment: type:" + type + " time:" + timecode);
				return null;
			}

			try
			{
				// The fragment bounds go back to milliseconds for the reader; they were made from
				// whole milliseconds, so nothing is lost.
				long startMillis = frag.timecode / MILLISTO100NS;
				long endMillis = frag.endTimecode / MILLISTO100NS;

				PlaylistCursor cursor = new PlaylistCursor();
				cursor.setWaitForKeyFrame(false);
				PlaylistWriteControl writeControl = new PlaylistWriteControl();
				PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
				writeControl.setMaxTC(endMillis);
				// Only one track is read: the video path skips audio, and the audio path sets a
				// video filter of 0.
				if (type == 9)
					writeControl.setSkipAudio(true);
				else
					writeControl.setVideoFilter(0);

				// The whole method runs under lock because it seeks the shared reader.
				mediaReader.seek(startMillis, 0);
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, cursor, writeControl, writeResults, new long[8], null);

				PlayReadyEncryptor encryptor = null;
				if (streamerIndex != null)
					encryptor = type == 9 ? streamerIndex.getPlayReadyEncryptorVideo() : streamerIndex.getPlayReadyEncryptorAudio();
				PlayReadySampleData sampleData = encryptor != null ? new PlayReadySampleData() : null;

				List<SmoothStreamingMediaPacket> mediaPackets = new ArrayList<SmoothStreamingMediaPacket>();
				for (AMFPacket packet : packets)
				{
					long tc = packet.getAbsTimecode();
					// The reader may return packets outside the fragment or from the other track.
					// The half-open range from start up to, but not including, end keeps
					// neighbouring fragments from sharing a sample.
					if (packet.getType() != type || tc < startMillis || tc >= endMillis)
						continue;

					SmoothStreamingMediaPacket mediaPacket = type == 9 ? toVideoPacket(packet, encryptor, sampleData) : toAudioPacket(packet, encryptor, sampleData);
					if (mediaPacket != null)
						mediaPackets.add(mediaPacket);
				}

				// Flushed after the last sample and before media is built from it.
				if (sampleData != null)
					sampleData.flush();

				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = mediaPackets;
				media.startTimecode = frag.timecode;
				media.duration = frag.endTimecode - frag.timecode;
				media.lastTimecode = frag.endTimecode;
				// The start, duration and last timecode are in the same 100-nanosecond units as
				// the stored fragments.
				media.timescale = 1;
				media.playReadySampleData = sampleData;

				// Sizes are computed before writing: the header array is allocated from
				// getFragmentSize, and getMediaSize goes into the mdat header. Any atom added to
				// the writes below must therefore also be counted there.
				int headerSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte[] headerBytes = new byte[headerSize];
				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();

				int offset = 0;
				// The writes nest as moof, then mfhd, then traf holding tfhd, trun, sdtp, an
				// optional PlayReady box and uuid, then the mdat header; each write returns the
				// next offset.
				offset = SmoothStreamingFragmentWriter.writeStartMOOF(headerBytes, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomMFHD(headerBytes, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStartTRAF(headerBytes, offset, context);
				offset = SmoothStreamingFragmentWriter.writeAtomTFHD(headerBytes, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomTRUN(headerBytes, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomSDTP(headerBytes, offset, context, media);
				if (sampleData != null)
					offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(headerBytes, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(headerBytes, offset, context, media);
				offset = SmoothStreamingFragmentWriter.writeStopTRAF(headerBytes, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStopMOOF(headerBytes, offset, context);
				offset = SmoothStreamingFragmentWriter.writeStartMDAT(headerBytes, offset, context);
				SmoothStreamingFragmentWriter.writeStopMDAT(headerBytes, offset, context, mediaSize);

				RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
				fragmentList.setStartTime(frag.timecode);
				fragmentList.setDuration(media.duration);
				// The header comes first, and the samples' fragments follow in order as the mdat
				// body.
				fragmentList.addPacketFragment(new RTPPacketFragment(headerBytes, 0, headerSize));
				for (SmoothStreamingMediaPacket mediaPacket : mediaPackets)
				{
					for (RTPPacketFragment fragment : mediaPacket.getFragmentList().getFragmentsInternal())
						fragmentList.addPacketFragment(fragment);
				}

				if (debug)
					WMSLoggerFactory.getLogger(CLASS).info("HTTPStreamerSmoothStreamerIndexEntry.getFragment[" + streamName + "]: type:" + type + " time:" + frag.timecode + " samples:" + mediaPackets.size() + " size:" + fragmentList.size());

				return fragmentList;
			}
			catch (Exception e)
			{
				// Any failure is logged and the caller gets null, the same as when no fragment
				// matches.
				WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerSmoothStreamerIndexEntry.getFragment[" + streamName + "]: " + e.toString());
			}
			return null;
		}
	}

	private SmoothStreamingMediaPacket toVideoPacket(AMFPacket packet, PlayReadyEncryptor encryptor, PlayReadySampleData sampleData)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Config packets, and packets with no payload after the 5-byte header, give no sample.
		if (size <= 5 || FLVUtils.isVideoCodecConfig(packet))
			return null;

		int frameType = FLVUtils.getFrameType(data[0] & 0xFF);
		int cts = FLVUtils.getVideoTimecodeOffset(packet);
		// The composition offset is a signed 24-bit value: 0xFFFFD8 becomes -40 ms, which is
		// stored below as -400,000.
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		RTPPacketFragmentList fragments = null;
		// Version 2 and above send the payload as stored, encrypted when an encryptor exists; a
		// null encryption result drops the sample.
		if (majorVersion >= 2)
		{
			if (encryptor != null)
			{
				PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, data, 5, size - 5, PLAYREADY_H264_CLEARSIZE);
				if (result != null)
				{
					fragments = result.getFragments();
					sampleData.add(result);
				}
			}
			else
			{
				fragments = new RTPPacketFragmentList();
				fragments.addPacketFragment(new RTPPacketFragment(data, 5, size - 5));
			}
		}
		else
			fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 5, size - 5, frameType, h264CodecConfigParts);

		if (fragments == null)
			return null;

		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
		mediaPacket.setType(9);
		mediaPacket.setTimecode(packet.getAbsTimecode() * MILLISTO100NS);
		mediaPacket.setCTTS((int)(cts * MILLISTO100NS));
		mediaPacket.setFrameType(frameType);
		mediaPacket.setFragmentList(fragments);
		return mediaPacket;
	}

	private SmoothStreamingMediaPacket toAudioPacket(AMFPacket packet, PlayReadyEncryptor encryptor, PlayReadySampleData sampleData)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		int codec = FLVUtils.getAudioCodec(packet);
		if (codec == 10 && FLVUtils.isAudioCodecConfig(packet))
			return null;
		// Codec 10 samples carry a 2-byte header and others a 1-byte header; a packet no longer
		// than its header gives no sample.
		int offset = codec == 10 ? 2 : 1;
		if (size <= offset)
			return null;

		RTPPacketFragmentList fragments = null;
		// Audio is encrypted whenever an encryptor exists, with no version check like the one on
		// the video path.
		if (encryptor != null)
		{
			PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(encryptor, data, offset, size - offset);
			if (result != null)
			{
				fragments = result.getFragments();
				sampleData.add(result);
			}
		}
		else
		{
			fragments = new RTPPacketFragmentList();
			fragments.addPacketFragment(new RTPPacketFragment(data, offset, size - offset));
		}
		if (fragments == null)
			return null;

		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
		mediaPacket.setType(8);
		mediaPacket.setTimecode(packet.getAbsTimecode() * MILLISTO100NS);
		mediaPacket.setFragmentList(fragments);
		return mediaPacket;
	}

	/**
	 * Without a streamer index, getFragment never encrypts.
	 */
	public void setStreamerIndex(HTTPStreamerSmoothStreamerIndexBase streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isAudio()
	{
		return audio;
	}

	public void setAudio(boolean audio)
	{
		this.audio = audio;
	}

	public boolean isVideo()
	{
		return video;
	}

	public void setVideo(boolean video)
	{
		this.video = video;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	/**
	 * Only scanFile reads playStart and playDuration, so they take effect only when set before
	 * open.
	 */
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	// protection header carried by the source file, if any
	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	/**
	 * Both lists are returned directly, not as copies.
	 */
	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}
}
