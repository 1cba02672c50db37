/*
 * Records packets with MediaWriterFLV into a temporary file, then reads the file back as FLV tags
 * to check their order, types and timecodes. setUp gives each test its own directory, and tearDown
 * removes the file and then the directory. The writer finds its output through a proxy
 * IMediaStream that returns that file and a default value for every other method. readTags parses
 * the whole file again on each call, so calling it after a further writePackets shows what was
 * appended.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

public class MediaWriterFLVTest
{
	private File dir = null;
	private File file = null;

	@Before
	public void setUp() throws Exception
	{
		// createTempFile reserves a unique name; deleting that file and making a directory under
		// the same name gives each run a fresh directory.
		dir = File.createTempFile("mwflv", "");
		dir.delete();
		dir.mkdir();
		file = new File(dir, "rec.flv");
	}

	@After
	public void tearDown()
	{
		// The file has to go first, because File.delete does not remove a directory that still
		// holds a file.
		file.delete();
		dir.delete();
	}

	// the stream being recorded: only the file to write to and the append flag are asked for
	private IMediaStream stream()
	{
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("getStreamFileForWrite"))
				return file;
			// Every other method answers with a zero or false of its primitive return type, so the
			// proxy never returns null where unboxing would throw. A boolean such as the append
			// flag is answered false.
			Class<?> rt = method.getReturnType();
			if (rt == boolean.class)
				return false;
			if (rt == int.class || rt == long.class)
				return rt == int.class ? (Object)0 : (Object)0L;
			return null;
		});
	}

	private static ByteBuffer buf(int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)bytes[i];
		return ByteBuffer.wrap(b);
	}

	private static List<Object> list(Object... items)
	{
		return new ArrayList<Object>(Arrays.asList(items));
	}

	private List<AMFPacket> readTags() throws Exception
	{
		List<AMFPacket> tags = new ArrayList<AMFPacket>();
		// The whole file is read here only to check the signature; the tags are parsed from a
		// second stream opened below.
		byte[] head = java.nio.file.Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(head, 0, 3, "US-ASCII"));
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			assertTrue(FLVUtils.readHeader((java.io.DataInput)in));
			// The loop stops at 100 tags at most; a null from readChunk ends it sooner.
			for (int i = 0; i < 100; i++)
			{
				AMFPacket p = FLVUtils.readChunk((java.io.DataInput)in);
				if (p == null)
					break;
				tags.add(p);
			}
		}
		return tags;
	}

	// job: a published stream is recorded to FLV; the audio and video packets (timecodes as deltas) come out
	// interleaved by time after the metadata tag and the blank audio tag of a new file
	@Test
	public void recordsAudioAndVideoInterleaved() throws Exception
	{
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream());

		List<Object> audio = list(buf(0xaf, 0x01, 0x11), buf(0xaf, 0x01, 0x22));
		List<Object> audioTCs = list(10L, 23L);
		List<Object> video = list(buf(0x17, 0x01, 0, 0, 0, 0x65), buf(0x27, 0x01, 0, 0, 0, 0x41));
		List<Object> videoTCs = list(0L, 40L);
		// Timecodes are deltas within each kind: audio 10 and 23 place the audio packets at 10 and
		// 33, and video 0 and 40 place the frames at 0 and 40.
		writer.writePackets(audio, video, list(), audioTCs, videoTCs, list(), list(), true, false);

		List<AMFPacket> tags = readTags();
		assertEquals(6, tags.size());
		assertEquals(18, tags.get(0).getType());
		assertEquals(8, tags.get(1).getType());
		assertEquals(0, tags.get(1).getSize());
		// Merged by absolute time, the four packets come out as video 0, audio 10, audio 33 and
		// video 40.
		int[] types = {9, 8, 8, 9};
		long[] tcs = {0, 10, 33, 40};
		for (int i = 0; i < 4; i++)
		{
			assertEquals(types[i], tags.get(i + 2).getType());
			assertEquals(tcs[i], tags.get(i + 2).getTimecode());
		}
		// Tag 4 is the audio packet at 33, the second one, and its third byte 0x22 confirms which
		// payload landed there.
		assertEquals(0x22, tags.get(4).getData()[2]);

		// the next batch goes on from the last timecodes of each kind
		writer.writePackets(list(buf(0xaf, 0x01, 0x33)), list(), list(), list(20L), list(), list(), list(), false, false);
		tags = readTags();
		assertEquals(7, tags.size());
		assertEquals(53, tags.get(6).getTimecode());
	}

	// with wait-for-key-frame, inter frames before the first key frame are dropped, the AVC codec config is
	// kept and written just before the key frame, and time starts at that key frame
	@Test
	public void waitsForVideoKeyFrame() throws Exception
	{
		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream());
		writer.setWaitForVideoKeyFrame(true);

		List<Object> video = list(buf(0x17, 0x00, 0, 0, 0, 0x01), buf(0x27, 0x01, 0, 0, 0, 0x41), buf(0x17, 0x01, 0, 0, 0, 0x65), buf(0x27, 0x01, 0, 0, 0, 0x41));
		// As deltas, the video times are 100, 100, 140 and 180, and the audio times are 150 and
		// 180. The key frame at 140 becomes 0, so the audio at 150 is written at 10 and both
		// packets at 180 at 40. The inter frame at 100 comes before any key frame and is dropped.
		List<Object> videoTCs = list(100L, 0L, 40L, 40L);
		List<Object> audio = list(buf(0xaf, 0x01, 0x11), buf(0xaf, 0x01, 0x22));
		List<Object> audioTCs = list(150L, 30L);
		writer.writePackets(audio, video, list(), audioTCs, videoTCs, list(), list(), true, false);

		List<AMFPacket> tags = readTags();
		// metadata, blank audio, codec config, key frame, audio at 150, inter frame at 180 and audio at 180
		assertEquals(7, tags.size());
		// A second byte of 0 marks the codec config packet and 1 marks frame data. The config is
		// written at 0, the key frame's time, not at its own 100.
		assertEquals(0x00, tags.get(2).getSecondByte());
		assertEquals(0, tags.get(2).getTimecode());
		assertEquals(0x17, tags.get(3).getFirstByte());
		assertEquals(1, tags.get(3).getSecondByte());
		assertEquals(0, tags.get(3).getTimecode());
		assertEquals(8, tags.get(4).getType());
		assertEquals(10, tags.get(4).getTimecode());
		assertEquals(40, tags.get(5).getTimecode());
		// At the shared time of 40, the video tag is written before the audio tag.
		assertEquals(9, tags.get(5).getType());
		assertEquals(40, tags.get(6).getTimecode());
	}
}
