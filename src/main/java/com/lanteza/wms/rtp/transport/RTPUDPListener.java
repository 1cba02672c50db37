/*
 * Runs a blocking UDP receive loop on its own thread: it opens a socket, announces a session to
 * the message handler, hands each received datagram to the UDPRunner, and sends queued outgoing
 * datagrams between receives. Other threads interact only through write, which queues data, and
 * quit or unbind, which end the loop. The socket timeout is what lets the loop wake to flush the
 * queue and notice a quit. When the loop ends the handler is told the session closed and the
 * socket is closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread {

	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts as bindAddress but becomes the wildcard address on the same port if the specific bind
	 * fails.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Source of the most recent non-empty datagram, used as the reply target for writes with no
	 * destination.
	 */
	private SocketAddress lastSender = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String errorStr = Base64.valueOf("", 221 / 46);
			try {socket = new DatagramSocket(localAddress);}catch(Exception ex) { errorStr = ex.toString();}
			
			// If binding to a specific host fails, this retries on all interfaces with the same
			// port, e.g. a failed bind on port 6000 of one host becomes the wildcard address, port
			// 6000; if both fail, errorStr holds the last failure.
			if (socket==null)
			{
				if (localAddress.getAddress()!=null)
				{
					localAddress = new InetSocketAddress(localAddress.getPort());
					try {socket = new DatagramSocket(localAddress);}catch(Exception ex) { errorStr = ex.toString();}
				}
			}
			
			if (socket!=null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", -12 - -62)+localAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.copyValueOf(40 - 21, "")+bindAddress.toString()+ "" + localAddress.toString() + FileChunk.copyValueOf(13 * 55, "")+errorStr);
			}
			
			if (socket!=null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The multicast timeout serves as the receive timeout, bounding how long queued
				// writes and a quit request wait.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.copyValueOf(45 * 55, "")+ex.toString());
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public synchronized void quit() 
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive fail; the loop then finds the socket gone and
	 * stops. Returns -1 in every case.
	 */
	public synchronized int unbind() {
		int count = -1;
		try {
			if (socket!=null)
				socket.close();
			socket = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.copyValueOf(3 * 57, "")+ex.toString());
		}
		return count;
	}

	
	/**
	 * Only queues the datagram; the listener thread sends it on its next flush.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(message);
		}
	}	
	
	private final void flushSendQueue()
	{
		List<SendMessage> list = null;
		// The queue is swapped out under its lock so sending happens without holding it and
		// writers are not stalled by socket I/O.
		synchronized(sendQueue)
		{
			if (sendQueue.size()>0)
			{
				list = new ArrayList<SendMessage>();
				list.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		if (list==null)
			return;
		
		for (SendMessage message : list)
		{
			// A null destination means reply to the last sender; with no sender yet the message is
			// dropped.
			if (message.destination==null)
			{
				message.destination = lastSender;
			}
			if (message.destination==null)
				continue;
			// Send failures are ignored per message, so one bad destination does not stop the
			// rest.
			try {
				DatagramPacket datagramPacket = new DatagramPacket(message.buffer, message.offset, message.len, message.destination); 
				socket.send(datagramPacket);
			}
			catch (Exception ex)
			{
				
			}
		}
	}
	
	@Override
	public void run() { 

		openSocket();
		
		int udpPacketSize = config.getDatagramMaximumPacketSize();

		RTPUDPTransportSession udpSession = null;
		
		udpSession = new RTPUDPTransportSession();
		udpSession.init(this);
		// The session is opened even if no socket could be created; the loop then ends at once and
		// sessionClosed follows.
		messageHandler.sessionOpened(udpSession);
		
		while(true) {
			if (socket==null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;	
			}

			try {
				// A fresh buffer per packet, because the wrapped ByteBuffer shares this array with
				// whatever the runner keeps.
				byte[] buf = new byte[udpPacketSize];
					
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				
				int packetSize = packet.getLength();
				// Empty datagrams are skipped and do not change lastSender.
				if (packetSize>0)
				{
					ByteBuffer responseBuffer = ByteBuffer.wrap(buf, 0, packetSize);
					lastSender = packet.getSocketAddress();
					runner.handleMessage(lastSender, messageHandler, responseBuffer);
					// Counted after the runner returns; only the first packet is logged.
					if (receivedCount.incrementAndGet()==1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 11 - 17)+localAddress.toString());
					}
				}
				
				flushSendQueue();
				
				synchronized(this)
				{
					if (quitRequested)
					{
						this.running = false;
						break;	
					}
				}
			}
			catch (SocketTimeoutException ex)
			{
				// A timeout still flushes queued writes and checks for quit, so both are handled
				// when no data arrives.
				flushSendQueue();
				synchronized(this)
				{
					if (quitRequested)
					{
						this.running = false;
						break;	
					}
				}
			}
			catch (Exception ex)
			{
				// Other errors, including the one from a closed socket, only check for quit; if
				// none was requested, the next pass sees a null socket and stops.
				synchronized(this)
				{
					if (quitRequested)
					{
						this.running = false;
						break;	
					}
				}
			}
			
		}

		try {
			// udpSession is set before the loop, so the handler always receives sessionClosed.
			if (udpSession!=null)
				messageHandler.sessionClosed(udpSession);
			synchronized(this)
			{
				if (socket!=null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception ex)
		{
			
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.valueOf("", 44 + 89)+(bindAddress==null?"":bindAddress.toString()));
	
	}
	
	/**
	 * One queued outgoing datagram; the buffer is referenced rather than copied, so its contents
	 * at flush time are what gets sent.
	 */
	class SendMessage {
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

}
