/*
 * Checks MediaStreamRTPPlay as it feeds a live stream's packets to RTP tracks. The published cam1
 * holds audio at 900 (seq 1), a key frame video at 1000 (seq 2), audio at 1010 (seq 3) and video
 * at 1040 (seq 4). The play stream of type "rtp-play" is bound to a live RTPStream whose track 1
 * has type 8 and track 2 type 9, each with its own RecordingPacketizer. Each test calls play with
 * no output streams and checks which sequence numbers and how many flushes each track's packetizer
 * saw.
 */
package com.lanteza.wms.stream.rtp;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * RTP play of a live stream: the stream made as the RTSP code makes it (a stream of a type whose
 * player is MediaStreamRTPPlay, bound to an RTP stream with audio and video tracks). The tracks'
 * packetizers record what they are handed; the RTSP PLAY that unpauses the RTP stream is stood in
 * for by clearing its paused flag. The published stream's packets cannot pass the live
 * receiver's licence check here, so the published stream hands out a list the test fills.
 */
public class RTPPlayerTest
{
	/**
	 * Unlike the live player test, the key frame has its own static field, so it can be a packet
	 * other than the first.
	 */
	public static class PublishedStream extends MediaStreamLive
	{
		static final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		static AMFPacket keyFrame = null;

		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		public AMFPacket getLastKeyFrame()
		{
			return keyFrame;
		}
	}

	static class RecordingPacketizer implements IRTPPacketizer
	{
		/**
		 * handled keeps the sequence numbers in the order they arrive. flushes counts flush calls.
		 */
		final List<Long> handled = new ArrayList<Long>();
		int flushes = 0;

		public int handleAMFPacket(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
		{
			handled.add(Long.valueOf(amfPacket.getSeq()));
			return 1;		// a packet count, as the packetizers return
		}

		public int flushPackets(OutputStream outputStream, IMediaStream mediaStream, RTPTrack rtpTrack)
		{
			flushes++;
			return 0;
		}

		public void init(IApplicationInstance appInstance, RTPSession rtpSession) {}
		public void setRTPWrapped(boolean rtpWrapped) {}
		public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket) {}
		public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream mediaStream, AMFPacket aacConfigBuffer, AMFPacket videoConfigBuffer, int audioIndex, int timeScale) { return null; }
		public int getNextSequence() { return 1; }
		public long getPacketCount() { return 0; }
		public long getOctetCount() { return 0; }
	}

	private IMediaStream play = null;
	/**
	 * JUnit makes a new test instance for every test, so both recorders start empty each time.
	 */
	private RecordingPacketizer audio = new RecordingPacketizer();
	private RecordingPacketizer video = new RecordingPacketizer();

	@Before
	public void setUp() throws Exception
	{
		VHost vhost = new VHost("rtp-player-test");
		vhost.getStreamTypes().getStreamDefs().put("published", new StreamItem("published", PublishedStream.class.getName(), null));
		vhost.getStreamTypes().getStreamDefs().put("rtp-play", new StreamItem("rtp-play", MediaStreamLive.class.getName(), MediaStreamRTPPlay.class.getName()));
		MediaStreamMap streams = new Application("app", vhost).getAppInstance("inst").getStreams();

		PublishedStream.packets.clear();
		PublishedStream.packets.add(packet(8, 900, 1));
		// The key frame is second in the list, after the audio packet at 900.
		PublishedStream.keyFrame = packet(9, 1000, 2);
		PublishedStream.packets.add(PublishedStream.keyFrame);
		PublishedStream.packets.add(packet(8, 1010, 3));
		PublishedStream.packets.add(packet(9, 1040, 4));
		streams.getStreamClientless(streams.getNextStreamIndex(), "published").setName("cam1");

		RTPStream rtpStream = new RTPStream(null, "rtp-player-test");
		rtpStream.setLive(true);
		// what an RTSP PLAY request does to the stream (it needs a whole RTSP session)
		Field paused = RTPStream.class.getDeclaredField("paused");
		paused.setAccessible(true);
		paused.setBoolean(rtpStream, false);
		// The track type sends type 8 packets to the audio recorder and type 9 packets to the
		// video recorder.
		addTrack(rtpStream, "trackID=1", 8, audio);
		addTrack(rtpStream, "trackID=2", 9, video);

		play = streams.getStreamClientless(streams.getNextStreamIndex(), "rtp-play");
		play.setRTPStream(rtpStream);
		play.setOpen(true);
		play.setPlay(true);
		play.setName("cam1");
	}

	private static void addTrack(RTPStream rtpStream, String id, int type, IRTPPacketizer packetizer)
	{
		RTPTrack track = new RTPTrack(id);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		track.setRTPPacketizer(packetizer);
	}

	/**
	 * Every payload is two bytes, so the bytes handed on equal 2 times the number of packets. Only
	 * the first byte differs by type.
	 */
	private static AMFPacket packet(int type, long timecode, long seq)
	{
		AMFPacket packet = new AMFPacket(type, 1, 2);
		packet.addData(new byte[] { type == 9 ? (byte)0x17 : (byte)0xaf, 1 }, 0, 2);
		packet.setTimecodes(0, timecode);
		packet.setSeq(seq);
		return packet;
	}

	private int playOnce()
	{
		// No output streams are given: the RTP player hands packets to the tracks' packetizers,
		// and these ignore the stream.
		return play.getPlayer().play(null, null, null, null, new long[8]);
	}

	@Test
	public void playerStartsAtTheKeyFrameThenHandsOnOnlyNewPacketsToTheirTracks()
	{
		assertEquals(6, playOnce());		// the bytes of the three packets handed on
		assertEquals(6, play.getMediaIOPerformance().getMessagesOutBytes());
		// Play starts at the key frame, seq 2, so the audio at 900 (seq 1) is skipped. Seqs 2, 3
		// and 4 give 3 × 2 = 6 bytes, and each track is flushed once.
		assertEquals("[2, 4]", video.handled.toString());
		assertEquals("[3]", audio.handled.toString());
		assertEquals(1, audio.flushes);
		assertEquals(1, video.flushes);

		PublishedStream.packets.add(packet(8, 1060, 5));
		// Only the new audio packet, seq 5, is handed on (2 bytes). Video had nothing new, so its
		// flush count stays at 1.
		assertEquals(2, playOnce());
		assertEquals("[3, 5]", audio.handled.toString());
		assertEquals(2, audio.flushes);
		assertEquals(1, video.flushes);
		// Nothing new, so nothing is handed on.
		assertEquals(0, playOnce());
	}

	@Test
	public void playerStartsAtThePacketsTheRtpInfoWasBuiltFrom()
	{
		MediaStreamRTPPlay player = (MediaStreamRTPPlay)play.getPlayer();
		// Starting targets of seq 1 for audio and seq 2 for video make audio begin at the packet
		// at 900, ahead of the key frame. Video still begins at seq 2.
		player.setRTPTargetAudioPacketSeq(1);
		player.setRTPTargetVideoPacketSeq(2);
		playOnce();
		assertEquals("[1, 3]", audio.handled.toString());
		assertEquals("[2, 4]", video.handled.toString());
	}
}
