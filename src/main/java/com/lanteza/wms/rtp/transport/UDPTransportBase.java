/*
 * Holds settings shared by the UDP transports (RTP context, time-to-live, multicast interface and
 * a logging prefix) and routes address reservation and locking through the RTP context. Without a
 * context, reserving and releasing report success and the socket lock is null, while getExecutor
 * needs a context. copyContext lets one transport take another's settings.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

public class UDPTransportBase {

	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress=null; 
	
	protected String loggingContextStr = "";
	
	public void copyContext(IUDPTransport sourceUDPTransport)
	{
		// The source must be a UDPTransportBase or the cast throws ClassCastException. The context
		// and interface address are shared as references.
		rtpContext = ((UDPTransportBase)sourceUDPTransport).rtpContext;
		timeToLive= ((UDPTransportBase)sourceUDPTransport).timeToLive;
		multicastInterfaceAddress= ((UDPTransportBase)sourceUDPTransport).multicastInterfaceAddress;
		loggingContextStr= ((UDPTransportBase)sourceUDPTransport).loggingContextStr;
	}
	
	public RTPContext getRTPContext() {
		return rtpContext;
	}

	public void setRTPContext(RTPContext vhost) {
		this.rtpContext = vhost;
	}
	
	public void setTimeToLive(int ttl)
	{
		timeToLive=ttl;
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}
	
	protected Executor getExecutor()
	{
		// Goes through the context's virtual host to its transport thread pool, so rtpContext must
		// be set before any bind.
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}
	
	protected Object getSocketLock() 
	{
		Object sktLock = null;
		if (rtpContext != null) sktLock = rtpContext.getLock();
		return sktLock;
	}
	
	protected boolean acquireSocketAddress(SocketAddress socketAddr)
	{
		boolean result = true;
		// With no context every address counts as reserved, so callers carry on binding.
		if (rtpContext != null) result = rtpContext.acquireSocketAddress(socketAddr);
		return result;
	}
	
	protected boolean releaseSocketAddress(SocketAddress socketAddr)
	{
		boolean result = true;
		if (rtpContext != null) result = rtpContext.releaseSocketAddress(socketAddr);
		return result;
	}
	
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}
	
	public String getLoggingContextStr() {
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr) {
		this.loggingContextStr = loggingContextStr;
	}
	
	public InetAddress getMulticastInterfaceAddress() {
		return multicastInterfaceAddress;
	}	
	
	/**
	 * These base versions return 0; RTPUDPTransportMina overrides both with the counts from the
	 * handler stored for each address.
	 */
	public long getReceivedPacketCount(InetSocketAddress sourceAddress) {
		return 0;
	}
	
	public long getSentPacketCount(InetSocketAddress sourceAddress) {
		return 0;
	}
}
