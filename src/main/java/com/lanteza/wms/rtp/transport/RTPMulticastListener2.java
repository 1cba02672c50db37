/*
 * The constructor opens the socket on the port and sets it up, and start then runs the receive
 * loop. bind and unbind add and remove groups under this object's lock, while the loop copies the
 * handlers for each datagram, so a group bound later sees only later packets. Every handler gets
 * every datagram, whichever group it was sent to; quit closes the socket to end the loop.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

/**
 * One socket on a port shared by several multicast groups: each bound group is joined and every
 * packet received on the port goes to the handlers of the bound groups.
 */
public class RTPMulticastListener2 extends Thread
{
	private RTPUDPDatagramConfig config = null;
	private int port = 0;
	private MulticastSocket socket = null;
	private UDPRunner runner = new UDPRunner();
	/**
	 * Both maps are keyed by the address text as passed to bind, so two spellings of one address
	 * make two entries.
	 */
	private Map<String, IUDPMessageHandler> handlers = new HashMap<String, IUDPMessageHandler>();
	private Map<String, RTPMulticastListener2Session> sessions = new HashMap<String, RTPMulticastListener2Session>();
	private boolean quitRequested = false;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor) throws Exception
	{
		this.config = config;
		this.port = port;
		this.runner.setExecutor(executor);
		socket = new MulticastSocket(port);
		socket.setReceiveBufferSize(config.getReceiveBufferSize());
		socket.setSendBufferSize(config.getSendBufferSize());
		socket.setTrafficClass(config.getTrafficClass());
		socket.setSoTimeout(config.getMulticastTimeout());
		if (config.getMulticastInterfaceAddress() != null)
			socket.setInterface(InetAddress.getByName(config.getMulticastInterfaceAddress()));
		setName("RTPMulticastListener2-" + port);
	}

	/**
	 * The name is resolved before the lock is taken. An address already bound returns without
	 * replacing its handler or opening a session, and sessionOpened is called outside the lock.
	 */
	public void bind(String address, IUDPMessageHandler handler) throws Exception
	{
		InetAddress inetAddress = InetAddress.getByName(address);
		RTPMulticastListener2Session session = new RTPMulticastListener2Session();
		synchronized(this)
		{
			if (handlers.containsKey(address))
				return;
			if (inetAddress.isMulticastAddress())
				socket.joinGroup(inetAddress);
			handlers.put(address, handler);
			sessions.put(address, session);
		}
		handler.sessionOpened(session);
	}

	/**
	 * Leaves the group of address; returns how many groups stay bound.
	 */
	public int unbind(String address)
	{
		IUDPMessageHandler handler = null;
		RTPMulticastListener2Session session = null;
		int count = 0;
		synchronized(this)
		{
			handler = handlers.remove(address);
			session = sessions.remove(address);
			count = handlers.size();
		}
		if (handler != null)
		{
			try
			{
				InetAddress inetAddress = InetAddress.getByName(address);
				if (inetAddress.isMulticastAddress())
					socket.leaveGroup(inetAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener2.class).warn("RTPMulticastListener2.unbind["+address+":"+port+"]: "+e.toString());
			}
			handler.sessionClosed(session);
		}
		return count;
	}

	public void unbindAll()
	{
		String[] addresses = null;
		synchronized(this)
		{
			// The keys are copied first because unbind removes from the map and takes the lock
			// itself.
			addresses = handlers.keySet().toArray(new String[0]);
		}
		for (String address : addresses)
			unbind(address);
	}

	/**
	 * Ends the receive thread and closes the socket.
	 */
	public void quit()
	{
		// Setting the flag before closing lets the loop end without logging the error that close
		// causes; bound handlers are not closed here.
		synchronized(this)
		{
			quitRequested = true;
		}
		socket.close();
	}

	private synchronized boolean isQuitRequested()
	{
		return quitRequested;
	}

	private synchronized IUDPMessageHandler[] getHandlers()
	{
		// Returns a new array, so bind and unbind can run while a datagram is being passed out.
		return handlers.values().toArray(new IUDPMessageHandler[0]);
	}

	@Override
	public void run()
	{
		int packetSize = config.getDatagramMaximumPacketSize();
		while (!isQuitRequested())
		{
			try
			{
				byte[] buffer = new byte[packetSize];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if (packet.getLength() <= 0)
					continue;
				// Each handler gets its own ByteBuffer over the same array, so the handlers share
				// the bytes but not a position.
				IUDPMessageHandler[] currentHandlers = getHandlers();
				for (IUDPMessageHandler handler : currentHandlers)
					runner.handleMessage(packet.getSocketAddress(), handler, ByteBuffer.wrap(buffer, 0, packet.getLength()));
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				if (!isQuitRequested())
					WMSLoggerFactory.getLogger(RTPMulticastListener2.class).warn("RTPMulticastListener2.run["+port+"]: "+e.toString());
				break;
			}
		}
		// The socket is also closed when an error ends the loop.
		socket.close();
	}

	class RTPMulticastListener2Session implements IUDPTransportSession
	{
		/**
		 * Sends through the shared port socket; with no destination nothing is sent, and sends are
		 * not counted.
		 */
		public void write(byte[] buffer, int offset, int length, SocketAddress destination)
		{
			if (destination == null)
				return;
			try
			{
				socket.send(new DatagramPacket(buffer, offset, length, destination));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMulticastListener2.class).debug("RTPMulticastListener2.write: "+e.toString());
			}
		}
	}
}
