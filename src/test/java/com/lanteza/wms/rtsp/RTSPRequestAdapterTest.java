/*
 * Feeds raw bytes to RTSPRequestAdapter.decodeMessage, both directly and through an
 * RTSPTunnelingSession, and checks what reaches the interleave handler that setUp registers on
 * channel 0. The proxy virtual host and the RTPContext refer to each other. read() binds a request
 * to that host and returns the response body as text. Both tests use the bytes of
 * interleavedDataThenRequest() and expect exactly that one packet in the list.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.BaseIoSession;
import org.junit.Before;
import org.junit.Test;

// What RTSP reads from a connection: interleaved data and requests, also when tunnelled in POSTs.
public class RTSPRequestAdapterTest
{
	RtmpSessionInfo sessionInfo;
	IVHost vhost;
	List<byte[]> interleaved = new ArrayList<byte[]>();

	@Before
	public void setUp()
	{
		sessionInfo = new RtmpSessionInfo(false, "_defaultVHost_");
		// a virtual host that answers only its RTP context
		RTPContext[] context = new RTPContext[1];
		// The one-element array lets the proxy return a context that can only be built after the
		// proxy exists, because RTPContext takes the host in its constructor; every other method
		// of the proxy returns null.
		vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class},
				(proxy, method, args) -> method.getName().equals("getRTPContext") ? context[0] : null);
		context[0] = new RTPContext(vhost);
		sessionInfo.addRTPInterleaveHandler(0, (src, message, offset, size) -> {
			// Only the slice from offset for size bytes is kept, so the assertions compare exactly
			// the packet and not the whole buffer it arrived in.
			byte[] copy = new byte[size];
			System.arraycopy(message, offset, copy, 0, size);
			interleaved.add(copy);
		});
	}

	String read(byte[] bytes)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 0, false);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(bytes));
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		RTSPRequestAdapter.decodeMessage(null, request, response);
		ByteBuffer body = response.getBody();
		// A response with no body reads as the empty string; otherwise only the bytes up to the
		// limit are decoded.
		return body == null ? "" : new String(body.array(), 0, body.limit(), StandardCharsets.UTF_8);
	}

	static final byte[] RTP = {(byte)0x80, 97, 0, 1, 0, 0, 0, 9, 1, 2, 3, 4, 0x65};

	// an interleaved RTP packet on channel 0, then a request in the same bytes
	static byte[] interleavedDataThenRequest()
	{
		byte[] request = "OPTIONS * RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		// The frame is '$', a channel byte left at 0 and a two-byte big-endian length whose high
		// byte stays 0 because the packet is 13 bytes; the 31-byte request follows, for 4 + 13 +
		// 31 = 48 bytes in all.
		byte[] data = new byte[4 + RTP.length + request.length];
		data[0] = '$';
		data[3] = (byte)RTP.length;
		System.arraycopy(RTP, 0, data, 4, RTP.length);
		System.arraycopy(request, 0, data, 4 + RTP.length, request.length);
		return data;
	}

	// a request is not answered: its method and URL are read under hidden names
	@Test
	public void interleavedDataIsTakenApartFromARequestThatFollows()
	{
		assertEquals("", read(interleavedDataThenRequest()));
		assertEquals(1, interleaved.size());
		assertArrayEquals(RTP, interleaved.get(0));
	}

	// a tunnelled POST too short to decode is kept and read with the next one
	@Test
	public void tunnelledChunkTooShortToDecodeIsReadWithTheNext()
	{
		BaseIoSession connection = new BaseIoSession(null)
		{
			protected void doFlush()
			{
			}

			protected void doClose()
			{
			}

			public SocketAddress getRemoteAddress()
			{
				return null;
			}
		};
		connection.setAttribute("", sessionInfo);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(vhost.getRTPContext(), "tunnel");
		tunnel.setResponseSession(connection);

		// 48 bytes encode to 64 Base64 characters; the first chunk of 2 is less than one
		// 4-character group and decodes to no byte, so the tunnel has to hold it and join it to
		// the remaining 62.
		String encoded = java.util.Base64.getEncoder().encodeToString(interleavedDataThenRequest());

		for (String chunk : new String[] {encoded.substring(0, 2), encoded.substring(2)})
		{
			RtmpRequestMessage post = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 0, false);
			post.setBody(ByteBuffer.wrap(chunk.getBytes(StandardCharsets.US_ASCII)));
			post.setContentLength(chunk.length());
			tunnel.handleMessage(connection, post, new RtmpResponseMessage("_defaultVHost_"), false);
		}

		assertEquals(1, interleaved.size());
		assertArrayEquals(RTP, interleaved.get(0));
	}
}
