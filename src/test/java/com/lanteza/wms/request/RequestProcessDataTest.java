/*
 * Checks the RTMP request side: byte streams built here, cut into chunks the way a peer would send
 * them, are fed to RequestProcessData.processNextRequest, and the RequestFunction list, the
 * client's stream or its output is compared with what was sent. The static builders (basicHeader,
 * int24, chunks, message, join, bytes) produce the wire bytes. read and deliver push those bytes
 * through one Client the way its worker would, and Setup supplies the VHost, the application
 * instance and connected clients. A Client keeps partly read messages between reads, so a message
 * split over several read calls must go to the same client, while a test that needs fresh state
 * calls newClient again. ResponseFunctionsTest reuses Setup, read and bytes to parse what the
 * server writes.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RequestProcessDataTest
{
	/**
	 * The smallest setup the RTMP code accepts: a VHost, an application instance of it and clients made by
	 * the VHost and joined to the instance.
	 */
	public static class Setup
	{
		public final VHost vhost = new VHost("vhost");
		/**
		 * JUnit makes a new test object per test method, so each test gets its own VHost and
		 * application instance through the setup field.
		 */
		public final IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("inst");

		public Client newClient()
		{
			// init joins the client to appInstance before anything is read, and the tests need the
			// client marked connected before they feed it bytes.
			Client client = (Client) vhost.getClient(-1, true);
			client.init(appInstance);
			client.setIsConnected(true);
			return client;
		}
	}

	private final Setup setup = new Setup();

	// the peer's side of the wire: messages cut into RTMP chunks, read as the client worker reads them

	/**
	 * Reads bytes as the client worker does, without running the functions.
	 */
	public static List<RequestFunction> read(Client client, byte[] bytes)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// The whole array is handed over from offset 0. Bytes that do not finish a message stay
		// with the client, and the next call on the same client continues from there;
		// messageCutAnywhereAcrossReads relies on this.
		RequestProcessData.processNextRequest(client.getVHost(), client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		return functions;
	}

	/**
	 * Reads bytes and runs the messages, as the client worker does.
	 */
	public static List<RequestFunction> deliver(Client client, byte[] bytes)
	{
		List<RequestFunction> functions = read(client, bytes);
		// The functions run in the order they were read. The same list is returned, so a caller
		// can check both what was read and, through the client, what running it did.
		RequestProcessFunctions.processFunctions(client.getVHost(), client, functions);
		return functions;
	}

	/**
	 * Writes the RTMP basic header. Ids below 64 sit in the first byte beside the format bits. Ids
	 * 64 to 319 take a second byte holding csid - 64. Larger ids put 1 in the id bits and follow
	 * with csid - 64 as two bytes, low byte first. For example, csid 70 gives fmt<<6 then 6, and
	 * csid 400 gives fmt<<6|1, then 0x50, then 0x01, since 336 = 0x150.
	 */
	private static void basicHeader(ByteArrayOutputStream out, int fmt, int csid)
	{
		if (csid < 64)
			out.write((fmt << 6) | csid);
		else if (csid < 320)
		{
			out.write(fmt << 6);
			out.write(csid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((csid - 64) & 0xff);
			out.write((csid - 64) >> 8);
		}
	}

	/**
	 * Big endian, low 24 bits only: higher bits of value are dropped, which is why chunks passes
	 * 0xFFFFFF in place of a larger time.
	 */
	private static void int24(ByteArrayOutputStream out, long value)
	{
		out.write((int) (value >> 16) & 0xff);
		out.write((int) (value >> 8) & 0xff);
		out.write((int) value & 0xff);
	}

	/**
	 * Big endian 32 bits: the top byte, then the low three through int24.
	 */
	private static void int32(ByteArrayOutputStream out, long value)
	{
		out.write((int) (value >> 24) & 0xff);
		int24(out, value);
	}

	/**
	 * The chunks of one message: the first with a header of format fmt (0: full, 1: no stream id, 2: time
	 * only, 3: none), the others with format 3; a time of 0xFFFFFF or more goes as an extended timestamp,
	 * repeated on every chunk.
	 */
	public static List<byte[]> chunks(int fmt, int csid, long time, int type, int streamId, byte[] body, int chunkSize)
	{
		// Each chunk is a separate array so callers can interleave chunks of different messages
		// before joining them.
		List<byte[]> list = new ArrayList<byte[]>();
		// A first chunk of format 3 has no time field, so a large time gets no extended timestamp
		// in that case and is not written at all.
		boolean extended = time >= 0xffffff && fmt < 3;
		int offset = 0;
		// The loop is a do-while so an empty body still yields one chunk carrying the header.
		do
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int chunkFmt = offset == 0 ? fmt : 3;
			basicHeader(out, chunkFmt, csid);
			if (chunkFmt < 3)
				int24(out, extended ? 0xffffff : time);
			if (chunkFmt < 2)
			{
				// Formats 0 and 1 carry the length of the whole message, not of this chunk,
				// followed by the type id.
				int24(out, body.length);
				out.write(type);
			}
			if (chunkFmt == 0)
			{
				// The message stream id is written low byte first, unlike the other header fields.
				for (int i = 0; i < 4; i++)
					out.write((streamId >> (8 * i)) & 0xff);
			}
			// extended is fixed for the whole message, so the four byte time is repeated on every
			// continuation chunk too. For time 0x1234567 and a 300 byte body at size 128, all
			// three chunks carry 0x01234567 after their header.
			if (extended)
				int32(out, time);
			// For a 300 byte body at chunk size 128, the lengths are 128, 128 and 44; offset then
			// reaches 300 and the loop stops.
			int len = Math.min(chunkSize, body.length - offset);
			out.write(body, offset, len);
			offset += len;
			list.add(out.toByteArray());
		}
		while (offset < body.length);
		return list;
	}

	public static byte[] message(int fmt, int csid, long time, int type, int streamId, byte[] body, int chunkSize)
	{
		return join(chunks(fmt, csid, time, type, streamId, body, chunkSize));
	}

	public static byte[] join(List<byte[]> parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * Deterministic filler: byte i is i*7 + seed cut to a byte, so bodies with different seeds
	 * differ and a lost or misplaced byte changes the comparison.
	 */
	public static byte[] bytes(int len, int seed)
	{
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++)
			bytes[i] = (byte) (i * 7 + seed);
		return bytes;
	}

	/**
	 * A stream of the client's that keeps what the request side hands it as whole packets, the way a
	 * live stream's receiver does.
	 */
	public static class PacketStream extends MediaStream
	{
		/**
		 * Packets in the order they complete.
		 */
		public final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		/**
		 * The packet being filled. A start method must run before add*Data, or add meets null.
		 */
		private AMFPacket packet = null;

		public void startAudioPacket()
		{
			// Type 8 is audio. The size and time are taken from the stream's getAudioSize and
			// getAudioTC when the message starts, so the packet knows how many bytes to expect.
			packet = new AMFPacket(8, getSrc(), getAudioSize());
			packet.setAbsTimecode(getAudioTC());
		}

		public void startVideoPacket()
		{
			packet = new AMFPacket(9, getSrc(), getVideoSize());
			packet.setAbsTimecode(getVideoTC());
		}

		private void add(byte[] b, int pos, int len)
		{
			// The packet is kept once addData returns 0. The test then expects its size and data
			// to equal the whole message, so a message spread over several chunks is kept once,
			// after its last chunk.
			if (packet.addData(b, pos, len) == 0)
				packets.add(packet);
		}

		public void addAudioData(byte[] b, int pos, int len)
		{
			add(b, pos, len);
		}

		public void addVideoData(byte[] b, int pos, int len)
		{
			add(b, pos, len);
		}

		/**
		 * Left empty so that only the hand-off of packets is exercised.
		 */
		public void trim()
		{
		}

		public void publish()
		{
		}
	}

	/**
	 * Fails unless exactly one function was read, then returns it.
	 */
	private static RequestFunction only(List<RequestFunction> functions)
	{
		assertEquals(1, functions.size());
		return functions.get(0);
	}

	// the job: messages of several chunk streams (one, two and three byte chunk stream ids) cut at the
	// chunk size and interleaved on the wire come out whole
	@Test
	public void interleavedChunkStreamsAreReassembled()
	{
		Client client = setup.newClient();
		// Sizes 300, 200 and 129 at chunk size 128 give 3, 2 and 2 chunks; 129 leaves a one byte
		// last chunk.
		byte[][] bodies = {bytes(300, 1), bytes(200, 2), bytes(129, 3)};
		// Ids 3, 70 and 400 need one, two and three byte basic headers. They are in ascending
		// order so binarySearch below can map an id back to its index.
		int[] csids = {3, 70, 400};
		List<List<byte[]>> streams = new ArrayList<List<byte[]>>();
		for (int i = 0; i < 3; i++)
			streams.add(chunks(0, csids[i], 10 * i, 0x14, 0, bodies[i], 128));
		List<byte[]> wire = new ArrayList<byte[]>();
		// Round n puts the n-th chunk of each stream on the wire, giving the order 3, 70, 400, 3,
		// 70, 400, 3, so every message is still open while chunks of the others arrive.
		for (int n = 0; n < 3; n++)
		{
			for (List<byte[]> stream : streams)
			{
				if (n < stream.size())
					wire.add(stream.get(n));
			}
		}

		List<RequestFunction> functions = read(client, join(wire));

		assertEquals(3, functions.size());
		for (RequestFunction function : functions)
		{
			// getWmsNumber is expected to give the chunk stream id; its index picks the body and
			// time to compare.
			int i = Arrays.binarySearch(csids, function.getWmsNumber());
			assertArrayEquals(bodies[i], function.getData());
			assertEquals(0x14, function.getType());
			assertEquals(10 * i, function.getTimecode());
			assertTrue(!function.isPartial());
		}
	}

	// bytes come from the network in any cut: a cut inside a header, an extended timestamp or a chunk body
	// keeps the rest for the next read, also when the next read brings less than the rest of the chunk
	@Test
	public void messageCutAnywhereAcrossReads()
	{
		byte[] body = bytes(300, 5);
		// Time 0x1234567 is past 24 bits, so all three chunks carry an extended timestamp that a
		// cut can fall inside.
		byte[] wire = message(0, 3, 0x1234567L, 0x14, 1, body, 128);
		// For wire length L, cut runs from 1 to 2*L-3. Below L the wire is read in two parts split
		// at cut. From L on, first runs from 1 to L-2 and a one byte middle read follows, so each
		// split point is tried both ways. For cut = L, the reads are [0,1), [1,2) and [2,L).
		for (int cut = 1; cut < 2 * wire.length - 2; cut++)
		{
			// Each cut gets a fresh client, since a partly read message stays with the client
			// between reads.
			Client client = setup.newClient();
			int first = cut < wire.length ? cut : cut - wire.length + 1;
			int second = cut < wire.length ? cut : first + 1;
			assertEquals("cut " + cut, 0, read(client, Arrays.copyOfRange(wire, 0, first)).size());
			if (second > first)
				assertEquals("cut " + cut, 0, read(client, Arrays.copyOfRange(wire, first, second)).size());
			RequestFunction function = only(read(client, Arrays.copyOfRange(wire, second, wire.length)));
			assertArrayEquals("cut " + cut, body, function.getData());
			assertEquals("cut " + cut, 0x1234567L, function.getTimecode());
			// The message stream id 1 is expected back from getSrc.
			assertEquals(1, function.getSrc());
		}
	}

	// a set chunk size message (type 1) changes how the following chunks are cut, in the same read
	@Test
	public void setChunkSizeAppliesToTheChunksAfterIt()
	{
		Client client = setup.newClient();
		byte[] body = bytes(1000, 9);
		// The body {0,0,4,0} is 1024 big endian, sent as type 1 on chunk stream 2. The 1000 byte
		// message after it is then a single chunk, which a reader still at 128 would cut at the
		// wrong place.
		byte[] wire = join(Arrays.asList(message(0, 2, 0, 1, 0, new byte[] {0, 0, 4, 0}, 128), message(0, 3, 0, 0x14, 0, body, 1024)));

		// The set chunk size message gives no function of its own, so only the data message is
		// expected.
		RequestFunction function = only(read(client, wire));

		assertEquals(1024, client.getReceiveChunkSize());
		assertArrayEquals(body, function.getData());
	}

	// the header formats: a full header sets the time, formats 1 and 2 add a delta, a message that starts
	// with format 3 adds the last delta again, an extended timestamp gives the full time
	@Test
	public void timesFollowTheHeaderFormats()
	{
		Client client = setup.newClient();
		byte[] body = bytes(20, 1);
		// Trace: the full header gives 1000. Format 2 adds 40, giving 1040. Format 3 repeats the
		// delta of 40, giving 1080, and keeps length 20 and type 0x14; its time argument is never
		// written. Format 1 adds 20, giving 1100, and sets length 30 and type 0x12. The full
		// header with 0x2000000 goes as an extended timestamp. Format 2 then adds 10, giving
		// 0x200000A.
		byte[] wire = join(Arrays.asList(
			message(0, 4, 1000, 0x14, 1, body, 128),
			message(2, 4, 40, 0x14, 1, body, 128),
			message(3, 4, 0, 0x14, 1, body, 128),
			message(1, 4, 20, 0x12, 1, bytes(30, 2), 128),
			message(0, 4, 0x2000000L, 0x14, 1, body, 128),
			message(2, 4, 10, 0x14, 1, body, 128)));

		List<RequestFunction> functions = read(client, wire);

		long[] times = {1000, 1040, 1080, 1100, 0x2000000L, 0x200000AL};
		assertEquals(times.length, functions.size());
		for (int i = 0; i < times.length; i++)
			assertEquals("message " + i, times[i], functions.get(i).getTimecode());
		assertEquals(0x12, functions.get(3).getType());
		assertEquals(30, functions.get(3).getData().length);
	}

	// a full header whose 24 bit time wrapped past 0xFFFFFF carries into the high bits; one a little
	// behind just after the wrap goes back below it
	@Test
	public void fullHeaderTimesAcrossTheTwentyFourBitWrap()
	{
		Client client = setup.newClient();
		byte[] body = bytes(8, 1);
		// Expected: 0xFFFFF0. Then 0x10 is taken as past the wrap, giving 0x1000010. Then
		// 0xFFFFF8, a little behind that, comes back below the wrap rather than becoming
		// 0x1FFFFF8.
		byte[] wire = join(Arrays.asList(
			message(0, 5, 0xFFFFF0, 0x14, 1, body, 128),
			message(0, 5, 0x10, 0x14, 1, body, 128),
			message(0, 5, 0xFFFFF8, 0x14, 1, body, 128)));

		List<RequestFunction> functions = read(client, wire);

		assertEquals(3, functions.size());
		assertEquals(0xFFFFF0L, functions.get(0).getTimecode());
		assertEquals(0x1000010L, functions.get(1).getTimecode());
		assertEquals(0xFFFFF8L, functions.get(2).getTimecode());
	}

	// the job asked for by name: audio and video in chunks reach the client's stream as whole packets
	// with their size and time; media for a stream id the client does not have is dropped
	@Test
	public void chunkedMediaReachesTheStreamAsWholePackets()
	{
		// A stream type named packets, registered with PacketStream's class name and chosen for
		// the client, makes getStream(client, 1, true) expected to return a PacketStream for
		// stream id 1.
		setup.vhost.getStreamTypes().getStreamDefs().put("packets", new StreamItem("packets", PacketStream.class.getName(), ""));
		Client client = setup.newClient();
		client.setStreamType("packets");
		PacketStream stream = (PacketStream) setup.appInstance.getStreams().getStream(client, 1, true);
		assertNotNull(stream);

		byte[] audio = bytes(400, 3);
		byte[] video = bytes(700, 4);
		// Audio is 400 bytes in 4 chunks on chunk stream 4 at time 500. Video is 700 bytes in 6
		// chunks on chunk stream 6 at time 520. Both are on message stream 1.
		List<byte[]> audioChunks = chunks(0, 4, 500, 8, 1, audio, 128);
		List<byte[]> videoChunks = chunks(0, 6, 520, 9, 1, video, 128);
		List<byte[]> wire = new ArrayList<byte[]>();
		// Chunks alternate audio then video while audio lasts, so audio's fourth and last chunk
		// comes before video's last and the audio packet completes first.
		for (int n = 0; n < videoChunks.size(); n++)
		{
			if (n < audioChunks.size())
				wire.add(audioChunks.get(n));
			wire.add(videoChunks.get(n));
		}
		// A whole audio message for message stream 2, for which the client has no stream; it must
		// add no packet.
		wire.add(message(0, 8, 530, 8, 2, audio, 128));

		// Media is handed to the stream and yields no RequestFunction.
		assertEquals(0, read(client, join(wire)).size());

		assertEquals(2, stream.packets.size());
		AMFPacket audioPacket = stream.packets.get(0);
		assertEquals(8, audioPacket.getType());
		assertEquals(400, audioPacket.getSize());
		assertEquals(500, audioPacket.getAbsTimecode());
		assertArrayEquals(audio, audioPacket.getData());
		AMFPacket videoPacket = stream.packets.get(1);
		assertEquals(9, videoPacket.getType());
		assertEquals(520, videoPacket.getAbsTimecode());
		assertArrayEquals(video, videoPacket.getData());
	}
	// user control events: a ping request (6) is answered with its time (7); a ping answer (7) reaches
	// the module that sent the ping, once
	@Test
	public void pingRequestIsAnsweredAndPingAnswerReachesTheCaller()
	{
		Client client = setup.newClient();
		// User control event type 6 followed by four bytes, sent as message type 4 on chunk stream
		// 2.
		byte[] request = {0, 6, 1, 2, 3, 4};
		read(client, message(0, 2, 0, 4, 0, request, 128));

		// The answer is expected to be queued by the read alone, without deliver. Output is taken
		// only after the handshake is marked done.
		client.setHandshake(RTMPRequestAdapter.HANDSHAKE_DONE);
		byte[] answer = {0, 7, 1, 2, 3, 4};
		// Expected answer: the same four bytes under event type 7, in one message with a full
		// header.
		assertArrayEquals(message(0, 2, 0, 4, 0, answer, 128), RTMPRequestAdapter.getOutput(client));

		final List<Integer> results = new ArrayList<Integer>();
		int pingId = client.ping(new IModulePingResult()
		{
			public void onResult(IClient client, long pingId, int code, boolean success)
			{
				results.add(success ? (int) pingId : -1);
			}
		});
		// A ping answer carrying the id returned by ping, big endian.
		byte[] pong = {0, 7, (byte) (pingId >> 24), (byte) (pingId >> 16), (byte) (pingId >> 8), (byte) pingId};
		// The same answer arrives twice in one read; results must hold the id once, so the
		// callback runs only once despite two answers.
		read(client, join(Arrays.asList(message(0, 2, 0, 4, 0, pong, 128), message(0, 2, 0, 4, 0, pong, 128))));
		assertEquals(Arrays.asList(pingId), results);
	}
}
