package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRawBytes;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A published H.264 + AAC stream goes through the packetizer the program creates for it (init, startStream,
 * handlePacket on the vhost's handler pool) and comes out as transport stream chunks and their playlist.
 * The static members build that setting for the other packetizer tests.
 */
public class LiveStreamPacketizerCupertinoTest
{
	/** Answers the named methods; every other method answers null, false or 0. */
	public static Object stub(Class<?> type, final Map<String, Object> answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
	}

	/** An application instance on a vhost whose handler pool runs each task at once. */
	public static IApplicationInstance appInstance()
	{
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getIdleWorkers", new IdleWorkersUtil());
		vhost.put("getHandlerThreadPool", new ThreadPool(null, "test")
		{
			public void execute(Runnable runnable)
			{
				runnable.run();
			}
		});
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "live");
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getName", "_definst_");
		inst.put("getContextStr", "live/_definst_");
		inst.put("getApplication", stub(IApplication.class, app));
		inst.put("getVHost", stub(IVHost.class, vhost));
		inst.put("getProperties", new WMSProperties());
		inst.put("getHTTPStreamerProperties", new WMSProperties());
		inst.put("getLiveStreamPacketizerProperties", new WMSProperties());
		inst.put("getModFunctions", new ModuleFunctions());
		return (IApplicationInstance)stub(IApplicationInstance.class, inst);
	}

	/** The published stream: H.264 video and AAC audio. */
	public static IMediaStream stream(IApplicationInstance appInstance, boolean withVideo)
	{
		return stream(appInstance, withVideo ? 7 : -1);
	}

	/** The published stream: AAC audio and video of the given codec, -1 for none. */
	static IMediaStream stream(IApplicationInstance appInstance, int videoCodecId)
	{
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", "myStream");
		s.put("getContextStr", "live/_definst_/myStream");
		s.put("getPublishVideoCodecId", videoCodecId);
		s.put("getPublishAudioCodecId", 10);
		s.put("getStreams", new MediaStreamMap(appInstance));
		return (IMediaStream)stub(IMediaStream.class, s);
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		return packet;
	}

	// baseline profile, level 3.0, 320x240 (20x15 macroblocks)
	public static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4};
	public static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	public static byte[] avcC()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x17);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(SPS[1]);
		out.write(SPS[2]);
		out.write(SPS[3]);
		out.write(0xFF);
		out.write(0xE1);
		out.write(0);
		out.write(SPS.length);
		out.write(SPS, 0, SPS.length);
		out.write(1);
		out.write(0);
		out.write(PPS.length);
		out.write(PPS, 0, PPS.length);
		return out.toByteArray();
	}

	/** Frame n: a slice NAL unit (IDR on key frames) of 20 to 719 bytes, with a composition offset of cts ms. */
	public static byte[] videoFrame(boolean key, int cts, int n)
	{
		int len = 20 + (n * 97) % 700;
		byte[] data = new byte[5 + 4 + len];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		data[3] = (byte)(cts >> 8);
		data[4] = (byte)cts;
		data[7] = (byte)(len >> 8);
		data[8] = (byte)len;
		data[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < data.length; i++)
			data[i] = (byte)(n + i);
		return data;
	}

	public static byte[] aacFrame(int n)
	{
		byte[] data = new byte[2 + 30];
		data[0] = (byte)0xAF;
		data[1] = 1;
		for (int i = 2; i < data.length; i++)
			data[i] = (byte)(n * 3 + i);
		return data;
	}

	/**
	 * Feeds the packetizer as the live stream does: codec config packets, then 25 fps video with a key frame
	 * every second (composition offset 80 ms) and AAC 44.1 kHz frames, interleaved by time, up to duration ms.
	 */
	public static void publish(LiveStreamPacketizerBase packetizer, IMediaStream stream, long duration, boolean withVideo)
	{
		publish(packetizer, stream, duration, withVideo, -1);
	}

	/** The same, with a data packet (AMF bytes 2 0 3 "cue") at dataTime when that is not negative. */
	static void publish(LiveStreamPacketizerBase packetizer, IMediaStream stream, long duration, boolean withVideo, long dataTime)
	{
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		if (withVideo)
			packetizer.handlePacket(stream, packet(9, 0, avcC()));
		int frame = 0;
		int audio = 0;
		while (true)
		{
			long videoTime = frame * 40L;
			long audioTime = Math.round(audio * 1024 * 1000.0 / 44100);
			if ((videoTime > duration || !withVideo) && audioTime > duration)
				break;
			if (dataTime >= 0 && dataTime <= videoTime && dataTime <= audioTime)
			{
				packetizer.handlePacket(stream, packet(18, dataTime, new byte[] {2, 0, 3, 'c', 'u', 'e'}));
				dataTime = -1;
			}
			if (withVideo && videoTime <= audioTime)
			{
				packetizer.handlePacket(stream, packet(9, videoTime, videoFrame(frame % 25 == 0, 80, frame)));
				frame++;
			}
			else
			{
				packetizer.handlePacket(stream, packet(8, audioTime, aacFrame(audio)));
				audio++;
			}
		}
	}

	private static LiveStreamPacketizerCupertino packetizer(long duration, boolean withVideo)
	{
		IApplicationInstance appInstance = appInstance();
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		publish(packetizer, stream(appInstance, withVideo), duration, withVideo);
		return packetizer;
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/** CRC-32/MPEG-2 over a section including its CRC: 0 when the CRC is right. */
	static int crc32(byte[] buf, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buf[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	static long timestamp(byte[] b, int p)
	{
		return (((long)(b[p] & 0x0E)) << 29) | ((b[p + 1] & 0xFF) << 22) | ((b[p + 2] & 0xFE) << 14) | ((b[p + 3] & 0xFF) << 7) | ((b[p + 4] & 0xFE) >> 1);
	}

	private static int pid(byte[] ts, int p)
	{
		return ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
	}

	private static int payloadStart(byte[] ts, int p)
	{
		return (ts[p + 3] & 0x20) != 0 ? p + 5 + (ts[p + 4] & 0xFF) : p + 4;
	}

	/** Stream type to pid, from the PMT in the chunk's second packet. */
	static Map<Integer, Integer> pmtStreams(byte[] ts)
	{
		int pmt = 188 + 5;
		int end = pmt + 3 + (((ts[pmt + 1] & 0x0F) << 8) | (ts[pmt + 2] & 0xFF)) - 4;
		Map<Integer, Integer> streams = new HashMap<Integer, Integer>();
		int p = pmt + 12 + (((ts[pmt + 10] & 0x0F) << 8) | (ts[pmt + 11] & 0xFF));
		while (p < end)
		{
			streams.put(ts[p] & 0xFF, ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF));
			p += 5 + (((ts[p + 3] & 0x0F) << 8) | (ts[p + 4] & 0xFF));
		}
		assertEquals(end, p);
		return streams;
	}

	/** The PES packets of a pid, checking sync bytes and continuity counters on the way. */
	static List<byte[]> pes(byte[] ts, int pid)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		ByteArrayOutputStream current = null;
		int cc = -1;
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals("sync byte at " + p, 0x47, ts[p] & 0xFF);
			if (pid(ts, p) != pid)
				continue;
			int counter = ts[p + 3] & 0x0F;
			if (cc >= 0)
				assertEquals("continuity at " + p, (cc + 1) & 0x0F, counter);
			cc = counter;
			if ((ts[p + 1] & 0x40) != 0)
			{
				if (current != null)
					list.add(current.toByteArray());
				current = new ByteArrayOutputStream();
			}
			int start = payloadStart(ts, p);
			current.write(ts, start, p + 188 - start);
		}
		if (current != null)
			list.add(current.toByteArray());
		return list;
	}

	@Test
	public void liveStreamIsCutIntoTransportStreamChunksAndPlaylist()
	{
		LiveStreamPacketizerCupertino packetizer = packetizer(32000, true);

		// chunks break on the first key frame at or past each 10 s boundary
		LiveStreamPacketizerCupertinoChunk chunk1 = packetizer.getChunkByFilename("media_1.ts");
		LiveStreamPacketizerCupertinoChunk chunk2 = packetizer.getChunkByFilename("media_2.ts");
		LiveStreamPacketizerCupertinoChunk chunk3 = packetizer.getChunkByFilename("media_3.ts");
		assertNotNull(chunk1);
		assertNotNull(chunk2);
		assertNotNull(chunk3);
		assertNull(packetizer.getChunkByFilename("media_4.ts"));
		assertEquals(10000, chunk2.getStartTimecode());
		assertEquals(10000, chunk2.getDuration());
		assertEquals(250, chunk2.getVideoCount());
		assertEquals(10, chunk2.getVideoKeyCount());
		assertTrue(chunk2.getAudioCount() > 100);

		byte[] ts = bytes(chunk2);
		assertEquals(0, ts.length % 188);

		// PAT, then the PMT it names, each with a right CRC
		assertEquals(0, pid(ts, 0));
		int pat = 5;
		int patLen = ((ts[pat + 1] & 0x0F) << 8) | (ts[pat + 2] & 0xFF);
		assertEquals(0, crc32(ts, pat, 3 + patLen));
		int pmtPid = ((ts[pat + 10] & 0x1F) << 8) | (ts[pat + 11] & 0xFF);
		assertEquals(pmtPid, pid(ts, 188));
		int pmt = 188 + 5;
		assertEquals(2, ts[pmt]);
		int pmtLen = ((ts[pmt + 1] & 0x0F) << 8) | (ts[pmt + 2] & 0xFF);
		assertEquals(0, crc32(ts, pmt, 3 + pmtLen));
		int pcrPid = ((ts[pmt + 8] & 0x1F) << 8) | (ts[pmt + 9] & 0xFF);

		// the elementary streams the PMT lists: H.264 (0x1B) and AAC (0x0F)
		int videoPid = pmtStreams(ts).get(0x1B);
		int audioPid = pmtStreams(ts).get(0x0F);
		assertEquals(videoPid, pcrPid);

		// PES packets: video PTS = DTS + 80 ms from the chunk's start on; continuity counters run on per pid
		List<byte[]> video = pes(ts, videoPid);
		List<byte[]> audio = pes(ts, audioPid);
		assertEquals(250, video.size());
		long lastAudioPts = -1;
		for (int i = 0; i < video.size(); i++)
		{
			// each PES packet ends with its frame's NAL unit, whole, whatever the stuffing before its last part
			byte[] pes = video.get(i);
			byte[] frame = videoFrame(i % 25 == 0, 80, 250 + i);
			assertArrayEquals(Arrays.copyOfRange(frame, 9, frame.length), Arrays.copyOfRange(pes, pes.length - frame.length + 9, pes.length));
			assertEquals(0x000001E0, ((pes[0] & 0xFF) << 24) | ((pes[1] & 0xFF) << 16) | ((pes[2] & 0xFF) << 8) | (pes[3] & 0xFF));
			assertEquals(0xC0, pes[7] & 0xC0);
			assertEquals((10000 + i * 40) * 90, timestamp(pes, 14));
			assertEquals(80 * 90, timestamp(pes, 9) - timestamp(pes, 14));
		}
		for (byte[] pes : audio)
		{
			assertEquals(0xC0, pes[3] & 0xFF);
			long pts = timestamp(pes, 9);
			assertTrue(pts > lastAudioPts);
			lastAudioPts = pts;
			// three AAC frames a PES packet, each behind an ADTS header (LC, 44.1 kHz, stereo, 30 bytes + 7)
			int q = 9 + (pes[8] & 0xFF);
			for (int k = 0; k < 3; k++)
			{
				assertEquals(0xFFF1, ((pes[q] & 0xFF) << 8) | (pes[q + 1] & 0xFF));
				assertEquals(0x50, pes[q + 2] & 0xFF);
				int frameLen = ((pes[q + 3] & 0x03) << 11) | ((pes[q + 4] & 0xFF) << 3) | ((pes[q + 5] & 0xE0) >> 5);
				assertEquals(37, frameLen);
				q += frameLen;
			}
			assertEquals(pes.length, q);
		}
		assertTrue(lastAudioPts > 10000 * 90 && lastAudioPts < 20000 * 90);

		// the key frame that starts the chunk: random access and PCR flags, then AUD, SPS, PPS and the IDR slice
		int first = 0;
		while (pid(ts, first) != videoPid)
			first += 188;
		assertEquals(0x50, ts[first + 5] & 0x50);
		byte[] key = video.get(0);
		int q = 9 + (key[8] & 0xFF);
		int[] nalTypes = {9, 7, 8, 5};
		for (int nalType : nalTypes)
		{
			assertEquals(1, ((key[q] & 0xFF) << 24) | ((key[q + 1] & 0xFF) << 16) | ((key[q + 2] & 0xFF) << 8) | (key[q + 3] & 0xFF));
			assertEquals(nalType, key[q + 4] & 0x1F);
			q += 5;
			while (q < key.length && !(q + 4 <= key.length && key[q] == 0 && key[q + 1] == 0 && key[q + 2] == 0 && key[q + 3] == 1))
				q++;
		}
		assertEquals(key.length, q);
		assertEquals(0x41, video.get(1)[9 + 10 + 6 + 4] & 0xFF);
		assertEquals(9 + 10 + 6 + 4 + videoFrame(false, 80, 251).length - 9, video.get(1).length);

		// the playlist: target duration, media sequence, then each chunk's duration and name (its tags and the
		// name pattern are hidden strings, left empty: what remains is the numbers)
		assertEquals("\n10\n1\n10\n1\n10\n2\n10\n3\n", packetizer.getPlaylistStr());
	}

	@Test
	public void playlistListsTheLastThreeChunksAndTenAreKept()
	{
		LiveStreamPacketizerCupertino packetizer = packetizer(112000, true);
		assertNull(packetizer.getChunkByFilename("media_1.ts"));
		assertNotNull(packetizer.getChunkByFilename("media_2.ts"));
		assertNotNull(packetizer.getChunkByFilename("media_11.ts"));
		assertNull(packetizer.getChunkByFilename("media_12.ts"));
		assertNull(packetizer.getChunkByFilename("media.ts"));
		assertEquals("\n10\n9\n10\n9\n10\n10\n10\n11\n", packetizer.getPlaylistStr());

		// a reset of the stream drops the chunks and empties the playlist
		packetizer.resetStream(stream(appInstance(), true));
		assertNull(packetizer.getChunkByFilename("media_11.ts"));
		assertTrue(packetizer.isEmptyPlaylist());
	}

	@Test
	public void dataPacketsBecomeTimedID3OnTheMetadataPid()
	{
		IApplicationInstance appInstance = appInstance();
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		final byte[][] tag = new byte[1][];
		packetizer.setDataHandler(new IHTTPStreamerCupertinoLivePacketizerDataHandler()
		{
			public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames)
			{
				ID3V2FrameRawBytes frame = new ID3V2FrameRawBytes("");
				frame.deserializeBody(packet.getData(), 0, packet.getSize());
				id3Frames.putFrame(frame);
				tag[0] = id3Frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
			}
		});
		publish(packetizer, stream(appInstance, true), 22000, true, 12345);

		// the PMT's timed metadata stream (type 0x15) carries one PES packet, timed as the data packet
		byte[] ts = bytes(packetizer.getChunkByFilename("media_2.ts"));
		List<byte[]> data = pes(ts, pmtStreams(ts).get(0x15));
		assertEquals(1, data.size());
		byte[] pes = data.get(0);
		assertEquals(0xBD, pes[3] & 0xFF);
		assertEquals(12345 * 90, timestamp(pes, 9));
		int start = 9 + (pes[8] & 0xFF);
		assertEquals(pes.length - 6, ((pes[4] & 0xFF) << 8) | (pes[5] & 0xFF));
		assertArrayEquals(tag[0], Arrays.copyOfRange(pes, start, pes.length));
	}

	@Test
	public void transportStreamWithoutH264VideoNamesNoVideoAndTakesItsClockFromAudio()
	{
		// the stream is published with Sorenson video (codec 2), which the chunks leave out
		IApplicationInstance appInstance = appInstance();
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", "cupertinostreamingpacketizer", appInstance, new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		publish(packetizer, stream(appInstance, 2), 22000, false);

		byte[] ts = bytes(packetizer.getChunkByFilename("media_2.ts"));
		Map<Integer, Integer> streams = pmtStreams(ts);
		assertNull(streams.get(0x1B));
		int pcrPid = ((ts[188 + 5 + 8] & 0x1F) << 8) | (ts[188 + 5 + 9] & 0xFF);
		assertEquals(streams.get(0x0F).intValue(), pcrPid);
		int first = 2 * 188;
		while (pid(ts, first) != pcrPid)
			first += 188;
		assertEquals(0x10, ts[first + 5] & 0x10);
	}

	@Test
	public void audioOnlyStreamIsPackedAACBehindAnID3Timestamp()
	{
		LiveStreamPacketizerCupertino packetizer = packetizer(22000, false);
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_2.aac");
		assertNotNull(chunk);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		assertEquals(0, chunk.getVideoCount());
		byte[] aac = bytes(chunk);

		// ID3v2.4 tag with a private frame: owner, then the 33 bit MPEG-2 time of the chunk's first sample (the tag
		// and frame ids and the owner are hidden strings, written blank)
		assertArrayEquals(new byte[] {0, 0, 0, 4, 0, 0}, Arrays.copyOfRange(aac, 0, 6));
		int tagSize = ((aac[6] & 0x7F) << 21) | ((aac[7] & 0x7F) << 14) | ((aac[8] & 0x7F) << 7) | (aac[9] & 0x7F);
		int frameSize = ((aac[14] & 0x7F) << 21) | ((aac[15] & 0x7F) << 14) | ((aac[16] & 0x7F) << 7) | (aac[17] & 0x7F);
		assertEquals(tagSize, 10 + frameSize);
		int end = 10 + tagSize;
		assertEquals(CupertinoTSPacketizer.ID3_TIMESTAMP_OWNER, new String(aac, 20, end - 9 - 20));
		long time = 0;
		for (int i = end - 8; i < end; i++)
			time = (time << 8) | (aac[i] & 0xFF);
		assertEquals(0, aac[end - 9]);
		assertEquals(chunk.getStartTimecode() * 90, time);

		// then nothing but ADTS frames
		int frames = 0;
		for (int q = end; q < aac.length; frames++)
		{
			assertEquals(0xFFF1, ((aac[q] & 0xFF) << 8) | (aac[q + 1] & 0xFF));
			q += ((aac[q + 3] & 0x03) << 11) | ((aac[q + 4] & 0xFF) << 3) | ((aac[q + 5] & 0xE0) >> 5);
			assertTrue(q <= aac.length);
		}
		assertEquals(chunk.getAudioCount() * 3, frames);
		assertTrue(chunk.getDuration() >= 9900 && chunk.getDuration() <= 10100);
	}
}
