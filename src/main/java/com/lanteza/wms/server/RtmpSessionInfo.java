/*
 * Every accessor is synchronized on the instance, so each single read or write is consistent
 * across threads. A sequence of several calls, however, is not atomic. Header reading runs as a
 * cycle: setHeaderLength marks the header as read, getReqSize adds the content length to give the
 * whole request size, and resetHeader clears both for the next request. Events are queued first
 * in, first out and drained with getFirstMessageQueue. Leftover byte ranges wait in a list,
 * interleaved RTP handlers are found by channel id, and one pending request is handed over by
 * getAndClearPendingRequest.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * State of one connection (socket session): its protocol, the HTTP header being read, queued handler events,
 * RTSP and HTTP streaming bookkeeping
 */
public class RtmpSessionInfo
{
	/**
	 * Set only by the constructor. No setter exists.
	 */
	private boolean ssl = false;
	private int headerLength = 0;
	/**
	 * Becomes true only through setHeaderLength and false only through resetHeader.
	 */
	private boolean gotHeader = false;
	/**
	 * Nothing stops this count from going below 0, so each incInHandler needs exactly one
	 * decInHandler.
	 */
	private int inHandler = 0;
	/**
	 * Used as a FIFO queue: add appends at the tail and poll takes from the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private boolean open = false;
	private boolean closed = false;
	private boolean didNotifySessionOpen = false;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private String rtspSessionId = null;
	private RtmpRequestMessage pendingRequest = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private boolean closeOnIdle = false;
	private int protocol = 0;
	private String protocolStr = null;
	private int clientId = -1;
	private String ipAddress = null;
	private String accept = null;
	private int contentLength = 0;
	private String contentType = null;
	private String method = null;
	private String path = null;
	private String userAgent = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Starts at 30000. This class only stores and returns the value.
	 */
	private int rtspRequestTimeout = 30000;
	private String rtspTunnelingSessionId = null;
	/**
	 * Both values stay at -1 until their setters are called.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private IVHost vHost = null;
	private HostPort hostPort = null;
	private Server server = null;

	public RtmpSessionInfo(boolean ssl, String vhostName)
	{
		this.ssl = ssl;
	}

	public boolean isSSL()
	{
		return this.ssl;
	}

	public synchronized int getHeaderLength()
	{
		return this.headerLength;
	}

	public synchronized void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Setting a length also marks the header as read, so gotHeader is true even after
		// setHeaderLength(0).
		this.gotHeader = true;
	}

	public synchronized boolean gotHeader()
	{
		return this.gotHeader;
	}

	/*
	 * Makes the next bytes be read as a new HTTP header
	 */
	public synchronized void resetHeader()
	{
		this.gotHeader = false;
		this.headerLength = 0;
		// The content length is cleared as well, so getReqSize drops to 0 until the next header
		// sets both values again.
		this.contentLength = 0;
	}

	public synchronized int getReqSize()
	{
		// A 120-byte header with a content length of 300 gives 420. Both fields are read under one
		// lock, so the sum is always taken from a single consistent state.
		return this.headerLength + this.contentLength;
	}

	public synchronized int getInHandler()
	{
		return this.inHandler;
	}

	public synchronized void incInHandler()
	{
		this.inHandler++;
	}

	public synchronized void decInHandler()
	{
		this.inHandler--;
	}

	public synchronized void addMessageQueue(Object message)
	{
		this.messageQueue.add(message);
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		// Checking for empty and then polling are two separate calls, and another thread can take
		// the message in between. The result of getFirstMessageQueue must therefore be checked for
		// null.
		return this.messageQueue.isEmpty();
	}

	public synchronized Object getFirstMessageQueue()
	{
		// poll returns null when the queue is empty instead of throwing.
		return this.messageQueue.poll();
	}

	public synchronized boolean isOpen()
	{
		return this.open;
	}

	public synchronized void setOpen(boolean open)
	{
		this.open = open;
	}

	public synchronized boolean isClosed()
	{
		return this.closed;
	}

	public synchronized void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public synchronized boolean isDidNotifySessionOpen()
	{
		return this.didNotifySessionOpen;
	}

	public synchronized void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		this.leftovers.add(leftover);
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// This returns the live list, not a copy. Changes the caller makes affect this object, and
		// they happen outside this object's lock.
		return this.leftovers;
	}

	public synchronized boolean isLeftover()
	{
		return !this.leftovers.isEmpty();
	}

	public synchronized void clearLeftover()
	{
		this.leftovers.clear();
	}

	public synchronized void addRTPInterleaveHandler(int channelId, IRTPMessageHandler handler)
	{
		// Keys compare by int value, so a lookup with the same channel id finds the handler.
		// Adding a second handler on a channel replaces the first, and an unknown channel returns
		// null.
		this.rtpInterleaveHandlers.put(new Integer(channelId), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channelId)
	{
		return this.rtpInterleaveHandlers.get(new Integer(channelId));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		this.rtpInterleaveHandlers.clear();
	}

	public synchronized String getRTSPSessionId()
	{
		return this.rtspSessionId;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return this.pendingRequest != null;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// The read and the clear happen under one lock, so only one caller receives a given
		// pending request. Later callers get null.
		RtmpRequestMessage request = this.pendingRequest;
		this.pendingRequest = null;
		return request;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		this.httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// A copy is returned so the caller can iterate while other threads add sessions. Adding
		// the same session twice keeps a single entry.
		return new HashSet<IHTTPStreamerSession>(this.httpSessions);
	}

	public synchronized boolean isCloseOnIdle()
	{
		return this.closeOnIdle;
	}

	public synchronized void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public synchronized int getProtocol()
	{
		return this.protocol;
	}

	public synchronized void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public synchronized String getProtocolStr()
	{
		return this.protocolStr;
	}

	public synchronized void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public synchronized int getClientId()
	{
		return this.clientId;
	}

	public synchronized void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public synchronized String getIpAddress()
	{
		return this.ipAddress;
	}

	public synchronized void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public synchronized String getAccept()
	{
		return this.accept;
	}

	public synchronized void setAccept(String accept)
	{
		this.accept = accept;
	}

	public synchronized int getContentLength()
	{
		return this.contentLength;
	}

	public synchronized void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public synchronized String getContentType()
	{
		return this.contentType;
	}

	public synchronized void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public synchronized String getMethod()
	{
		return this.method;
	}

	public synchronized void setMethod(String method)
	{
		this.method = method;
	}

	public synchronized String getPath()
	{
		return this.path;
	}

	public synchronized void setPath(String path)
	{
		this.path = path;
	}

	public synchronized String getUserAgent()
	{
		return this.userAgent;
	}

	public synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public synchronized IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return this.httpStreamerAdapter;
	}

	public synchronized void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized int getRTSPRequestTimeout()
	{
		return this.rtspRequestTimeout;
	}

	public synchronized void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized String getRTSPTunnelingSessionId()
	{
		return this.rtspTunnelingSessionId;
	}

	public synchronized void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public synchronized long getLastBytesToWriteBytes()
	{
		return this.lastBytesToWriteBytes;
	}

	public synchronized void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public synchronized long getLastBytesToWriteTimecode()
	{
		return this.lastBytesToWriteTimecode;
	}

	public synchronized void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public synchronized IVHost getVHost()
	{
		return this.vHost;
	}

	public synchronized void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public synchronized HostPort getHostPort()
	{
		return this.hostPort;
	}

	public synchronized void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public synchronized Server getServer()
	{
		return this.server;
	}

	public synchronized void setServer(Server server)
	{
		this.server = server;
	}
}
