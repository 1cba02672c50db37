/*
 * Connects the sessions of one host port to the protocol request code. sessionCreated attaches a
 * session info holding the vhost, host port and server, and registers the session with the vhost.
 * Messages and idle ticks then go through handleEvent, which lets one thread at a time run a
 * session's events and queues the rest in the session info. service picks the request adapter by
 * the session's protocol number, writes the response, tells the vhost once that the session
 * opened, and closes the session when the response asks for it.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/*
 * Handler of the sessions of one host port: keeps the session info, queues each session's events so that one
 * runs at a time, and hands the requests to the request code of their protocol (RTMP/RTMPT, HTTP, HTTP
 * streaming, RTSP); writes the responses back
 */
public class ServerHandler extends IoHandlerAdapter
{
	// the attribute name the request code reads the session info under
	public static final String SESSIONINFO = "";

	private VHost vhost = null;
	private HostPort hostPort = null;
	private Server server = null;
	/**
	 * counts messages and content bytes in (messageReceived) and out (service) over all sessions
	 * of this handler
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public ServerHandler(Server server, VHost vhost, HostPort hostPort)
	{
		this.server = server;
		this.vhost = vhost;
		this.hostPort = hostPort;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	/**
	 * returns null when no session info was set, which is why sessionClosed, exceptionCaught and
	 * handleEvent check for it
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(SESSIONINFO);
	}

	public void sessionCreated(IoSession session)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, this.vhost.getName());
		sessionInfo.setVHost(this.vhost);
		sessionInfo.setHostPort(this.hostPort);
		sessionInfo.setServer(this.server);
		// every other handler method finds the info through this attribute, so it has to be set
		// here before any other event arrives
		session.setAttribute(SESSIONINFO, sessionInfo);
		this.vhost.addSession(session);
	}

	public void sessionOpened(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		SocketAddress remote = session.getRemoteAddress();
		// other address kinds leave the ip address unset
		if (remote instanceof InetSocketAddress)
			sessionInfo.setIpAddress(((InetSocketAddress)remote).getAddress().getHostAddress());
		sessionInfo.setOpen(true);
	}

	public void sessionClosed(IoSession session)
	{
		// removed from the vhost first, so the session leaves the vhost even when no info is
		// attached
		this.vhost.removeSession(session);

		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo == null)
			return;
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);

		// an RTMP client lives as long as its socket; an RTMPT client outlives each HTTP connection
		int clientId = sessionInfo.getClientId();
		// a client id of 0 or less is skipped, and sessions on protocol 3 keep their client here
		if (sessionInfo.getProtocol() == 1 && clientId > 0)
			this.vhost.removeClient(clientId);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// other message types are passed on uncounted
		if (message instanceof RtmpRequestMessage)
			this.ioPerformanceCounter.incrementMessagesIn(((RtmpRequestMessage)message).getContentLength());
		handleEvent(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// null stands for the idle event in handleEvent, so idle ticks share the session's queue
		// with the requests
		handleEvent(session, null);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).debug("ServerHandler.exceptionCaught: " + cause.toString());
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo != null)
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
		}
		// the session is closed on any exception, and MINA then calls sessionClosed, which removes
		// it from the vhost
		session.close();
	}

	/*
	 * Runs the event (a request, or null for idle) unless another thread runs one of this session: then it is queued for that thread
	 */
	private final void handleEvent(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo == null)
			return;

		// the in-handler count and the queue are only touched under the info's lock, so the check
		// and the enqueue or increment act as one step
		synchronized(sessionInfo)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		// the thread keeps running queued events until the queue is empty; if two requests arrive
		// while the first runs, this thread runs all three and the other two threads return at
		// once
		while(true)
		{
			try
			{
				if (message == null)
					processIdle(session, sessionInfo);
				else
					processMessage(session, sessionInfo, (RtmpRequestMessage)message);
			}
			catch(Exception e)
			{
				// the exception is logged and the loop goes on, so one failing request neither
				// stops the queue nor leaves the count raised
				WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.handleEvent: " + e.toString());
			}

			synchronized(sessionInfo)
			{
				// the emptiness check and the decrement share the lock with the enqueue above, so
				// no event can be queued after the last check without a thread left to run it
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				message = sessionInfo.getFirstMessageQueue();
			}
		}
	}

	private final void processMessage(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		// the request gets the vhost, host port and session info before any adapter sees it
		request.setVHost(this.vhost);
		request.setVHostName(this.vhost.getName());
		request.setHostPort(this.hostPort);
		request.setSessionInfo(sessionInfo);
		service(session, sessionInfo, request);
	}

	private final void processIdle(IoSession session, RtmpSessionInfo sessionInfo)
	{
		int protocol = sessionInfo.getProtocol();
		// protocols 32, 33 and 0 get no idle request; the session is closed only when no bytes
		// wait to be written, so a reply still going out is not cut off
		if (protocol == 32 || protocol == 33 || protocol == 0)
		{
			// a plain HTTP connection that stayed quiet for the keep-alive time
			if (session.getScheduledWriteBytes() == 0)
				session.close();
			return;
		}

		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, this.vhost.getName(), protocol, sessionInfo.isSSL());
		request.setType(RtmpRequestMessage.REQTYPE_IDLE);
		// the idle request carries the milliseconds since the last read
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		request.setVHost(this.vhost);
		request.setHostPort(this.hostPort);
		service(session, sessionInfo, request);
	}

	private final void service(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(this.vhost.getName());
		int protocol = sessionInfo.getProtocol();

		// the default case, which includes protocol 0, closes the session after this response
		switch(protocol)
		{
		case 1:
		case 3:
			RTMPRequestAdapter.service(session, request, response);
			break;
		case 32:
		case 33:
			HTTPRequestAdapter.service(request, response);
			break;
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(session, request, response);
			break;
		case 37:
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			// with no streamer adapter set, nothing serves the request
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.service(session, request, response);
			break;
		default:
			response.setDidClose(true);
			break;
		}

		// read again after the adapter ran, so the steps below follow the protocol as it is now
		protocol = sessionInfo.getProtocol();
		int clientId = sessionInfo.getClientId();
		// only protocols 1 and 3 with a positive client id look up a client, and the vhost may not
		// hold one yet, leaving client null
		Client client = (protocol == 1 || protocol == 3) && clientId > 0 ? (Client)this.vhost.getClient(clientId) : null;
		if (client != null)
			response.addResponseListener(client.getWriteListener());

		// RTMP answers with bytes alone; an HTTP reply may be a status alone (a 404 has no body)
		boolean hasResponse = protocol == 1 ? response.getContentLength() > 0 : response.isResponseValid();
		if (hasResponse)
		{
			this.ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
			// the response listeners (write trackers) see the writes of this response between start and stop
			response.notifyResponseStart();
			// protocol 1 writes the raw body bytes; the others write the whole response object
			if (protocol == 1)
				session.write(response.getBody());
			else
				session.write(response);
			response.notifyResponseStop();
		}

		// an RTMP/RTMPT session idles through its client: wait until the client is there
		if (!sessionInfo.isDidNotifySessionOpen() && protocol != 0 && (client != null || (protocol != 1 && protocol != 3)))
		{
			// the client's write listener is added together with the one open notice, so it is
			// added once per session
			if (client != null)
				session.addWriteListener(client.getWriteListener());
			this.vhost.notifySessionOpen(session, protocol, client);
			sessionInfo.setDidNotifySessionOpen(true);
		}

		// the adapter or the default case asks for the close through the response
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			session.close();
		}
	}
}
