/*
 * Routes each request by session protocol: protocol 3 goes to serviceRTMPT's open, send, idle and
 * close handling, and anything else goes to serviceRTMP. Both find or create a Client on the
 * request's VHost and feed received bytes to handleData. handleData runs the handshake state
 * machine until HANDSHAKE_DONE, then decrypts the remaining bytes and queues them on the client.
 * Both then append getOutput's pending bytes to the response. Handshake bytes that arrive
 * partially are buffered in a session attribute between reads, while the handshake state lives on
 * the Client.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Serves the RTMP sessions (protocol 1) and the RTMPT tunnel requests (protocol 3) of the server:
 * the handshake, the client of the session, the bytes received (queued on the client's worker) and the
 * bytes to send (queued responses, shared object updates and the media of the playing streams).
 */
public class RTMPRequestAdapter
{
	/**
	 * Length of C1, S1, S2 and C2; the first wait needs one byte more, for C0.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * The handshake states kept on the Client always advance 0, then 1, then 2.
	 */
	public static final int HANDSHAKE_WAITC0C1 = 0;
	public static final int HANDSHAKE_WAITC2 = 1;
	public static final int HANDSHAKE_DONE = 2;

	/**
	 * Session attribute that holds the handshake bytes received so far, so a C0/C1 or C2 split
	 * across several reads is reassembled.
	 */
	private static final String ATTR_HANDSHAKEBYTES = "RTMPRequestAdapter.handshakeBytes";

	private static Random random = new Random();

	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = request.getSessionInfo();
			if (sessionInfo.getProtocol() == 3)
				serviceRTMPT(session, sessionInfo, request, response);
			else
				serviceRTMP(session, sessionInfo, request, response);
		}
		catch (Exception e)
		{
			// The exception is logged and swallowed, so the response may be left partly filled.
			WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).error("RTMPRequestAdapter.service: " + e.toString());
		}
	}

	private static Client getClient(RtmpRequestMessage request, int clientId)
	{
		// An id of zero or below means the session has no client yet, so there is nothing to look
		// up.
		if (clientId <= 0 || request.getVHost() == null)
			return null;
		return (Client) request.getVHost().getClient(clientId);
	}

	private static Client createClient(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, int protocol)
	{
		Client client = (Client) ((VHost) request.getVHost()).getClient(-1, true);
		// A null client makes the callers close the session (RTMP) or answer 500 (RTMPT).
		if (client == null)
			return null;
		client.setIoSession(session);
		client.setIp(sessionInfo.getIpAddress());
		client.setProtocol(protocol);
		client.setSSL(sessionInfo.isSSL());
		client.setServerHostPort(request.getHostPort());
		// Every new client starts by waiting for C0 and C1, so its first bytes always go through
		// handshake.
		client.setHandshake(HANDSHAKE_WAITC0C1);
		return client;
	}

	private static byte[] bodyBytes(RtmpRequestMessage request, int offset, int len)
	{
		ByteBuffer body = request.getBody();
		// Returns null for a missing body or a non-positive length, and callers treat that as
		// nothing to handle.
		if (body == null || len <= 0)
			return null;
		byte[] data = new byte[len];
		// offset is counted from the buffer's array start plus arrayOffset; copying keeps the
		// in-place decryption in handleData off the request's own buffer.
		System.arraycopy(body.array(), body.arrayOffset() + offset, data, 0, len);
		return data;
	}

	private static void serviceRTMP(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = sessionInfo.getClientId();
		Client client = getClient(request, clientId);

		// An idle event only flushes pending output, and only for a known client.
		if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			if (client != null)
				response.appendBody(getOutput(client));
			return;
		}

		ByteBuffer body = request.getBody();
		byte[] data = body == null ? null : bodyBytes(request, 0, body.limit());
		if (data == null)
			return;

		if (client == null)
		{
			// The session already had an id but its client is no longer on the VHost, so the
			// session is closed.
			if (clientId > 0)
			{
				// the session's client is gone
				response.setDidClose(true);
				return;
			}
			client = createClient(session, sessionInfo, request, 1);
			if (client == null)
			{
				response.setDidClose(true);
				return;
			}
			// Storing the id lets later reads on this session find the same client.
			sessionInfo.setClientId(client.getClientId());
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		handleData(session, client, data, out);
		// Written after the handshake answer so that S0, S1 and S2 always precede any RTMP output
		// in the response.
		byte[] output = getOutput(client);
		out.write(output, 0, output.length);
		response.appendBody(out.toByteArray());
	}

	/**
	 * Takes bytes of the peer: the handshake while it lasts (its answer goes to out), then RTMP chunks
	 * queued on the client's worker.
	 */
	private static void handleData(IoSession session, Client client, byte[] data, ByteArrayOutputStream out)
	{
		client.touch();
		// The count includes handshake bytes.
		client.incrementTotalInBytes(data.length);
		int offset = 0;
		if (client.getHandshake() != HANDSHAKE_DONE)
		{
			offset = handshake(session, client, data, out);
			// Stop when the handshake still waits for bytes or when every byte went into it.
			if (client.getHandshake() != HANDSHAKE_DONE || offset >= data.length)
				return;
		}

		IRTMPEncrypt decrypt = client.getRTMPEncryptHandlerIn();
		if (decrypt != null)
			decrypt.encrypt(data, offset, data.length - offset);
		client.addRequestData(ByteBuffer.wrap(data), offset, data.length - offset, null);
	}

	private static ByteArrayOutputStream getHandshakeBytes(IoSession session)
	{
		ByteArrayOutputStream bytes = (ByteArrayOutputStream) session.getAttribute(ATTR_HANDSHAKEBYTES);
		if (bytes == null)
		{
			bytes = new ByteArrayOutputStream();
			session.setAttribute(ATTR_HANDSHAKEBYTES, bytes);
		}
		return bytes;
	}

	/**
	 * The plain RTMP handshake (C0 3) and the encrypted one (C0 6 or 8, through the secure handshake
	 * provider): answers C0 and C1 with S0, S1 and S2 (the echo of C1), then waits for C2. Returns how
	 * many bytes of data it used.
	 */
	private static int handshake(IoSession session, Client client, byte[] data, ByteArrayOutputStream out)
	{
		ByteArrayOutputStream bytes = getHandshakeBytes(session);
		int state = client.getHandshake();
		// Example: while waiting for C0/C1 with 1000 bytes already buffered, needed is 1537 - 1000
		// = 537.
		int needed = (state == HANDSHAKE_WAITC0C1 ? 1 + HANDSHAKE_SIZE : HANDSHAKE_SIZE) - bytes.size();
		int used = Math.min(needed, data.length);
		bytes.write(data, 0, used);
		if (used < needed)
			return used;

		byte[] received = bytes.toByteArray();
		// Emptied so the same buffer collects C2.
		bytes.reset();
		if (state == HANDSHAKE_WAITC0C1)
		{
			byte c0 = received[0];
			byte[] s1 = new byte[HANDSHAKE_SIZE];
			random.nextBytes(s1);
			// The mask keeps the timestamp within 31 bits; bytes 0-3 hold it big-endian and bytes
			// 4-7 are zero.
			int time = (int) (System.currentTimeMillis() & 0x7fffffff);
			s1[0] = (byte) (time >> 24);
			s1[1] = (byte) (time >> 16);
			s1[2] = (byte) (time >> 8);
			s1[3] = (byte) time;
			s1[4] = 0;
			s1[5] = 0;
			s1[6] = 0;
			s1[7] = 0;
			// The plain handshake answers with the same version byte the client sent.
			byte s0 = c0;
			if (c0 == 6 || c0 == 8)
			{
				IRTMPTransportSecureHandshakeProvider provider = new RTMPTransportSecureHandshakeProvider();
				s0 = provider.getServerHandshakeType(c0);
				// The provider rewrites s1 in place from C1, which starts at index 1 of received.
				provider.generateServerHandshake(s1, client, received, 1, 0);
				client.setEncrypted(true);
			}
			client.setLastHandshakeByte(c0);
			out.write(s0);
			out.write(s1, 0, s1.length);
			// S2 is C1 echoed unchanged.
			out.write(received, 1, HANDSHAKE_SIZE);
			client.setHandshake(HANDSHAKE_WAITC2);
			// Extra bytes in the same read go straight into the C2 phase. In the 3173-byte example
			// this call uses 1537, the recursive call uses 1536, and the sum 3073 is returned.
			if (used < data.length)
			{
				byte[] rest = new byte[data.length - used];
				System.arraycopy(data, used, rest, 0, rest.length);
				return used + handshake(session, client, rest, out);
			}
			return used;
		}

		// C2's content is not inspected; reaching its length alone completes the handshake.
		client.setHandshake(HANDSHAKE_DONE);
		session.removeAttribute(ATTR_HANDSHAKEBYTES);
		return used;
	}

	/**
	 * What waits to be sent to the client: its queued responses, shared object updates and the media of
	 * its playing streams, encrypted when the session is.
	 */
	public static byte[] getOutput(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Nothing is sent before the handshake is done, so S0 is always the first byte out.
			if (client.getHandshake() != HANDSHAKE_DONE)
				return new byte[0];
			client.getStreamSendDirectMessages();
			client.getSharedObjectUpdates();
			client.getPlayResponse();
			int chunkSize = client.getSendChunkSize();
			// Queued responses go out before any stream media, using the client's send chunk size.
			client.getRespFunctions().write(out, chunkSize);
			// removeAll drains the set, so each waiting stream is played once per call.
			for (IMediaStream stream : client.getRespStreams().removeAll())
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					continue;
				long[] totals = new long[8];
				int len = player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), totals);
				if (len > 0)
				{
					long count = totals[1] + totals[3] + totals[5];
					client.incrementMediaOutBytes(len, count);
					stream.incrementMediaOutBytes(len, count);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).error("RTMPRequestAdapter.getOutput[" + client.getClientId() + "]: " + e.toString());
		}
		byte[] bytes = out.toByteArray();
		if (bytes.length > 0)
		{
			// Encrypted once, over the whole batch, after every writer has finished, so the
			// keystream follows the exact order of bytes sent.
			IRTMPEncrypt encrypt = client.getRTMPEncryptHandlerOut();
			if (encrypt != null)
				encrypt.encrypt(bytes, 0, bytes.length);
			client.incrementTotalOutBytes(bytes.length);
		}
		return bytes;
	}

	/**
	 * RTMPT: open creates the client and answers its id, send takes the posted bytes, idle and send
	 * answer with a polling byte and what waits to be sent, close removes the client; other requests
	 * (such as fcs/ident) get 404.
	 */
	private static void serviceRTMPT(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// an idle event of the connection itself has no HTTP request to answer
		if (request.getBody() == null)
			return;

		// the response's default headers (RtmpResponseMessage) are those of RTMPT
		int type = request.getType();
		if (type == RtmpRequestMessage.REQTYPE_OPEN)
		{
			// Open creates a protocol-3 client and answers with its id followed by a newline.
			Client client = createClient(session, sessionInfo, request, 3);
			if (client == null)
			{
				response.setResponseCode(500);
				return;
			}
			sessionInfo.setClientId(client.getClientId());
			response.setResponseCode(200);
			response.appendBody(client.getClientId() + "\n");
			return;
		}

		if (type != RtmpRequestMessage.REQTYPE_SEND && type != RtmpRequestMessage.REQTYPE_IDLE && type != RtmpRequestMessage.REQTYPE_CLOSE)
		{
			response.setResponseCode(404);
			return;
		}

		// RTMPT takes the client id from the request rather than from the session.
		Client client = getClient(request, request.getClientId());
		if (client == null)
		{
			response.setResponseCode(404);
			return;
		}
		client.setIoSession(session);
		sessionInfo.setClientId(client.getClientId());

		if (type == RtmpRequestMessage.REQTYPE_CLOSE)
		{
			// Close removes the client from the VHost and answers with a single zero byte.
			request.getVHost().removeClient(client.getClientId());
			response.setResponseCode(200);
			response.appendBody(new byte[] {0});
			return;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (type == RtmpRequestMessage.REQTYPE_SEND)
		{
			// The posted bytes start after the request header and span the content length.
			byte[] data = bodyBytes(request, request.getHeaderLength(), request.getContentLength());
			if (data != null)
				handleData(session, client, data, out);
		}
		byte[] output = getOutput(client);
		out.write(output, 0, output.length);
		response.setResponseCode(200);
		// the polling delay byte: ask again soon while there is data
		response.appendBody(new byte[] {(byte) (out.size() > 0 ? 1 : 9)});
		response.appendBody(out.toByteArray());
	}

	/**
	 * Hands on a name of the hidden string table as it is; the table is not decoded.
	 */
	public static String fN(String name)
	{
		return name;
	}

	/**
	 * Opens a signature (Base64 text) with the public modulus given as bytes, exponent 65537, and
	 * returns the signed text. A signature that does not open with the modulus gives garbage text,
	 * so the checks that search it fail.
	 */
	public static String fS(byte[] modulus, String signature)
	{
		// Any missing input, undecodable signature, non-positive modulus or exception yields an
		// empty string.
		if (modulus == null || signature == null)
			return "";
		try
		{
			byte[] sig = Base64.decode(signature.trim());
			if (sig == null)
				return "";
			BigInteger m = new BigInteger(1, modulus);
			if (m.signum() <= 0)
				return "";
			// Both values are read as unsigned. toByteArray drops the leading zero bytes of the
			// result and may add one zero sign byte.
			byte[] plain = new BigInteger(1, sig).modPow(BigInteger.valueOf(65537), m).toByteArray();
			// ISO-8859-1 maps every byte to exactly one char, so no byte is lost.
			return new String(plain, "ISO-8859-1");
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
