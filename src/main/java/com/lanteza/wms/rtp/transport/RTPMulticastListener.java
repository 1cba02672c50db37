/*
 * Call bind first, then start the thread. run opens a session for the handler, receives datagrams
 * into new buffers and passes each to the handler through the runner, and on exit unbinds and
 * closes the session. The loop stops when unbind closes the socket or on any error other than a
 * timeout; write can be called from other threads and sends through the same socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * A multicast socket with its receive thread. Direction 1 listens on a group (joined when the address
 * is a multicast one); otherwise the socket sends to the group and receives what comes back.
 */
public class RTPMulticastListener extends Thread
{
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private InetAddress groupAddress = null;
	private InetSocketAddress destination = null;
	private String loggingContextStr = "";
	/**
	 * Guarded by this object's lock; once true it never goes back, which makes unbind run only
	 * once.
	 */
	private boolean quitRequested = false;
	/**
	 * Atomic because the receive thread and writing threads update the counts while others read
	 * them.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();

	public void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int direction) throws Exception
	{
		this.config = config;
		this.messageHandler = messageHandler;
		this.runner.setExecutor(executor);

		InetAddress inetAddress = address == null ? null : InetAddress.getByName(address);
		if (direction == 1)
		{
			// Binding to the address itself happens only when the config asks for it; otherwise
			// the socket takes the whole port, and a non multicast address is not joined but still
			// receives on that port.
			if (inetAddress != null && config.isMulticastBindToAddress())
				socket = new MulticastSocket(new InetSocketAddress(inetAddress, port));
			else
				socket = new MulticastSocket(port);
			if (inetAddress != null && inetAddress.isMulticastAddress())
				groupAddress = inetAddress;
		}
		else
		{
			// A sending socket gets a free local port, and the given address becomes the default
			// target for write.
			socket = new MulticastSocket();
			if (inetAddress != null)
				destination = new InetSocketAddress(inetAddress, port);
		}

		socket.setReceiveBufferSize(config.getReceiveBufferSize());
		socket.setSendBufferSize(config.getSendBufferSize());
		socket.setTrafficClass(config.getTrafficClass());
		// The timeout wakes receive up so run can check the quit flag.
		socket.setSoTimeout(config.getMulticastTimeout());
		// The interface is set before joinGroup so the join uses it.
		if (config.getMulticastInterfaceAddress() != null)
			socket.setInterface(InetAddress.getByName(config.getMulticastInterfaceAddress()));
		if (groupAddress != null)
			socket.joinGroup(groupAddress);

		setName("RTPMulticastListener-" + address + ":" + port);
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info("RTPMulticastListener.bind["+loggingContextStr+"]: "+address+":"+port+" direction:"+direction);
	}

	public void setTimeToLive(int ttl)
	{
		try
		{
			if (socket != null)
				socket.setTimeToLive(ttl);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).warn("RTPMulticastListener.setTimeToLive: "+e.toString());
		}
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		try
		{
			if (socket != null && interfaceAddress != null)
				socket.setInterface(interfaceAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).warn("RTPMulticastListener.setInterfaceAddress: "+e.toString());
		}
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		// With no target given and no destination from bind, as on a listening socket, the write
		// is dropped.
		SocketAddress target = destination == null ? this.destination : destination;
		// A local copy keeps the null check and the send on the same socket.
		MulticastSocket socket = this.socket;
		if (target == null || socket == null)
			return;
		try
		{
			socket.send(new DatagramPacket(buffer, offset, len, target));
			sentCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).debug("RTPMulticastListener.write: "+e.toString());
		}
	}

	/**
	 * Leaves the group and closes the socket, which ends the receive thread.
	 */
	public void unbind()
	{
		synchronized(this)
		{
			if (quitRequested)
				return;
			quitRequested = true;
		}
		// run also calls unbind when it ends, and the flag makes that second call return at once.
		// Closing the socket makes a blocked receive throw, which ends run.
		MulticastSocket socket = this.socket;
		if (socket == null)
			return;
		try
		{
			if (groupAddress != null)
				socket.leaveGroup(groupAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).debug("RTPMulticastListener.unbind: "+e.toString());
		}
		socket.close();
	}

	private synchronized boolean isQuitRequested()
	{
		return quitRequested;
	}

	@Override
	public void run()
	{
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);

		int packetSize = config.getDatagramMaximumPacketSize();
		while (!isQuitRequested())
		{
			try
			{
				// A new array for each datagram, so a buffer handed to the runner is never
				// overwritten by the next receive.
				byte[] buffer = new byte[packetSize];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Empty datagrams are neither counted nor passed on.
				if (packet.getLength() > 0)
				{
					receivedCount.incrementAndGet();
					runner.handleMessage(packet.getSocketAddress(), messageHandler, ByteBuffer.wrap(buffer, 0, packet.getLength()));
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// An error after unbind is the expected end and is not logged.
				if (!isQuitRequested())
					WMSLoggerFactory.getLogger(RTPMulticastListener.class).warn("RTPMulticastListener.run["+loggingContextStr+"]: "+e.toString());
				break;
			}
		}

		// The handler learns of the close only after the socket is closed.
		unbind();
		messageHandler.sessionClosed(session);
	}
}
