/*
 * Serves DVR chunk ranges over HTTP to repeaters and manages the idle lifetime of the connections
 * that carry them. service is the entry point: a request of type 3 either replays the request
 * saved on the connection or checks idle and stalled-write timeouts, and any other request goes to
 * serviceMsg. serviceMsg reads the path and a close-on-idle header, then passes matching paths to
 * onDvrChunk. onDvrChunk resolves the application and one shared session per application instance,
 * runs access checks, then writes the serialized chunks. canRepeat and collectChunksHolder both
 * look up the stream store through the manager from getStreamManager.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	private final static Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	/**
	 * Set once in init from the logger's debug level, so a later change to that level does not
	 * switch these extra logs on or off.
	 */
	protected boolean debugLog = false;
	
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Milliseconds a replayed pending request may wait, counted from its creation time, before
	 * service drops it with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of socket inactivity after which a connection flagged close-on-idle is closed
	 * once nothing is left queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of inactivity allowed on a connection not flagged close-on-idle, and also how
	 * long the queued-write byte count may stay unchanged before the connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	protected String chunkMimeType = FileChunk.copyValueOf(25 - -47, "");
	/**
	 * Maps an application instance's context string to the single streamer session id reused for
	 * every chunk request to that instance; entries are never removed here.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	@Override
	public void init()
	{
		// Each setting falls back to the field's current value when its property is absent, so the
		// defaults above stay in force.
		super.init();
		this.chunkMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(3 * 9, ""), this.chunkMimeType);
		this.requestTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(31 * 39, ""), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(Base64.valueOf("", 554 / 91), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.valueOf("", 101 + 92), this.tcpKeepAliveTimeout);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String uri)
	{
		int cutPos = uri.indexOf("");
		if(cutPos >= 0)
			uri = uri.substring(0, cutPos);
		// When the superclass declines the URI, it is still accepted if it contains a configured
		// marker string.
		boolean doHandle = super.canHandle(uri);
		if (!doHandle && uri.indexOf(Base64.valueOf("", 13 * 45)) >= 0)
			doHandle = true;
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 185 / 32) + uri + Base64.valueOf("", 111 + 115) + doHandle);
		return doHandle;
	}

	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long currentTime = System.currentTimeMillis();
		// Type 3 requests carry no new path; they either retry the request stored on the
		// connection or run the idle checks below.
		if (rtmpRequest.getType() == 3)
		{
			boolean closeOnTimeout = false;		
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", 13 * 49));
			
			RtmpRequestMessage pendingRtmpRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRtmpRequest != null)
			{
				// Replaying may store the request again as pending; the check below then limits
				// how long that can repeat.
				serviceMsg(currentTime, session, pendingRtmpRequest, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Example: created at 1000 ms and checked at 9500 ms gives 8500 > 8000, so the
					// pending request is cleared and answered with 404.
					if ((currentTime - pendingRtmpRequest.getCreateTime()) > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 28 - 26) + this.requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}					
			}
			else
			{
				long idleMs = currentTime - session.getLastIoTime();
				long swb = session.getScheduledWriteBytes();
				// No bytes queued means the connection is simply idle; clearing the last count to
				// -1 makes the stalled-write tracking start again when data is next queued.
				if (swb <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// With the defaults, a close-on-idle connection idle for 600 ms is closed,
						// while other connections stay open until 5000 ms.
						if (idleMs >= this.tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleMs >= this.tcpKeepAliveTimeout)
						{
							session.close();
							closeOnTimeout = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// idle write out
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != swb)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(swb);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTime);
					}
					else if ((currentTime - lastBytesToWriteTimecode) > this.tcpKeepAliveTimeout)
					{
						session.close();
						closeOnTimeout = true;
					}
				}
				
				// A close under close-on-idle does not set closeOnTimeout, so sessions are still
				// touched in that case.
				if (!closeOnTimeout)
				{
					// Touching keeps the HTTP sessions that onDvrChunk bound to this connection
					// alive while the connection itself is kept open.
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(currentTime);
				}
			}
		}
		else
		{
			this.serviceMsg(currentTime, session, rtmpRequest, rtmpResponse);
		}
	}
	
	public void serviceMsg(long currentTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", 446 / 116));

			String msgStr = rtmpRequest.getPath();
			// Drops the path's last character when it ends with a configured suffix.
			if (msgStr.endsWith(FileChunk.copyValueOf(436 / 116, "")))
				msgStr = msgStr.substring(0, msgStr.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(55 * 7, "") + msgStr);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();

		    // The close-on-idle flag is reset on every request, so it always reflects the latest
		    // request's header value.
		    String headerStr = httpRequest.getHeader(FileChunk.copyValueOf(41 - -26, ""));
		    boolean closeOnIdle = false;
		    if (headerStr != null && headerStr.equalsIgnoreCase(Base64.valueOf("", 33 * 27))) 
		    	closeOnIdle = true;
		    rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int cutPos = msgStr.indexOf("");
			if(cutPos >= 0)
				msgStr = msgStr.substring(0, cutPos);

			// Paths without the chunk suffix get no handling here, and the response is left as it
			// stands.
			if (msgStr.endsWith(FileChunk.copyValueOf(655 / 185, "")))
				this.onDvrChunk(currentTime, session, vhost, httpRequest, httpResponse);
		}
		catch(Exception e)
		{
			// Any failure is logged and swallowed so the connection's servicing loop keeps
			// running.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(86 + 29, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a DVR chunk session from the request's referrer, server address, URI, user agent,
	 * cookies and client address, then registers it through the base createSession; sessionId is
	 * null when the instance has no stored id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionDvrChunk();

		String referrer = httpRequest.getHeader(FileChunk.copyValueOf(51 * 17, ""));
		httpStreamerSession.setReferrer(referrer);

		String serverIp = httpRequest.getHeader(FileChunk.copyValueOf(81 + 71, ""));
		// The port starts as the server port and is replaced only by a port parsed from the
		// header; a value that does not parse keeps the server port.
		int port = httpRequest.getServerPort();
		if (serverIp != null)
		{
			int sepPos = serverIp.indexOf("");
			if (sepPos >= 0)
			{
				try { port = Integer.parseInt(serverIp.substring(sepPos + 1)); } catch(Exception e) {}
				serverIp = serverIp.substring(0, sepPos);
			}
		}
		httpStreamerSession.setServerIp(serverIp);
		httpStreamerSession.setServerPort(port);
		
		String uri = httpRequest.getHeader(Base64.valueOf("", 408 / 70));
	    String queryStr = null;
	    if (uri != null)
	    {
			uri = HTTPStreamerUtils.urlDecode(uri);
			int queryPos = uri.indexOf("");
			if (queryPos > 0)
			{
				queryStr = uri.substring(queryPos+1);
				uri = uri.substring(0, queryPos);
			}	    	
	    }
		httpStreamerSession.setUri(uri);
		httpStreamerSession.setQueryStr(queryStr);

		String userAgent = httpRequest.getHeader(Base64.valueOf("", -49 - 53));
		httpStreamerSession.setUserAgent(userAgent);
		
		String cookies = httpRequest.getHeader(Base64.valueOf("", 786 / 162));
		httpStreamerSession.setCookieStr(cookies);
		
		httpStreamerSession.setIpAddress(httpRequest.getRemoteAddr());
		
		httpStreamerSession.addStreamDomainStr(streamDomainStr);

		createSession(httpStreamerSession, appInstance, sessionId);
		return httpStreamerSession;
	}

	public void onDvrChunk(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// isReqComplete starts true and is never cleared, so when the try block ends without
		// setting isResComplete (no source URL header, or an exception) the tail below answers
		// 404.
		boolean isReqComplete = true;
		boolean isResComplete = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.valueOf("", -1 - -37));
		int outBytes = 0;
		try
		{
			String sourceURL = httpRequest.getHeader(FileChunk.copyValueOf(63 + 69, ""));
			if(sourceURL != null)		    		
			{
				sourceURL = HTTPStreamerUtils.urlDecode(sourceURL);
				if(debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(123 - 117, ""), Base64.valueOf("", 120 / 35), sourceURL));
				
				DvrStreamingURL dvrURL = new DvrStreamingURL(sourceURL, 2);
					
				String appName = dvrURL.getAppName();
				String appInstanceName = dvrURL.getAppInstanceName();
				String streamName = dvrURL.getStreamName();
				// The base name, without any version part, is used for the domain string and name
				// resolution, while the full streamName selects the stream manager and store.
				String streamNameBase = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryStr = dvrURL.getQueryStr();
	
				String adapterName = getAdapterName();
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", -4 - 55), FileChunk.copyValueOf(35 * 45, ""), sourceURL, adapterName));
					httpResponse.setResponseCode(404);
					return;
				}
	
				IApplicationInstance appInstance = appContext.getAppInstance();
				this.setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamNameBase);

				// Fixed true: this adapter always identifies itself as a repeater when the DVR id
				// is chosen.
				boolean isRepeater = true;
				
				boolean isDvrRepeater = isDvrRepeater(appInstance);
				String logMessageName = determineDvrId(isRepeater, isDvrRepeater);
		
				DvrChunkFragmentId chunkId = DvrChunkFragmentId.parseURL(sourceURL);
				
				// All requests to one application instance share the stored session; if it has
				// expired from the session list, a new one is created and replaces the map entry.
				String sessionId = sessionIdMap.get(appInstance.getContextStr());
							
				IHTTPStreamerSession httpStreamerSession = null;
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
				
				if (sessionId != null)
					httpStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);
	
				boolean isNewSession = false;
				
				if (httpStreamerSession == null)
				{
					httpStreamerSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
					sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());

					isNewSession = true;
				}
	
				HTTPStreamerStreamNameParts sp = resolveStreamName(httpStreamerSession, appInstance, isDvrRepeater, streamNameBase);
				
				boolean isValidSession = true;
	
				if (httpStreamerSession != null)
				{
					// Validation runs once per session; after that only the touch and active
					// checks repeat on each request.
					if (!httpStreamerSession.isValidated())
						markSessionValid(appInstance, sp.resolvedName, sp.streamExt, queryStr, FileChunk.copyValueOf(991 / 195, ""), httpStreamerSession, httpRequest.getRemoteAddr());

					httpStreamerSession.touch(currentTime);

					isValidSession = httpStreamerSession.isActive();
					// Binding the session to the connection lets service touch it during idle
					// checks.
					rtmpSessionInfo.addHTTPSession(httpStreamerSession);
				}
	
				IHTTPStreamerSession httpSession = httpStreamerSession;
				// The checks below run in a fixed order: not validated 403, wrong stream domain
				// 403, inactive 404, not accepted 403, then redirect; the notify call sits after
				// the first check, so a new session that fails validation is never announced.
				if (!httpSession.isValidated())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.valueOf("", 43 - 1));

					isReqComplete = true;
					isResComplete = true;
	
					httpResponse.setResponseCode(403);
					return;
				}
	
				if (isNewSession)
					notifySessionCreate(httpStreamerSession, appInstance);
	
				if (!httpSession.isValidStreamDomainStr(streamDomainStr))
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(57 * 11, ""), Base64.valueOf("", 1605 / 235), sourceURL, streamDomainStr));
	
					isReqComplete = true;
					isResComplete = true;
	
					httpResponse.setResponseCode(403);
					return;
				}
	
				if (!isValidSession)
				{
					httpResponse.setResponseCode(404);
					return;
				}
				
				if (httpSession != null && !httpSession.isAcceptSession())
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(96 - 13, ""), FileChunk.copyValueOf(49 - -11, ""), sourceURL));
	
					isReqComplete = true;
					isResComplete = true;
	
					httpResponse.setResponseCode(403);
					return;
				}
	
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(679 / 103, "") + sourceURL + FileChunk.copyValueOf(2 - 27, "") + httpSession.getSessionId() + Base64.valueOf("", 5 * 61) + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(httpResponse);
					isReqComplete = true;
					isResComplete = true;
					return;
				}
				
				// A missing stream manager, a stream that cannot be repeated, or no chunk holder
				// each end with 403.
				IDvrStreamManager streamMgr = getStreamManager(appInstance, logMessageName, streamName);
				if (streamMgr == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(144 / 31, ""), Base64.valueOf("", 37 - 33), sourceURL, streamName));
					httpResponse.setResponseCode(403);
					isResComplete = true;
					return;
				}			
				
				ArrayList<Integer> chunkTypes = chunkId.getTypes();
				int startIndex = chunkId.getStartIndex();
				int endIndex = chunkId.getEndIndex();
				
				if (!canRepeat(streamMgr, streamName, chunkTypes, startIndex, endIndex))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 571 / 92), FileChunk.copyValueOf(755 / 214, ""), sourceURL, streamName));
					httpResponse.setResponseCode(403);
					isResComplete = true;
					return;
				}
	
				// The holder can be non-null yet partial or empty, because missing chunks are only
				// logged while collecting.
				DvrRawChunksHolder chunksHolder = collectChunksHolder(streamMgr, streamName, chunkTypes, startIndex, endIndex);
				
				if (chunksHolder == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 61 * 55), FileChunk.copyValueOf(189 / 46, ""), sourceURL, streamName, startIndex, endIndex));
					httpResponse.setResponseCode(403);
					
					isResComplete = true;
					return;
				}
		
				// The play event is logged only on the first chunk request that gets this far in a
				// session.
				if (!httpSession.checkAndSetPlayLogged())
				{
					WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.copyValueOf(209 / 44, ""), "", 200, httpSession.getStreamName());
				}
	
				httpResponse.setHeader(FileChunk.copyValueOf(714 / 106, ""), chunkMimeType);
				httpResponse.setHeader(Base64.valueOf("", 64 + 111), "");
				httpResponse.setHeader(FileChunk.copyValueOf(80 - 45, ""), this.getHTTPDate());
				
				OutputStream os = httpResponse.getOutputStream();
				
				IFasterByteArrayWriteReference fbaos = null;
				if (os instanceof IFasterByteArrayWriteReference)
					fbaos = (IFasterByteArrayWriteReference)os; 
					
				// A null serialization means nothing was written yet, so the 403 code can still be
				// set on a clean response.
				byte[] serialChunkBytes = chunksHolder.serialize();
				if (serialChunkBytes == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(18 - 14, ""), FileChunk.copyValueOf(30 - 15, ""), sourceURL, streamName, startIndex, endIndex));
					httpResponse.setResponseCode(403);
					isResComplete = true;
					return;
				}
				
				if (fbaos != null)
				{
					// write the byte[] by reference
					fbaos.write(serialChunkBytes, 0, serialChunkBytes.length, true);				
				}
				else
				{
					os.write(serialChunkBytes, 0, serialChunkBytes.length);				
				}
				
				isReqComplete = true;
				isResComplete = true;
				
				outBytes += serialChunkBytes.length;
	
				if(httpSession != null)
				{
					IMediaStream mediaStream = httpSession.getStream();
					if (mediaStream != null)
						mediaStream.getMediaIOPerformance().incrementMessagesOut(outBytes, 1);
	
					// Example: a 10000-byte payload with 200 bytes of headers adds 10000 to the
					// stream's counter and 10200 to the session's counter.
					httpSession.getIOPerformanceCounter().incrementMessagesOut(outBytes + httpResponse.getHeaderSize(), 1);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 57 - 4) + e.toString());
			e.printStackTrace();
		}

		if (!isResComplete)
		{
			if (!isReqComplete)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamBase)
	{
		// streamBase is ignored, so every stream in one application instance shares a single
		// domain string, which matches the single shared session per instance.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}
	
	/**
	 * Allows repeating only when the manager and the stream's store exist and, for an encrypted
	 * store, the manager has a non-empty repeater shared secret; unencrypted stores need no
	 * secret.
	 */
	protected boolean canRepeat(IDvrStreamManager streamMgr, String streamBase, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		if (streamMgr == null)
			return false;
		
		if (debugLog) 
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(52 - 7, ""), FileChunk.copyValueOf(39 * 61, ""), streamMgr.getContextStr() + "" + streamBase, startIndex, endIndex));
		
		IDvrStreamStore streamStore = streamMgr.getStreamStore(streamBase);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(11 * 37, ""), Base64.valueOf("", 62 - 19), streamMgr.getContextStr() + "" + streamBase));
			return false;
		}
		
		if (streamStore.hasEncryption())
		{
			if (StringUtils.isEmpty(streamMgr.getEncryptionRepeaterSharedSecret()))
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(29 * 7, ""), Base64.valueOf("", 50 + 30), streamStore.getContextStr()));
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Returns null only when the manager or store is missing; otherwise returns a holder that may
	 * be missing chunks.
	 */
	private final DvrRawChunksHolder collectChunksHolder(IDvrStreamManager streamMgr,
			String streamBase, 
			ArrayList<Integer> chunkTypes,
			int startIndex, 
			int endIndex)
	{
		if (streamMgr == null)
			return null;

		IDvrStreamStore streamStore = null;
		int chunkType = 0;
		
		if (debugLog) 
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 579 / 151), Base64.valueOf("", 65 - 2), streamMgr.getContextStr() + "" + streamBase, startIndex, endIndex));
		
		streamStore = streamMgr.getStreamStore(streamBase); 
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 100 + 87), Base64.valueOf("", 1211 / 193), streamMgr.getContextStr() + "" + streamBase));
			return null;
		}
		
		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
		
		try
		{
			// iterate over the chunk index range
			for(int chunkIndex = startIndex; chunkIndex <= endIndex; chunkIndex++)
			{
				for(int type : chunkTypes)
				{
					chunkType = type;
					DvrChunk chunk = streamStore.getDvrChunkByIndex(chunkType, chunkIndex);
					if(chunk != null)
					{
						if (debugLog) WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.copyValueOf(56 + 6, ""), FileChunk.copyValueOf(63 - -40, ""), chunkType, chunkIndex));
						addChunkToHolder(chunksHolder, chunkType, chunkIndex, chunk);
					}
					else
					{
						// A missing chunk is logged and skipped, so the holder keeps whatever
						// chunks were found.
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.valueOf("", 655 / 105), Base64.valueOf("", 36 - 29), streamStore.getContextStr(), chunkType, chunkIndex));
					}
				}
			}
		}
		catch(Exception ex)
		{
			// An exception stops collection but the holder with the chunks gathered so far is
			// still returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.valueOf("", 6 - -58), Base64.valueOf("", 19 * 45), streamStore.getContextStr(), ex.getMessage()), ex);
			ex.printStackTrace();
		}

		if (debugLog) WMSLoggerFactory.getLogger(logClass).info(Base64.valueOf("", 60 + 99) + chunksHolder + FileChunk.copyValueOf(104 + 40, "") + chunksHolder.getNumberChunks());
		
		return chunksHolder;
	}

	private final IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String logMessageName, String streamName)
	{
		if (debugLog) WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 11 * 43), Base64.valueOf("", 76 - 12), appInstance.getContextStr() + "" + streamName));
		
		// The store is looked up again from this manager in both canRepeat and
		// collectChunksHolder.
		IDvrStreamManager streamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, logMessageName, streamName, false);
		return streamMgr;
	}

	private final void addChunkToHolder(DvrRawChunksHolder holder, int chunkType, int chunkIndex, DvrChunk chunk)
	{
		// Each block keeps its type and index with the chunk, in the order the loop in
		// collectChunksHolder adds them.
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(chunkType, chunkIndex, chunk);
		holder.addChunk(chunkBlock);
	}
}
