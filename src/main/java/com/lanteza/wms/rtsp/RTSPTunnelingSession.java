/*
 * Joins one response connection and any number of request connections into a single RTSP tunnel.
 * The request connections deliver base64-encoded RTSP requests, which handleMessage buffers,
 * decodes and passes to RTSPRequestAdapter against the response connection. One lock object guards
 * all mutable state: the response connection, the per-connection map with its pending bytes, the
 * RTSP session id and the close time. A request connection is registered on its first message, but
 * its data is processed only after setResponseSession has supplied a response connection.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
    /**
     * Per-connection state for a request connection. pendingData holds base64 text not yet
     * decoded, either a tail shorter than four characters or an incomplete request, and it is
     * placed in front of the next body from the same connection.
     */
    class RequestSession
    {
        IoSession ioSession = null;
        byte[] pendingData = null;

        public RequestSession(IoSession ioSession)
        {
            this.ioSession = ioSession;
        }
    }

    /**
     * Guards every field below. getLock exposes it so outside code can hold the same monitor.
     */
    private Object lock = new Object();
    private RTPContext rtpContext = null;

    private String rtspTunnelingSessionId = null;
    private String rtspSessionId = null;


    private IoSession responseSession = null;
    private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();    

	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then holds the wall-clock
	 * milliseconds of that moment.
	 */
	private long closeTime = -1;

	/**
	 * Follows the connection's session info to its tunneling id, then to the tunnel registered in
	 * the vhost's RTP context, and reads that tunnel's response connection under its lock. Returns
	 * null if any step finds nothing.
	 */
	static public IoSession getResponseSession(IVHost vhost, IoSession ioSession)
	{
		IoSession ioSessionResponse = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.valueOf("",0x3f));
		if (sessionInfo != null)
		{
			String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession httpTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (httpTunnelingSession != null)
				{
					synchronized(httpTunnelingSession.lock)
		    		{
						ioSessionResponse = httpTunnelingSession.getResponseSession();
		    		} 
				}
			}		
		}
		return ioSessionResponse;
	}
	
	/**
	 * Builds the tunnel key from the peer's IP address text followed by one header value from the
	 * request body. Returns null when the body has no header block or lacks that header.
	 */
	static public String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage rtmpRequest)
    {
    	String rtspTunnelingSessionId = Base64.valueOf("",8); 
		SocketAddress peerSocketAddress = ioSession.getRemoteAddress();
    	if (peerSocketAddress instanceof InetSocketAddress)
    	{
    		rtspTunnelingSessionId = ((InetSocketAddress)peerSocketAddress).getAddress().toString().replace("","");
    	}
    	
		String rtspSessionId = null;
		byte headerBytes[] = rtmpRequest.getBody().array();
		if (headerBytes != null)
		{
	    	int[] headerStartEndPos = RTSPRequestMessage.quickParseHeader(headerBytes,0,headerBytes.length);
	    	if (headerStartEndPos != null && headerStartEndPos[0] > 0)
	    	{
	    		Map<String,String> headers = RTSPRequestMessage.fullParseHeader(headerBytes, 0, headerStartEndPos[0]);
	    		if (headers != null)
				{
					String sessionIdEntry = headers.get(FileChunk.copyValueOf(2457,""));
					if (sessionIdEntry != null)
						rtspSessionId = sessionIdEntry;
				}
	    	}
		}
		
    	if (rtspSessionId == null)
    		return null;
    	
    	rtspTunnelingSessionId += "" + rtspSessionId;		
		
		return rtspTunnelingSessionId;
    }
	
	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
    {
		this.rtpContext = rtpContext;
    	this.rtspTunnelingSessionId = rtspTunnelingSessionId;
    }
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
    	synchronized(lock)
		{
    		return responseSession;
		}
	}
	
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(3355,"") + rtspTunnelingSessionId + "");
    	synchronized(lock)
		{
    		this.responseSession = responseSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
    	synchronized(lock)
		{
    		return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
    	synchronized(lock)
		{
    		return rtspTunnelingSessionId;
		}
	}
	
    public void handleMessage(IoSession postRequestSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean isTunnelPost)
    {
    	synchronized(lock)
		{    		
	    	RequestSession requestSession = requestSessions.get(postRequestSession);
	    	
			// A connection is registered on its first message even if no response connection
			// exists yet.
			if (requestSession == null)
	    	{
				requestSession = new RequestSession(postRequestSession);
	    		requestSessions.put(postRequestSession, requestSession);
	    		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("",4) + rtspTunnelingSessionId + "");
	    	}
	    	
	    	// Without a response connection this body is discarded, not buffered.
	    	if (responseSession == null)
	    	{
	    		return;
	    	}
	    	    	
	    	byte postBytes[] = request.getBody().array();
	    	int postOffset = 0;
	    	int postContentLength = request.getContentLength();
	    	// A tunnel POST carries its own header block, and the base64 payload starts after it,
	    	// so the offset moves there and the length shrinks by the same amount.
	    	if (isTunnelPost)
	    	{
		    	int[] bodyStartEndPos = RTSPRequestMessage.quickParseHeader(postBytes,0,postBytes.length);
		    	if (bodyStartEndPos != null)
		    	{
		    		postOffset = bodyStartEndPos[0];
		    		postContentLength -= postOffset;
		    	}
	    	}

	    	// A negative length or an offset outside the buffer drops the body, and a length past
	    	// the end of the buffer is clamped to the bytes present.
	    	if (postContentLength < 0)
	    		return;
	    	
	    	if (postOffset < 0 || postOffset > postBytes.length)
	    		return;
	    	
	    	if (postContentLength > postBytes.length - postOffset)
	    		postContentLength = postBytes.length - postOffset;
	    	
	    	// Earlier leftover text is placed in front of the new payload, and the merged array
	    	// becomes the working buffer from offset 0.
	    	if (requestSession.pendingData != null)
	    	{
	    		int tmpLength = requestSession.pendingData.length + postContentLength;
	    		byte[] tmpBytes = new byte[tmpLength];
	    		int pos = 0; 
	    		System.arraycopy(requestSession.pendingData, 0, tmpBytes, 0, requestSession.pendingData.length);
	    		pos += requestSession.pendingData.length;
	    		System.arraycopy(postBytes, postOffset, tmpBytes, pos, postContentLength);
	    		pos += postContentLength;
	    		postBytes = tmpBytes;
	    		postOffset = 0;
	    		postContentLength = tmpLength;
	    		requestSession.pendingData = null;
	    	}
	    	
	    	if (postContentLength <= 0)
	    		return;
	    	
			// Only whole four-character base64 groups are decoded. For example, 10 characters are
			// decoded as 8, and the last 2 stay in the buffer for later.
			int b64Length = postContentLength;
			// align to 4 bytes
			b64Length -= b64Length % 4;

			// Fewer than four characters cannot be decoded, so all of them wait for the next body.
			if (b64Length <= 0)
			{
				requestSession.pendingData = new byte[postContentLength];
				System.arraycopy(postBytes, postOffset, requestSession.pendingData, 0, requestSession.pendingData.length);
				return;
			}
			
			byte[] requestBytes = null;
			try
			{
				// On failure the exception is logged and the body is not kept, because pendingData
				// was already cleared above.
				requestBytes = Base64.decode(new String(postBytes, postOffset, b64Length));
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("",66) + rtspTunnelingSessionId + FileChunk.copyValueOf(1325,"") + e.toString());
			}
			
			if (requestBytes == null)
				return;
						
			int requestLength = requestBytes.length;
	    	boolean fullHeaderRead = false;
	    	// Index 0 plus index 1 gives the full length of the first request, header block plus
	    	// body. A complete request trims requestLength to that length.
	    	int[] headerStartEndPos = RTSPRequestMessage.quickParseHeader(requestBytes,0,requestLength);
	    	if (headerStartEndPos != null && requestLength >= headerStartEndPos[0]+headerStartEndPos[1])
	    	{
	    		requestLength = headerStartEndPos[0]+headerStartEndPos[1];
	    		fullHeaderRead = true;	    		
	    	}
	    	
	    	
			// The first request is incomplete, so the whole base64 text, including any merged
			// prefix, is kept and decoding restarts from it next time.
			if (!fullHeaderRead)
			{
				System.out.println(FileChunk.copyValueOf(37,"") + postContentLength);
				requestSession.pendingData = new byte[postContentLength];
		    	System.arraycopy(postBytes, postOffset, requestSession.pendingData, 0, requestSession.pendingData.length);
		    	return;
			}
	    	
			// base64 length of the consumed request; whatever follows is kept for the next POST
	    	int b64RestartPos = (requestLength/3)<<2;
	    	if (requestLength%3 > 0)
	    		b64RestartPos += 4;
	    	
	    	
	    	
	    	// Text after the consumed request is saved rather than decoded now, so one call passes
	    	// at most one request to the adapter.
	    	if (b64RestartPos < postContentLength)
	    	{
	    		requestSession.pendingData = new byte[postContentLength - b64RestartPos];
	    		System.arraycopy(postBytes, postOffset + b64RestartPos, requestSession.pendingData, 0, requestSession.pendingData.length);
	    	}
	    	
    		try
    		{
				IVHost vhost = rtpContext.getVHost();
								
				// The request is built from the response connection's session info and decoded
				// against that connection, not against the request connection it arrived on.
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.valueOf("",6));
    			RtmpRequestMessage createMessage = new RtmpRequestMessage(rtmpSessionInfo,vhost.getName(),34,false);
    			createMessage.setVHost(vhost);
    			createMessage.setBody(ByteBuffer.wrap(requestBytes,0,requestLength));
    			RTSPRequestAdapter.decodeMessage(responseSession, createMessage, response);
    			
    			String rtspSessionIdTmp = rtmpSessionInfo.getRTSPSessionId();
    			// Only the first RTSP session id seen is stored. closeSessionGET uses it to find
    			// the RTP session to shut down.
    			if (rtspSessionId == null && rtspSessionIdTmp != null)
    			{
    				rtspSessionId = rtspSessionIdTmp;
    			}
    			
    		}
    		catch(Exception e)
    		{
	    		WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(91,"") + rtspTunnelingSessionId + Base64.valueOf("",6) + e.toString());
    		}
    			
	    	
		}
    }

    
	
	/**
	 * Idle handling is delegated for the response connection, whichever connection triggered it,
	 * and does nothing while none is set.
	 */
	public void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
    	synchronized(lock)
		{
    		if (responseSession != null)
			{
        		RTSPRequestAdapter.handleIdle(responseSession, request, response);
			}
		}
	}

	
	public long getCloseTime()
	{
    	synchronized(lock)
		{
    		return closeTime;
		}
	}

    
	/**
	 * Acts only when ioSession is the current response connection by identity. The RTP session is
	 * looked up inside the lock but shut down after the lock is released, and only if it is still
	 * connected; any failure is logged.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean found = false;

		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		
    	synchronized(lock)
		{
    		if (responseSession == ioSession)
    		{
    			if (rtspSessionId != null)
    			{
    		        rtpSessions = rtpContext.getSessions();
    		        rtpSession = rtpSessions.getSession(rtspSessionId);
    			}
    			responseSession = null;
    			closeTime = System.currentTimeMillis();
    			found = true;
    		}
    	}

    	
    	try
    	{
	    	if (rtpSessions != null && rtpSession != null)
	    	{
	    		if (rtpSession.isConnected())
	    			rtpContext.shutdownRTPSession(rtpSession);	    		
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("",14) + rtspTunnelingSessionId + Base64.valueOf("",0x48) + e.toString());
    	}
    	
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(931,"") + rtspTunnelingSessionId + FileChunk.copyValueOf(4,"") + found);
	}

	/**
	 * Removing the entry also discards any pending bytes for that connection. The log records
	 * whether it was registered.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession requestSession = null; 
    	synchronized(lock)
		{
    		requestSession = requestSessions.remove(ioSession);
    	}
    	WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(116,"") + rtspTunnelingSessionId + Base64.valueOf("",0x05) + (requestSession != null));
	}

	/**
	 * Copies the request connections under the lock, then closes each one outside it. A failure is
	 * logged and the loop continues with the rest, and the entries stay in the map.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> closeList = new ArrayList<RequestSession>(); 
    	synchronized(lock)
		{
    		closeList.addAll(requestSessions.values());
    	}
		
		for(RequestSession requestSession : closeList)
		{
			try
			{
				requestSession.ioSession.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("",5) + rtspTunnelingSessionId + FileChunk.copyValueOf(0x0a,"") + e.toString());
			}
		}
	}

	
	/**
	 * Drops every reference without closing any connection, and any pending bytes are discarded.
	 */
	public void shutdown()
	{
    	synchronized(lock)
		{    		
			requestSessions.clear();
	    	responseSession = null;
    	}
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(805,"") + rtspTunnelingSessionId + "");
	}
}
