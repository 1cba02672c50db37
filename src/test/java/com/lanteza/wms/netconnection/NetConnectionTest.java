/*
 * Drives a NetConnection through NetConnectionAdapter.service with requests built as its session
 * handler would build them, and checks what the connection queues for sending. Incoming bytes are
 * wrapped in a send-type request; passing no data gives no request at all. queued serializes the
 * connection's pending output, and a peer client of the shared setup parses those bytes back as
 * RTMP messages. Each test completes the handshake before the exchange it checks.
 */
package com.lanteza.wms.netconnection;

import static com.lanteza.wms.request.RequestProcessDataTest.bytes;
import static com.lanteza.wms.request.RequestProcessDataTest.join;
import static com.lanteza.wms.request.RequestProcessDataTest.message;
import static com.lanteza.wms.request.RequestProcessDataTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessDataTest;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The server's outgoing connection. Its session handler keeps the session info and the connection under
 * session attribute names that are hidden (all empty, so one overwrites the other and the opened session
 * sends nothing): the tests drive the connection's adapter the way the handler would.
 */
public class NetConnectionTest
{
	private final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();
	private final NetConnection connection = new NetConnection(setup.appInstance, 1);

	private byte[] service(byte[] data)
	{
		// With no data there is no request, as when the session has just opened; the first test
		// shows the connection then answers with C0 and C1.
		RtmpRequestMessage request = null;
		if (data != null)
		{
			request = new RtmpRequestMessage(new RtmpSessionInfo(false, "vhost"), "vhost", 1, false);
			request.setType(RtmpRequestMessage.REQTYPE_SEND);
			request.setBody(ByteBuffer.wrap(data));
		}
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		NetConnectionAdapter.service(connection, request, response);
		ByteBuffer body = response.getBody();
		// A missing body gives an empty array, so callers can check the length without testing for
		// null.
		byte[] bytes = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(bytes);
		return bytes;
	}

	// what waits to be sent; with no session, flush leaves it queued
	private byte[] queued()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The responses are written in chunks of the connection's send size. Each call takes what
		// has been queued since the last one, so the ping test calls it once to clear out the
		// handshake output.
		connection.getRespFunctions().write(out, NetConnection.SEND_CHUNK_SIZE);
		return out.toByteArray();
	}

	// the peer reads what the connection sends
	private final Client peer = setup.newClient();

	private List<RequestFunction> readBack(byte[] wire)
	{
		return read(peer, wire);
	}

	// the job: the connection opens with C0 and C1, answers the peer's S0, S1 and S2 with C2 (the echo of
	// S1) and reports the handshake; a call of the peer that comes with it is answered with its
	// transaction id; a call the server makes goes out as chunks
	@Test
	public void handshakeCallbackAnswerAndCall()
	{
		final List<String> results = new ArrayList<String>();
		connection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
			{
				results.add("handshake");
			}
		});

		byte[] c0c1 = service(null);
		// 1537 bytes: the version byte 3 followed by the 1536-byte C1.
		assertEquals(1537, c0c1.length);
		assertEquals(3, c0c1[0]);

		byte[] s1 = bytes(1536, 3);
		AMFDataList call = new AMFDataList();
		call.add("check");
		call.add(4.0);
		call.add(new AMFDataItem());
		// S0 is the version byte 3, S1 is a 1536-byte block made by the test, and S2 echoes the
		// connection's C1, which is bytes 1 to 1536 of its output.
		byte[] s0s1s2 = join(Arrays.asList(new byte[] {3}, s1, Arrays.copyOfRange(c0c1, 1, 1537)));
		// The call arrives in the same read as the handshake. The connection must therefore take
		// off the 3073 handshake bytes and parse the rest as chunks.
		service(join(Arrays.asList(s0s1s2, message(0, 3, 0, 0x14, 0, call.serialize(), 128))));

		assertEquals(Arrays.asList("handshake"), results);
		byte[] out = queued();
		// C2, the echo of S1, comes first in the queue, and the answer to the call follows it.
		assertArrayEquals(s1, Arrays.copyOfRange(out, 0, 1536));
		List<RequestFunction> answers = readBack(Arrays.copyOfRange(out, 1536, out.length));
		assertEquals(1, answers.size());
		// Element 1 of the answer is the call's transaction id, 4.
		assertEquals(4.0, answers.get(0).getMessage().getDouble(1), 0.0);

		connection.call("remote", null, "a", 2.0);
		// Only the new call has been queued since the previous read: its name is at 0 and its
		// arguments start at 3.
		List<RequestFunction> calls = readBack(queued());
		assertEquals(1, calls.size());
		AMFDataList sent = calls.get(0).getMessage();
		assertEquals("remote", sent.getString(0));
		assertEquals("a", sent.getString(3));
		assertEquals(2.0, sent.getDouble(4), 0.0);
	}
	// a ping of the connection goes out as user control event 6 with its id; the peer's answer (event 7)
	// reaches the caller once as a success
	@Test
	public void pingAnswerReachesTheCaller()
	{
		byte[] c0c1 = service(null);
		service(join(Arrays.asList(new byte[] {3}, bytes(1536, 1), Arrays.copyOfRange(c0c1, 1, 1537))));
		// This clears the handshake output, so the next read holds only the ping.
		queued();
		final List<String> results = new ArrayList<String>();
		int pingId = connection.ping(new INetConnectionPingResult()
		{
			public void onResult(INetConnection conn, long pingId, int code, boolean success)
			{
				results.add(pingId + ":" + success);
			}
		});
		// The ping id as four big-endian bytes, the form it takes in the event body after the
		// two-byte event type.
		byte[] id = {(byte) (pingId >> 24), (byte) (pingId >> 16), (byte) (pingId >> 8), (byte) pingId};
		// Type 4 is an RTMP user control message; event 6 is a ping request and event 7 a ping
		// response.
		assertArrayEquals(message(0, 2, 0, 4, 0, join(Arrays.asList(new byte[] {0, 6}, id)), 128), queued());

		byte[] pong = message(0, 2, 0, 4, 0, join(Arrays.asList(new byte[] {0, 7}, id)), 128);
		// Two identical answers arrive in one read, yet the result list shows the callback ran
		// only once, for the pair.
		service(join(Arrays.asList(pong, pong)));

		assertEquals(Arrays.asList(pingId + ":true"), results);
	}
}
