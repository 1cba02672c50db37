/*
 * Reads each request in one of three ways: a null request means the session has opened, so the
 * handshake request is sent; an idle request only flushes; any other request has its body counted
 * and passed to the handshake until that is complete. Bytes left after the handshake are read into
 * functions, which are then processed, and the replies are flushed. Exceptions are logged and the
 * session is left open.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Serves the session of an outgoing net connection: sends the handshake request when the session
 * opens (request null), takes the peer's handshake, then reads the RTMP messages the peer sends and
 * writes what waits to be sent.
 */
public class NetConnectionAdapter
{
	public static void service(INetConnection connection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection netConnection = (NetConnection) connection;
		try
		{
			if (request == null)
			{
				response.appendBody(netConnection.createHandshakeRequest());
				return;
			}

			if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
			{
				netConnection.flush();
				return;
			}

			ByteBuffer body = request.getBody();
			if (body == null)
				return;
			int len = body.limit();
			if (len <= 0)
				return;
			netConnection.incrementTotalInBytes(len);

			int offset = 0;
			if (!netConnection.isHandshakeDone())
			{
				// Returns how many bytes the handshake took, measured from the start of the body.
				offset = netConnection.addHandshakeBytes(body.array(), body.arrayOffset(), len);
				// Stops while the handshake is incomplete or when the packet held only handshake
				// bytes; otherwise the remainder is read as RTMP messages.
				if (!netConnection.isHandshakeDone() || offset >= len)
					return;
			}

			List functions = new ArrayList();
			NetConnectionProcessData.processNextRequest(connection, body, offset, len - offset, functions);
			NetConnectionProcessFunctions.processFunctions(connection, functions);
			netConnection.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("NetConnectionAdapter.service[" + connection.getNetConnectionId() + "]: " + e.toString());
		}
	}
}
