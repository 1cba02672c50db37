package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.NullLivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a stream to an RTSP/RTP client: hands the packets of the live stream, or of the media
 * file read in real time (VOD), to the packetizers of the RTP stream's tracks.
 */
public class RTPPlayer extends NullLivePlayer
{
	/**
	 * The RTP stream chooses one of two modes on each call, and both share one lock. Live mode
	 * copies packets newer than lastSeq from the published stream of the same name. VOD mode reads
	 * from the stream's media reader up to a timecode ceiling that grows with wall-clock time.
	 * Both end in sendPackets, which hands each packet to its track's packetizer and flushes every
	 * used track once. The RTP stream's reset flag, the target sequence setters and
	 * resetVODThrottling decide where the next call starts.
	 */
	private static final Class<RTPPlayer> logClass = RTPPlayer.class;

	// how far ahead of real time file packets are sent
	private static final long VOD_BUFFER_TIME = 500;

	// live state
	private long lastSeq = -1;
	/**
	 * -1 means unset. The first live call after a reset uses these targets and then clears them.
	 */
	private long targetAudioPacketSeq = -1;
	private long targetVideoPacketSeq = -1;

	// VOD state
	private PlaylistCursor cursor = new PlaylistCursor();
	private long vodStartTC = 0;
	/**
	 * -1 until the first VOD call or a resetVODThrottling call starts the clock.
	 */
	private long vodStartRealTime = -1;
	/**
	 * The ceiling of the last VOD read; a call whose ceiling is not larger sends nothing.
	 */
	private long vodLastMaxTC = -1;
	/**
	 * Absolute timecode of the last VOD packet read; peekVODPackets starts from it.
	 */
	private long vodLastSentTC = -1;
	private boolean vodEnded = false;

	public RTPPlayer()
	{
	}

	/**
	 * These forms only report whether the parent stream is open; packets flow only through the
	 * OutputStream form.
	 */
	public boolean play()
	{
		return parentStream != null && parentStream.isOpen();
	}

	public boolean play(IMediaStream playStream)
	{
		return parentStream != null && parentStream.isOpen();
	}

	public int play(IMediaStream playStream, OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		return play(os, audioObj, videoObj, dataObj, totals);
	}

	/**
	 * Returns the bytes handed to packetizers, or 0 when the stream is closed, paused, has nothing
	 * new or throws.
	 */
	public int play(OutputStream os, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		if (parentStream == null || !parentStream.isOpen())
			return 0;

		RTPStream rtpStream = parentStream.getRTPStream();
		if (rtpStream == null || rtpStream.isPaused())
			return 0;

		synchronized (lock)
		{
			// The reset runs under the lock and its flag is cleared straight away, so each request
			// resets once.
			if (rtpStream.isResetPlayStream())
			{
				resetInternal(rtpStream);
				rtpStream.setResetPlayStream(false);
			}

			try
			{
				if (rtpStream.isLive())
					return playLive(rtpStream, os);
				return playVOD(rtpStream, os, totals);
			}
			catch (Exception e)
			{
				// The exception is logged and the call falls through to return 0.
				WMSLoggerFactory.getLogger(logClass).error("RTPPlayer.play: " + e.toString());
			}
		}
		return 0;
	}

	private final void resetInternal(RTPStream rtpStream)
	{
		lastSeq = -1;
		// A fresh cursor makes the next VOD read start over from the reader's current state.
		cursor = new PlaylistCursor();
		vodEnded = false;
		vodLastMaxTC = -1;
		vodLastSentTC = -1;
		resetVODThrottling(rtpStream.getVODStartTimeTC());
	}

	private final int playLive(RTPStream rtpStream, OutputStream os)
	{
		IMediaStream playStream = parentStream.getStreams().getStream(parentStream.getName());
		if (playStream == null)
			return 0;

		List<AMFPacket> packets = playStream.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		if (lastSeq < 0)
		{
			// start at the packets the RTP-Info was built from, else at the last key frame
			long startSeq = -1;
			// Example: targets audio 120 and video 118 give a start of 118, so neither track
			// misses its first packet. Without targets, the last key frame's seq is used, or else
			// the newest packet's seq.
			if (targetAudioPacketSeq >= 0 && targetVideoPacketSeq >= 0)
				startSeq = Math.min(targetAudioPacketSeq, targetVideoPacketSeq);
			else if (targetAudioPacketSeq >= 0)
				startSeq = targetAudioPacketSeq;
			else if (targetVideoPacketSeq >= 0)
				startSeq = targetVideoPacketSeq;
			else
			{
				AMFPacket keyFrame = playStream.getLastKeyFrame();
				if (keyFrame != null)
					startSeq = keyFrame.getSeq();
				else
					startSeq = packets.get(packets.size() - 1).getSeq();
			}
			// Cleared, so the targets apply to one start only.
			targetAudioPacketSeq = -1;
			targetVideoPacketSeq = -1;
			// One below the start, so the start packet itself passes the skip test below.
			lastSeq = startSeq - 1;
		}

		List<AMFPacket> sendPackets = new ArrayList<AMFPacket>();
		for (AMFPacket packet : packets)
		{
			// lastSeq follows each packet taken, so the next call resumes after the last one sent.
			if (packet.getSeq() <= lastSeq)
				continue;
			sendPackets.add(packet);
			lastSeq = packet.getSeq();
		}

		return sendPackets(rtpStream, os, sendPackets);
	}

	private final int playVOD(RTPStream rtpStream, OutputStream os, long totals[])
	{
		if (vodEnded)
			return 0;

		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null || !mediaReader.isOpen())
			return 0;

		// The first VOD call starts the pacing clock at the RTP stream's VOD start timecode.
		if (vodStartRealTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());

		// Example: start timecode 10000 and 2000 ms elapsed give 10000 + 2000 + 500 = 12500. A
		// play length of 12000 then clamps it to 12000, which also ends the VOD below.
		long maxTC = vodStartTC + (System.currentTimeMillis() - vodStartRealTime) + VOD_BUFFER_TIME;
		long playLen = rtpStream.getVODPlayLen();
		if (playLen > 0 && maxTC > playLen)
			maxTC = playLen;
		// Keeps the ceiling positive, so a start at 0 still reads something on the first call.
		if (maxTC <= 0)
			maxTC = 1;
		// A call made before the ceiling grows, for example within the same millisecond, reads
		// nothing.
		if (maxTC <= vodLastMaxTC)
			return 0;
		vodLastMaxTC = maxTC;

		PlaylistWriteControl writeControl = cursor.getWriteControl();
		writeControl.setMaxTC(maxTC);
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// When the caller passes no totals, a scratch array of eight is used and then dropped.
		mediaReader.writePackets(packets, cursor, writeControl, writeResults, totals == null ? new long[8] : totals, null);

		if (packets.size() > 0)
		{
			vodLastSentTC = packets.get(packets.size() - 1).getAbsTimecode();
			rtpStream.setVODLastTimeTC(vodLastSentTC);
		}

		// After the reader hits its end or the ceiling reaches the play length, playVOD returns 0
		// until reset clears vodEnded.
		if (writeResults.isHitEnd() || (playLen > 0 && maxTC >= playLen))
			vodEnded = true;

		return sendPackets(rtpStream, os, packets);
	}

	private final int sendPackets(RTPStream rtpStream, OutputStream os, List<AMFPacket> packets)
	{
		int bytes = 0;
		// A set, so a track that took several packets is flushed only once, after all of them.
		Set<RTPTrack> usedTracks = new HashSet<RTPTrack>();
		for (AMFPacket packet : packets)
		{
			RTPTrack track = getTrack(rtpStream, packet.getType());
			if (track == null)
				continue;
			IRTPPacketizer packetizer = track.getRTPPacketizer();
			if (packetizer == null)
				continue;
			packetizer.handleAMFPacket(os, parentStream, track, packet, packet.getAbsTimecode());
			// Counts the packet sizes, not the RTP bytes the packetizer writes.
			bytes += packet.getSize();
			usedTracks.add(track);
		}

		for (RTPTrack track : usedTracks)
			track.getRTPPacketizer().flushPackets(os, parentStream, track);

		// The parent's counters change only when something was sent.
		if (bytes > 0)
			parentStream.incrementMediaOutBytes(bytes, packets.size());

		return bytes;
	}

	private final RTPTrack getTrack(RTPStream rtpStream, int packetType)
	{
		// A single stream track takes every packet whatever its type.
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
			return streamTrack;
		// Type 8 goes to the audio track and 9 to the video track; any other type gets null and
		// sendPackets skips the packet.
		if (packetType == 8)
			return rtpStream.getAudioTrack();
		if (packetType == 9)
			return rtpStream.getVideoTrack();
		return null;
	}

	/**
	 * The file packets of the next durationMillis from the current read position, read without
	 * moving the position.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;

		synchronized (lock)
		{
			// Example: last sent 4000 and VOD start 3000 give a base of 4000, so durationMillis
			// 1000 reads up to 5000. A negative base becomes 0.
			long baseTC = Math.max(vodLastSentTC, rtpStream.getVODStartTimeTC());
			if (baseTC < 0)
				baseTC = 0;

			// The reader's position is saved before the peek and restored after it, so the play
			// read carries on where it was.
			IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
			PlaylistCursor peekCursor = new PlaylistCursor();
			PlaylistWriteControl writeControl = peekCursor.getWriteControl();
			writeControl.setMaxTC(baseTC + durationMillis);
			mediaReader.writePackets(packets, peekCursor, writeControl, peekCursor.getWriteResults(), new long[8], null);
			mediaReader.setStreamPosition(position);
		}
		return packets;
	}

	/**
	 * Restarts the real time pacing of file packets at the given timecode.
	 */
	public void resetVODThrottling(long startTimecode)
	{
		synchronized (lock)
		{
			// A negative timecode is clamped to 0.
			vodStartTC = startTimecode < 0 ? 0 : startTimecode;
			vodStartRealTime = System.currentTimeMillis();
			// Clearing the last ceiling lets the next playVOD read at once, even if the new
			// ceiling is lower than before.
			vodLastMaxTC = -1;
		}
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(parentStream == null ? null : parentStream.getRTPStream(), true);
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(parentStream == null ? null : parentStream.getRTPStream(), false);
	}

	private final int getNextSequence(RTPStream rtpStream, boolean video)
	{
		// Returns 1 when there is no RTP stream, no track or no packetizer. A single stream track
		// serves both audio and video.
		if (rtpStream == null)
			return 1;
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
			track = video ? rtpStream.getVideoTrack() : rtpStream.getAudioTrack();
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetAudioPacketSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized (lock)
		{
			targetVideoPacketSeq = seq;
		}
	}

	/**
	 * Clears the live position and the VOD end mark but keeps the VOD cursor and pacing. Live
	 * restarts from the targets or the last key frame, and VOD reads on from where it was.
	 */
	public void reset(boolean isLoop)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			vodEnded = false;
			vodLastMaxTC = -1;
		}
	}

	public void resetNoLookup()
	{
		reset(true);
	}

	public void close()
	{
		synchronized (lock)
		{
			// Only the live position is cleared; VOD state stays as it is.
			lastSeq = -1;
		}
	}
}
