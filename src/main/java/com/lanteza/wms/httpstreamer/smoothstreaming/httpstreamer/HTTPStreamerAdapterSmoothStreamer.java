/*
 * Serves Smooth Streaming HTTP traffic that arrives as RtmpRequestMessage objects on a MINA
 * IoSession, answering manifest, media fragment and client access policy requests. service()
 * either retries a request parked on the session's RtmpSessionInfo or manages idle and stalled
 * connections, and passes every other request to serviceMsg(), which picks a handler by URI
 * suffix. onManifest() and onISMVData() read the target URL from a request header and resolve the
 * application and stream names. They then serve DVR, live or VOD content, for a single stream or a
 * multi-bitrate (adaptive) playlist. When content is not ready yet, the handlers park the request
 * as pending on RtmpSessionInfo so later service() calls can retry it; otherwise they answer 404.
 * DVR fragments can be rewritten so they carry a read-ahead atom listing the chunks that follow.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter that plugs into the base HTTP streamer for Smooth Streaming; init() must run before
 * requests so the DVR player adapter and timeouts are set.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Key for every logger lookup in this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Global switch, shared by all instances, that turns on extra console and info output in
	 * canHandle, onManifest and onISMVData.
	 */
	public static boolean doDebug = false;
	
	
	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
	 * file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Path of the policy file; init() can override it from properties, and
	 * getClientAccessPolicyFile() expands variables in it once.
	 */
	protected String clientAccessPolicyPath = Base64.valueOf("", 52 - 31);
	/**
	 * Set after the path has been expanded against the vhost, so the expansion is not applied
	 * twice.
	 */
	protected boolean clientAccessPolicyResolved = false;
	
	/**
	 * Time in milliseconds of the last policy file read; -1 until the first read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text; while it is null or empty, policy requests get a 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Mirrors whether the class logger has debug enabled, captured once in init().
	 */
	protected boolean debugLog = false;
	
	/**
	 * Pending requests older than this many milliseconds, measured from their creation, are
	 * dropped with a 404 in service().
	 */
	protected int requestTimeout = 12000;
	
	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle once nothing is queued for
	 * writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for the other connections, and also the longest time a queued
	 * write byte count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * When non-null, onISMVData records each fragment request here per client session id; every
	 * access synchronizes on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Background printer for debugSessions, started only by the constructor.
	 */
	private DebugThread debugThread = null;

	/**
	 * Query parameter name for the play start; onManifest strips it from the query string and
	 * substitutes it into manifest templates, and onISMVData reads it.
	 */
	protected String playStartQueryParameter = Base64.valueOf("", 7-30);
	/**
	 * Query parameter name for the play duration, handled the same way as playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = FileChunk.copyValueOf(544 / 94,	"");
	
	/**
	 * Debug record of one client session: its fragment requests, keyed by a request identifier
	 * string.
	 */
	class DebugSession {
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Debug record of one fragment request: the fragment type and its start timecode as text.
	 */
	class DebugRequest {
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Endless loop that prints the debug request table about once a second; an exception is
	 * printed and the loop goes on.
	 */
	class DebugThread extends Thread {
		HTTPStreamerAdapterSmoothStreamer adapter;
		@Override
		public void run() {
			System.out.println(Base64.valueOf("", 52 - -55));
			while(true) {
				try {
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch(Exception e) {
					System.out.println(Base64.valueOf("", 50-2)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Starts the debug printer thread only when debug tracking is enabled.
	 */
	public HTTPStreamerAdapterSmoothStreamer() {
		if (debugSessions != null)
			debugThread.start();
	}

	/**
	 * Runs the base initialization first, then creates the DVR player adapter before reading the
	 * debug property, because that property defaults to the new adapter's own debug flag. Each
	 * later property falls back to the field's current value when it is absent.
	 */
	@Override
	public void init()
	{
		super.init();
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		boolean propertyBoolean = getProperties().getPropertyBoolean(Base64.valueOf("", 1145 / 244), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(propertyBoolean);
		
		clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.copyValueOf(29 * 43, ""), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(4 + 74, ""), requestTimeout);

		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.copyValueOf(-38 - -19, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(1436 / 233, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.valueOf("", 81 + 57), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(232 / 36, ""), playDurationQueryParameter);
		
		debugLog = WMSLoggerFactory.getLogger(selfClass).isDebugEnabled();
	}

	/**
	 * Trims the URI, delegates the decision to the base class, and logs the verdict when doDebug
	 * is set.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int pos = uri.indexOf("");
		if (pos >= 0)
			uri = uri.substring(0, pos);

		boolean res = super.canHandle(uri);

		if (doDebug)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.copyValueOf(59 - 9, "") + uri + FileChunk.copyValueOf(33 - -61, "") + res);

		return res;
	}

	/**
	 * Prints one line per tracked fragment request, holding the debugSessions lock while the map
	 * is walked because onISMVData changes it concurrently.
	 */
	public void dumpDebugRequests() {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.copyValueOf(1218 / 241, ""));
		
		synchronized (debugSessions) {
			for(String sessionId : debugSessions.keySet()) {
				DebugSession session = debugSessions.get(sessionId);
				// Skips a session id whose entry was removed between the keySet walk and the get.
				if (session == null)
					continue;
				
				for(String requestId : session.requests.keySet()) {
					DebugRequest request = session.requests.get(requestId);
					sb.append(Base64.valueOf("", 887 / 145) + sessionId + "" + requestId + "" + request.fragmentType+"\n");
				}
			}
		}
		
		if (sb.length() > 0)
			System.out.println(sb.toString());
		
	}
	
	/**
	 * Entry point for each message. Type 3 messages do not carry new content: they either retry
	 * the parked request or do connection housekeeping. Every other type goes directly to
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 813 / 149));
			
			// The pending request is cleared before the retry. If it is still not ready, the
			// handler parks it again, which the isPendingRequest check below detects.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			
			if (pendingRequest != null)
			{
				serviceMsg(currentTimeMillis, session, pendingRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation time, so retries do not
					// extend it. Example: created at 1000, now 13500 gives 12500 > 12000, so the
					// request is dropped and a 404 is returned.
					if ((currentTimeMillis - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.copyValueOf(112 - 2, "")+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Milliseconds since the connection last did any I/O.
				long writeTimeDelta = currentTimeMillis - session.getLastIoTime();
				long writeBytes = session.getScheduledWriteBytes();
				boolean doClose = false;
				// Nothing is queued, so write-stall tracking resets to -1. The idle limit is
				// tcpTimeToLive (500 ms) for close-on-idle connections and tcpKeepAliveTimeout
				// (5000 ms) for the rest.
				if (writeBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						if (writeTimeDelta >= tcpTimeToLive) 
							session.close();
					}
					else
					{
						if (writeTimeDelta >= tcpKeepAliveTimeout) 
						{
							session.close();
							doClose = true;
						}
					}
				}
				else
				{
					// Bytes are still queued. A changed count restarts the stall clock; an
					// unchanged count kept longer than tcpKeepAliveTimeout closes the connection.
					// Example: 4096 bytes seen at 0 and still 4096 at 5001 means a close.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != writeBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(writeBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
					} 
					else
					{
						if ((currentTimeMillis - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							doClose = true;
						}
					}
				}
				
				// Keeps every HTTP session attached to this connection alive while the connection
				// stays open. The raw-Set cast adapts the untyped collection.
				if (!doClose)
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
						httpSession.touch(currentTimeMillis);
			}
			
			
		}
		else
		{
			serviceMsg(currentTimeMillis, session, request, response);
		}
		

	}
	
	/**
	 * Parses one request and dispatches it by URI suffix to the manifest, fragment or policy
	 * handler. Exceptions are logged and swallowed, so any response code already set stays as it
	 * is.
	 */
	public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// Per-connection state that the handlers use to register sessions and park pending
			// requests.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(55 * 29, ""));

			String uri = request.getPath();
			int pos = uri.indexOf("");
			if (pos >= 0)
				uri = uri.substring(0, pos);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();
			
			// A request header compared case-insensitively with a fixed value sets closeOnIdle;
			// service() then uses the shorter idle limit.
			String connectionHeader = httpRequest.getHeader(FileChunk.copyValueOf(70 - 20, ""));
			
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.copyValueOf(431 / 116, "")))
				closeOnIdle = true;
			
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			if (uri.endsWith(Base64.valueOf("", 1 + 57)))
			{
				onManifest(currentTimeMillis, session, vhost, httpRequest, httpResponse);
			}
			else if (uri.endsWith(Base64.valueOf("", 30 - 16)) || uri.endsWith(FileChunk.copyValueOf(86 - 84, "")))
			{
				onISMVData(currentTimeMillis, session, vhost, httpRequest, httpResponse);
			}
			else if (uri.endsWith(Base64.valueOf("", 73 + 104)))
			{
				onClientAccessPolicy(currentTimeMillis, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.valueOf("", 37 - 5)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Expands variables in the configured path against the vhost name and home path on the first
	 * call where a vhost is available. Before that, the raw path is used and expansion is tried
	 * again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.valueOf("", 764 / 140), super.vhost.getName());
			vars.put(Base64.valueOf("", 289 / 65), super.vhost.getHomePath());
			
			this.clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(this.clientAccessPolicyPath, vars);
			
			clientAccessPolicyResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from an in-memory copy that is refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. Example: last read at 10000 ms, request at 15001 ms
	 * gives 5001 > 5000, so the file is read again.
	 */
	public void onClientAccessPolicy(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			if (clientAccessPolicyStr == null || (currentTimeMillis-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				
				// If the file is missing, neither the cache nor its timestamp changes, so a null
				// cache causes a check on every request.
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					
					try
					{
						// read the file into memory
						StringBuffer sb = new StringBuffer();
						
						// Lines are re-joined with a newline each, whatever line endings the file
						// used.
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						
						String line=null;
						while((line = br.readLine()) != null)
							sb.append(line+"\n");
						
						clientAccessPolicyStr = sb.toString();
						
					}
					catch(Exception e)
					{
						
					}
					finally
					{
						if (br != null)
							try{br.close();}catch(Exception e) {}
					}
					// Set even when the read threw, so a failed read keeps the previous text for
					// the next interval.
					lastClientAccessPolicyRead = currentTimeMillis;
				}
			}
			
			// A null or empty policy text is answered with a 404 instead of an empty body.
			boolean isValidClientAccessPolicy = true;
			if (clientAccessPolicyStr == null)
				isValidClientAccessPolicy = false;
			else if (clientAccessPolicyStr.length() == 0)
				isValidClientAccessPolicy = false;
			
			try
			{
				if (isValidClientAccessPolicy)
				{
					response.setHeader(Base64.valueOf("", 173 / 34), "");
					response.setHeader(FileChunk.copyValueOf(57 * 45, ""), "");
					response.setHeader(FileChunk.copyValueOf(23 + 28, ""), "");
					// Encoded with the platform default charset.
					response.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
					response.setResponseCode(404);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.copyValueOf(691 / 124, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.valueOf("", 983 / 225)+e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns the given session or, if it is null, a new session filled from the request but never
	 * registered. It exists only so that stream-name resolution always has a session object.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}
		
		return phantomSession;
	}
	
	/**
	 * Builds a new session from the request, records the stream domain, and hands it to the base
	 * class overload that registers it under sessionId.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomain)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomain);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Answers a manifest request. It resolves the application and stream, checks that the DVR or
	 * live content is ready, creates and validates a session, and builds the manifest text from
	 * DVR, live packetizer or VOD index data. At the end, a request that got no response is either
	 * parked as pending for service() to retry or answered with 404.
	 */
	public void onManifest(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// responseSent and requestPending together decide the final outcome in the block after the
		// try.
		boolean responseSent = false;
		boolean requestPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 25 + 35));
		// Every "break processing" jumps past the rest of the work to the final outcome block.
		processing:
		try
		{
			// The target URL comes URL-encoded in a request header and is split by
			// SmoothStreamingURL into application, instance, stream name and query string.
			String protocolHeader = request.getHeader(Base64.valueOf("", 21 * 31));
			
			if (protocolHeader != null)
			{
				String ismURLStr = protocolHeader;
				ismURLStr = HTTPStreamerUtils.urlDecode(ismURLStr);
				
				if (doDebug)
					System.out.println(Base64.valueOf("", 377 / 92)+ismURLStr);
				
				SmoothStreamingURL ismURL = new SmoothStreamingURL(ismURLStr, true);
				String appName = ismURL.getAppName();
				String appInstanceName = ismURL.getAppInstanceName();
				String urlStreamName = ismURL.getStreamName();
				String queryStr = ismURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// The trailing true is passed only in this manifest path; onISMVData calls the
				// overload without it.
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.copyValueOf(2 + 40,"")+ismURLStr+FileChunk.copyValueOf(17 + 107 ,"")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerSmoothStreamingContext = null;
					// Stays null when the context is of another type; the adaptive branches later
					// call methods on it.
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerSmoothStreamingContext = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;

					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, urlStreamName);
					boolean isLive = this.isLive(appInstance);
					boolean isRepeater = this.isRepeater(appInstance);
					boolean isDVRRepeater = this.isDvrRepeater(appInstance);
					// DVR mode is chosen by the query string, while live and repeater modes depend
					// on the application instance.
					boolean isDVR = this.isDvr(queryStrMap);
					boolean isPlaylistReady = false;
					Map<String, String> dvrStreamVersionsMap = new HashMap<String, String>();
					long blockSize = 0;
					String dvrId = determineDvrId(isDVR, isDVRRepeater);
					
					// Resolves with the DVR repeater flag in DVR mode and the live repeater flag
					// otherwise; the same selection is repeated at every resolveStreamName call.
					HTTPStreamerStreamNameParts resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, (isDVR?isDVRRepeater:isRepeater), urlStreamName);
					
					if (resolvedNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isAdaptive = false;
						// DVR readiness. Media type 2 means a multi-bitrate playlist whose every
						// entry must have a DVR store that is ready; otherwise a single stream is
						// checked.
						if(isDVR)
						{
							int mediaType = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt);
							isAdaptive = mediaType == 2;
							
							if (isAdaptive)
							{
								// Parses the playlist named by the resolved stream; a null result
								// gets a warning and a 404.
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null) {
									WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.copyValueOf(59 * 37, "")+ismURLStr);
									break processing;
								}
								
								boolean failedResolveStream = false;
								
								for(String listBitrate : livePlaylist.getBitrates())
								{
									SmoothStreamingLivePlaylistEntry listEntry = livePlaylist.get(listBitrate);
									
									HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
									// An entry that does not resolve stops the checks without
									// counting as a failure.
									if (listResolvedNameParts.resolvedName == null)
										break;
									// Starts pulling the rendition from its origin when running as
									// a DVR repeater, before its manager is looked up.
									if (isDVRRepeater)
										startDvrRepeat(httpStreamerAppContext, listResolvedNameParts.repeaterName);
									
									String streamName = listResolvedNameParts.resolvedName;
									// The true flag lets the manager be obtained for a stream not
									// seen before; the later manifest and fragment lookups pass
									// false.
									IDvrStreamManager dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
									if (dvr == null)
									{
										// For a repeater, a missing manager means the data may
										// still be arriving, so the request is parked; otherwise
										// only a warning is logged. The loop continues so that
										// every rendition's repeat is started.
										if (!isDVRRepeater)
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.copyValueOf(23 - 14, ""), FileChunk.copyValueOf(55 * 63, ""),ismURLStr,streamName));
										else
											requestPending = true;
										failedResolveStream = true;
										continue;
									}
									
									// The chosen store version is recorded in
									// dvrStreamVersionsMap, which becomes part of the session's
									// DvrSessionInfo.
									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionsMap, dvr, queryStrMap, streamName);
									IDvrStreamStore dvrStore = dvr.getStreamStore(dvrStreamVersion);
									if (dvrStore == null)
									{
										if (!isDVRRepeater)
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.valueOf("", 47 * 59), FileChunk.copyValueOf(39 - -19, ""),ismURLStr,dvrStreamVersion));
										else
											requestPending = true;
										failedResolveStream = true;
										continue;
									}
									
									isPlaylistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStore, blockSize);
									// One rendition that is not ready is enough to park the
									// request, so the remaining entries are not checked.
									if (!isPlaylistReady)
									{
										requestPending = true;
										failedResolveStream = true;
										break;
									}
								}
								
								// Any failed entry ends processing, with a pending or 404 result
								// depending on requestPending.
								if (failedResolveStream)
									break processing;
								
							}
							else
							{
								if (resolvedNameParts.resolvedName == null)
								{
									break processing;
								}
								
								if (isDVRRepeater)
									startDvrRepeat(httpStreamerAppContext, resolvedNameParts.repeaterName);

								// Single-stream DVR path: the same manager, store and readiness
								// checks as the loop above, but each failure ends processing at
								// once.
								String streamName = resolvedNameParts.resolvedName;
								IDvrStreamManager dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
								if (dvr == null)
								{
									if (!isDVRRepeater)
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.copyValueOf(34 - 39, ""), Base64.valueOf("", 29 + 11), ismURLStr,streamName));
									else
										requestPending = true;
									break processing;
								}
								
								String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionsMap, dvr, queryStrMap, streamName);
								IDvrStreamStore dvrStore = dvr.getStreamStore(dvrStreamVersion);
								if (dvrStore == null)
								{
									if (!isDVRRepeater)
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.copyValueOf(99 - 25, ""), Base64.valueOf("", -36 - 32), ismURLStr,dvrStreamVersion));
									else
										requestPending = true;
									break processing;
								}
								isPlaylistReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStore, blockSize);
								if (!isPlaylistReady)
								{
									requestPending = true;
									break processing;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							
							int mediaType = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt);
							isAdaptive = mediaType == 2;
							
							int minPlaylistDuration = 20000;
							if (httpStreamerSmoothStreamingContext != null)
								minPlaylistDuration = httpStreamerSmoothStreamingContext.getMinPlaylistStartDuration();
							
							if (isAdaptive)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
								if (livePlaylist == null) {
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 7 + 108)+ismURLStr);
									break processing;
								}
								
								boolean failedResolveStream = false;
								
								for(String listBitrate : livePlaylist.getBitrates())
								{
									SmoothStreamingLivePlaylistEntry listEntry = livePlaylist.get(listBitrate);
									
									HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
									if (listResolvedNameParts.resolvedName == null)
										break;
									
									if (isRepeater)
										startLiveStreamRepeat(httpStreamerAppContext, listResolvedNameParts.repeaterName);

									// The final false flag is passed on every live packetizer
									// lookup in this class.
									ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(listResolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (lsp == null)
									{
										// A missing packetizer is only logged for non-repeaters;
										// for a repeater the stream may still be connecting, so
										// the request is parked.
										if (!isRepeater)
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 10 - -37)+listResolvedNameParts.resolvedName+Base64.valueOf("", 13 + 99)+super.liveStreamPacketizer);
										else
											requestPending = true;
										failedResolveStream = true;
										continue;
									}
									
									LiveStreamPacketizerSmoothStreaming lsps = (LiveStreamPacketizerSmoothStreaming)lsp;
									
									// Unlike the DVR loop, a short playlist does not stop the
									// loop, so repeats for all later renditions still get started.
									if (!lsps.testPlaylistDuration(minPlaylistDuration))
									{
										requestPending = true;
										failedResolveStream = true;
									}
								}
								
								if (failedResolveStream)
									break processing;
								
							}
							else
							{
								if (resolvedNameParts.resolvedName == null)
								{
									break processing;
								}
								
								if (isRepeater)
									startLiveStreamRepeat(httpStreamerAppContext, resolvedNameParts.repeaterName);
								
								liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (!isRepeater)
										WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 100 + 97)+ismURLStr+FileChunk.copyValueOf(117 + 112, "")+super.liveStreamPacketizer);
									else
										requestPending = true;
									break processing;
								}
								
								LiveStreamPacketizerSmoothStreaming lsps = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								if (!lsps.testPlaylistDuration(minPlaylistDuration))
								{
									requestPending = true;
									break processing;
								}

							}
							
						}
						
						// httpSession starts as null, so each manifest request creates a new
						// session with no preset id.
						IHTTPStreamerSession httpSession = null; 
						boolean isNewSession = false;
						if (httpSession == null)
						{
							isNewSession = true;
							httpSession = createSession(request, appInstance, null, streamDomainStr);
						}

						if (isNewSession)
						{
							httpSession.setStreamExt(resolvedNameParts.streamExt);
							httpSession.setStreamName(resolvedNameParts.resolvedName);
							// The version map filled during the DVR checks goes into the session,
							// so later fragment lookups use the same store versions.
							if (isDVR)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersionsMap));
						}

						// send error if we don't have a valid session
						if (httpSession == null)
						{
							// send 404
							WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.copyValueOf(924 / 178, "")+ismURLStr+Base64.valueOf("", 39 + 79)+appName+""+appInstanceName);
						}
						else
						{
							// Attaching the session to the connection lets service() touch it on
							// housekeeping passes.
							rtmpSessionInfo.addHTTPSession(httpSession);
							
							// First-time validation sets the packetizer name, runs
							// markSessionValid with the client address, and fixes the session type
							// from the live and DVR flags.
							if (!httpSession.isValidated())
							{
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								markSessionValid(appInstance, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, queryStr, FileChunk.copyValueOf(980 / 228, ""), httpSession, request.getRemoteAddr());
								httpSession.setSessionType(determineSessionType(isLive, isDVR));
							}

							if (isNewSession)
								notifySessionCreate(httpSession, appInstance);

							// The checks run in order — refused session gives 403, redirect,
							// disallowed stream domain gives 403 — and each one ends with a
							// response already sent.
							if (!httpSession.isAcceptSession())
							{
								response.setResponseCode(403);
								responseSent = true;
							}
							else if (httpSession.isRedirectSession())
							{
								// redirect the client
								WMSLoggerFactory.getLogger(selfClass).info(Base64.valueOf("", 7 + 49)+ismURLStr+Base64.valueOf("", 47 * 29)+httpSession.getSessionId()+FileChunk.copyValueOf(-34 + 73, "")+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(response);
								responseSent = true;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								// send 403
								response.setResponseCode(403);
								responseSent = true;
							}
							else
							{
								
								// reset the session timeout
								httpSession.touch(currentTimeMillis);
								
								// Stores the playlist on the session; onISMVData reads it back for
								// adaptive fragment requests.
								if (isAdaptive)
									((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
								
								if (httpSession.isActive())
								{
									// Play window defaults come from the session; numeric query
									// values override them, and unparsable ones leave the default.
									// remove() keeps these two parameters out of the rebuilt query
									// string.
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
									
									String playStartStr = queryStrMap.remove(playStartQueryParameter);
									if (playStartStr != null)
									{
										try{playStart = Long.parseLong(playStartStr);} catch(Exception e){}
									}
									
									String playDurationStr = queryStrMap.remove(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try{playDuration = Long.parseLong(playDurationStr);} catch(Exception e){}
									}
									
									// Rebuilds the query string from the remaining parameters and
									// appends the session's user query string.
									String qStr = HTTPUtils.assembleQueryStr(queryStrMap);
									
									String userQueryStr = httpSession.getUserQueryStr();
									if (userQueryStr != null)
									{
										if (qStr.length() > 0)
											qStr += "";
										qStr += userQueryStr;
									}
									
									String strResponse = "";
									int pass=1;
									if (isLive || isDVR)
									{
										if (isDVR)
										{
											if (isAdaptive)
											{
												if (livePlaylist != null)
												{
													DvrSessionInfo dvrInfo = httpSession.getDvrSessionInfo();
													// Builds bitrate labels for the DVR playlist. A
													// label is the entry's video bitrate when positive,
													// else the playlist key; without SMIL bitrates it is
													// replaced by the bitrate measured from the DVR
													// store. Example: key "1000000" with entry video
													// bitrate 800000 gives "800000".
													Map<String, String> remapBitrates = new HashMap<String, String>();
													boolean isUniqueBitrates = true;
													boolean useSMILBitrates = httpStreamerSmoothStreamingContext.isSmoothStreamingUseSMILBitrates();

													for(String listBitrate : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry listEntry = livePlaylist.get(listBitrate);
														
														HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
														if (listResolvedNameParts.resolvedName == null)
															break;
														
														String streamName = listResolvedNameParts.resolvedName;
														IDvrStreamManager dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
														if (dvr == null)
															continue;
														
														String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvr, queryStrMap, httpSession, streamName);
														IDvrStreamStore dvrStore = dvr.getStreamStore(dvrStreamVersion);
														if (dvrStore == null)
															continue;
														
														String bitrateStr = listBitrate;
														if(listEntry.getEntryBitrateVideo() > 0)
															bitrateStr = listEntry.getEntryBitrateVideo()+"";
														
														if (!useSMILBitrates)
															bitrateStr = super.dvrPlayerAdapter.calcBitrate(dvrStore, 9, blockSize)+"";

														// we can't remap if all the bitrates aren't unique in the LivePlaylist
														if (!remapBitrates.containsKey(bitrateStr))
															remapBitrates.put(listBitrate, bitrateStr);
														else
															isUniqueBitrates = false;
														
													}
													if (isUniqueBitrates)
														livePlaylist.remapBitrates(remapBitrates);
													
													
													// The multi-bitrate manifest is built by the DVR
													// player adapter, which is told whether to use
													// measured bitrates.
													strResponse = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(queryStrMap, appInstance, dvrInfo, resolvedNameParts.resolvedName, !useSMILBitrates, livePlaylist, blockSize);
													
													if (httpSession != null)
													{
														// Adds every rendition name as an allowed stream
														// domain so that fragment requests for any rendition
														// pass the domain check; repeater streams are locked
														// to this session.
														List<String> streamNameAliases = livePlaylist.getStreamNames();
														httpSession.addStreamDomainStrs(streamNameAliases);
												
														if (isDVRRepeater)
															httpSession.lockRepeaterStreams(streamNameAliases, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
													}
												}
											}
											else
											{
												String streamName = resolvedNameParts.resolvedName;
												IDvrStreamManager dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
												if (dvr == null)
												{
													break processing;
												}
												
												// Reuses the stream version held by the session when
												// there is one, so the manifest matches the store
												// that was checked earlier.
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvr, queryStrMap, httpSession, streamName);
												IDvrStreamStore dvrStore = dvr.getStreamStore(dvrStreamVersion);
												if (dvrStore == null)
												{
													break processing;
												}
												
												// An empty playlist ends processing with a 404.
												byte[] streamPlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(dvrStore, blockSize);
												if (ArrayUtils.isEmpty(streamPlaylist)) {
													break processing;
												}
												
												strResponse = new String(streamPlaylist);
											}
										}
										else
										{
											if (isAdaptive)
											{
												// Live adaptive manifest built in two passes. The
												// first picks the stream that supplies audio and the
												// shared XML and builds bitrate labels; the second
												// concatenates one video quality level per
												// rendition.
												if (livePlaylist != null)
												{
													String audioQualityLevelDefault = "";
													boolean isXMLIsVideo = false;
													boolean isXMLIsAudio = false;
													boolean isXMLIsProtection = false;
													boolean isXMLIsData = false;
													String xmlStreamIndexVideo = "";
													String xmlStreamIndexAudio = "";
													String xmlSmoothStreamingMedia = "";
													String xmlQualityLevelVideo = "";
													String xmlQualityLevelAudio = "";
													String xmlSamplesVideo = "";
													String xmlSamplesAudio = "";
													String xmlData = "";
													String xmlProtection = "";
													
													MediaStreamMap streams = appInstance.getStreams();
													Map<String, String> remapBitrates = new HashMap<String, String>();
													boolean isUniqueBitrates = true;
													boolean useSMILBitrates = httpStreamerSmoothStreamingContext.isSmoothStreamingUseSMILBitrates();
													String audioStreamName = null;
													
													// Audio comes from the playlist's named audio stream
													// when one resolved entry matches it; otherwise it
													// comes from the first resolved entry.
													String renameAudioStreamName = livePlaylist.getAudioStreamName();
													String firstStreamName = null;
													for(String listBitrate : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry listEntry = livePlaylist.get(listBitrate);
														
														HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
														if (listResolvedNameParts.resolvedName == null)
															break;
														
														ILiveStreamPacketizer liveStreamRepeater = streams.getLiveStreamPacketizer(listResolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamRepeater == null)
															continue;
														
														LiveStreamPacketizerSmoothStreaming lsps = (LiveStreamPacketizerSmoothStreaming)liveStreamRepeater;
														
														if (firstStreamName == null)
														{
															firstStreamName = listResolvedNameParts.resolvedName;
														}
														
														if (listResolvedNameParts.resolvedName.equals(renameAudioStreamName))
														{
															audioStreamName = listResolvedNameParts.resolvedName;
														}
														
														String bitrateStr = listBitrate;
														if(listEntry.getEntryBitrateVideo() > 0)
															bitrateStr = listEntry.getEntryBitrateVideo()+"";
														
														if (!useSMILBitrates)
															bitrateStr = lsps.getVideoBitrate()+"";

														// we can't remap if all the bitrates aren't unique in the LivePlaylist
														if (!remapBitrates.containsKey(bitrateStr))
															remapBitrates.put(listBitrate, bitrateStr);
														else
															isUniqueBitrates = false;
														
													}
													
													if (isUniqueBitrates)
														livePlaylist.remapBitrates(remapBitrates);
													
													if (audioStreamName == null)
														audioStreamName = firstStreamName;
													
													// Running count of rendered renditions; each one
													// gets the next index substituted into its quality
													// level template. Example: three renditions get 0, 1
													// and 2, and the count ends at 3.
													int mp4VideoChunkIndex = 0;
													
													for(String listBitrate : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry listEntry = livePlaylist.get(listBitrate);
														
														HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
														if (listResolvedNameParts.resolvedName == null)
															break;

														ILiveStreamPacketizer liveStreamRepeater = streams.getLiveStreamPacketizer(listResolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamRepeater == null)
															continue;
														
														LiveStreamPacketizerSmoothStreaming lsps = (LiveStreamPacketizerSmoothStreaming)liveStreamRepeater;
														
														String indexXMLQualityLevelVideo  = lsps.getXMLQualityLevelVideo();
														
														indexXMLQualityLevelVideo = indexXMLQualityLevelVideo.replace(Base64.valueOf("", 372 / 96), listBitrate);
														indexXMLQualityLevelVideo = indexXMLQualityLevelVideo.replace(FileChunk.copyValueOf(32 - 26, ""), FileChunk.copyValueOf(1016 / 148,"")+mp4VideoChunkIndex+"");
														mp4VideoChunkIndex++;
														
														// The audio-source rendition supplies the flags and
														// all shared XML parts; every other rendition only
														// appends its video quality level.
														if (listResolvedNameParts.resolvedName.equals(audioStreamName))
														{
															isXMLIsVideo = lsps.isXMLIsVideo();
															isXMLIsAudio = lsps.isXMLIsAudio();
															isXMLIsData = lsps.isXMLIsData();
															isXMLIsProtection = lsps.isXMLIsProtection();
															
															audioQualityLevelDefault = lsps.getXMLQualityLevelAudio();
															
															// Audio bitrate precedence: the playlist's positive
															// entry audio bitrate, then the playlist's audio
															// bitrate string, then the packetizer's measured
															// value.
															String audioStreamIndexBitrate  = ""+lsps.getAudioBitrate();
															if(livePlaylist.getEntryBitrateAudio() > 0)
																audioStreamIndexBitrate = livePlaylist.getEntryBitrateAudio()+"";
															else if (livePlaylist.getAudioBitrate() != null)
																audioStreamIndexBitrate = livePlaylist.getAudioBitrate();
															
															// The chosen audio bitrate is written into the
															// quality level only with SMIL bitrates; otherwise
															// the measured packetizer bitrate is used.
															if (useSMILBitrates && audioStreamIndexBitrate != null)
															{
																audioQualityLevelDefault = audioQualityLevelDefault.replace(Base64.valueOf("", -13 - 49), audioStreamIndexBitrate);
															} 
															else
															{
																audioQualityLevelDefault = audioQualityLevelDefault.replace(Base64.valueOf("", -13 - 49), ""+lsps.getAudioBitrate());
															}
															
															xmlSmoothStreamingMedia = lsps.getXMLSmoothStreamingMedia();
															xmlStreamIndexVideo = lsps.getXMLStreamIndexVideo();
															xmlQualityLevelVideo = indexXMLQualityLevelVideo;
															xmlSamplesVideo = lsps.getXMLSamplesVideo();
															xmlStreamIndexAudio = lsps.getXMLStreamIndexAudio();
															xmlQualityLevelAudio = audioQualityLevelDefault;
															xmlSamplesAudio = lsps.getXMLSamplesAudio();
															xmlData = lsps.getXMLData();
															xmlProtection = lsps.getXMLProtection();
														}
														else
														{
															xmlQualityLevelVideo += indexXMLQualityLevelVideo;
														}
														
													}
												
													// Assembles the manifest: the media header, then the
													// audio block if present, then the video block with
													// the rendition count substituted, then data and
													// protection parts, then the closing text.
													StringBuffer sb = new StringBuffer();
													sb.append(Base64.valueOf("", -28 - 13));
													sb.append(xmlSmoothStreamingMedia);
													
													if(isXMLIsAudio)
													{
														sb.append(xmlStreamIndexAudio);
														sb.append(xmlQualityLevelAudio);
														sb.append(xmlSamplesAudio);
														sb.append(FileChunk.copyValueOf(515 / 95, ""));
													}
													
													if(isXMLIsVideo)
													{
														sb.append(xmlStreamIndexVideo.replace(FileChunk.copyValueOf(50 - 40, ""), mp4VideoChunkIndex+""));
														sb.append(xmlQualityLevelVideo);
														sb.append(xmlSamplesVideo);
														sb.append(Base64.valueOf("", 116 + 53));
														
													}
													
													if (isXMLIsData)
														sb.append(xmlData);
													
													if (isXMLIsProtection)
														sb.append(xmlProtection);
													sb.append(Base64.valueOf("", 7 + 61));
													
													strResponse = sb.toString();
												}
												
												if (httpSession != null)
												{
													List<String> streamNameAliases = livePlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(streamNameAliases);

													if (isRepeater)
														httpSession.lockRepeaterStreams(streamNameAliases, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}
											else
											{
												// Single-stream live: the packetizer's prebuilt
												// manifest XML with its current video and audio
												// bitrates substituted in.
												if (liveStreamPacketizer == null)
												{
													break processing;
												}
												
												String xmlISMC = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
												
												// get the bandwidth of the live stream
												int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
												int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
												strResponse = xmlISMC.replace(FileChunk.copyValueOf(31 * 3, ""), videoBitrate+"");
												strResponse = strResponse.replace(Base64.valueOf("", 54 - 19), audioBitrate+"");
												
											}
										}
									}
									else
									{
										// VOD: the session's index, built for the play window,
										// provides both the manifest text and the stream names
										// allowed for later fragment requests.
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerAppContext, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration);
										if (index == null)
										{
											break processing;
										}
										
										httpSession.addStreamDomainStrs(index.getStreamNames());
										strResponse = index.getPlaylistStr();
									}

									httpSession.touch(currentTimeMillis);
									
									// pass is always 1 here, so placeholders in every manifest get
									// the query parameter names, the rebuilt query string and this
									// session's id. URLs built from the manifest then carry the
									// session id that onISMVData reads back.
									if (pass == 1) {
										String newQueryStr = qStr.replace("", Base64.valueOf("", 125 - 9));
										strResponse = strResponse.replace(Base64.valueOf("", 1272 / 233), playStartQueryParameter);
										strResponse = strResponse.replace(FileChunk.copyValueOf(125 - 70, ""), playDurationQueryParameter);

										strResponse = strResponse.replace(FileChunk.copyValueOf(290 / 85, ""), (newQueryStr.length()>0?(""+newQueryStr):""));
										strResponse = strResponse.replace(Base64.valueOf("", 103 - 41), (newQueryStr.length()>0?(""+ newQueryStr+FileChunk.copyValueOf(17 + 42, "")):""));
										strResponse = strResponse.replace(FileChunk.copyValueOf(63 * 37, ""), httpSession.getSessionId());
									}
									
									
									// Encoded with the platform default charset.
									byte[] outBuff = strResponse.getBytes();
									
									if (doDebug)
										System.out.println(Base64.valueOf("", 53 * 43)+strResponse);
									
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(response);
									// User headers from the session are added first, then the
									// fixed response headers and the current HTTP date.
									response.setHeader(FileChunk.copyValueOf(21 - 60, "") , "");
									response.setHeader(Base64.valueOf("", 208 / 58), "");
									response.setHeader(FileChunk.copyValueOf(61 * 7, ""), "");
									response.setHeader(FileChunk.copyValueOf(18 - 40, ""), getHTTPDate());
										
									OutputStream outStream = response.getOutputStream();
									outStream.write(outBuff);
									responseSent = true;
																	
									httpSession.touch(currentTimeMillis);
									
									if (outBuff != null && httpSession != null)
									{
										// The session's byte counter includes the header size, not
										// just the body.
										httpSession.getIOPerformanceCounter().incrementMessagesOut((outBuff.length + response.getHeaderSize()), 1);
									}
								}
	
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.copyValueOf(123 + 12, "")+e.toString());
			e.printStackTrace();
		}
		
		// No response was sent: the request is parked for a retry from service() when content was
		// merely not ready, and answered with 404 otherwise.
		if (!responseSent)
		{
			if (requestPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
	
	/**
	 * Serves one media fragment. It parses the fragment id from the URL, finds or recreates the
	 * session by the id carried in the URL, and fetches audio or video data from the DVR store,
	 * the live packetizer or the VOD index. A fragment that is not available yet is parked as
	 * pending, not refused.
	 */
	public void onISMVData(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean responseSent = false;
		boolean requestPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(101 + 93, ""));
		processing:
		try
		{
			String protocolHeader = request.getHeader(Base64.valueOf("", 125 + 11));
		
			if (protocolHeader != null)
			{
				String ismvDataUrl = protocolHeader;
				ismvDataUrl = HTTPStreamerUtils.urlDecode(ismvDataUrl);
								
				SmoothStreamingURL ismURL = new SmoothStreamingURL(ismvDataUrl, true);
				String appName = ismURL.getAppName();
				String appInstanceName = ismURL.getAppInstanceName();
				String urlStreamName = ismURL.getStreamName();
				String queryStr = ismURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// Looks up the application context without the extra flag used in onManifest.
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (httpStreamerAppContext == null)
				{
					// send 404
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", -34 - -39)+ismvDataUrl+Base64.valueOf("", -10 - 4)+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerSmoothStreamingContext = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpStreamerSmoothStreamingContext = (HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext;
					
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);
								
					String streamDomainStr = getStreamDomainStr(appInstance, urlStreamName);
					int streamType = 0;
					boolean isLive = this.isLive(appInstance);
					boolean isRepeater = this.isRepeater(appInstance);
					
					boolean isDVRRepeater = this.isDvrRepeater(appInstance);
					boolean isDVR = this.isDvr(queryStrMap);
					String dvrId = determineDvrId(isDVR, isDVRRepeater);
															
					// A URL that does not parse as a fragment id is warned about and answered with
					// 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(ismvDataUrl);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 87 - 74)+ismvDataUrl+"");
					}
					else
					{
	
						DebugSession debugSessionIn = null;
						DebugRequest debugRequestIn = null;
						
						// debug code
						if (debugSessions != null) {
							synchronized (debugSessions) {
								debugSessionIn = debugSessions.get(fragmentId.getSessionId());
								if (debugSessionIn == null) {
									debugSessionIn = new DebugSession();
									debugSessionIn.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSessionIn.sessionId, debugSessionIn);
								}
								
								debugRequestIn = debugSessionIn.requests.get(fragmentId.getChunkId()+"");
								if (debugRequestIn == null) {
									debugRequestIn = new DebugRequest();
									debugRequestIn.fragmentType = fragmentId.getFragmentType();
									debugRequestIn.startTimecode = fragmentId.getStartTimecode()+"";
									debugSessionIn.requests.put(debugRequestIn.startTimecode, debugRequestIn);
								}
							}
						}
						
						String sessionId = fragmentId.getSessionId();
	
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						
						IHTTPStreamerSession httpSession = null;
						
						boolean isNewSession = false;
						// A known session id reuses the registered session; an unknown one creates
						// a new session under that id. Without an id, httpSession stays null, so
						// after name resolution nothing is sent and the result is a 404.
						if (sessionId != null)
						{
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);
							if (httpSession == null)
							{
								httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
								isNewSession = true;
							}
						}

						HTTPStreamerStreamNameParts resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), urlStreamName);
						
						if (resolvedNameParts.resolvedName != null)
						{
							if (isNewSession)
							{
								httpSession.setStreamExt(resolvedNameParts.streamExt);
								httpSession.setStreamName(resolvedNameParts.resolvedName);
								// A session created here gets DvrSessionInfo without the version
								// map that onManifest supplies.
								if (isDVR)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
							}

							if (httpSession != null)
							{
								if (!httpSession.isValidated())
									markSessionValid(appInstance, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, queryStr, FileChunk.copyValueOf(10 + 76, ""), httpSession, request.getRemoteAddr());
								
								// reset the session timeout
								httpSession.touch(currentTimeMillis);
								
								// An inactive session is still touched and attached, but no
								// fragment is served, so it ends with a 404.
								boolean isActive = httpSession.isActive();
								httpSession.getSessionType();
								rtmpSessionInfo.addHTTPSession(httpSession);
								
	
								if (isActive)
								{
									if (isNewSession)
										notifySessionCreate(httpSession, appInstance);
									
									if (!httpSession.isAcceptSession())
									{
										response.setResponseCode(403);
										responseSent = true;
									}
									else if (httpSession.isRedirectSession())
									{
										// redirect the client
										WMSLoggerFactory.getLogger(selfClass).info(Base64.valueOf("", 57 * 19)+ismvDataUrl+FileChunk.copyValueOf(521 / 82, "")+ httpSession.getSessionId()+FileChunk.copyValueOf(54 - 26, "")+httpSession.getRedirectSessionURL()); 
										httpSession.doSessionRedirect(response);
										responseSent = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
									{
										// send 403
										response.setResponseCode(403);
										responseSent = true;
									}
									else
									{
										
										long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
										long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
										
										// Uses get rather than remove, since no query string is
										// rebuilt for fragments.
										String playStartStr = queryStrMap.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try{playStart = Long.parseLong(playStartStr);} catch(Exception e){}
										}
										
										String playDurationStr = queryStrMap.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try{playDuration = Long.parseLong(playDurationStr);} catch(Exception e){}
										}
										RTPPacketFragmentList fragments = null;
										
										String dvrStreamVersion = null;
										IDvrStreamManager dvr = null;
										IDvrStreamStore dvrStore = null;
										
										// DVR fragments: only type 9 (video) and type 8 (audio)
										// fragments are served.
										if (isDVR)
										{
											boolean isAdaptive = false;
											int mediaType = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt);
											isAdaptive = mediaType == 2;
											int fragmentType = fragmentId.getFragmentType();
											
											// only video (9) and audio (8) fragments are served
											if (fragmentType != 9 && fragmentType != 8)
												break processing;
											
											// Divides the URL timecode by 10000, the inverse of
											// the factor buildReadAheadAtom uses, to get the
											// store's time units. Example: 20000000 becomes 2000.
											long segTimecode = fragmentId.getStartTimecode() / 10000;
											
											if (!isAdaptive)
											{
												// Non-adaptive DVR: the fragment comes from the
												// single resolved stream's store, using the
												// session's stream version.
												if (isDVRRepeater)
													startDvrRepeat(httpStreamerSmoothStreamingContext, resolvedNameParts.repeaterName);
												
												String streamName = resolvedNameParts.resolvedName;
												dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
												if (dvr == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.valueOf("", 873 / 168), Base64.valueOf("", 21 + 72),ismvDataUrl,streamName));
													break processing;
												}
												
												dvrStreamVersion = getOrDetermineDvrStreamVersion(dvr, queryStrMap, httpSession, streamName);
												dvrStore = dvr.getStreamStore(dvrStreamVersion);
												if (dvrStore == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.copyValueOf(1549 / 228, ""), Base64.valueOf("", 23 + 9), ismvDataUrl, dvrStreamVersion));
													break processing;
												}
												fragments = getDvrSmoothStreamingFragments(dvrStore, fragmentType, segTimecode);
											}
											else
											{
												// Adaptive DVR relies on the playlist stored by
												// onManifest; a session without one gets a 404.
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
												if (livePlaylist == null) {
													break processing;
												}
												SmoothStreamingLivePlaylistEntry listEntry;
												
												// Audio always comes from the first playlist entry.
												if (fragmentType == 8)
												{
													listEntry = livePlaylist.get(0);
													HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
													if (listResolvedNameParts.resolvedName == null)
													{
														break processing;
													}
													
													if (isDVRRepeater)
														startDvrRepeat(httpStreamerSmoothStreamingContext, listResolvedNameParts.repeaterName);
													
													String streamName = listResolvedNameParts.resolvedName;
													dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
													if (dvr == null)
													{
														break processing;
													}
													
													dvrStreamVersion = getOrDetermineDvrStreamVersion(dvr, queryStrMap, httpSession, streamName);
													dvrStore = dvr.getStreamStore(dvrStreamVersion);
													if (dvrStore == null)
													{
														break processing;
													}
													
													fragments = getDvrSmoothStreamingFragments(dvrStore, fragmentType, segTimecode);
											
												}
												else if (fragmentType == 9)
												{
													// Video looks up the entry by the bitrate in the URL
													// and falls back to the first entry if none matches.
													listEntry = livePlaylist.get(fragmentId.getBitrate()+"");
													if (listEntry == null)
														listEntry = livePlaylist.get(0);
													
													HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
													if (listResolvedNameParts.resolvedName == null)
													{
														break processing;
													}
													
													if (isDVRRepeater)
														startDvrRepeat(httpStreamerSmoothStreamingContext, listResolvedNameParts.repeaterName);
													
													String streamName = listResolvedNameParts.resolvedName;
													dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
													if (dvr == null)
													{
														break processing;
													}
													
													dvrStreamVersion = getOrDetermineDvrStreamVersion(dvr, queryStrMap, httpSession, streamName);
													dvrStore = dvr.getStreamStore(dvrStreamVersion);
													if (dvrStore == null) {
														break processing;
													}
													
													fragments = getDvrSmoothStreamingFragments(dvrStore, fragmentType, segTimecode);
										
													// If a non-first rendition has no fragment at this
													// time, one retry is made on the first entry; a null
													// result still leads to a pending request.
													if (fragments == null)
													{
														// failover to first fragment in playlist
														if (listEntry.getIndex() > 0)
														{
															listEntry = livePlaylist.get(0);
															listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
															if (listResolvedNameParts.resolvedName == null)
															{
																break processing;
															}
															
															streamName = listResolvedNameParts.resolvedName;
															dvr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
															if (dvr == null)
															{
																break processing;
															}
															
															dvrStreamVersion = getOrDetermineDvrStreamVersion(dvr, queryStrMap, httpSession, streamName);
															dvrStore = dvr.getStreamStore(dvrStreamVersion);
															if (dvrStore == null) {
																break processing;
															}
												
															fragments = getDvrSmoothStreamingFragments(dvrStore, fragmentType, segTimecode);
														}
											
													}
												}
												
											}
											
										}
										else if (isLive)
										{

											boolean isAdaptive = false;
											int mediaType = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt);
											isAdaptive = mediaType == 2;
											
											MediaStreamMap streams = appInstance.getStreams();
											ILiveStreamPacketizer liveStreamPacketizer = null;
											// Key-frame alignment tolerance from the Smooth
											// Streaming context, passed to every live video
											// fragment lookup.
											int keyAlignment = httpStreamerSmoothStreamingContext.getKeyFrameAlignmentTolerance();
											
											if (isAdaptive)
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
												if (livePlaylist == null) {
													break processing;
												}
												
												SmoothStreamingLivePlaylistEntry listEntry;
												
												if (fragmentId.getFragmentType() == 8)
												{
													listEntry = livePlaylist.get(0);
													HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
													if (listResolvedNameParts.resolvedName == null)
													{
														break processing;
													}
													
													liveStreamPacketizer = streams.getLiveStreamPacketizer(listResolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														break processing;
													}
													// Live audio is looked up by the raw URL timecode,
													// without the division used for DVR.
													fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
													
												}
												else if (fragmentId.getFragmentType() == 9)
												{
													listEntry = livePlaylist.get(fragmentId.getBitrate()+"");
													if (listEntry == null)
														listEntry = livePlaylist.get(0);
													
													HTTPStreamerStreamNameParts listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
													if (listResolvedNameParts.resolvedName == null)
													{
														break processing;
													}
													
													liveStreamPacketizer = streams.getLiveStreamPacketizer(listResolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														break processing;
													}
																								
													fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyAlignment);
													// Same single failover to the first rendition as in
													// the DVR path.
													if (fragments == null)
													{
														// failover to first fragment in playlist
														if (listEntry.getIndex() > 0)
														{
															listEntry = livePlaylist.get(0);
															listResolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, (isDVR?isDVRRepeater:isRepeater), listEntry.getStreamName());
															if (listResolvedNameParts.resolvedName == null)
															{
																break processing;
															}
															
															liveStreamPacketizer = streams.getLiveStreamPacketizer(listResolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
															if (liveStreamPacketizer == null)
															{
																break processing;
															}
																										
															fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyAlignment);
														}
														
													}
													
													
												}
																						
											}
											else
											{
												liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn(Base64.valueOf("", 118 - 65)+ismvDataUrl+Base64.valueOf("", 19 * 57)+super.liveStreamPacketizer);
													break processing;
												}
												
												// Single-stream live: any fragment type other than 9
												// or 8 leaves fragments null, which parks the
												// request.
												if (fragmentId.getFragmentType() == 9)
												{
													fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyAlignment);
												}
												else if (fragmentId.getFragmentType() == 8)
												{
													fragments = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
												}
											}
											
											
											((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, fragments);
										}
										else
										{
											
											// VOD fragments are looked up in the session's index
											// by type, bitrate and chunk id.
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerAppContext, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration);
											if (index == null)
												break processing;
											fragments = index.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getChunkId(), fragmentId.isInfo());
											
											((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, fragments);
										}
	
										// A missing fragment is treated as not ready yet: the
										// request is parked and retried from service() until
										// requestTimeout expires.
										if (fragments == null) {
											if (doDebug)
												System.out.println(FileChunk.copyValueOf(90 - 27, "")+ismvDataUrl+"");
											requestPending = true;
										}
										else
										{
											// The play event is logged only once per session.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), Base64.valueOf("", 15 - 8), "",200, httpSession.getStreamName());
											
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(response);
											response.setHeader(FileChunk.copyValueOf(12 + 62, "") , "");
											response.setHeader(FileChunk.copyValueOf(-48 - 47, ""), "");
											response.setHeader(FileChunk.copyValueOf(43 * 13, ""), "");
											response.setHeader(Base64.valueOf("", 1194 / 179), getHTTPDate());		

											OutputStream outStream = response.getOutputStream();
											
											// Streams that implement
											// IFasterByteArrayWriteReference get the four-argument
											// write; other streams get a plain write.
											IFasterByteArrayWriteReference fastOutStream = null;
											if (outStream instanceof IFasterByteArrayWriteReference)
												fastOutStream = (IFasterByteArrayWriteReference)outStream;
											
											int ioBytes = 0;
											// Each fragment's bytes go out in list order and
											// ioBytes sums their lengths; the stream counter gets
											// the payload bytes and the session counter adds the
											// header size.
											for (RTPPacketFragment fragment : (List<RTPPacketFragment>)(List)fragments.getFragments())
											{
												if (fastOutStream != null)
													fastOutStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true); 
												else
													outStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
												ioBytes += fragment.getLen();
											}

											if (httpSession != null)
											{
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
												{
													stream.getMediaIOPerformance().incrementMessagesOut(ioBytes, 1);
												}
												httpSession.getIOPerformanceCounter().incrementMessagesOut((ioBytes + response.getHeaderSize()), 1);
											}
											
											if (doDebug)
												System.out.println(Base64.valueOf("", 547 / 101)+ismvDataUrl+FileChunk.copyValueOf(41 * 49, "")+ioBytes);
											

											responseSent = true;
											
											// Drops the served request from the debug table, keyed
											// by start timecode.
											if (debugSessions != null) {
												synchronized (debugSessions) {
													if (debugRequestIn != null) {
														debugSessionIn.requests.remove(fragmentId.getStartTimecode()+"");
													}
												}
											}
										}
									}
								}
							}
						}
					}					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.valueOf("", 1587 / 247)+e.toString());
			e.printStackTrace();
		}
		
		if (!responseSent)
		{
			if (requestPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}

	/**
	 * Fetches the DVR chunk at segTimecode and wraps its bytes in a one-element fragment list;
	 * returns null if there is no store or no chunk. When the manager requires more than one
	 * available chunk, the following entries are embedded as read-ahead data.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragments(IDvrStreamStore dvrStore, int mediaType, long segTimecode)
	{
		DvrChunk chunk = null;
		List<DvrManifestEntry> readAheadEntries = null;
		
		if (dvrStore != null)
		{
			// Example: a minimum of 3 available chunks gives 2 read-ahead blocks. Three entries
			// are requested from segTimecode; the first is the current chunk and is dropped, and
			// the other 2 are written into the read-ahead atom. A minimum of 1 gives 0, so no
			// rewrite happens.
			int readAheadBlocks = dvrStore.getDvrManager().getMinimumAvailableChunks() - 1;
			chunk = dvrStore.getDvrChunkAtTime(mediaType, segTimecode);
			
			if (chunk != null && readAheadBlocks > 0)
			{
				readAheadEntries = dvrStore.getAllEntriesAtTime(mediaType, segTimecode, readAheadBlocks + 1);
				if (readAheadEntries.size() > 1)
				{
					readAheadEntries = readAheadEntries.subList(1, readAheadEntries.size());
					chunk = rewriteReadAhead(chunk, readAheadEntries);					
				}
			}
		}
		
		RTPPacketFragmentList fragments = null;
		if (chunk != null) 
		{
			fragments = new RTPPacketFragmentList();
			RTPPacketFragment packet = new RTPPacketFragment(chunk.getBytes());
			fragments.addPacketFragment(packet);
		}

		return fragments;
	}

	/**
	 * Deep-copies the chunk so the stored one stays untouched, parses the copy into an atom tree,
	 * removes two uuid atoms identified by GUID bytes, and replaces the read-ahead atom's data.
	 * The bytes are re-serialized only when a read-ahead atom exists; otherwise the copy keeps its
	 * original bytes.
	 */
	private final DvrChunk rewriteReadAhead(DvrChunk chunk, List<DvrManifestEntry> readAheadEntries)
	{
			
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);
		
		byte[] chunkBytes = newChunk.getBytes();
		
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);
	
		IAtom containerAtom = rootAtom.getAtom(FileChunk.copyValueOf(-54 - -2, ""));
		containerAtom.removeAtom(FileChunk.copyValueOf(1203 / 177, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(Base64.valueOf("", -52 - -53), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom childAtom = containerAtom.getAtom(FileChunk.copyValueOf(5 + 120, ""));
		IAtom readAheadAtom = childAtom.getAtom(Base64.valueOf("", 1161 / 235), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		
		if (readAheadAtom != null)
		{
			readAheadAtom.setData(buildReadAheadAtom(readAheadEntries));
			
			AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
			byte[] tmpBytes = atomTreeToBytes.toBytes(rootAtom);
			
			newChunk.setBytes(tmpBytes);
		}

		return newChunk;
	}
	
	/**
	 * Builds the body of the read-ahead uuid atom from the manifest entries, converting times with
	 * the factor 10000. Example: start 2000 and stop 4000 become start 20000000 and duration
	 * 20000000.
	 */
	private final byte[] buildReadAheadAtom(List<DvrManifestEntry> readAheadEntries)
	{
		int entriesCount = readAheadEntries.size();
		
		// A fixed 29 bytes plus 16 bytes per entry, one 8-byte start and one 8-byte duration.
		// Example: 2 entries need 61 bytes.
		byte[] readAheadAtomBytes = new byte[29 + (entriesCount << 4)]; // sizeof(long) * 2 * entries.length
		int offset = 0;
	
		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
	
		media.readAheadStartTimes = new long[entriesCount];
		media.readAheadDurations = new long[entriesCount];
		
		for(int i=0; i<entriesCount;i++)
		{
			DvrManifestEntry entry = readAheadEntries.get(i);
			long startTimecode = entry.getStartTimecode();
			long stopTimecode = entry.getStopTimecode();
			media.readAheadStartTimes[i] = startTimecode * 10000L;
			media.readAheadDurations[i] = (stopTimecode - startTimecode) * 10000L;
		}
		
		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(readAheadAtomBytes, offset, context, media);
		
		// Drops the first 8 bytes, the size-and-type box header, because only the atom's data is
		// replaced; the result is 21 + 16 × entries bytes long.
		byte[] uuidAtomBytes = new byte[readAheadAtomBytes.length - 8];
		System.arraycopy(readAheadAtomBytes, 8, uuidAtomBytes, 0, uuidAtomBytes.length);
		
		
		return uuidAtomBytes;
		
	}
	

}
