/*
 * Checks the response side by reading its output back through the request side. ResponseFunction
 * objects are queued on a client or in a ResponseFunctions list and written as RTMP chunks. The
 * bytes are then parsed with RequestProcessDataTest.read on a second client of the same Setup.
 * readBack makes that peer take chunks of the server's send chunk size, and output marks the
 * handshake done before taking the client's queued output. The checks cover message order, AMF0
 * versus AMF3 command types, compressed headers with extended timestamps and stopping at a
 * response marked doBreak.
 */
package com.lanteza.wms.response;

import static com.lanteza.wms.request.RequestProcessDataTest.bytes;
import static com.lanteza.wms.request.RequestProcessDataTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessDataTest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResponseFunctionsTest
{
	private final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();

	// what the server sends, read by a peer that takes chunks of the server's send chunk size
	private List<RequestFunction> readBack(Client server, byte[] wire)
	{
		Client peer = setup.newClient();
		// If the peer did not match the server's send chunk size, it would split the chunks at the
		// wrong places.
		peer.setReceiveChunkSize(server.getSendChunkSize());
		return read(peer, wire);
	}

	private static byte[] output(Client client)
	{
		// The handshake is marked done first, as the ping check in RequestProcessDataTest also
		// does before taking output.
		client.setHandshake(RTMPRequestAdapter.HANDSHAKE_DONE);
		return RTMPRequestAdapter.getOutput(client);
	}

	private static String longText()
	{
		// 1500 characters, so the encoded body spans many 128 byte chunks.
		char[] chars = new char[1500];
		Arrays.fill(chars, 'x');
		return new String(chars);
	}

	// the job: a result, a call of the server to the client and a shared object message queued on a
	// client go out in order as RTMP chunks that a peer's request side reads back whole
	@Test
	public void queuedResponsesGoOutAsChunksThatReadBack()
	{
		Client client = setup.newClient();
		ResponseFunction result = new ResponseFunction(client);
		// Message items: index 0 is the name and index 1 is 3.0; the object added by addBody is
		// read back at index 3.
		result.createDefaultMessage("answer", 3.0);
		AMFDataObj info = new AMFDataObj();
		info.put("text", longText());
		result.addBody(info);
		client.getRespFunctions().add(result);
		// A call from the server to the client. Reading it back expects it on chunk stream 4, with
		// 2.0 at message index 4.
		client.call("notify", null, "x", 2.0);
		ResponseFunction so = new ResponseFunction(client);
		byte[] soBytes = bytes(40, 7);
		// A shared object message of raw bytes, read back as type 0x13 with the bytes unchanged.
		so.createSOMessage(soBytes, 0);
		client.getRespFunctions().add(so);

		List<RequestFunction> back = readBack(client, output(client));

		assertEquals(3, back.size());
		assertEquals(0x14, back.get(0).getType());
		AMFDataList message = back.get(0).getMessage();
		assertEquals("answer", message.getString(0));
		assertEquals(3.0, message.getDouble(1), 0.0);
		assertEquals(longText(), message.getObject(3).getString("text"));
		assertEquals(4, back.get(1).getWmsNumber());
		assertEquals("notify", back.get(1).getMessage().getString(0));
		assertEquals(2.0, back.get(1).getMessage().getDouble(4), 0.0);
		assertEquals(0x13, back.get(2).getType());
		assertArrayEquals(soBytes, back.get(2).getData());
		// Writing the output empties the client's queue.
		assertEquals(0, client.getRespFunctions().size());
	}

	// a client that connected with AMF3 gets commands as type 0x11 with the format byte in front; a
	// response forced to AMF0 stays type 0x14
	@Test
	public void amf3ClientGetsCommandsWithTheFormatByte()
	{
		Client client = setup.newClient();
		// AMF3 encoding is set before the responses are created.
		client.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF3);
		ResponseFunction amf3 = new ResponseFunction(client);
		amf3.createDefaultMessage("status", 0.0);
		AMFDataObj info = new AMFDataObj();
		info.put("level", "status");
		amf3.addBody(info);
		client.getRespFunctions().add(amf3);
		ResponseFunction amf0 = new ResponseFunction(client);
		// Forced to AMF0 despite the client's AMF3 encoding.
		amf0.setForceAMF0(true);
		amf0.createDefaultMessage("plain", 0.0);
		client.getRespFunctions().add(amf0);

		List<RequestFunction> back = readBack(client, output(client));

		assertEquals(2, back.size());
		assertEquals(0x11, back.get(0).getType());
		// The first data byte is expected to be 0, ahead of the command body.
		assertEquals(0, back.get(0).getData()[0]);
		assertEquals("status", back.get(0).getMessage().getObject(3).getString("level"));
		assertEquals(0x14, back.get(1).getType());
		assertEquals("plain", back.get(1).getMessage().getString(0));
	}

	// a full header with a time past 24 bits sends the extended timestamp on every chunk; the next
	// message of the same channel, size and time goes with one byte headers
	@Test
	public void extendedTimestampOnEveryChunkThenCompressedHeaders()
	{
		Client client = setup.newClient();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] lengths = new int[2];
		// Two equal messages, each type 0x12 on message stream 1 at time 0x1234567. The first is
		// written with true as the second argument of write, the second with false.
		for (int i = 0; i < 2; i++)
		{
			ResponseFunction data = new ResponseFunction(client);
			data.createSeekMessage("onData");
			data.addBody(new AMFDataItem(longText()));
			data.setType(0x12);
			data.setSrc(1);
			data.setTimecode(0x1234567L);
			// write returns the number of bytes it wrote for this response at chunk size 128.
			lengths[i] = data.write(out, i == 0, 128);
		}

		// readBack takes the peer's chunk size from here, so it must match the 128 used by write.
		client.setSendChunkSize(128);
		List<RequestFunction> back = readBack(client, out.toByteArray());
		assertEquals(2, back.size());
		int bodyLength = back.get(0).getData().length;
		int chunkCount = (bodyLength + 127) / 128;
		// First message: a 12 byte full header, a 4 byte extended time and the body, then 5 bytes
		// (basic header plus extended time) for each further chunk. A 300 byte body would give 12
		// + 4 + 300 + 2*5 = 326.
		assertEquals(12 + 4 + bodyLength + (chunkCount - 1) * 5, lengths[0]);
		// Second message: a one byte basic header per chunk and no extended time, for example 300
		// + 3 = 303 for a 300 byte body. The peer still reads it with time 0x1234567.
		assertEquals(bodyLength + chunkCount, lengths[1]);
		assertEquals(out.size(), lengths[0] + lengths[1]);
		for (RequestFunction function : back)
		{
			assertEquals(0x12, function.getType());
			assertEquals(1, function.getSrc());
			assertEquals(0x1234567L, function.getTimecode());
			assertEquals(longText(), function.getMessage().getString(1));
		}
	}

	// the writer stops after a response marked doBreak and leaves the rest queued for the next round
	@Test
	public void writeStopsAfterABreak()
	{
		Client client = setup.newClient();
		ResponseFunctions functions = new ResponseFunctions();
		for (int i = 0; i < 3; i++)
		{
			ResponseFunction function = new ResponseFunction(client);
			function.createDefaultMessage("m" + i, 0.0);
			// Only the middle one of the three responses is marked to break.
			function.doBreak = i == 1;
			functions.add(function);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Returns the number of bytes written, expected to equal what out holds.
		int written = functions.write(out, 128);

		assertEquals(out.size(), written);
		// m0 and m1 are written, and m2 stays in the list.
		assertEquals(1, functions.size());
		List<RequestFunction> back = readBack(client, out.toByteArray());
		assertEquals(2, back.size());
		assertEquals("m1", back.get(1).getMessage().getString(0));
	}
}
