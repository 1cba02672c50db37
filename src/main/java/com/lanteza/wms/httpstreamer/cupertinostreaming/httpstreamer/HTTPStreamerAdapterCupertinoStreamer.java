/*
 * Answers segmented HTTP streaming requests that arrive as RTMP request messages on a MINA
 * IoSession: availability checks, playlists, encryption keys and media chunks. For poll messages,
 * service retries a request parked earlier in the connection's RtmpSessionInfo and closes
 * connections that sit idle or stop draining writes; other messages go straight to serviceMsg.
 * serviceMsg routes each request by header and path suffix to one handler. Every handler parses
 * the URL with CupertinoStreamingURL, finds the application context, resolves the stream name and
 * then reads from a DVR store, a live packetizer or a file index. Handlers share per-connection
 * state in RtmpSessionInfo (pending request, close-on-idle flag, attached streamer sessions) and
 * the streamer sessions looked up by the session id in the query string. The availability and
 * playlist handlers can park a request for the next poll while a repeater source is still
 * starting, instead of sending 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Adapter registered for this streaming style; the base class supplies properties, session
 * helpers, stream-name resolution, repeaters and the packetizer names read through super.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
			
	/**
	 * Turned on in init when the class logger has debug enabled; it gates the extra per-request
	 * debug and info logging below.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may wait before service drops it and answers 404; it is
	 * compared with System.currentTimeMillis differences.
	 */
	protected int requestTimeout = 8 * 1000;

	/**
	 * Milliseconds of idle time after which a close-on-idle connection with nothing left to write
	 * is closed by the poll check in service.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idle time, or of stalled pending writes, after which service closes a
	 * connection that is not flagged close-on-idle.
	 */
	protected int tcpKeepAliveTimeout = 5 * 1000;

	/**
	 * Built-in defaults for the response content types; init replaces each one with the matching
	 * property when that property is set.
	 */
	protected String playlistMimeType = Base64.valueOf("", -51 + 105);
	protected String videoMimeType = Base64.valueOf("", 53 * 51);
	protected String audioAACMimeType = Base64.valueOf("", 39 - -50);
	protected String audioMP3MimeType = Base64.valueOf("", 72 + 72);
	protected String keyMimeType = FileChunk.copyValueOf(89 + 55, "");
	/**
	 * Names of query parameters. The first marks audio-only requests by presence alone; the other
	 * two carry play start and play duration, parsed as longs by the handlers.
	 */
	protected String audioOnlyQueryParameter = Base64.valueOf("", 51 * 17);
	protected String playStartQueryParameter = FileChunk.copyValueOf(523 / 126, "");
	protected String playDurationQueryParameter = FileChunk.copyValueOf(504 / 135, "");

	/**
	 * Reads every tunable from the adapter properties after the base initialisation has run,
	 * passing the current field value as the default so missing keys keep the built-in values.
	 */
	@Override
	public void init()
	{
		// Runs first so getProperties and the base-class fields are ready before they are read
		// below.
		super.init();
		
		// Replaces the base DVR player adapter with the Cupertino one; onPlaylist and
		// getDvrCupertinoFragments cast dvrPlayerAdapter to this type, so the replacement must
		// stay.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		// The adapter's own current debug flag is the default, so the flag only changes when the
		// property is present.
		boolean debug = getProperties().getPropertyBoolean(FileChunk.copyValueOf(6 - -5, ""),super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(debug);

		// get various properties
		playlistMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(61 * 39, ""),playlistMimeType);
		// Each mime type read here is used as a response header value: playlists, video chunks,
		// MP3 and AAC audio chunks, and encryption keys.
		videoMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(97 + 44, ""),videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(-47 - 3, ""),audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(53 - 39, ""),audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.copyValueOf(54 - -25, ""),keyMimeType);

		// Timeouts are read as integers and used as milliseconds by service.
		requestTimeout = getProperties().getPropertyInt(Base64.valueOf("", 1494 / 251),requestTimeout);
		
		tcpTimeToLive = getProperties().getPropertyInt(Base64.valueOf("", 234 / 78),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.valueOf("", -22 - 59),tcpKeepAliveTimeout);

		// The query parameter names are also substituted into generated playlists, so a change
		// here changes both what is parsed and what clients are told to send.
		audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(31 * 53, ""),audioOnlyQueryParameter);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(113 + 120, ""),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(1323 / 203, ""),playDurationQueryParameter);

		// Debug logging can only be switched on here; it is never switched off once set.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Returns the target chunk duration for an application, starting from 10000 and letting two
	 * properties override it in turn.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		// The lookups chain their defaults: if neither key is set the result is 10000; if both are
		// set the second key wins because it is read last with the first result as its default.
		int target = 10000;
		target = props.getPropertyInt(FileChunk.copyValueOf(-64 - -31, ""),target);
		target = props.getPropertyInt(Base64.valueOf("", 7 + 24),target);
		return target;
	}

	/**
	 * Decides whether this adapter serves a URL by trimming it and delegating to the base-class
	 * check, logging the outcome when debug logging is on.
	 */
	@Override
	public boolean canHandle(String url) {
		int fragpos = url.indexOf("");
		if (fragpos >= 0)
			url = url.substring(0, fragpos);
		// Only the trimmed URL reaches the base-class decision.
		boolean canHandle = super.canHandle(url);
				
		if (debugLog) {
			WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.copyValueOf(-39 - 60, "")+url+Base64.valueOf("", 25 * 33)+canHandle);
		}
		
		return canHandle;
	}

	/**
	 * Entry point for each message on the connection; type 3 marks a poll, any other type is a
	 * real request passed to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request,RtmpResponseMessage response) {
		// One timestamp is taken for the whole call so the retry, timeout and idle checks all
		// compare against the same instant.
		long now = System.currentTimeMillis();
		
		// poll message: retry a pending request or check the idle connection
		if(request.getType() == 3)
		{
			// The per-connection RtmpSessionInfo is kept as an IoSession attribute; it holds the
			// parked request, close-on-idle flag, write-progress marks and attached streamer
			// sessions.
			RtmpSessionInfo rtmpInfo	= (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 38 + 104));
			// Taking the request also clears it, so a handler that still cannot answer must park
			// it again through setPendingRequest.
			RtmpRequestMessage pendingRequest = rtmpInfo.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(now, session, pendingRequest,response);
				// If the retry parked the request again, its age is measured from its creation
				// time, not from this poll. Example: created at 1000 ms, polled at 9500 ms, age
				// 8500 is over the 8000 ms default, so it is dropped with 404.
				if (rtmpInfo.isPendingRequest()) {
					long duration = now - pendingRequest.getCreateTime();
					if (duration > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 95 + 26)+requestTimeout);
						// Clears the request that the retry just parked so it is not retried
						// again.
						rtmpInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else {
				// With nothing parked, the poll checks the connection for idleness and keeps
				// attached streamer sessions alive.
				boolean closedCxn = false;
				// Idle time counts from the last read or write on the IoSession.
				long idleTime = now - session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				// Nothing queued for writing: the stall marker is reset to -1 and plain idle time
				// decides whether to close.
				if (bytesToWriteBytes <= 0) {
					rtmpInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the short tcpTimeToLive limit (500 ms by
					// default); others use tcpKeepAliveTimeout (5000 ms by default).
					if (rtmpInfo.isCloseOnIdle()) {
						if (idleTime >= tcpTimeToLive) {
							session.close();
						}
					} else if (idleTime >= tcpKeepAliveTimeout) {
						session.close();
						closedCxn = true;
					}
				}
				else {
					// Bytes are still queued: the connection counts as stalled only if the queued
					// amount is unchanged since an earlier poll recorded it.
					long lastBytesToWriteBytes = rtmpInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpInfo.getLastBytesToWriteTimecode();
					// Example: 2000 bytes queued at 0 ms and still 2000 at 6000 ms gives a stall
					// of 6000 ms, over the 5000 ms default, so the connection is closed.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						idleTime = now - lastBytesToWriteTimecode;
						if (idleTime > tcpKeepAliveTimeout) {
							session.close();
							closedCxn = true;
						}
					}
					else {
						// A new queued amount restarts the stall clock from this poll.
						rtmpInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpInfo.setLastBytesToWriteTimecode(now);
					}
				}
				// Streamer sessions attached to a connection that stays open are touched so they
				// are not expired while the player is only polling.
				if (!closedCxn) {
					Iterator iter = rtmpInfo.getHTTPSession().iterator();
					while(iter.hasNext()) {
						IHTTPStreamerSession streamerSession = (IHTTPStreamerSession)iter.next();
						streamerSession.touch(now);
					}
				}
			}
		}
		else {
			serviceMsg(now, session, request,response);
		}
	}
	
	/**
	 * Wraps the RTMP message as an HTTP request and response, reads the control headers, and calls
	 * exactly one handler chosen by availability header or path suffix; a path matching no suffix
	 * gets no handler call and the response is left untouched.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request,RtmpResponseMessage response) {
		try {
			// The same RtmpSessionInfo attribute that service reads; the close-on-idle flag set
			// below is what service's idle check uses.
			RtmpSessionInfo rtmpInfo	= (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 3 * 17));
			String urlPath = request.getPath();
			if (debugLog) {
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.valueOf("", 740 / 126)+urlPath);
			}
							
			// Wrap input arguments
			IHTTPRequest req     = new HTTPStreamerRequest(request);
			// The wrappers let the handlers work on IHTTPRequest and IHTTPResponse while writing
			// into the underlying RTMP response.
			IHTTPResponse resp   = new HTTPStreamerResponse(response);

			// Get the VHost
			IVHost vhost = request.getVHost();
			
			// Check for availibility request
			String checkAvailHeader = req.getHeader(FileChunk.copyValueOf(-22 - -5, ""));
			// Read for every request, so the close-on-idle flag on the connection always reflects
			// the latest request's header.
			String closeOnIdleHeader = req.getHeader(FileChunk.copyValueOf(812 / 122, ""));
			
			// The flag is true only when the header is present and equals the expected value
			// ignoring case; a missing header resets it to false.
			boolean closeOnIdle = false;
			if (closeOnIdleHeader != null && closeOnIdleHeader.equalsIgnoreCase(Base64.valueOf("", 20 - 17)))
				closeOnIdle = true;
			rtmpInfo.setCloseOnIdle(closeOnIdle);
			
			boolean isCheckAvailibilityRequest = false;
			// The availability header must be non-empty after trimming, and only the part after
			// its delimiter is compared with the expected value.
			if (checkAvailHeader != null) {
				checkAvailHeader = checkAvailHeader.trim();
				if (checkAvailHeader.length() > 0) {
					int delimIndex = checkAvailHeader.indexOf("");
					if (delimIndex >= 0) {
						checkAvailHeader = checkAvailHeader.substring(delimIndex+1);
						if (checkAvailHeader.equals(FileChunk.copyValueOf(-66 - 25, "")))
							isCheckAvailibilityRequest = true;
					}
				}
			}
			
			// cut the path at the first delimiter
			int qIdx = urlPath.indexOf("");
			// Suffix matching below uses the path without the part from the delimiter onward.
			if(qIdx >= 0)
				urlPath = urlPath.substring(0,qIdx);
			
			// An availability request takes precedence over the suffix checks, whatever the path
			// ends with.
			if (isCheckAvailibilityRequest) {
				onCheckAvailibility(now, session, vhost, req, resp);
			}
			else if (urlPath.endsWith(Base64.valueOf("", 48 - -57)) || urlPath.endsWith(Base64.valueOf("", -64 - -30))) {
				onPlaylist(now, session, vhost, req, resp);
			}
			else if (urlPath.endsWith(Base64.valueOf("", 60 - -39))) {
				onEncKey(now, session, vhost, req, resp);
			}
			else if (urlPath.endsWith(FileChunk.copyValueOf(102 + 100, "")) || urlPath.endsWith(FileChunk.copyValueOf(46 + 111, ""))  || urlPath.endsWith(Base64.valueOf("", 523 / 159))) {
				onMediaFile(now, session, vhost, req, resp);
			}
		}
		catch (Exception e) {
			// Errors are logged and swallowed so the poll loop and connection keep running; the
			// response is left as far as it got.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(35 + 90, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers whether a stream can be played without creating a real session: on a hit it writes a
	 * short body with three headers; a repeater source that is not up yet parks the request;
	 * anything else is 404.
	 */
	public void onCheckAvailibility(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		// success and isPending decide the final outcome after the try block: written, parked for
		// the next poll, or 404.
		boolean success = false;
		boolean isPending = false;
		RtmpSessionInfo rtmpInfo	= (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 31 * 9));

		try {
			// The stream URL comes from a request header, URL-decoded, rather than from the
			// request path.
			String urlHeader = req.getHeader(FileChunk.copyValueOf(11 * 61, ""));
			if (urlHeader != null) {
				String urlPath = HTTPStreamerUtils.urlDecode(urlHeader);
				if (debugLog) {
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(-37 - 50, "")+urlPath);
				}

				// CupertinoStreamingURL splits the path into application, instance, stream name
				// and query string.
				CupertinoStreamingURL url = new CupertinoStreamingURL(urlPath, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// A missing application context only logs a warning; success stays false, so the
				// request ends with 404.
				IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext( vhost, appName, appInstanceName, getAdapterName(),true);
				if(httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 27 - -13)+urlPath+Base64.valueOf("", 716 / 209)+appName+""+appInstanceName);
				}
				else {
					IApplicationInstance appInstance = httpContext.getAppInstance();
					// Handlers set the thread context to the application instance before doing any
					// work in it.
					setThreadContext(appInstance);
					
					// These flags choose the source: DVR when the query asks for it, otherwise
					// live when the application is live, otherwise a file.
					boolean isLiveStreamType = isLive(appInstance);
					boolean isLiveRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					long sliceStartTC = 0;
					
					// DVR use is driven by the query string; the DVR id depends on whether DVR is
					// wanted and whether the application is a DVR repeater.
					boolean useDVRVersioning = isDvr(queryStrMap);
					String dvrStreamVersioningName = determineDvrId(useDVRVersioning,isDvrRepeater);
					
					// Availability checks do not look up a session, so a phantom session built
					// from the request is used only for stream-name resolution; the second call
					// returns the same object because it is already non-null.
					IHTTPStreamerSession session0 = createPhantomSessionIfNeeded(null, req);
					session0 = createPhantomSessionIfNeeded(session0, req);
					
					// The repeater flag passed to resolution is the DVR repeater flag for DVR
					// requests and the live repeater flag otherwise.
					HTTPStreamerStreamNameParts parts = resolveStreamName(session0, appInstance, useDVRVersioning ? isDvrRepeater : isLiveRepeater, streamName);

					// An unresolved name leaves success false, which ends in 404.
					if (parts.resolvedName != null) {
						boolean found = false;
						String bodyStr = "";
						// Content type 2 means a file-based reader, so the file check is made
						// first even for DVR or live applications.
						int contentType = appInstance.getMediaReaderContentType(parts.streamExt);
						// file based content
						if (contentType == 2) {
							if (HTTPStreamerSessionCupertino.doesFileExist(httpContext, streamName, parts.streamExt, parts.resolvedName)) {
								found = true;
								bodyStr = Base64.valueOf("", -6 - -21);
							}
						}						
						else if (useDVRVersioning) {
							// Starting the DVR repeat first lets a later retry find the stream
							// manager once the repeater has begun.
							if (isDvrRepeater) {
								startDvrRepeat(httpContext,parts.repeaterName);
							}
							
							String streamNameFull = parts.resolvedName;
							
							// The last argument is true only for non-repeater DVR applications.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamVersioningName,streamNameFull,!isDvrRepeater);
							if (dvrStreamManager != null) {
								found = true;
								bodyStr = FileChunk.copyValueOf(27 - 38, "");
							}
							else if (isDvrRepeater) {
								// A DVR repeater without a manager yet is not a failure: the
								// request is parked so a later poll retries it.
								isPending = true;
							}
							else {
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(995 / 159, ""),Base64.valueOf("", 9 * 27),urlPath,streamNameFull));
							}
						}
						else if (isLiveStreamType) {
							// Live streams are found through the application's stream map and the
							// adapter's live packetizer name.
							MediaStreamMap streamMap = appInstance.getStreams();
							
							if (isLiveRepeater) {
								startLiveStreamRepeat(httpContext,parts.repeaterName);
							}
							
							// A packetizer present for the resolved name is enough to report the
							// live stream as available.
							ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer, false);
							
							if (liveStreamPacketizer != null) {
								found = true;
								bodyStr = FileChunk.copyValueOf(37 * 35, "");
							}
							else if (isLiveRepeater) {
								isPending = true;
							}
							else {
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 49 * 11)+urlPath+Base64.valueOf("", -85 + 108)+parts.resolvedName);
							}							
						}
						else if (HTTPStreamerSessionCupertino.doesFileExist(httpContext,streamName, parts.streamExt, parts.resolvedName)) {
							// Applications that are neither DVR nor live fall back to the file
							// check.
							found = true;
							bodyStr = FileChunk.copyValueOf(563 / 171, "");
						}							
						
						// Three headers are set before the body; the third carries the current
						// HTTP date from getHTTPDate.
						if (found) {
							resp.setHeader(Base64.valueOf("", 8 - 41), "");
							resp.setHeader(FileChunk.copyValueOf(17 * 29, ""), "");
							resp.setHeader(Base64.valueOf("", 353 / 111), getHTTPDate());

							// The body is the short string chosen by whichever source matched.
							resp.getOutputStream().write(bodyStr.getBytes());
							success = true;
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Exceptions fall through to the outcome block below with success false.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(98 + 33, "")+e.toString());
			e.printStackTrace();
		}
		
		// A parked request is stored on the connection and retried by service on the next poll;
		// without it the answer is 404.
		if (!success) {
			if (isPending)
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());	// set pending poll request to respond later
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Returns the given session unchanged, or a new unregistered session filled from the request
	 * when it is null; callers use it so stream-name resolution always has a session object.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest req) {
		IHTTPStreamerSession newSession = session;
		// Unlike createSession, the new session is not passed to the base-class createSession.
		if (newSession == null) {
			newSession = new  HTTPStreamerSessionCupertino();
			if (req != null)
				newSession.extractHTTPRequestInfo(req);
		}
		return newSession;
	}

	/**
	 * Builds a real session for this adapter, records the stream domain string it may serve, and
	 * registers it through the base-class createSession with the requested id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamName) {
		IHTTPStreamerSession session = new HTTPStreamerSessionCupertino();
		session.extractHTTPRequestInfo(req);							
		session.addStreamDomainStr(streamName);
		// The base class may assign a different id than the one requested; onPlaylist compares the
		// ids afterwards.
		createSession(session, appInstance, sessionId);
		return session;
	}

	/**
	 * Builds and sends a playlist. A request without a known session id gets a new session and,
	 * for stream sources, a short variant playlist whose URLs carry the new id; a request with a
	 * valid session id gets the actual playlist from a DVR store, live packetizer or file index.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean success = false;
		boolean isPending = false;
		RtmpSessionInfo rtmpInfo	= (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(39 * 57, ""));

		// Every break procreq leaves the try block and goes to the outcome block at the end, where
		// the request is parked if isPending is set and otherwise answered 404.
		procreq:
		try
		{
			// The stream URL is read from a request header and URL-decoded before parsing.
			String urlHeader = req.getHeader(Base64.valueOf("", 1271 / 246));			
			
			if(urlHeader != null)
			{
				String urlPath = HTTPStreamerUtils.urlDecode(urlHeader);
				if (debugLog) {
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(31 * 29, "")+urlPath);
				}

				CupertinoStreamingURL url = new CupertinoStreamingURL(urlPath, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// Audio-only mode is turned on by the mere presence of the configured parameter,
				// whatever its value.
				boolean audioOnly = queryStrMap.containsKey(audioOnlyQueryParameter);

				IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext( vhost, appName, appInstanceName, getAdapterName(),true);
				if(httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(27 * 61, "")+urlPath+Base64.valueOf("", 804 / 170)+appName+""+appInstanceName);
				}
				else
				{
					// The context is cast to the streamer-specific class because only it holds the
					// playlist host and bitrate settings read below.
					HTTPStreamerApplicationContextCupertinoStreamer httpSContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpContext;
					String playlistProtocolDomain = "";
					// A fixed playlist domain wins over the request header; if neither exists the
					// prefix stays empty and generated URLs are left without protocol and host.
					String playlistDomain = httpSContext.getPlaylistHostDomain();
					String hostHeader = req.getHeader(FileChunk.copyValueOf(42 + 120, ""));
					if (playlistDomain != null)
						playlistProtocolDomain = httpSContext.getPlaylistHostProtocol()+playlistDomain;	// fixed playlist protocol and domain name
					else if (hostHeader != null)
						playlistProtocolDomain = httpSContext.getPlaylistHostProtocol()+hostHeader;	// use header with fixed protocol

					IApplicationInstance appInstance = httpContext.getAppInstance();
					setThreadContext(appInstance);
					
					// resolve stream names
					boolean isLiveStreamType = isLive(appInstance);
					boolean isLiveRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					long sliceStartTC = 0;
					
					// The stream domain string is used to check that the session may request this
					// stream.
					String streamNameLive = getStreamDomainStr(appInstance, streamName);
					
					// The session id comes from the query string; with no id, or an unknown one, a
					// new session is created.
					String sessionId = parseSessionId(queryStr);
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					
					IHTTPStreamerSession session0 = null;
					if (sessionId != null) 
						session0 = httpStreamerContext.getSessions().getSession(sessionId);

					boolean newSession = false;
					boolean bSwapped = false;
					if (session0 == null) {
						newSession = true;
						session0 = createSession(req, appInstance, sessionId, streamNameLive);
						// bSwapped is true when no id was sent or the registered session got a
						// different id; only then is the short variant playlist built, so the
						// client's next request carries the new id.
						if (sessionId == null || !sessionId.equals(session0.getSessionId()))
							bSwapped = true;
					}
					
					// The DVR flag and id are computed the same way as in the other handlers so
					// all requests of one session agree on the DVR store.
					boolean useDVRVersioning = isDvr(queryStrMap);
					String dvrStreamVersioningName = determineDvrId(useDVRVersioning,isDvrRepeater);

					// Resolution gets the real session here, since session0 is non-null after the
					// lookup or creation above.
					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(session0, req), appInstance, useDVRVersioning ? isDvrRepeater : isLiveRepeater, streamName);

					if (parts.resolvedName != null) {
						
						if (session0 == null) {
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(25 * 53, "")+urlPath+FileChunk.copyValueOf(21 + 73, "")+appName+""+appInstanceName);
						}
						else {
							
							// initialize start and duration
							long playStart = session0 == null ? 0 : session0.getPlayStart();
							long playDuration = session0 == null ? -1 : session0.getPlayDuration();
							// Defaults come from the session (start 0, duration -1 without one);
							// query values override them, and a value that does not parse as a
							// long is ignored and the default kept.
							String playStartStr = queryStrMap.get(playStartQueryParameter);
							if (playStartStr != null) {
								try {playStart = Long.parseLong(playStartStr);} catch (Exception e) {}
							}
							String playDurationStr = queryStrMap.get(playDurationQueryParameter);
							if (playDurationStr != null) {
								try {playDuration = Long.parseLong(playDurationStr);} catch (Exception e) {}
							}
			
							// Only a newly created session takes the stream extension, name and
							// DVR info from this request; later requests keep what the first one
							// set.
							if (newSession) {
								session0.setStreamExt(parts.streamExt);
								session0.setStreamName(parts.resolvedName);
								if (useDVRVersioning) {
									DvrSessionInfo info = new DvrSessionInfo(appInstance,dvrStreamVersioningName);	
									session0.setDvrSessionInfo(info);
								}
							}
							
							// The session id is written into the query map so every URL built from
							// urlQuery or urlQueryNoDvr carries it.
							queryStrMap.put(Base64.valueOf("", 865 / 184), session0.getSessionId());
							String urlQuery = HTTPUtils.assembleQueryStr(queryStrMap);
							// A second query string is built from the map without the DVR
							// parameters, for template places that must not carry them.
							String urlQueryNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryStrMap));

							// Attaching the session to the connection lets the poll loop in
							// service touch it while the client is idle.
							rtmpInfo.addHTTPSession(session0);
							
							// Repeater sources are checked before validation: when the DVR manager
							// or store is not up yet the request is parked rather than rejected.
							if (useDVRVersioning && isDvrRepeater && appInstance.getMediaReaderContentType(parts.streamExt) != 2) {
								
								if (isDvrRepeater) {
									startDvrRepeat(httpContext,parts.repeaterName);
								}
								
								String streamNameFull = parts.resolvedName;
								
								// The last argument is false here, unlike the later DVR lookups in
								// this method, which pass true.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamVersioningName, streamNameFull,false);
								if (dvrStreamManager == null) {
									if (isDvrRepeater) {
										isPending = true;
									}
									else {
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(-31 - 17, ""),Base64.valueOf("", 23 * 37),urlPath,streamNameFull));
									}
									
									// Parked or not, nothing more can be done without a manager.
									break procreq;
								}
								
								// The stream version comes from the query, the session or the
								// manager, and selects which DVR store is read.
								String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,queryStrMap,session0,streamNameFull);
								
								IDvrStreamStore segmentStore = dvrStreamManager.getStreamStore(streamVersion);
								if (segmentStore == null) {
									if (isDvrRepeater) {
										isPending = true;
									}
									else {
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(743 / 135, ""),FileChunk.copyValueOf(-23 - -7, ""),urlPath, streamVersion));
									}
									
									break procreq;
								}
							}
							else if(isLiveStreamType && isLiveRepeater && appInstance.getMediaReaderContentType(parts.streamExt) != 2) {
								// Same pre-check for live repeaters: a missing packetizer parks
								// the request.
								MediaStreamMap streamMap = appInstance.getStreams();
								if (isLiveRepeater)
									startLiveStreamRepeat(httpContext,parts.repeaterName);
		
								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer,false);
								if (liveStreamPacketizer == null)
								{
									if (isLiveRepeater)
										isPending = true;
									else {
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 12 + 73)+urlPath+FileChunk.copyValueOf(-38 - -54, "")+parts.resolvedName);
									}
									break procreq;
								}
							}
							
							if(session0 != null)
							{
								// Validation runs once per session: the packetizer is stored,
								// markSessionValid is called with the request details, and the
								// session type is fixed from the live and DVR flags.
								if (!session0.isValidated())
								{
									session0.setLiveStreamingPacketizer(super.liveStreamPacketizer);
									markSessionValid(appInstance,parts.resolvedName, parts.streamExt, queryStr, FileChunk.copyValueOf(11 * 17, ""), session0,req.getRemoteAddr());
									session0.setSessionType(determineSessionType(isLiveStreamType,useDVRVersioning));
								}
								
								session0.touch(now);
							}
							
							// A session that markSessionValid did not validate gets 403; success
							// is set so the outcome block does not replace it with 404.
							if(!session0.isValidated())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 765 / 165)+urlPath+Base64.valueOf("", 647 / 126));
								resp.setResponseCode(403);
								success = true;	// we handled response
							}
							else {
								
								// Listeners are told about a new session only after it has passed
								// validation.
								if (newSession) 
								{
									notifySessionCreate(session0, appInstance);
								}
								
								// The checks run in order: rejected session 403, redirect, wrong
								// stream domain 403, and only then the playlist is built.
								if (!session0.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 8 + 89)+urlPath+FileChunk.copyValueOf(31 + 95, "")+session0.getSessionId()+"");
									resp.setResponseCode(403);
									success = true;	// we handled response
								}
								else if (session0.isRedirectSession()) {
									// The redirect is written by the session; success stops the
									// outcome block from overwriting it.
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 53 * 27)+urlPath+FileChunk.copyValueOf(47 * 41, "")+session0.getSessionId()+FileChunk.copyValueOf(61 * 43, "")+session0.getRedirectSessionURL());
									session0.doSessionRedirect(resp);
									success = true;	// we handled response
								}
								else if (!session0.isValidStreamDomainStr(streamNameLive))
								{
									// The session may only fetch streams whose domain strings were
									// added to it, starting with the one given at creation.
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(108 + 102, "")+urlPath+FileChunk.copyValueOf(54 - 18, "")+session0.getSessionId()+Base64.valueOf("", 129 / 40)+streamNameLive+FileChunk.copyValueOf(53 - 20, "")+session0.validStreamDomainToString());
									resp.setResponseCode(403);
									success = true;	// we handled response
								}
								else {
									// we have a session 
				
									String serverList=""; 
									
									// bCreatedPlaylist marks text that still holds template
									// placeholders and must go through the substitution near the
									// end.
									boolean bCreatedPlaylist = false;
									
									// File-based content always builds the full playlist from the
									// index, whether or not the session is new.
									if (appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
										// The user's own query string is appended to both
										// generated query strings so it follows into chunk and key
										// URLs.
										String userQueryStr = session0.getUserQueryStr();
										if (userQueryStr != null) {
											if (urlQuery.length() > 0)
												urlQuery += "";
											urlQuery += userQueryStr;									
											urlQueryNoDvr += userQueryStr;									
										}
										
										// A null index means the file could not be indexed, so the
										// request ends with 404.
										IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)session0).getIndex(httpContext, session0, streamName, parts.streamExt, parts.resolvedName, playStart, playDuration);
										if (index == null)
											break procreq;
				
										serverList = index.getPlaylistStr(audioOnly);
										
										bCreatedPlaylist = true;
										
										// add streamDomainStrs
										if (session0 != null) {
											// The stream names in the index are added to the
											// session's allowed domain strings so its chunk and
											// key requests pass the domain check.
											session0.addStreamDomainStrs(index.getStreamNamesRaw());

											// add repeater streams
											if (isLiveRepeater && !useDVRVersioning)
												session0.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, httpSContext.getStreamTypeStr());
											else if (useDVRVersioning && isDvrRepeater)
												session0.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, httpSContext.getStreamTypeStr());
										}
									}
									else if (bSwapped) {	// only create playlist when a new session id was assigned
										// Variant playlist branch for a new session id on a DVR,
										// live or non-indexed stream.
										String userQueryStr = session0.getUserQueryStr();
										if (userQueryStr != null) {
											if (urlQuery.length() > 0)
												urlQuery += "";
											urlQuery += userQueryStr;
											urlQueryNoDvr += userQueryStr;
										}
										
										// The playlist's single entry points back at the same
										// path, so the client asks again, this time with the
										// session id in the query.
										String urlPrefix = urlPath;
										int fragpos = urlPrefix.indexOf("");
										if (fragpos > 0)
											urlPrefix = urlPrefix.substring(0,fragpos);

										// Each setting comes from the streamer context; defaults
										// stand for the bitrates until a source is measured.
										boolean autoCreateMultibitratePlaylist = httpSContext.isAutoCreateMultibitratePlaylist();
										boolean useCalculatedVideoBitrate = httpSContext.isUseCalculatedVideoBitrate();
										boolean useCalculatedAudioBitrate = httpSContext.isUseCalculatedAudioBitrate();
										boolean calculatePlaylistBitrates = httpSContext.isCalculatePlaylistBitrates();
										boolean calculateCodecs = httpSContext.isCalculateCodecs();
										boolean calculateResolution = httpSContext.isCalculateResolution();
										
										boolean relativePlaylistPlaylists = httpSContext.isRelativePlaylistPlaylists();
										int videoBitrate = httpSContext.getDefaultVideoBitrate();
										int audioBitrate = httpSContext.getDefaultAudioBitrate();
										
										int calcAudioBitrate = audioBitrate;
										int calcVideoBitrate = videoBitrate;
										// Caps and a percentage factor applied to measured
										// bitrates; a cap of 0 or less means no cap.
										int maxCalcAudioBitrate = httpSContext.getMaxCalulatedAudioBitrate();
										int maxCalcVideoBitrate = httpSContext.getMaxCalulatedVideoBitrate();
										int calcBitrateVariablePercentage = httpSContext.getBitrateAdjustmentFactor();
										
										String codecsStr = "";
										String codecsAudioStr = "";
										String resolutionStr = "";									
				
										// Kept so the bitrate step can read measured values from
										// the live packetizer found here.
										LiveStreamPacketizerCupertino cupertinoPacketizer = null;
										// When true and auto-creation is on, a second entry is
										// added that uses the audio bitrate and the audio-only
										// parameter.
										boolean streamVideoOnly=false;
										IHTTPStreamerCupertinoIndex index = null;
										// The source is only consulted when variants are
										// auto-created or bitrates are calculated; otherwise the
										// defaults are used without touching the stream.
										if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates) {
											if (useDVRVersioning) {
												if (isDvrRepeater) {
													startDvrRepeat(httpContext,parts.repeaterName);
												}
												
												String streamNameFull = parts.resolvedName;
																					
												// DVR lookups inside the playlist build pass true as
												// the last argument.
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamVersioningName, streamNameFull,true);
												if (dvrStreamManager == null) {
													if (isDvrRepeater) {
														isPending = true;
													}
													else {
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(61 * 19, ""),Base64.valueOf("", 65 + 124),urlPath,streamNameFull));
													}
												}
												else {
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,queryStrMap,session0,streamNameFull);
													
													IDvrStreamStore segmentStore = dvrStreamManager.getStreamStore(streamVersion);
													if (segmentStore == null) {
														if (isDvrRepeater) {
															isPending = true;
														}
														else {
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 15 + 54),Base64.valueOf("", -14 - -17),urlPath, streamVersion));
														}
													}
													else {
														// The flag here depends only on which tracks the
														// store holds.
														streamVideoOnly = segmentStore.hasAudio() && !segmentStore.hasVideo();

														String codecsAudio = null;
														if (segmentStore.hasAudio()) {
															// Codec entries are read at sliceStartTC, which
															// stays 0 in this method, so codecs describe the
															// start of the recording.
															DvrManifestCodecEntry codecEntry = segmentStore.getManifest().getCodecEntryForTime(sliceStartTC);
															if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry) {
																codecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
															}
															// Track type 8 is used for audio and 9 for video
															// when measuring bitrates and reading DVR entries.
															calcAudioBitrate = dvrPlayerAdapter.calcBitrate(segmentStore, 8, sliceStartTC);
														}
														
														String codecs = null;
														String resolution = null;
														if (segmentStore.hasVideo()) {
															DvrManifestCodecEntry codecEntry = segmentStore.getManifest().getCodecEntryForTime(0);
															if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry) {
																MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
																codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, false);
																resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoInfo);
															}
															calcVideoBitrate = dvrPlayerAdapter.calcBitrate(segmentStore, 9, sliceStartTC);
														}
														
														// Video and audio codec strings are joined with a
														// separator when both exist; otherwise whichever
														// exists is used alone.
														String codecsAll = null;
														if (codecs != null && codecsAudio != null) 
															codecsAll = codecs+FileChunk.copyValueOf(971 / 242, "")+codecsAudio;
														else if (codecs != null) 
															codecsAll = codecs;
														else if (codecsAudio != null)
															codecsAll = codecsAudio;
														
														// The codec and resolution attributes are only added
														// when a value was found, so missing data leaves
														// them empty.
														if (codecsAll != null) 
															codecsStr = FileChunk.copyValueOf(31 * 51, "")+codecsAll+"";
														if (resolution != null) 
															resolutionStr = Base64.valueOf("", 63 - 15)+resolution;
													}
												}
											}
											else if(isLiveStreamType) {
												
												MediaStreamMap streamMap = appInstance.getStreams();
												if (isLiveRepeater)
													startLiveStreamRepeat(httpContext,parts.repeaterName);
						
												ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer,false);
												if (liveStreamPacketizer == null)
												{
													if (isLiveRepeater)
														isPending = true;
													else {
														WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(-14 + 71, "")+urlPath+FileChunk.copyValueOf(80 - 9, "")+parts.resolvedName);
													}
												}
												else {
													// The cast assumes the named packetizer is a
													// LiveStreamPacketizerCupertino.
													cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;	// in case playlist created per chunk
													// For live sources the flag follows the packetizer's
													// audio-only rendition setting.
													streamVideoOnly = cupertinoPacketizer.isAudioOnlyRendition();
													
													String codecsStrTmp = cupertinoPacketizer.getCodecsStr();
													if (codecsStrTmp != null)
														codecsStr = FileChunk.copyValueOf(948 / 254, "")+codecsStrTmp+"";
													codecsStrTmp = cupertinoPacketizer.getCodecsAudioStr();
													if (codecsStrTmp != null)
														codecsAudioStr = Base64.valueOf("", 935 / 148)+codecsStrTmp+"";
													codecsStrTmp = cupertinoPacketizer.getResolutionStr();
													if (codecsStrTmp != null)
														resolutionStr = Base64.valueOf("", 94 - 32)+codecsStrTmp;
												}
											}
											else {
												// A stream that is neither DVR nor live uses the
												// session's file index for codecs and bitrates.
												index = ((HTTPStreamerSessionCupertino)session0).getIndex(httpContext, session0, streamName, parts.streamExt, parts.resolvedName, playStart, playDuration);
												if (index != null) {
													// For file sources the flag is true only when both
													// audio and video bitrates are positive.
													streamVideoOnly = index.getAudioBitrate() > 0 && index.getVideoBitrate() > 0;

													String codecsStrTmp = index.getCodecsStr();
													if (codecsStrTmp != null)
														codecsStr = FileChunk.copyValueOf(47 - 31, "")+codecsStrTmp+"";
													codecsStrTmp = index.getCodecsAudioStr();
													if (codecsStrTmp != null)
														codecsAudioStr = Base64.valueOf("", 832 / 166)+codecsStrTmp+"";
													codecsStrTmp = index.getResolutionStr();
													if (codecsStrTmp != null)
														resolutionStr = FileChunk.copyValueOf(315 / 47, "")+codecsStrTmp;
												}
											}
										}
										
										// A repeater source still starting parks the request
										// before any playlist text is built.
										if (isPending) {
											break procreq;
										}
										
										// The measured total is scaled by the factor and then
										// capped. Example: 800000 measured with factor 110 gives
										// 880000; with a cap of 600000 the advertised bitrate is
										// 600000.
										if (useCalculatedVideoBitrate) {
											// The source is chosen in order: live packetizer, DVR
											// measurement, file index total of audio, video and
											// ID3; if none gives a positive value the default
											// stays.
											long actualUseVideoBitrate = 0;
											if (cupertinoPacketizer != null)
												actualUseVideoBitrate = cupertinoPacketizer.getCalculatedBitrate();
											else if (useDVRVersioning)
												actualUseVideoBitrate = calcVideoBitrate;
											else if (index != null)
												actualUseVideoBitrate = index.getAudioBitrate()+index.getVideoBitrate()+index.getID3Bitrate(false);
											
											if (actualUseVideoBitrate > 0) {
												actualUseVideoBitrate = (actualUseVideoBitrate*calcBitrateVariablePercentage)/100;
											}
											
											if (actualUseVideoBitrate > 0) {
												videoBitrate = (int)actualUseVideoBitrate;
												if (maxCalcVideoBitrate > 0 && videoBitrate > maxCalcVideoBitrate)
													videoBitrate = maxCalcVideoBitrate;
											}
										}
										
										// Audio uses the same scaling and cap with its own
										// maximum; for files it adds the audio bitrate and the
										// audio ID3 share.
										if (useCalculatedAudioBitrate) {
											long actualAudioBitrate = 0;
											if (cupertinoPacketizer != null)
												actualAudioBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
											else if (useDVRVersioning)
												actualAudioBitrate = calcAudioBitrate;
											else if (index != null)
												actualAudioBitrate = index.getAudioBitrate()+index.getID3Bitrate(true);
											
											if (actualAudioBitrate > 0) {
												actualAudioBitrate = (actualAudioBitrate*calcBitrateVariablePercentage)/100;
											}
											
											if (actualAudioBitrate > 0) {
												audioBitrate = (int)actualAudioBitrate;
												if (maxCalcAudioBitrate > 0 && audioBitrate > maxCalcAudioBitrate)
													audioBitrate = maxCalcAudioBitrate;
											}
										}
										
										// When codec or resolution reporting is off, any values
										// found above are discarded.
										if (!calculateCodecs) {
											codecsStr = "";
											codecsAudioStr = "";
										}
										if (!calculateResolution) {
											resolutionStr = "";
										}									
										
										// The variant playlist is built directly with final URLs,
										// so bCreatedPlaylist stays false and no placeholder
										// substitution is applied to it.
										StringBuffer b = new StringBuffer();
										b.append(FileChunk.copyValueOf(747 / 149, ""));
										b.append(Base64.valueOf("", 17 * 59)+videoBitrate+codecsStr+resolutionStr+"\n");
										// Each entry's URL is relative when
										// relativePlaylistPlaylists is set; otherwise it is the
										// protocol and domain prefix plus the URL-encoded path,
										// then the query with the session id.
										b.append((relativePlaylistPlaylists ? FileChunk.copyValueOf(127 + 107, "") : playlistProtocolDomain+""+HTTPStreamerUtils.urlEncode(urlPrefix))+""+urlQuery+"\n");
										// The second, audio-only entry is added only when
										// auto-creation is on and the flag computed above is true.
										if (autoCreateMultibitratePlaylist && streamVideoOnly) {
											b.append(Base64.valueOf("", 19 + 37)+audioBitrate+codecsAudioStr+"\n");
											b.append((relativePlaylistPlaylists ? Base64.valueOf("", 28 - 21) : playlistProtocolDomain+""+HTTPStreamerUtils.urlEncode(urlPrefix))+""+audioOnlyQueryParameter+""+urlQuery+"\n");
										}
										
										serverList = b.toString();	
									}
									else {
										// Existing-session branch: the actual playlist comes from
										// the DVR store, the live packetizer or the file index.
										if (useDVRVersioning) {
											if (isDvrRepeater) {
												startDvrRepeat(httpContext,parts.repeaterName);
											}
											
											String streamNameFull = parts.resolvedName;
																				
											// Unlike the availability check, a missing DVR manager
											// or store here parks the request only for DVR
											// repeaters; every other case ends in 404.
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamVersioningName, streamNameFull,true);
											if (dvrStreamManager == null) {
												if (isDvrRepeater) {
													isPending = true;
													break procreq;
												}										
												else {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(100 - 53, ""),FileChunk.copyValueOf(635 / 178, ""),urlPath,streamNameFull));
												}
												break procreq;
											}
											
											// The same version choice as the other DVR paths keeps
											// playlist and chunks on the same store.
											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,queryStrMap,session0,streamNameFull);
											
											IDvrStreamStore segmentStore = dvrStreamManager.getStreamStore(streamVersion);
											if (segmentStore == null) {
												if (isDvrRepeater) {
													isPending = true;
													break procreq;
												}										
												else {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", -1 - -27),Base64.valueOf("", 843 / 194),urlPath, streamVersion));
												}
												break procreq;
											}
											
											// A store without enough recorded content parks the
											// request so the playlist is retried on the next poll.
											if (!dvrPlayerAdapter.isPlaylistReady(segmentStore, sliceStartTC)) {
												isPending = true;
												break procreq;
											}
				
											// The DVR playlist is a byte template built from time
											// 0; an empty result is treated as not ready and
											// parked.
											byte playlistContent[] = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(segmentStore,0);
											if (ArrayUtils.isEmpty(playlistContent)) {
												isPending = true;
												break procreq;
											}
			
											// fill in template
											serverList = new String(playlistContent);
											// Both query placeholders in the DVR template are
											// filled here, the DVR-free one first; the other
											// placeholders are filled later with bCreatedPlaylist.
											serverList = serverList.replace(FileChunk.copyValueOf(1017 / 197, ""), urlQueryNoDvr);
											serverList = serverList.replace(FileChunk.copyValueOf(28 - 14, ""), urlQuery);
										}
										else if(isLiveStreamType) {
											
											MediaStreamMap streamMap = appInstance.getStreams();
											if (isLiveRepeater)
												startLiveStreamRepeat(httpContext,parts.repeaterName);
					
											// For live streams the packetizer holds the current
											// playlist text, with a separate audio-only version.
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer,false);
											if (liveStreamPacketizer == null)
											{
												if (isLiveRepeater)
													isPending = true;
												else {
													WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(-57 + 92, "")+urlPath+Base64.valueOf("", 1017 / 198)+parts.resolvedName);
												}
												break procreq;
											}
											
											serverList = audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();  
											
											// An empty live playlist is parked rather than sent,
											// whether or not the source is a repeater.
											if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist()) {
												isPending = true;
												break procreq;
											}
										}
										else {
											// File streams take the playlist from the session
											// index for the requested start and duration.
											IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)session0).getIndex(httpContext, session0, streamName, parts.streamExt, parts.resolvedName, playStart, playDuration);
											if (index == null)
												break procreq;								
											serverList = index.getPlaylistStr(audioOnly);
										}
										bCreatedPlaylist = true;
									}
									
									// An empty playlist parks the request only for repeater
									// applications; otherwise the outcome block answers 404.
									if (serverList != null && serverList.length() > 0) {
										
										if (bCreatedPlaylist)
										{
											// Placeholders for host, application, instance, stream
											// name, both queries and the three parameter names are
											// replaced in one chain; names are URL-encoded,
											// queries inserted as built.
											serverList = 
													(serverList.replace(Base64.valueOf("", -62 - 35), playlistProtocolDomain).replace(Base64.valueOf("", 492 / 122), HTTPStreamerUtils.urlEncode(appName)).replace(Base64.valueOf("", 61 - 4),  HTTPStreamerUtils.urlEncode(appInstanceName)).replace(Base64.valueOf("", 414 / 101),  HTTPStreamerUtils.urlEncode(streamName))).
													replace(FileChunk.copyValueOf(924 / 156, ""), urlQueryNoDvr).replace(Base64.valueOf("", 6 - -36), urlQuery).
													replace(FileChunk.copyValueOf(15 * 53, ""), ""+audioOnlyQueryParameter).replace(FileChunk.copyValueOf(-8 - 29, ""), ""+playStartQueryParameter).replace(Base64.valueOf("", 28 - 56), ""+playDurationQueryParameter);
										}
										
										if (debugLog) {
											System.out.println(playlistMimeType+FileChunk.copyValueOf(23 * 19, "")+serverList);
										}
										
										if (session0 != null)
											session0.addUserHTTPHeaders(resp);
										
										// playlistMimeType is the value of the first header; the
										// third carries the current HTTP date.
										resp.setHeader(Base64.valueOf("", 119 + 127), playlistMimeType);
										resp.setHeader(FileChunk.copyValueOf(63 * 3, ""), "");
										resp.setHeader(Base64.valueOf("", 34 - -41), getHTTPDate());										
										
										// The playlist is sent as bytes in the platform default
										// charset.
										byte b[] = serverList.getBytes();
										resp.getOutputStream().write(b);
										
										success = true;	// we handled response
										
										if (b != null && session0 != null) {
											// The performance counter records body bytes plus
											// header size as one message.
											int msgLen = b.length + resp.getHeaderSize();
											session0.getIOPerformanceCounter().incrementMessagesOut(msgLen, 1);
										}
									}
									else {
										if (isLiveRepeater || isDvrRepeater)
											isPending = true;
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
			// Errors end here with success false, so the request is answered 404 unless it was
			// parked before the error.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 212 / 67)+e.toString());
			e.printStackTrace();
		}

		// Same outcome handling as the other handlers: park for the poll loop or 404.
		if (!success) {
			if (isPending)
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());	// set pending poll request to respond later
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves the encryption key of a stream to an existing session. Only keys flagged internal are
	 * sent, after the module hooks have had a chance to reject or redirect; this handler never
	 * parks a request.
	 */
	public void onEncKey(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean success = false;
		boolean isPending = false;
		// This handler never sets isPending, so every unanswered key request ends with 404.
		RtmpSessionInfo rtmpInfo	= (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 39 - -12));

		// break procreq jumps to the outcome block, which answers 404.
		procreq:
		try
		{
			String urlHeader = req.getHeader(FileChunk.copyValueOf(39 - 9, ""));
			if(urlHeader != null)
			{
				String urlPath = HTTPStreamerUtils.urlDecode(urlHeader);
				if (debugLog) {
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(70 + 96, "")+urlPath);
				}

				CupertinoStreamingURL url = new CupertinoStreamingURL(urlPath, true);
				if (url != null) {
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamName = url.getStreamName();
					String queryStr = url.getQueryStr();
					Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					boolean audioOnly = queryStrMap.containsKey(audioOnlyQueryParameter);
					
					// Unlike the playlist handler, the session is only looked up, never created,
					// so a key request needs the id handed out by a playlist.
					IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext( vhost, appName, appInstanceName, getAdapterName());
					if(httpContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(394 / 104, "")+urlPath+Base64.valueOf("", 38 - -26)+appName+""+appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = httpContext.getAppInstance();
						setThreadContext(appInstance);
						
						// Key requests follow the same validation and domain-string steps as the
						// other handlers.
						String streamNameLive = getStreamDomainStr(appInstance, streamName);
						
						// resolve stream names
						boolean isLiveStreamType = isLive(appInstance);
						boolean isLiveRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						long sliceStartTC = 0;
						boolean useDVRVersioning = isDvr(queryStrMap);
	
						String dvrStreamVersioningName = determineDvrId(useDVRVersioning,isDvrRepeater);
						
						String sessionId = parseSessionId(queryStr);
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						
						IHTTPStreamerSession session0 = null;
						if(sessionId != null)
							session0 = httpStreamerContext.getSessions().getSession(sessionId);
						
						// The phantom helper gives resolution a session object even when the id is
						// unknown.
						HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(session0, req), appInstance, useDVRVersioning ? isDvrRepeater : isLiveRepeater, streamName);
		
						if (parts.resolvedName != null) {
							// Stays true when no session was found; otherwise it follows the
							// session's active state after the touch.
							boolean sessionActive = true;
							if(session0 != null)
							{
								// A session validated by an earlier playlist request is not
								// revalidated here.
								if (!session0.isValidated())
								{
									markSessionValid(appInstance,parts.resolvedName, parts.streamExt, queryStr, Base64.valueOf("", 1205 / 206), session0,req.getRemoteAddr());
								}
								
								session0.touch(now);
								sessionActive = session0.isActive();
								
								// Attaching the session keeps it touched by the poll loop while
								// this connection lives.
								rtmpInfo.addHTTPSession(session0);
							}
							
							if(!session0.isValidated())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(21 * 37, "")+urlPath+Base64.valueOf("", 13 * 35));
								resp.setResponseCode(403);
								success = true;	// we handled response
							}		
							else if (sessionActive && session0 != null) {	// we have a session 
	
								// initialize start and duration
								long playStart = session0 == null ? 0 : session0.getPlayStart();
								long playDuration = session0 == null ? -1 : session0.getPlayDuration();
								String playStartStr = queryStrMap.get(playStartQueryParameter);
								if (playStartStr != null) {
									try {playStart = Long.parseLong(playStartStr);} catch (Exception e) {}
								}
								String playDurationStr = queryStrMap.get(playDurationQueryParameter);
								if (playDurationStr != null) {
									try {playDuration = Long.parseLong(playDurationStr);} catch (Exception e) {}
								}
				
								// The session id is put into the query map here, as in the
								// playlist handler.
								queryStrMap.put(Base64.valueOf("", 1388 / 214), session0.getSessionId());
								CupertinoEncInfo encInfo = null;
								// The key comes from the DVR store, the live packetizer or the
								// file index, following the same DVR-then-live-then-file order as
								// the playlists.
								if (useDVRVersioning) {
									String streamNameFull = parts.resolvedName;
																		
									// The manager and store lookups only confirm the recording
									// exists; missing ones end with 404.
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamVersioningName, streamNameFull, false);
									if (dvrStreamManager == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(710 / 108, "")+urlPath+Base64.valueOf("", 90 + 23)+streamNameFull);
										break procreq;
									}
									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,queryStrMap,session0,streamNameFull);
									IDvrStreamStore segmentStore = dvrStreamManager.getStreamStore(streamVersion);
											
									if (segmentStore == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(43 * 11, "")+urlPath+FileChunk.copyValueOf(917 / 182, "")+streamVersion);
										break procreq;
									}
									
									// For DVR the key is built from a fixed string, its bytes used
									// as key data, and marked internal so it is served below.
									String key = Base64.valueOf("", 1199 / 179);
									encInfo = new CupertinoEncInfo(key,key.getBytes(),FileChunk.copyValueOf(557 / 83, ""));
									encInfo.setInternal(true);
								}
								else if(isLiveStreamType) {
									MediaStreamMap streamMap = appInstance.getStreams();
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer,false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(-22 - -4, "")+urlPath+Base64.valueOf("", -64 - 51)+super.liveStreamPacketizer);
										break procreq;
									}
									// Live streams use the encryption info held by the packetizer;
									// its internal flag decides whether the key is served.
									encInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
								}
								else {
									// File streams take the encryption info from the session's
									// index for the requested start and duration.
									IHTTPStreamerCupertinoIndex index = session0 != null ? ((HTTPStreamerSessionCupertino)session0).getIndex(httpContext, session0,streamName,parts.streamExt, parts.resolvedName, playStart, playDuration) : null;							
									if (index == null)
										break procreq;
									
									encInfo = index.getEncInfo();
								}
								
								// Key info that is missing or not internal is not served, so the
								// request ends with 404.
								if (encInfo != null && encInfo.isInternal()) {
									
									// The module hook runs before the accept and redirect checks,
									// so a module can reject or redirect the session for this key
									// request.
									appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)session0, req, resp);
		
									// check for redirect and such
									if (!session0.isAcceptSession()) {
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 535 / 86)+urlPath+FileChunk.copyValueOf(70 + 90, ""));
										resp.setResponseCode(403);
										success = true;	// we handled response
									}
									else if (session0.isRedirectSession()) {
										WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(132 / 42, "")+urlPath+Base64.valueOf("", 59 * 3)+session0.getSessionId()+FileChunk.copyValueOf(816 / 147, "")+session0.getRedirectSessionURL());
										session0.doSessionRedirect(resp);
										success = true;	// we handled response
									}
									else {
									
										// Null key bytes leave success false and end in 404.
										byte keyBytes[] = encInfo.getEncKeyBytes();
										
										if (keyBytes != null) {
	
											// A second hook receives the key bytes just before
											// they are written.
											appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)session0, req, resp, keyBytes);
											
											if (session0 != null)
												session0.addUserHTTPHeaders(resp);
											
											// keyMimeType is the value of the first header; the
											// third carries the current HTTP date.
											resp.setHeader(Base64.valueOf("", 47 + 36), keyMimeType);
											resp.setHeader(Base64.valueOf("", 45 * 9), "");
											resp.setHeader(FileChunk.copyValueOf(42 - 15, ""), getHTTPDate());										
											resp.getOutputStream().write(keyBytes);
											
											if (keyBytes != null && session0 != null) {
												// Key bytes plus header size are counted as one
												// outgoing message on the session.
												int msgLen = keyBytes.length + resp.getHeaderSize();
												session0.getIOPerformanceCounter().incrementMessagesOut(msgLen, 1);
											}
											
											success = true;	// we handled response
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 44 - 61)+e.toString());
			e.printStackTrace();
		}

		// A failed key request always ends with 404, since nothing here parks it.
		if (!success) {
			if (isPending)
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());	// set pending poll request to respond later
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Sends one media chunk named by the last path segment, read from a DVR store, a file index or
	 * a live packetizer as set by the session type; block buffers are written in order and counted
	 * on the stream and session.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean success = false;
		boolean isPending = false;
		RtmpSessionInfo rtmpInfo	= (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(587 / 138, ""));
		// Total body bytes written, used for the debug log and the performance counters.
		int outCnt = 0;

		procreq:
		try
		{
			// As in the other handlers, the stream URL is read from a request header and
			// URL-decoded.
			String urlHeader = req.getHeader(Base64.valueOf("", 37 - 47));
			if(urlHeader != null)
			{
				String urlPath = HTTPStreamerUtils.urlDecode(urlHeader);
				if (debugLog) {
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 13 * 5)+urlPath);
				}

				CupertinoStreamingURL url = new CupertinoStreamingURL(urlPath, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				// The audio-only flag picks the audio chunk variant from the index or packetizer.
				boolean audioOnly = queryStrMap.containsKey(audioOnlyQueryParameter);
				
				// A missing application context logs a warning and the request ends in 404.
				IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext( vhost, appName, appInstanceName, getAdapterName());
				if(httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 22 - -19)+urlPath+Base64.valueOf("", 35 * 9)+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = httpContext.getAppInstance();
					setThreadContext(appInstance);
										
					String streamNameLive = getStreamDomainStr(appInstance, streamName);
					
					// resolve stream names
					boolean isLiveStreamType = isLive(appInstance);
					boolean isLiveRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					long sliceStartTC = 0;

					boolean useDVRVersioning = isDvr(queryStrMap);
	
					String dvrStreamVersioningName = determineDvrId(useDVRVersioning,isDvrRepeater);
	
					String sessionId = parseSessionId(queryStr);
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					
					IHTTPStreamerSession session0 = null;
					if(sessionId != null)
						session0 = httpStreamerContext.getSessions().getSession(sessionId);
					
					// Unlike the key handler, a chunk request with an unknown id creates and
					// registers a new session.
					boolean newSession = false;
					if (session0 == null) {
						session0 = createSession(req, appInstance, sessionId, streamNameLive);
						newSession = true;
					}
					
					HTTPStreamerStreamNameParts parts = resolveStreamName(createPhantomSessionIfNeeded(session0, req), appInstance, useDVRVersioning ? isDvrRepeater : isLiveRepeater, streamName);
					if (parts.resolvedName != null) {
						// set up streaming vars
						if (newSession) {
							// A new session takes its stream extension, name and DVR info from
							// this chunk request, as a new playlist session does.
							session0.setStreamExt(parts.streamExt);
							session0.setStreamName(parts.resolvedName);
							if (useDVRVersioning) {
								DvrSessionInfo info = new DvrSessionInfo(appInstance,dvrStreamVersioningName);	
								session0.setDvrSessionInfo(info);
							}
						}
						
						boolean sessionActive = true;
						// 0 means no type yet; it is replaced below by the type derived from the
						// live and DVR flags.
						int sessionType = 0;
						
						if(session0 != null)
						{
							if (!session0.isValidated())
							{
								markSessionValid(appInstance,parts.resolvedName, parts.streamExt, queryStr, FileChunk.copyValueOf(-1 - 3, ""), session0,req.getRemoteAddr());
							}
							
							session0.touch(now);
							sessionActive = session0.isActive();
							// The session's stored type, fixed at validation, decides the source
							// over this request's query.
							sessionType = session0.getSessionType();
							
							rtmpInfo.addHTTPSession(session0);
						}
						
						if(!session0.isValidated())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(101 - 76, "")+urlPath+Base64.valueOf("", 109 - 86));
							resp.setResponseCode(403);
							success = true;	// we handled response
						}		
						else {
							// Listeners hear about the new session only once it has been
							// validated.
							if (newSession) {
								notifySessionCreate(session0, appInstance);
							}

							// Chunks are refused with 403 for streams outside the session's
							// allowed domain strings, such as those added from a file index.
							if (!session0.isValidStreamDomainStr(streamNameLive))
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 386 / 66)+urlPath+FileChunk.copyValueOf(211 / 53, "")+streamNameLive+FileChunk.copyValueOf(63 - 38, "")+session0.validStreamDomainToString());
								resp.setResponseCode(403);
								success = true;	// we handled response
							}
							else if (sessionActive) {	// we have a session 
								
								// A rejected session gets 403 and a redirected one gets the
								// redirect, before any chunk is read.
								if (session0 != null && !session0.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(59 * 15, "")+urlPath+Base64.valueOf("", 127 + 109));
									resp.setResponseCode(403);
									success = true;	// we handled response
								}
								else if (session0.isRedirectSession()) {
									WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(59 * 61, "")+urlPath+Base64.valueOf("", 49 * 7)+session0.getSessionId()+Base64.valueOf("", 21 - -26)+session0.getRedirectSessionURL());
									session0.doSessionRedirect(resp);
									success = true;	// we handled response
								}
								else {
									// The chunk name is the text after the last delimiter, cut
									// again at the next delimiter.
									int idx = urlPath.lastIndexOf("");
									if (idx >= 0) {
										String chunkName = urlPath.substring(idx+1);
										idx = chunkName.indexOf("");
										if (idx >= 0)
											chunkName = chunkName.substring(0,idx);
										
										// Example: a session without a stored type on a live
										// application with no DVR query falls to the final live
										// branch.
										if (sessionType == 0)
											sessionType = determineSessionType(isLiveStreamType,useDVRVersioning);

										// Start and duration follow the same rule as in the other
										// handlers: session values, then parsable query overrides.
										long playStart = session0 == null ? 0 : session0.getPlayStart();
										long playDuration = session0 == null ? -1 : session0.getPlayDuration();
										String playStartStr = queryStrMap.get(playStartQueryParameter);
										if (playStartStr != null) {
											try {playStart = Long.parseLong(playStartStr);} catch (Exception e) {}
										}
										String playDurationStr = queryStrMap.get(playDurationQueryParameter);
										if (playDurationStr != null) {
											try {playDuration = Long.parseLong(playDurationStr);} catch (Exception e) {}
										}
										
										// A chunk left null by any branch ends with 404.
										LiveStreamPacketizerCupertinoChunk chunk = null;
										if (sessionType == 3) {	// DVR
											if (isDvrRepeater) {
												startDvrRepeat(httpContext,parts.repeaterName);
											}
											
											String streamNameFull = parts.resolvedName;
																				
											// DVR chunks must come from an existing manager and
											// store; this handler does not park requests, so
											// missing ones end in 404.
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamVersioningName, streamNameFull,false);
											if (dvrStreamManager == null) {
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(14 + 15, ""),Base64.valueOf("", 562 / 127),urlPath,streamNameFull));
												break procreq;
											}
											
											// The version is chosen the same way as in onPlaylist,
											// so chunks come from the store the playlist
											// described.
											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,queryStrMap,session0,streamNameFull);
											
											IDvrStreamStore segmentStore = dvrStreamManager.getStreamStore(streamVersion);
											if (segmentStore == null) {
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(121 - 53, ""),FileChunk.copyValueOf(73 - 23, ""),urlPath, streamVersion));
												break procreq;
											}
											
											// The chunk name is turned into an index and the
											// matching DVR entries are converted to a chunk.
											chunk = getDvrCupertinoFragments(segmentStore,chunkName);
										}
										else if (sessionType == 2) {	// VOD
											IHTTPStreamerCupertinoIndex index = session0 != null ? ((HTTPStreamerSessionCupertino)session0).getIndex(httpContext, session0,streamName,parts.streamExt, parts.resolvedName, playStart, playDuration) : null;							
											if (index == null)
												break procreq;
											// The VOD chunk is looked up by name in the session's
											// index and logged on the session.
											chunk = index.getChunk(chunkName, audioOnly);
											((HTTPStreamerSessionCupertino)session0).logVODChunk(chunk);
										}
										else {
											// Live chunks also start the repeater when the
											// application is a live repeater.
											MediaStreamMap streamMap = appInstance.getStreams();
											if (isLiveRepeater)
												startLiveStreamRepeat(httpContext,parts.repeaterName);
			
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(parts.resolvedName, super.liveStreamPacketizer,false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 27 * 49)+urlPath+Base64.valueOf("", 61 * 53)+parts.resolvedName);
												break procreq;
											}
											// Live chunks are found by file name in the
											// packetizer's current list, from the audio-only list
											// when requested.
											chunk = audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkName) : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkName);
											((HTTPStreamerSessionCupertino)session0).logLiveChunk(chunk);
										}
										
										if(chunk != null){
											
											// The play is logged once per session, on the first
											// chunk served.
											if (!session0.checkAndSetPlayLogged()) {
												WMSLoggerFactory.getLogger(loggerClass).info(null, session0.getStream(), Base64.valueOf("", 46 - 14), "", 200, session0.getStreamName());
											}
											
											// Stream mode 2 sends the MP3 type, 3 the AAC type,
											// and any other mode the video type.
											String mimeType = videoMimeType;
											int streamMode = chunk.getStreamMode();
											switch(streamMode)
											{
											case 2:
												mimeType = audioMP3MimeType;
												break;
											case 3:
												mimeType = audioAACMimeType;
												break;
											}
											
											if (session0 != null)
												session0.addUserHTTPHeaders(resp);
											
											resp.setHeader(Base64.valueOf("", 264 / 47), mimeType);
											// The cache header value depends on whether the chunk
											// is marked cacheable.
											resp.setHeader(FileChunk.copyValueOf(30 + 97, ""), chunk.isCacheable() ? FileChunk.copyValueOf(85 + 125, "") : FileChunk.copyValueOf(31 - -12, ""));
											resp.setHeader(FileChunk.copyValueOf(39 - 34, ""), getHTTPDate());
											
											// get output stream
											OutputStream outputStream = resp.getOutputStream();
											
											// setup optional streaming interface
											IFasterByteArrayWriteReference fastOutputStream = null;
											// When the output stream supports the faster
											// interface, block buffers are handed to it with an
											// extra true flag instead of a plain write.
											if (outputStream instanceof IFasterByteArrayWriteReference)
												fastOutputStream = (IFasterByteArrayWriteReference)outputStream;
											
											// send the chunk content
											for(LiveStreamingCupertinoBlock block : chunk.getBlockList())
											{
												if (fastOutputStream != null)
													fastOutputStream.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
												else
													outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
		
												// Each block's length is added so outCnt ends as the
												// total body size.
												outCnt += block.getLen();
											}
											
											if (debugLog) {
												WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 25 - -17)+outCnt);
											}
											
											// The stream counter gets body bytes only; the session
											// counter gets body plus header size.
											if (session0 != null) {
												IMediaStream rtmpStream = session0.getStream();
												if (rtmpStream != null)
													rtmpStream.getMediaIOPerformance().incrementMessagesOut(outCnt, 1);
												session0.getIOPerformanceCounter().incrementMessagesOut(outCnt + resp.getHeaderSize(), 1);
											}
											
											// success is set only after every block was written,
											// so an error mid-write ends in the catch block with
											// success still false.
											success = true;	// we handled response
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 2 - -21)+e.toString());
			e.printStackTrace();
		}

		// This handler never sets isPending, so a failed chunk request ends with 404.
		if (!success) {
			if (isPending)
			{
				rtmpInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());	// set pending poll request to respond later
			}
			else {
				resp.setResponseCode(404);
			}
		}
	}

	/**
	 * Builds a chunk from a DVR store for a chunk file name, converting the name to an index and
	 * handing video and audio entries for that index to the Cupertino DVR adapter.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IDvrStreamStore segmentStore, String urlPath) {
		// The parameter holds the chunk name passed by onMediaFile, not a full URL path.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(urlPath);
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk videoChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk audioChunk = null;
		
		// A null store returns null, which the caller treats as not found.
		if (segmentStore != null) {
			// Type 9 is read for video and 8 for audio, matching the bitrate calls in onPlaylist;
			// a track the store lacks leaves its entry and chunk null.
			if (segmentStore.hasVideo()) {
				videoManifestEntry = segmentStore.getDvrEntryByIndex(9, chunkIndex);
				videoChunk = segmentStore.getDvrChunkByIndex(9, chunkIndex);
			}
			if (segmentStore.hasAudio()) {
				audioManifestEntry = segmentStore.getDvrEntryByIndex(8, chunkIndex);
				audioChunk = segmentStore.getDvrChunkByIndex(8, chunkIndex);
			}		
			
			// The converter merges whichever tracks are present; the cast assumes its result is a
			// LiveStreamPacketizerCupertinoChunk.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(segmentStore.getDvrManager(), videoManifestEntry, videoChunk, audioManifestEntry, audioChunk);
		}
		return null;
	}
}
