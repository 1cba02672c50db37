/*
 * Adapts MINA I/O events to an IUDPMessageHandler for one bound address. It tracks the current
 * session and every live session under one lock, wraps each opened session in an
 * RTPUDPTransportMinaSession for the handler, forwards received messages with the sender's
 * address, and counts received and sent packets. Once a session closes or unbind is called it
 * stops accepting, and later sessions are handed to the transport manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter {

	public final static String TRANSPORTSESSION = "";
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Incremented only for messages actually passed to a handler.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	/**
	 * Changed only through incSentPacketCount, which callers must invoke.
	 */
	private AtomicLong sentCount = new AtomicLong();
	private InetSocketAddress address = null;
	private Object lock = new Object();
	/**
	 * Captured once at construction; later logger level changes are not seen here.
	 */
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and is only ever set false, so once cleared this handler refuses every new
	 * session.
	 */
	private boolean accepting = true;
	private RTPContext context = null;
	/**
	 * Every created session, including rejected ones, until it is closed.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress address, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		this.address = address;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(-31 - -56, "")+messageHandler);
	}
	
	public InetSocketAddress getAddress()
	{
		return address;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}

	public long incSentPacketCount()
	{
		return sentCount.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		IoSession s = null;
		synchronized(lock)
		{
			s = session;
		}
		return s;
	}
	
	@Override
	public void sessionCreated(IoSession session) {
		boolean killSession = false;
		synchronized(lock)
		{
			// Only while accepting does a new session become the current one; otherwise it is
			// still listed but passed to the transport manager to be killed, outside the lock and
			// only if a context exists.
			if (accepting)
				this.session = session;
			else
				killSession = true; 
			sessions.add(session);
		}
		if (killSession && context!=null)
			context.getUDPTransportManager().killSession(session);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(11 * 41, ""));
	}

	@Override
	public void sessionOpened(IoSession session) {
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(279 / 41, "")+handler);
		if (handler!=null)
		{
			// The wrapper is created only when a handler is attached, and is stored as a session
			// attribute before the handler is told.
			RTPUDPTransportMinaSession udpSession = new RTPUDPTransportMinaSession();
			udpSession.init(session, this);
			session.setAttribute(Base64.valueOf("", 23 * 29), udpSession);
			handler.sessionOpened(udpSession);
		}
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(37 * 3, ""));
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
			// A close stops this handler from accepting any further session.
			accepting = false;
			this.session = null;
			sessions.remove(session);
		}
		if (handler!=null)
		{
			// The handler gets sessionClosed only if a wrapper is found on the session.
			RTPUDPTransportMinaSession udpSession = (RTPUDPTransportMinaSession)session.getAttribute(FileChunk.copyValueOf(780 / 143, ""));
			if (udpSession!=null)
				handler.sessionClosed(udpSession);
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> list = new ArrayList<IoSession>();
		synchronized(lock)
		{
			list.addAll(sessions);
		}
		return list;
	}
		
	/**
	 * Detaches the handler and returns the current session, if any, so the caller can close it;
	 * after this, incoming messages are dropped.
	 */
	public IoSession unbind() {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.copyValueOf(256 / 82, ""));
		IoSession s = null;
		synchronized(lock)
		{
			s = session;
			messageHandler = null;
			accepting = false;
			this.session = null;
		}
		return s;
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		if (handler!=null)
		{
			SocketAddress addr = null;
			// Only datagram sessions yield a remote address; any other session passes null to the
			// handler.
			if (session instanceof DatagramSessionImpl)
				addr = ((DatagramSessionImpl)session).getRemoteAddress();

			handler.handleMessage(addr, message);
			// The count rises after the handler returns, so a throwing handler leaves it
			// unchanged; the first message, count 1, is logged once with local and remote
			// addresses.
			if (receivedCount.incrementAndGet()==1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(-15 + 21, "")+address+Base64.valueOf("", -10 - -63)+(addr==null?Base64.valueOf("", 27 * 29):addr.toString()));
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		// Errors are only logged, and only when debug was enabled at construction; nothing here
		// closes the session.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.copyValueOf(63 - 40, "")+cause.toString()+Base64.valueOf("", 489 / 128)+(cause.getCause()!=null?cause.getCause().toString():Base64.valueOf("", 27 - 37)));
	}

}
