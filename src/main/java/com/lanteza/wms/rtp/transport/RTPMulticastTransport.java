/*
 * Manages multicast listeners, one per bound socket address, each a started RTPMulticastListener
 * thread kept in a map so it can later be unbound or queried for packet counts. bind chooses the
 * address to listen on, configures and starts the listener, and returns the address used as the
 * map key. unbind, unbindAll and the two count getters all look the listener up by that same
 * address, so callers must keep the returned value to release or inspect a binding.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport {
	
	/**
	 * Keyed by the exact address bind returned; binding an equal address again replaces the map
	 * entry.
	 */
	private Map<InetSocketAddress,MulticastListener> listeners = new HashMap<InetSocketAddress,MulticastListener>();

	public RTPMulticastTransport() {
		super();
	}
	

	public InetSocketAddress bind(RTPUDPDatagramConfig configuration,
			IUDPMessageHandler handler, String interfaceAddress, int port, String broadcastAddress,
			int broadcastPort, int broadcastTTL) {
		InetSocketAddress socketAddress = null;
		try {
			RTPMulticastListener listener = null;
			Executor exec = null;
			InetSocketAddress bindAddress = null;
			String listenAddress = null;
			int listenPort = 0;
			// A TTL of exactly 1 listens on the interface address and port; any other TTL listens
			// on the broadcast address and port instead, e.g. TTL 4 with broadcast port 5000 binds
			// port 5000.
			if (broadcastTTL == 1)
			{
				listenAddress = interfaceAddress;
				listenPort = port;
				// A null host gives the wildcard address on the given port.
				bindAddress = interfaceAddress==null?new InetSocketAddress(port):new InetSocketAddress(interfaceAddress, port);
				socketAddress = bindAddress;
				exec = getExecutor();
				listener = new RTPMulticastListener();
			}
			else
			{
				listenAddress = broadcastAddress;
				listenPort = broadcastPort;
				bindAddress = broadcastAddress==null?new InetSocketAddress(broadcastPort):new InetSocketAddress(broadcastAddress, broadcastPort);
				socketAddress = bindAddress;
				exec = getExecutor();
				listener = new RTPMulticastListener();
			}
			listener.setLoggingContextStr(this.loggingContextStr);
			// The listener is bound before it is stored or started, so a bind failure reaches the
			// catch before the map changes.
			listener.bind(configuration, exec, handler, listenAddress, listenPort, broadcastTTL);
			listeners.put(bindAddress, new MulticastListener(bindAddress,listener));
			// TTL and interface come from inherited settings and are set after bind but before the
			// thread starts.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.copyValueOf(35 + 76, "")+ex.toString());
			ex.printStackTrace();
			// Any failure returns null, so callers can tell a failed bind from a usable key.
			socketAddress = null;
		}
		return socketAddress;
	}

	public void unbindAll()
	{
		try {
			// Every listener is unbound while iterating and the map is cleared only afterwards, so
			// an exception midway leaves the remaining entries in place.
			for (InetSocketAddress socketAddress : listeners.keySet())
			{
				MulticastListener ml = listeners.get(socketAddress);
				if (ml!=null)
					ml.listener.unbind();
			}
			listeners.clear();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.copyValueOf(1298 / 228, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress) {
		try {
			// Removing first means an unknown address is a no-op, and a known one leaves the map
			// even if unbinding throws.
			MulticastListener ml = listeners.remove(socketAddress);
			if (ml!=null)
				ml.listener.unbind();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.copyValueOf(78 + 59, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress) {
		// Returns 0 for an address that is not bound.
		long received = 0;
		MulticastListener ml = listeners.get(socketAddress);
		if (ml!=null)
			received = ml.listener.getReceivedPacketCount();
		return received;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress) {
		long sent = 0;
		MulticastListener ml = listeners.get(socketAddress);
		if (ml!=null)
			sent = ml.listener.getSentPacketCount();
		return sent;
	}
	
	/**
	 * Pairs the key address with its listener thread.
	 */
	class MulticastListener {
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
		
	}

}
