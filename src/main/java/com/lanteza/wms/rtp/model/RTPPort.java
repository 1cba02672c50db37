/*
 * Binds one address on the UDP transport the stream picks for multicast or unicast, and acts as
 * that transport's message handler. Incoming ByteBuffer or byte[] messages are turned into a byte
 * range and passed to the IRTPMessageHandler given by setHandler. Sends go through the transport
 * session reported by sessionOpened. setTrack must run before bind, and without a handler incoming
 * messages are dropped. The lock guards the transport, bound address and session, which bind,
 * shutdown and the session callbacks update.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

/**
 * One UDP port of a track (its RTP or its RTCP port): bound on the stream's UDP transport, it hands
 * what it receives to the track's message handler and sends the track's packets.
 */
public class RTPPort implements IUDPMessageHandler
{
	/**
	 * bind uses the incoming datagram configuration for BINDTYPE_PUBLISH and the outgoing one for
	 * any other value.
	 */
	public static final int BINDTYPE_PUBLISH = 1;
	public static final int BINDTYPE_PLAY = 2;

	private String inHost = null;
	private int inPort = -1;
	private String outHost = null;
	private int outPort = -1;
	private boolean multicast = false;
	/**
	 * Time to live applied to the transport on every bind; change it with setTTL before binding.
	 */
	private int ttl = 63;
	private RTPTrack track = null;
	/**
	 * Read without the lock in handleMessage; while it is null, incoming messages are discarded.
	 */
	private IRTPMessageHandler handler = null;
	private IUDPTransport transport = null;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private Object lock = new Object();

	public RTPPort(String inHost, int inPort, String outHost, int outPort, boolean multicast)
	{
		this.inHost = inHost;
		this.inPort = inPort;
		this.outHost = outHost;
		this.outPort = outPort;
		this.multicast = multicast;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	// the port binds one address: a multicast range (SDP connection data with an address count) is not bound
	public void setAddressCount(int addressCount)
	{
	}

	public int getInPort()
	{
		return inPort;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Binds the port: bindType 1 receives a published stream, 2 plays a stream out to outHost:outPort.
	 */
	public void bind(int bindType)
	{
		// Requires setTrack first and a track with an RTP stream; otherwise this dereferences
		// null.
		RTPStream rtpStream = track.getRTPStream();
		IVHost vhost = track.getVHost();
		IUDPTransport udpTransport = rtpStream.getUDPTransport(multicast);
		if (udpTransport == null)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).warn("RTPPort.bind: no UDP transport for track: "+track.getTrackId());
			return;
		}

		// A transport without a context gets the track's context; an existing context is kept.
		if (udpTransport.getRTPContext() == null)
			udpTransport.setRTPContext(track.getRTPContext());
		udpTransport.setTimeToLive(ttl);

		RTPUDPDatagramConfig config = bindType == BINDTYPE_PUBLISH ? vhost.getRTPDatagramConfigIncoming() : vhost.getRTPDatagramConfigOutgoing();
		// Returns the bound address, or null when binding failed. A null result still replaces any
		// earlier address, so a later shutdown then unbinds nothing.
		InetSocketAddress address = udpTransport.bind(config, this, inHost, inPort, outHost, outPort, bindType);
		synchronized(lock)
		{
			this.transport = udpTransport;
			this.boundAddress = address;
		}
		if (address == null)
			WMSLoggerFactory.getLogger(RTPPort.class).warn("RTPPort.bind: could not bind "+inHost+":"+inPort+" (track: "+track.getTrackId()+")");
	}

	public void shutdown()
	{
		IUDPTransport udpTransport = null;
		InetSocketAddress address = null;
		synchronized(lock)
		{
			// The fields are taken and cleared under the lock, so a second shutdown finds nothing
			// to unbind.
			udpTransport = transport;
			address = boundAddress;
			transport = null;
			boundAddress = null;
		}
		if (udpTransport != null && address != null)
			udpTransport.unbind(address);
	}

	public void sendResponse(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		IUDPTransportSession udpSession = null;
		synchronized(lock)
		{
			udpSession = session;
		}
		// Before sessionOpened or after sessionClosed there is no session, and the data is
		// silently dropped.
		if (udpSession != null)
			udpSession.write(buffer, offset, len, destination);
	}

	public void sendResponse(byte[] buffer, int offset, int len, InetSocketAddress destination)
	{
		// The cast sends the call to the SocketAddress overload instead of back into this method.
		sendResponse(buffer, offset, len, (SocketAddress)destination);
	}

	public void handleMessage(SocketAddress address, Object message)
	{
		// Read once into a local, so a concurrent setHandler cannot change it between the check
		// and the call.
		IRTPMessageHandler messageHandler = handler;
		if (messageHandler == null)
			return;

		// Only ByteBuffer and byte[] messages are passed on; anything else is ignored.
		if (message instanceof ByteBuffer)
		{
			ByteBuffer buffer = (ByteBuffer)message;
			// Passes the backing array itself, starting at arrayOffset plus position and covering
			// the remaining bytes, so nothing is copied.
			messageHandler.handleMessage(address, buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		}
		else if (message instanceof byte[])
		{
			byte[] buffer = (byte[])message;
			messageHandler.handleMessage(address, buffer, 0, buffer.length);
		}
	}

	public void sessionOpened(IUDPTransportSession session)
	{
		synchronized(lock)
		{
			this.session = session;
		}
	}

	public void sessionClosed(IUDPTransportSession session)
	{
		synchronized(lock)
		{
			// Only the session this port holds is cleared, so a late close of an old session does
			// not drop a newer one.
			if (this.session == session)
				this.session = null;
		}
	}
}
