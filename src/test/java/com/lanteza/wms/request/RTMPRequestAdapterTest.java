/*
 * Runs RTMPRequestAdapter.service on requests built as the server handler would build them, over
 * one MINA session whose flush and close do nothing. It checks the RTMP handshake, a module call
 * with its answer, and the RTMPT open, send, idle and close requests. The helpers build each
 * request for the shared session info and the setup's virtual host, and return the response body
 * as bytes. The shared session info links adapter and test: the first test finds its client by the
 * id the adapter stored there.
 */
package com.lanteza.wms.request;

import static com.lanteza.wms.request.RequestProcessDataTest.bytes;
import static com.lanteza.wms.request.RequestProcessDataTest.message;
import static com.lanteza.wms.request.RequestProcessDataTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.BaseIoSession;
import org.junit.Test;

public class RTMPRequestAdapterTest
{
	private final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();
	private final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "vhost");
	private final BaseIoSession session = new BaseIoSession(null)
	{
		protected void doFlush()
		{
		}

		protected void doClose()
		{
		}

		// Any caller asking this session for its peer gets a fixed address rather than null.
		public SocketAddress getRemoteAddress()
		{
			return new InetSocketAddress("127.0.0.1", 1935);
		}
	};

	public static class EchoModule
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			// The answer is a message named echoed that carries the call's transaction id and its
			// first argument (element 3). It is queued on the client to go out with the next send.
			com.lanteza.wms.response.ResponseFunction response = new com.lanteza.wms.response.ResponseFunction(client);
			response.createDefaultMessage("echoed", params.getDouble(1));
			response.addBody(params.get(3));
			client.getRespFunctions().add(response);
		}
	}

	// one read of the session, as the server handler hands it on; returns the bytes answered
	private byte[] service(int type, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "vhost", 1, false);
		request.setVHost(setup.vhost);
		request.setType(type);
		if (data != null)
			request.setBody(ByteBuffer.wrap(data));
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		RTMPRequestAdapter.service(session, request, response);
		return body(response);
	}

	// the job: a client's handshake (C0 and C1 in two reads) is answered with S0, S1 and the echo of C1;
	// the bytes that come with C2 go to the client's worker, which runs the call; its answer goes out on
	// the next idle round
	@Test
	public void handshakeThenACallAndItsAnswer() throws Exception
	{
		sessionInfo.setProtocol(1);
		Method echo = EchoModule.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class);
		setup.appInstance.getModFunctions().add("echo", new ModuleFunction(EchoModule.class, echo, "echo", new EchoModule()));
		byte[] c0c1 = bytes(1537, 11);
		// Byte 0 is the version 3 and the remaining 1536 bytes are C1.
		c0c1[0] = 3;

		// 700 bytes are fewer than C0 and C1 together, so nothing is answered until the rest
		// arrives.
		assertEquals(0, service(RtmpRequestMessage.REQTYPE_SEND, Arrays.copyOfRange(c0c1, 0, 700)).length);
		byte[] s0s1s2 = service(RtmpRequestMessage.REQTYPE_SEND, Arrays.copyOfRange(c0c1, 700, c0c1.length));

		// S0, S1 and S2 take 1 + 1536 + 1536 bytes, and S2 repeats C1.
		assertEquals(1 + 2 * 1536, s0s1s2.length);
		assertEquals(3, s0s1s2[0]);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s0s1s2, 1537, s0s1s2.length));
		// The adapter made the client during the handshake and stored its id in the session info.
		Client client = (Client) setup.vhost.getClient(sessionInfo.getClientId());
		assertNotNull(client);
		// The test binds the client to the application and marks it connected itself before
		// sending the call.
		client.init(setup.appInstance);
		client.setIsConnected(true);

		AMFDataList call = new AMFDataList();
		call.add("echo");
		call.add(9.0);
		call.add(new AMFDataItem());
		call.add("back");
		// C2 echoes S1 back, and the call follows it in the same read.
		byte[] c2 = Arrays.copyOfRange(s0s1s2, 1, 1537);
		service(RtmpRequestMessage.REQTYPE_SEND, RequestProcessDataTest.join(Arrays.asList(c2, message(0, 3, 0, 0x14, 0, call.serialize(), 128))));
		// the VHost's handler pool is made only by VHost.init from the configuration files: the client's
		// own worker runs here on the test thread
		assertEquals(1, client.getRequestDataSize());
		// One run of the worker dispatches the queued request to echo, which queues the answer.
		new ClientWorker(client).run();
		// The idle round is when the adapter sends what the client has queued.
		byte[] answer = service(RtmpRequestMessage.REQTYPE_IDLE, null);

		Client peer = setup.newClient();
		peer.setReceiveChunkSize(client.getSendChunkSize());
		List<RequestFunction> back = read(peer, answer);
		assertEquals(1, back.size());
		assertEquals("echoed", back.get(0).getMessage().getString(0));
		assertEquals(9.0, back.get(0).getMessage().getDouble(1), 0.0);
		assertEquals("back", back.get(0).getMessage().getString(3));
	}
	/**
	 * In RTMPT the client id comes with each request rather than from the session, and the whole
	 * posted body is the content, with no header length.
	 */
	private RtmpResponseMessage rtmpt(int type, int clientId, byte[] data)
	{
		sessionInfo.setProtocol(3);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "vhost", 3, false);
		request.setVHost(setup.vhost);
		request.setType(type);
		request.setClientId(clientId);
		request.setBody(ByteBuffer.wrap(data));
		request.setHeaderLength(0);
		request.setContentLength(data.length);
		RtmpResponseMessage response = new RtmpResponseMessage("vhost");
		RTMPRequestAdapter.service(session, request, response);
		return response;
	}

	private static byte[] body(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		byte[] bytes = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(bytes);
		return bytes;
	}

	// RTMPT: open makes a client and answers its id; send takes the posted handshake and answers the
	// polling byte (1 while there was data) and S0, S1, S2; idle with nothing waiting answers 9; close
	// removes the client, after which its id is not found
	@Test
	public void rtmptOpenSendIdleClose()
	{
		RtmpResponseMessage open = rtmpt(RtmpRequestMessage.REQTYPE_OPEN, 0, new byte[0]);
		assertEquals(200, open.getResponseCode());
		// The open response's body is the new client's id as text, trimmed before it is parsed.
		int clientId = Integer.parseInt(new String(body(open)).trim());
		assertNotNull(setup.vhost.getClient(clientId));

		byte[] c0c1 = bytes(1537, 5);
		c0c1[0] = 3;
		byte[] answer = body(rtmpt(RtmpRequestMessage.REQTYPE_SEND, clientId, c0c1));
		// A polling byte, then S0, S1 and S2 in 2 + 2 × 1536 bytes; S2 therefore starts at offset
		// 1538.
		assertEquals(2 + 2 * 1536, answer.length);
		assertEquals(1, answer[0]);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(answer, 1538, answer.length));

		// With nothing waiting, the idle answer is the single byte 9.
		assertArrayEquals(new byte[] {9}, body(rtmpt(RtmpRequestMessage.REQTYPE_IDLE, clientId, new byte[0])));
		assertEquals(200, rtmpt(RtmpRequestMessage.REQTYPE_CLOSE, clientId, new byte[0]).getResponseCode());
		assertEquals(null, setup.vhost.getClient(clientId));
		// After close the id is no longer known, so an idle request for it gets 404.
		assertEquals(404, rtmpt(RtmpRequestMessage.REQTYPE_IDLE, clientId, new byte[0]).getResponseCode());
	}
}
