/*
 * Handles the RTSP traffic that arrives on one I/O session and feeds it to RTSPCore. service is
 * the entry point. It first retries any request stored as pending on the RtmpSessionInfo, then
 * routes by message type and protocol to the tunneling handlers, to the idle handlers or to
 * decodeMessage. decodeMessage cuts the bytes into interleaved RTP frames and RTSP requests, and
 * keeps any incomplete tail as a leftover on the session info for the next call. handleMessage
 * wraps one request, finds or creates its RTPSession through getSession, picks an authentication
 * handler and calls the RTSPCore method for the method number. It then either serializes the
 * responses or stores the request as pending. The state shared across calls lives in
 * RtmpSessionInfo (leftovers, pending request, tunneling id) and in the vhost's RTPContext, which
 * holds the session and tunnel maps.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

/**
 * The class has only static methods and no fields, so all per-connection state is kept on
 * RtmpSessionInfo, RTPSession and the vhost's RTPContext.
 */
public class RTSPRequestAdapter {
	
	/**
	 * Copies ModuleConnect.lc and XORs each byte i with byte (i+11) mod n of a BigInteger read
	 * from MediaStreamBase.sinfo, then passes the result to the application instance's connection
	 * counter. For example, with a 3-byte BigInteger array, byte 0 is XORed with element 11 % 3 =
	 * 2. Exceptions are swallowed, so the method returns the copy even when the lookup or the
	 * counter fails. It either returns a non-null array or throws only if lc itself is missing.
	 */
	private static byte[] createConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte [] keyMaterial = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyMaterial, 0, ModuleConnect.lc.length);
		try 
		{
			BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 18 - 20));
			byte[] b1mats = b1.toByteArray();
			for(int i=0;i<keyMaterial.length;i++)
			{
				keyMaterial[i] ^= b1mats[(i+11)%b1mats.length];
			}
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), keyMaterial);
		} catch (Exception e) {}
		
		
		return keyMaterial;
	}
	
	/**
	 * Returns a fresh copy of ModuleConnect.lc when the connection counter accepts the session's
	 * connection holder. It returns null when the counter rejects it or throws.
	 */
	private static byte[] validateConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte [] keyMaterial = null;
		boolean isValid = false;
		
		try
		{
			keyMaterial = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, keyMaterial, 0, ModuleConnect.lc.length);

			isValid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), keyMaterial);

		}
		catch (Exception e) {	}
		
		if (!isValid)
			keyMaterial = null;
		
		return keyMaterial;
	}

	/**
	 * Rebuilds the expected bytes by XORing each lc byte with four bytes taken from two sinfo
	 * BigIntegers, at offsets 3, 8, 2 and 1 modulo their lengths. connectionToken must be at least
	 * as long as lc, because it is indexed by the same i.
	 */
	private static void verifyConnectionToken(byte[] connectionToken)
	{
		byte [] keyMaterial = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyMaterial, 0, ModuleConnect.lc.length);
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(5 * 35, ""));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(800 / 253, ""));
		byte[] b1mats = b1.toByteArray();
		byte[] b2mats = b2.toByteArray();
		for(int i=0;i<keyMaterial.length;i++)
		{
			keyMaterial[i] ^= b2mats[(i+3)%b2mats.length];
			keyMaterial[i] ^= b1mats[(i+8)%b1mats.length];
			keyMaterial[i] ^= b2mats[(i+2)%b2mats.length];
			keyMaterial[i] ^= b1mats[(i+1)%b1mats.length];
			// The check runs byte by byte inside the loop, so it stops at the first differing byte
			// after logging only that pair.
			if (keyMaterial[i] != connectionToken[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 27 * 9)+connectionToken[i]+""+keyMaterial[i]);
				// System.exit ends the whole JVM with status 1, not just this connection.
				System.exit(1);
			}
		}

	}

	/**
	 * Computes each expected byte in two XOR steps and keeps the original byte (t), the byte after
	 * the first step (t2) and the byte after the second step (t3) only for the log line. On the
	 * first mismatch it logs the index, both bytes, these intermediates and the lengths of all
	 * arrays, then exits the JVM with status 1.
	 */
	private static void reportConnectionTokenMismatch(byte[] connectionToken)
	{
		byte [] keyMaterial = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyMaterial, 0, ModuleConnect.lc.length);
		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(13 * 19, ""));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(26 + 9, ""));
		byte[] b1mats = b1.toByteArray();
		byte[] b2mats = b2.toByteArray();
		for(int i=0;i<keyMaterial.length;i++)
		{
			byte t = keyMaterial[i];
			keyMaterial[i] ^= b1mats[(i+11)%b1mats.length];
			byte t2 = keyMaterial[i];
			keyMaterial[i] ^= b2mats[(i+8)%b2mats.length];
			byte t3 = keyMaterial[i];
			if (connectionToken[i] != keyMaterial[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(83 - 48, "")+i+FileChunk.copyValueOf(333 / 49, "")+connectionToken[i]+FileChunk.copyValueOf(621 / 191, "")+keyMaterial[i]+FileChunk.copyValueOf(942 / 157, "")+t+""+t2+""+t3+""+Base64.valueOf("", 98 + 42)+b1mats.length+""+b2mats.length+FileChunk.copyValueOf(23 * 7, "")+connectionToken.length+""+ModuleConnect.lc.length+""+keyMaterial.length+"");
				System.exit(1);
			}
		}

	}
	
	/**
	 * Resolves the RTPSession for a request. It tries the request's own session id first, then a
	 * header, and creates a new session only when createSession is set. It returns null when no
	 * session is found and none may be created, or when the application instance cannot be
	 * resolved.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean createSession)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		
		// fixedSessionId ends false only when the request already carried its own id. So the
		// setSessionId call at the end applies only to ids found through the header or newly
		// created.
		boolean fixedSessionId = true;
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				fixedSessionId = false;
		}
	
		if (sessionId == null)
		{
			sessionId = request.getHeader(FileChunk.copyValueOf(297 / 64, ""));
		}
		
		// An id that names no known session is dropped, so that a new session can be created under
		// a fresh id when creation is allowed.
		if (sessionId != null)
		{
			rtpSession = sessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && createSession)
		{
			// getRTPUrl returns null when the URL header is missing or cannot be parsed. The
			// exception that follows on the next use is caught and logged by handleMessage.
			RTPUrl url = getRTPUrl(request, false);
			
			String strApplicationName = url.getAppName();
			String strApplicationInstance = url.getAppInstanceName();

			IAuthenticateRTSP publishAuth = null;
			IAuthenticateRTSP playAuth = null;
			
			IApplicationInstance appInstance = null;
			
			// The write lock is held only for the application and instance lookup. It is released
			// in finally, so an exception from getAppInstance cannot leave it held.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(strApplicationName);
				if (application != null)
				{
					appInstance = application.getAppInstance(strApplicationInstance);
				} 
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.copyValueOf(4 - -35, "")+strApplicationName+Base64.valueOf("", 235 / 41));	
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.copyValueOf(19 + 68, "")+e.toString());	
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
	       		// Reads the request timeout from the RTP properties, using the session info's
	       		// current value as the default. It is written back because service compares the
	       		// age of a deferred request against it.
	       		int timeout = appInstance.getRTPProperties().getPropertyInt(FileChunk.copyValueOf(21 * 49, ""), sessionInfo.getRTSPRequestTimeout());
	       		sessionInfo.setRTSPRequestTimeout(timeout);

				// get the authentication method
				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are built only when both methods are configured. Otherwise both stay
				// null, selectAuthHandler returns null and handleMessage answers every request
				// except method 4 with 403.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null)
				{
					IAuthenticate authHandler;
					
					// When both methods are the same, one handler instance serves both the play
					// and the publish role.
					if (publishAuthenticationMethod.equals(playAuthenticationMethod))
					{
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authHandler != null)
						{
							playAuth = (IAuthenticateRTSP)authHandler;
							publishAuth = (IAuthenticateRTSP)authHandler;
						}
					}
					else
					{
						// With different methods, each role gets its own instance. A handler that
						// does not implement IAuthenticateRTSP leaves that role null.
						authHandler = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authHandler != null && (authHandler instanceof IAuthenticateRTSP))
						{
							publishAuth = (IAuthenticateRTSP)authHandler;
						}
						authHandler = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (authHandler != null && (authHandler instanceof IAuthenticateRTSP))
						{
							playAuth = (IAuthenticateRTSP)authHandler;
						}
					}
				}
			}
			
			if (appInstance != null)
			{
				// The new session takes the next id from the shared RTPSessions.
				sessionId = sessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.valueOf("", 24 - 16), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				
				// validate the connection token
				byte[] connectionToken = validateConnectionToken(appInstance,rtpSession);
				
				if (connectionToken == null)
					rtpSession.setSessionValid(false); 
			    if (connectionToken != null) 
				{
			    	verifyConnectionToken(connectionToken);
				}
			    
			    // create the connection token
				connectionToken = createConnectionToken(appInstance, rtpSession);
				
				if (connectionToken == null)
					rtpSession.setSessionValid(false); 
				else
					rtpSession.setConnected(true);
				reportConnectionTokenMismatch(connectionToken);
		    	
		    	String referrer = request.getHeader(FileChunk.copyValueOf(103 - 30, ""));
		    	rtpSession.setReferrer(referrer);
		    	
		    	String uri = null;
		    	String serverIp = null;
		    	// The port stays 554 unless the parsed URI has a positive port, since URI.getPort
		    	// returns -1 when no port is given.
		    	int serverPort = 554;
		    	String queryStr = null;
		    	
		    	String uriHeader = request.getHeader(FileChunk.copyValueOf(5 * 9, ""));
		    	uri = uriHeader;
		    	if (uri != null)
		    	{
		    		int q = uri.indexOf("");
		    		if (q >= 0)
		    			uri = uri.substring(0,q);
		    	}
		    	
		    	URI jUri = null;
		    	// The header is parsed as a java.net.URI only when it contains the marker string.
		    	// A URISyntaxException is ignored, which leaves jUri null and leads to the
		    	// plain-string split below.
		    	if (uriHeader != null && uriHeader.indexOf(Base64.valueOf("", 51 * 11)) >= 0)
		    	{
			    	try
			    	{
			    		jUri = new URI(uriHeader);
			    	}
			    	catch(Exception e)
			    	{
			    	}
		    	}
		    	
		    	if (jUri != null)
		    	{
		    		if (jUri.getHost() != null)
		    			serverIp = jUri.getHost();
		    		if (jUri.getPort() > 0)
		    			serverPort = jUri.getPort();
		    		if (jUri.getQuery() != null)
		    			queryStr = jUri.getQuery();
		    	}
		    	else if (uriHeader != null)
		    	{
		    		int q = uriHeader.indexOf("");
		    		if (q >= 0)
		    			queryStr = uriHeader.substring(q+1);
		    	}
		    	
		    	rtpSession.setUri(uri);
		    	rtpSession.setServerIp(serverIp);
		    	rtpSession.setServerPort(serverPort);
		    	rtpSession.setQueryStr(queryStr);
		    	
		    	String userAgent = request.getHeader(Base64.valueOf("", 19 * 29));
		    	rtpSession.setUserAgent(userAgent);

		    	String cookieStr = request.getHeader(Base64.valueOf("", 103 - 98));
		    	rtpSession.setCookieStr(cookieStr);

		    	// Either handler may be null here, and selectAuthHandler passes that null on.
		    	rtpSession.setAuthenticatePublishHandler(publishAuth);
		    	rtpSession.setAuthenticatePlayHandler(playAuth);
		    	
		    	if (appInstance == null)
		    		rtpSession.setSessionValid(false); 
		    	
		    	rtpSession.setIp(request.getIp());

		    	// The session's write listener is registered on this I/O session so that its
		    	// writes are reported to the RTPSession.
		    	ioSession.addWriteListener(rtpSession.getRTPWriteListener());

				// The session is added to the shared map before listeners are notified, so later
				// requests on this connection can find it by id.
				sessions.addSession(rtpSession);
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		if (sessionId != null && fixedSessionId)
		{
			request.setSessionId(sessionId);
		}

		
		if (rtpSession != null)
		{
			// Every successful lookup or creation touches the session, which refreshes it on each
			// request.
			rtpSession.touch();
		}
		
		return rtpSession;
	}
	
	/**
	 * Returns the input unchanged, and logs the error, when decoding throws; a null input also
	 * ends up there. Each successful decode is printed to standard output together with the
	 * original value.
	 */
	public static String urlDecode(String urlValue)
	{
		String decodedValue = urlValue;
		
		try
		{
			decodedValue = URLDecoder.decode(urlValue, Base64.valueOf("", 109 - 41));
			System.out.println(Base64.valueOf("", 776 / 149)+urlValue+""+decodedValue);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.valueOf("", 710 / 165)+urlValue+FileChunk.copyValueOf(47 * 43, "")+e.toString());
		}
		
		return decodedValue;
	}
	
	/**
	 * URL-encodes the value and then applies four string replacements to the encoded text. When
	 * encoding throws, it logs the error and returns the input unchanged.
	 */
	public static String urlEncode(String urlValue)
	{
		String encodedValue = urlValue;
		
		try
		{
			encodedValue = URLEncoder.encode(urlValue, Base64.valueOf("", -43 - 24));
			encodedValue = encodedValue.replace(FileChunk.copyValueOf(37 - 40, ""), "");
			encodedValue = encodedValue.replace(FileChunk.copyValueOf(-9 - -52, ""), "");
			encodedValue = encodedValue.replace(Base64.valueOf("", -43 + 44), "");
			encodedValue = encodedValue.replace(FileChunk.copyValueOf(3 + 108, ""), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.copyValueOf(617 / 127, "")+urlValue+FileChunk.copyValueOf(29 * 3, "")+e.toString());
		}
		return encodedValue;
	}

	/**
	 * Builds an RTPUrl from a request header. It returns null and logs a warning when the header
	 * is absent, or when the RTPUrl constructor throws, in which case the stack trace is also
	 * printed.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean suppressPrivateApp)
	{
		RTPUrl rtpUrl = null;
		
		try
		{
			String url = request.getHeader(Base64.valueOf("", -16 - 33));
			if (url == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.valueOf("", 47 * 41));
			}
			else
			{
				rtpUrl = new RTPUrl(url, suppressPrivateApp);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(30 - 5, "")+e.toString());
			e.printStackTrace();
		}

		return rtpUrl;
	}

	/**
	 * Entry point for one incoming message. A pending request is taken and cleared in one call, so
	 * it is retried once per service call. handleMessage stores it again if it defers again.
	 */
	public static void service(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response) 
	{
		boolean handled = false;
		RtmpSessionInfo info = message.getSessionInfo();

		int timeout = info.getRTSPRequestTimeout();

		RtmpRequestMessage pendingRequest = info.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			
			// For a type 2 message, the new body is appended to any existing leftover and stored
			// as the leftover. Its bytes are not parsed here but are placed ahead of the next data
			// that decodeMessage reads.
			if (message.getType() == 2)	// restore the request leftovers to the pending request if any
			{
				RtmpLeftover leftover = null;
				int extra = 0;
				if (info.isLeftover())
				{
					leftover = info.getLeftovers().get(0);
					extra = leftover.len;
					
					info.clearLeftover();
				}

				int msgBodyLimit = message.getBody().limit();
				byte[] body = message.getBody().array();
        		
				byte[] buffer = new byte[msgBodyLimit+extra];

				int offset = 0;
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, buffer, offset, leftover.len);
					offset += leftover.len;
				}
				System.arraycopy(body, 0, buffer, offset, msgBodyLimit);
				
				leftover = new RtmpLeftover();
				leftover.buffer = buffer;
				leftover.offset = 0;
				leftover.len = buffer.length;
				
				info.addLeftover(leftover);
			}
			
			// The age of the pending request is passed on as timeoutReached. For example, a
			// request created 1000 ms ago with a 500 ms timeout is retried with timeoutReached
			// true.
			long age = System.currentTimeMillis() - pendingRequest.getCreateTime();
			if (age > timeout)
			{
		   		handled = handleMessage(session, pendingRequest, response, true, true, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(),pendingRequest.getBody().limit());
			}
			else
			{
		   		handled = handleMessage(session, pendingRequest, response, true, false, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(),pendingRequest.getBody().limit());
			}
		}
		
		// handled holds handleMessage's isDefer result. The current message is therefore decoded
		// only when the pending request did not defer again; otherwise its bytes keep waiting in
		// the leftover.
		if (!handled)
		{
			int protocol = message.getProtocol();
			
			// Type 2 carries bytes to parse and type 3 triggers the idle handlers. Protocols 38
			// and 39 go to the tunneling paths. There is no default branch, so other message types
			// are ignored.
			switch(message.getType())
			{
				case 2:
					if (protocol == 38)
					{
						handleTunellingGET(session, message, response);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(session, message, response);
					}
					else
					{
						decodeMessage(session, message, response);
					}
					break;
				case 3:
		   			if (protocol == 38 || protocol == 39)
		   			{
		   				handleTunnelingIdle(session, message, response);
		   			}
		   			else
		   			{
		   				handleIdle(session, message, response);
		   			}
			}
		}
		
	}
	
	/**
	 * Prepends any leftover, then consumes complete frames and requests from index 0 up to the
	 * body limit. It stops at the first incomplete item or at a deferred request, and saves the
	 * unread tail as a new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo info = message.getSessionInfo();
		
		byte[] body = message.getBody().array();
		int msgBodyLimit = message.getBody().limit();
		
		int bufferOffset = 0;
		
		// Only the first leftover is used, and all leftovers are cleared before the merged buffer
		// is built.
		if (info.isLeftover())	// Create a request buffer that include the leftovers
		{
			RtmpLeftover leftover = info.getLeftovers().get(0);
			
			info.clearLeftover();		
			
			byte[] buffer = new byte[msgBodyLimit+leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, buffer, 0, leftover.len);
			System.arraycopy(body, 0, buffer, leftover.len, msgBodyLimit);
			body = buffer;
			msgBodyLimit = body.length;
		}
		

		do
		{
			// An interleaved frame has a 4-byte header: the marker byte, a channel id and a 16-bit
			// big-endian length. For example, the bytes 36, 1, 0x01, 0x02 give channel 1 and len
			// 258, so 262 bytes must be present before the frame is taken.
			if (body[bufferOffset] == 36)	// RTP interleaved data
			{
				// Make sure it's all here
				if (msgBodyLimit-bufferOffset < 4)
					break;	// leftover
				
				int len = ((body[bufferOffset+2]&0xff)<<8)+(((int)body[bufferOffset+3])&0xff);
				if (msgBodyLimit-bufferOffset < 4+len)
					break;	// leftover
				 
				int channelId = ((int)body[bufferOffset+1])&0xff;
				
				IRTPMessageHandler interleaveHandler = info.getRTPInterleaveHandler(channelId);
				
				// Frames for channels without a handler are skipped but still consumed, so parsing
				// continues after them.
				if (interleaveHandler != null)
					interleaveHandler.handleMessage(null, body, bufferOffset+4, len);
				bufferOffset += 4+len;
			}
			else
			{
				// quickParseHeader returns two lengths whose sum is the full request size. Null
				// means the header is not complete yet, and the bytes stay as leftover.
				int[] hdrLen = RTSPRequestMessage.quickParseHeader(body, bufferOffset, msgBodyLimit-bufferOffset);
				// Make sure it's all here
				if (hdrLen == null || (msgBodyLimit-bufferOffset < hdrLen[0]+hdrLen[1]))
					break;	// leftover
				
				// Each request is handled on its own slice of the buffer. On a defer, parsing
				// stops so that later requests stay queued behind the deferred one. The deferred
				// request's own bytes are already past bufferOffset because they were saved as the
				// pending clone.
				boolean isDefer = handleMessage(session, message, response, false, false, body, bufferOffset, hdrLen[0]+hdrLen[1]);
				bufferOffset += hdrLen[0]+hdrLen[1];
				if (isDefer)
					break;
			}
		}
		while(bufferOffset < msgBodyLimit);
		
		// We ran out of data too soon.  Queue up the rest for later.
		if (bufferOffset < msgBodyLimit)
		{
			// The unread tail is copied into its own array, so the leftover does not depend on the
			// message buffer after this call returns.
			byte[] leftoverBuffer = new byte[msgBodyLimit-bufferOffset];
			System.arraycopy(body, bufferOffset, leftoverBuffer, 0, msgBodyLimit-bufferOffset);
			
			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer = leftoverBuffer;
			newLeftover.offset = 0;
			newLeftover.len = leftoverBuffer.length;
			info.addLeftover(newLeftover);
		}
	}
	
	/**
	 * Maps the request method to a role, stores it on the session as the last authentication
	 * method, and returns that role's handler. Method 1 (describe) and method 6 (play) select
	 * play; methods 2 (announce) and 7 (record) select publish. Method 9 (setup) keeps the last
	 * role, or play when none was set yet. Other methods keep the last role. Example: a fresh
	 * session with last method 0 that sends method 3 stays at 0, gets null and is answered with
	 * 403.
	 */
	private static IAuthenticateRTSP selectAuthHandler(RTPSession rtpSession, int method)
	{
   	 	IAuthenticateRTSP authHandlerPlay = null;
   	 	
   	 	if (rtpSession == null)
   	 		return null;

   	 	int lastAuth = rtpSession.getLastAuthenticateMethod();
   	 	
   	 	// 1 = play, 2 = publish
   	 	switch(method)
   		{
			case 0: {
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", 98 - 15)+method);
				break;
				}
   			case 1:
   				lastAuth = 1;
   				break;
   			case 2:
   				lastAuth = 2;
   				break;
   			case 6:
   				lastAuth = 1;
   				break;
   			case 7:
   				lastAuth = 2;
   				break;
   			case 9:
   				if (lastAuth == 0)
   					lastAuth = 1;
   				break;
   		}
   		
		rtpSession.setLastAuthenticateMethod(lastAuth);

		switch(lastAuth)
   		{
   			case 1:
   				authHandlerPlay = rtpSession.getAuthenticatePlayHandler();
   				break;
   			case 2:
   				authHandlerPlay = rtpSession.getAuthenticatePublishHandler();
   				break;
   		}

   		return authHandlerPlay;
	}
	
	/**
	 * Parses one request slice, authenticates it and dispatches it by method number. It returns
	 * true only when the request was deferred and stored as pending. Method 4 does not create a
	 * session and is not authenticated.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage mimeMessage, RtmpResponseMessage response, boolean runningDefer, boolean timeoutReached, byte[] body, int offset, int len)
	{
		boolean isDefer = false;

		RTSPRequestMessage request = new RTSPRequestMessage(mimeMessage,body,offset,len);
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		request.setLastDefer(timeoutReached);
		
		try 
		{
			int method = request.getMethod();

			// get the rtp session to which this client is associated
			RTPSession rtpSession = getSession(session, request, method != 4);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", 19 * 41)+request.toString());
			}

			if (method != 4)
			{
				boolean accept = false;
				IAuthenticateRTSP authHandlerPlay = selectAuthHandler(rtpSession,method);

				// The handler's return value decides whether the method runs. It is also given the
				// responses, so it can add its own reply when it refuses.
				if (authHandlerPlay != null)
				{
					accept = authHandlerPlay.authenticateRTSP(rtpSession, request, responses);
				}
				else
				{
					// no authentication handler: reject the request with 403
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status,403);
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(request.getCSeq());
					responses.addMessage(rtspResponse);
				}

				if (accept)
				{
					// The connect event is logged once per session, and the flag set afterward
					// prevents a repeat.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.copyValueOf(2 - 30, ""), "", 200, rtpSession.getSessionId());
		    			rtpSession.clearLoggingValues();
		    			rtpSession.setLoggedConnect(true);
					}
					
					// The application instance is set on worker threads before dispatch, so
					// RTSPCore runs with that instance as the thread's context.
					setThreadContext(rtpSession.getAppInstance());
		    		
			    	if (rtpSession != null)
			    	{
				    	RTPStream rtspStream = rtpSession.getRTSPStream();
				    	if (rtspStream != null)
				    		rtspStream.touch();
			    	}
			    	
			    	switch (method)
			    	{
			       		case 2:
			       			RTSPCore.announce(rtpSession, request, responses);
			       			break;
			    		case 1:
			       			RTSPCore.describe(rtpSession, request, responses);
			       			break;
			    		case 3:
			    			RTSPCore.getParameter(rtpSession, request, responses);
			       			break;
			   			case 4:
			   				RTSPCore.options(rtpSession, request, responses);
			   				break;
			        	case 5:
			    			RTSPCore.pause(rtpSession, request, responses);
			    			break;
			    		case 6:
			    			RTSPCore.play(rtpSession, request, responses);
			        		break;
			  	      	case 7:
			       			RTSPCore.record(rtpSession, request, responses);
			       			break;
				     	case 8:
				       		RTSPCore.redirect(rtpSession, request, responses);
					    	break;
			       		case 9:
			     	 		RTSPCore.setup(rtpSession, request, responses);
			       			break;
			      		case 10:
			       			RTSPCore.setParameter(rtpSession, request, responses);
			       			break;
			       		case 11:
			       			RTSPCore.teardown(rtpSession, request, responses);
			       			break;
			       		case 0:
			       			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", 1269 / 183)+request.getMethodString());
			       			break;
			    	}
				}
			}
			else
			{
				// method 4 (OPTIONS) is answered without authentication
		    	if (rtpSession != null)
		    	{
			    	RTPStream rtspStream = rtpSession.getRTSPStream();
			    	if (rtspStream != null)
			    		rtspStream.touch();
		    	}
				RTSPCore.options(rtpSession, request, responses);
			}

        	// A deferred request is cloned from exactly its own bytes and stored as pending, and
        	// no responses are sent for it now. service retries it on a later call, setting
        	// timeoutReached once its age exceeds the timeout.
        	if (request.isDefer())
        	{
        		mimeMessage.getSessionInfo().setPendingRequest(mimeMessage.clone(body,offset,len));
        		isDefer = true;
        		if (rtpSession != null && rtpSession.isDebugRTSPSession())
        		{
        			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", 1036 / 190));
        		}
        	}
        	else if (responses.getMessageCount() > 0)
        	{
        		if (rtpSession != null && rtpSession.isDebugRTSPSession())
        		{
        			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", -61 - 19)+responses.toString());
        		}
        		responses.serialize();
        	}
       	}
		catch (Exception e) 
		{
       		// Exceptions are logged and isDefer stays false, so decodeMessage goes on to the next
       		// request.
       		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", 21 * 29)+e.toString());
			e.printStackTrace();
		}

       	return isDefer;
	}
	
	/**
	 * Does nothing when the current thread is not a VHostWorkerThread.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
	}
	

	/**
	 * Looks up a session only by the RTSP session id on the message's session info. It never
	 * creates one and returns null when any step along the way is missing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
						{
							sessionId = sessionInfo.getRTSPSessionId();
						}
					}
				
					
					if (sessionId != null)
					{
						rtpSession = sessions.getSession(sessionId);
					}
				}
			}				
		}
		return rtpSession;
	}
	
	/**
	 * Runs the idle step only for a valid session whose RTSP stream has a media stream.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		///////////////////////////// rtpstream idle event ///////////////////////////////
		
		RTPSession rtpSession = getSessionNoCreate(request);
        if (rtpSession != null)
        {
       		if (rtpSession.isSessionValid())
       		{
       			RTPStream rtspStream = rtpSession.getRTSPStream();
       			if (rtspStream != null)
       			{
       				IMediaStream stream = rtspStream.getStream();
       				if (stream != null)
       				{
       			    	boolean shutdownClient = rtpSession.isShutdownClient();
       					int maxWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
       					// A maximum of zero or less means no write limit, so the stream idles at
       					// once unless the client is being shut down.
       					if (!shutdownClient && maxWriteBytes <= 0)
       					{
       						response.addResponseListener(rtpSession.getRTPWriteListener());
       						rtspStream.idle(session, response);
       					}
       					else
       					{
       						int pwb = session.getScheduledWriteBytes();
       						// For example, with a maximum of 100000 and 150000 scheduled write
       						// bytes, the connection is closed instead of idled. A shutdown request
       						// closes it whatever the byte count.
       						if (shutdownClient || pwb > maxWriteBytes)
       						{
       				    		String stream_name = new String("");
       				    		
       				    		IApplicationInstance appInstance = rtspStream.getAppInstance();
       				    		if (appInstance != null)
       				    			stream_name += appInstance.getContextStr() + "";
       				    		stream_name += stream.getName();
       							
								if (shutdownClient)
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.valueOf("", 25 * 9)+rtspStream.getSession().getSessionId()+""+stream_name+FileChunk.copyValueOf(52 - 27, ""));
       							if (pwb > maxWriteBytes)
       								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.copyValueOf(45 * 25, "")+rtspStream.getSession().getSessionId()+""+stream_name+FileChunk.copyValueOf(97 - 15, "")+pwb+""+maxWriteBytes);
       			
       			    			try
       			    			{
       			    				session.close();
       			    			}
       			    			catch(Exception e)
       			    			{
       			    				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 127 - 4)+e.toString());
       			    			}
       			    			
       			    			// When the session came through a tunnel, all of that tunnel's
       			    			// POST sessions are closed too. The return then skips the
       			    			// idle-response step.
       			    			String sessionId = rtpSession.getRTSPTunnelingSessionId();
       			    			if (sessionId != null)
       			    			{
           							RTSPTunnelingSession tunnelSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(sessionId); 
           							if (tunnelSession != null)
           								tunnelSession.closeAllPOSTSessions();
       			    			}
        						return;
       						}
       			    		else
       			    		{
       			    			response.addResponseListener(rtpSession.getRTPWriteListener());
       			    			rtspStream.idle(session, response);
       			    		}
       					}
       					
       					// optionally send an empty response to the client at most every 10 seconds
       					WMSProperties streamProperties = stream.getProperties();
       	               	// When idle responses are enabled, the first idle call only records the
       	               	// time. After that, an empty response with CSeq -1 is sent once at least
       	               	// 10000 ms have passed since the last one. Example: last time 5000 and now
       	               	// 16000 gives 11000, so a response is sent and 16000 is stored.
       	               	boolean sendIdleResponses = streamProperties.getPropertyBoolean(FileChunk.copyValueOf(-21 - 16, ""), false);
       					if (sendIdleResponses)
       					{
       						long currTime = System.currentTimeMillis();
       						
       						Long lastIdleResponseTime = streamProperties.getPropertyLong(Base64.valueOf("", 90 + 87), -1L);
       						if (lastIdleResponseTime == -1)
       						{
       							streamProperties.setProperty(FileChunk.copyValueOf(5 + 106, ""), new Long(currTime));
       						}
       						else if ((currTime-lastIdleResponseTime) >= 10000)
       						{
       							streamProperties.setProperty(FileChunk.copyValueOf(597 / 129, ""), new Long(currTime));
		
       							try
       							{
       								RTSPResponseMessage responseMsg = new RTSPResponseMessage();
       								responseMsg.setCSeq(-1);
       								if (rtpSession != null)
       									responseMsg.setSession(rtpSession.getSessionId());
       			
       								RTSPResponseMessages responseMsgs = new RTSPResponseMessages(response);
       								responseMsgs.addMessage(responseMsg);
       								if (responseMsgs.getMessageCount() > 0)
       								{
       				   					responseMsgs.serialize();
       								}
       							}
       							catch(Exception e)
       							{
       								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.valueOf("", 39 * 63)+e.toString());
       								e.printStackTrace();
       							}
       						}
       					}
       				}
       			}
       		} 
        }
		
		///////////////////////////// end rtpstream idle event ///////////////////////////////
	}
	
	/**
	 * Reads the session info attribute from the I/O session and does nothing when it is absent.
	 * Protocols 38 and 39 close their side of the tunnel; any other protocol shuts down the RTP
	 * session found by its RTSP session id.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 27 * 27));
		
		if (sessionInfo != null)
		{
			if (sessionInfo.getProtocol() == 38)
			{
				closeTunellingGET(vhost, session);
			}
			else  if (sessionInfo.getProtocol() == 39)
			{
				closeTunellingPOST(vhost, session);
			}
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();
				
				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSessions sessions = rtpContext.getSessions();
					
					RTPSession rtpSession = sessions.getSession(sessionId);
					if (rtpSession != null)
					{
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
			}
		}
	}
	
	// HTTP Tunneling
	
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		// Returns quietly when the session info has no tunneling id or when no tunnel is
		// registered for it. The session info attribute must be present, because it is used
		// without a null check.
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(15 * 31, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;

		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(sessionId); 
		if (tunnelSession == null)
			return;
		
		tunnelSession.closeSessionPOST(vhost, session);
	}

	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		// Like closeTunellingPOST, but closes the GET side of the tunnel.
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(37 + 61, ""));
		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;

		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(sessionId); 
		if (tunnelSession == null)
			return;
		
		tunnelSession.closeSessionGET(vhost, session);
	}

	public static void handleTunellingGET(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The response text is built from fixed pieces, the server project, version and build
		// number, and the current date formatted in the system's default time zone and locale.
		String dateString = FastDateFormat.getInstance(Base64.valueOf("", 23 * 35), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
		
    	StringBuffer outputBuff = new StringBuffer();		
    	
    	outputBuff.append(FileChunk.copyValueOf(35 * 17, ""));
    	outputBuff.append(Base64.valueOf("", 1041 / 204)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.valueOf("", 103 - 25)+ReleaseInfo.getBuildNumber()+Base64.valueOf("", 25 - 6));
        outputBuff.append(Base64.valueOf("", 27 - -48));
		outputBuff.append(Base64.valueOf("", 291 / 58)+dateString+Base64.valueOf("", 42 - -26));
		outputBuff.append(FileChunk.copyValueOf(628 / 155, ""));
    	outputBuff.append(FileChunk.copyValueOf(29 * 25, ""));
    	outputBuff.append(FileChunk.copyValueOf(375 / 79, ""));
    	
    	RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
    	String sessionId = sessionInfo.getRTSPTunnelingSessionId();
    	// When this connection has no tunneling id yet, it is derived from the request. If none
    	// can be derived, the connection is closed and nothing is written.
    	if (sessionId == null)
    	{
    		sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
    		if (sessionId == null)
    		{
    			session.close();
    			return;
    		}
    		sessionInfo.setRTSPTunnelingSessionId(sessionId);
    	}   	
    	
        // A new tunnel object is created and registered under the id every time, and this I/O
        // session is set as the one that carries responses.
        RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, sessionId);
        rtpContext.putRTSPTunnelingSession(sessionId, rtspTunnelingSession);
    	
        rtspTunnelingSession.setResponseSession(session);
        
    	try
    	{
    		// getBytes() with no argument encodes the header in the platform's default charset. A
    		// write failure is only logged.
    		response.getOutputStream().write(outputBuff.toString().getBytes());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(33 * 5, "")+e.toString());
    	}
	}
	
	/**
	 * A POST needs a tunnel that already exists under its id; otherwise the connection is closed
	 * with a warning. isNewSession is true only when the id was first derived on this connection.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		
		RTPContext rtpContext = request.getVHost().getRTPContext();
		
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
    	boolean isNewSession = false;
    	
 		String sessionId = sessionInfo.getRTSPTunnelingSessionId();
       	if (sessionId == null)
    	{
    		sessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
    		if (sessionId == null)
    		{
    			session.close();
    			WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 95 + 125));
    			return;
    		}
    		sessionInfo.setRTSPTunnelingSessionId(sessionId);
	    	isNewSession = true;
    	}
    	
        rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
        if (rtspTunnelingSession == null)
        {
        	session.close();
        	WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 84 + 103)+sessionId);
        	return;
        }
        
        rtspTunnelingSession.handleMessage(session, request, response, isNewSession);
	}
	
	/**
	 * Forwards the idle event to the connection's tunnel, and returns quietly when there is no
	 * tunneling id or no tunnel for it.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
		
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		
        if (sessionId == null)
        	return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(sessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.handleIdle(session, request, response);
	}
}
