/*
 * Serves HTTP streaming requests that arrive on an RTMP-style I/O session. service either handles
 * a request at once or, on a type-3 tick, retries a parked request and closes idle or stalled
 * connections. serviceMsg records the close-on-idle choice on the session's RtmpSessionInfo, then
 * routes by path ending to onPlaylist (text playlist or binary bootstrap data), onMediaFile
 * (fragment bytes) or onCrossdomain (a cached file). The playlist and fragment handlers resolve
 * the application, find or create an HTTP streamer session, check it, and pick a DVR, VOD or live
 * source. When onPlaylist finds a source not ready it parks the request on the RtmpSessionInfo so
 * a later tick retries it; any other unanswered request gets 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter whose settings come from properties in init and whose handlers share the RtmpSessionInfo
 * stored on each IoSession as their per-connection state.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Every logger lookup in this class goes through this class object, so one logger level
	 * controls all of its output.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Starts false; init turns it on only when the logger has DEBUG enabled, and nothing here
	 * turns it off again.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds a cached copy of the crossdomain file is reused before onCrossdomain reads the
	 * file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait before service drops it and answers 404, measured
	 * from the request's creation time.
	 */
	protected int requestTimeout = 8 * 1000; // 8 seconds
	/**
	 * Idle milliseconds after which service closes a connection that asked to close on idle and
	 * has nothing left to write.
	 */
	protected int tcpTimeToLive = 500; // 500 milliseconds, used when the connection closes on idle
	/**
	 * Idle or stalled milliseconds after which service closes a keep-alive connection; it also
	 * bounds how long the scheduled write count may stay unchanged.
	 */
	protected int tcpKeepAliveTimeout = 5 * 1000; // 5 seconds

	/**
	 * The MIME type fields keep their defaults unless init finds a property to replace them.
	 */
	protected String playlistMimeType = FileChunk.copyValueOf(-55 - -10, "");
	protected String videoMimeType = Base64.valueOf("", 21 * 35);
	protected String audioAACMimeType = FileChunk.copyValueOf(-31 - -12, "");
	protected String audioMP3MimeType = FileChunk.copyValueOf(72 + 93, "");
	protected String keyMimeType = Base64.valueOf("", 287 / 43);

	/**
	 * Holds the unexpanded path until getCrossdomainFile first runs with a vhost; after that the
	 * field holds the expanded path.
	 */
	protected String crossdomainPath = Base64.valueOf("", 7 * 19);
	/**
	 * Set once the variables in crossdomainPath have been expanded, so the expansion runs at most
	 * once per adapter.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * -1 means the file has never been read; otherwise the time of the last read attempt of an
	 * existing file, compared with CROSSDOMAIN_READ_FREQUENCY.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain file text; null until the first successful read, and kept as it is when a
	 * later read fails.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters whose values in onPlaylist override the session's play start
	 * and duration.
	 */
	protected String playStartQueryParameter = Base64.valueOf("", 876 / 148);
	protected String playDurationQueryParameter = FileChunk.copyValueOf(57 * 3, "");
	
	public HTTPStreamerAdapterSanJoseStreamer()
	{
		super();
	}
	
	/**
	 * Builds the DVR player adapter first so its own debug flag can serve as the default, then
	 * lets properties override every timeout, MIME type, path and query parameter name, keeping
	 * the field defaults when a property is absent.
	 */
	@Override
	public void init()
	{
		super.init();

		// Must be created before the debug property is read, because the property's default comes
		// from this adapter.
		this.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		boolean defaultDebug = dvrPlayerAdapter.isDebug();
		boolean debug = getProperties().getPropertyBoolean(Base64.valueOf("", 230 / 64), defaultDebug);
		this.dvrPlayerAdapter.setDebug(debug);
		
		// Reads through the properties field directly, where the lines below go through
		// getProperties().
		crossdomainPath = this.properties.getPropertyStr(FileChunk.copyValueOf(64 - 28, ""), this.crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(Base64.valueOf("", 23 * 3), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.valueOf("", 47 * 55), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.valueOf("", 90 + 109), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.valueOf("", 9 * 7), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.valueOf("", -36 - -62), keyMimeType);

		// All three timeouts are in milliseconds; a property that is present replaces the default
		// outright.
		requestTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(81 - 48, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.copyValueOf(30 + 10, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.valueOf("", 327 / 89), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.copyValueOf(23 * 17, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.valueOf("", 30 + 66), playDurationQueryParameter);

		// enable verbose logging when the logger is at DEBUG level
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			this.debugLog = true;
	}

	/**
	 * Accepts whatever the inherited check accepts; if that check fails, it falls back to a
	 * substring test on the trimmed version string.
	 */
	@Override
	public boolean canHandle(String httpVersion)
	{
		// cut the name at the first separator, if present
		int p = httpVersion.indexOf("");
		if (p >= 0)
			httpVersion = httpVersion.substring(0, p);

		boolean rc = super.canHandle(httpVersion);
		if (!rc)
		{
			// Runs only when the inherited check rejected the string, so a true result from super
			// is never overridden.
			rc = (httpVersion.indexOf(FileChunk.copyValueOf(131 / 37, "")) >= 0);
		}
		if (this.debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 973 / 254) + httpVersion + FileChunk.copyValueOf(15 * 43, "") + rc);
		return rc;
	}
		
	/**
	 * Entry point for each message: type-3 messages are periodic ticks for pending-request retry
	 * and idle control, and every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long nowTime = System.currentTimeMillis();
		if (request.getType() == 3) // idle and pending-request check
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 23 * 5));
			// Taking the pending request also clears it, so serviceMsg can park it again when the
			// stream is still not ready.
			RtmpRequestMessage bytesRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (bytesRequest != null)
			{
				// Retries the parked request through the normal routing; onPlaylist calls
				// setPendingRequest again if it still cannot answer.
				this.serviceMsg(nowTime, session, bytesRequest, response);
				// True only when the retry parked the request again, so the age check below
				// applies only to requests still waiting.
				if (rtmpSessionInfo.isPendingRequest())
				{
					// check for general timeout
					if ((nowTime - bytesRequest.getCreateTime()) > this.requestTimeout)
					{
						// Reached when the request is older than requestTimeout; for example,
						// created at 1000 ms and checked at 9500 ms gives 8500 > 8000, so it is
						// dropped and answered 404.
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(890 / 236, "") + this.requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean closed = false;
				// Time since the last I/O on the socket, compared against the idle limits below.
				long idleTime = nowTime - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				// Nothing queued to write, so the connection is idle and the stall tracker is
				// reset to -1.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// A connection that asked to close on idle uses the short tcpTimeToLive;
					// others get the longer tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= this.tcpTimeToLive) 
							session.close();
					}
					else if (idleTime >= this.tcpKeepAliveTimeout) // close the socket after TCPKeepAliveTimeout 
					{
						closed = true;
						session.close();
					}
				}
				else
				{
					// Stall check: the scheduled byte count and the time it was first seen are
					// kept from the last tick.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// The count has not moved since the last tick; for example, 4096 bytes first
					// seen at 10000 ms and still 4096 at 15001 ms exceeds the 5000 ms limit, so
					// the socket is closed.
					if (lastBytesToWrite != -1 && lastBytesToWrite == bytesToWrite)
					{
						if ((nowTime - lastBytesToWriteTC) > this.tcpKeepAliveTimeout)
						{
							closed = true;
							session.close();
						}
					}
					else
					{
						// The count changed or tracking just began, so the new count and the
						// current time start a fresh stall window.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowTime);
					}
				}
				// While the socket stays open, every HTTP session tied to it is touched so it is
				// not treated as inactive while its data is still being delivered.
				if (!closed)
				{
					Set<IHTTPStreamerSession> sessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession tmp : sessions)
					{
						tmp.touch(nowTime);
					}
				}
			}
		}
		else
		{
			this.serviceMsg(nowTime, session, request, response);
		}
	}
	
	/**
	 * Wraps the raw request and response in HTTP streamer types, records the close-on-idle choice,
	 * and picks a handler by how the path ends; any exception is logged and leaves the response
	 * untouched.
	 */
	public void serviceMsg(long nowTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The RtmpSessionInfo stored on the IoSession is the state that service and the
			// handlers share for this connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 1245 / 195));
			String fileName = request.getPath();
			// A path ending in this suffix loses its last character before the checks below.
			if (fileName.endsWith(FileChunk.copyValueOf(-30 - 18, "")))
			{
				fileName = fileName.substring(0, fileName.length()-1);
			}
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", -18 + 48) + fileName);
			}
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();
			
			httpRequest.getHeader(Base64.valueOf("", 542 / 106));
			boolean closeOnIdle = false;
			// Only an exact, case-insensitive match of this header value turns on close-on-idle; a
			// missing header or any other value leaves keep-alive behaviour.
			String connectionHeader = httpRequest.getHeader(Base64.valueOf("", 57 * 27));
			if (connectionHeader != null)
			{
				if (connectionHeader.equalsIgnoreCase(FileChunk.copyValueOf(115 - 26, "")))
				{
					closeOnIdle = true;
				}
			}
			// Stored on every request, so each new request on the connection replaces the previous
			// choice that service uses when idle.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
			// cut the name at the first separator, if present
			int p = fileName.indexOf("");
			if (p >= 0)
				fileName = fileName.substring(0, p);
			
			// Either ending goes to onPlaylist, and the last argument tells it which of the two
			// endings matched.
			if (fileName.endsWith(FileChunk.copyValueOf(40 - 24, ""))
			|| fileName.endsWith(Base64.valueOf("", 50 + 64))
			)
			{
				// The boolean becomes isF4MRequest in onPlaylist, choosing text playlist output
				// over binary bootstrap data.
				onPlaylist(nowTime, session, vhost, httpRequest, httpResponse, fileName.endsWith(Base64.valueOf("", 272 / 76)));
			}
			else if (fileName.indexOf(Base64.valueOf("", 33 * 25)) >= 0)
			{
				onMediaFile(nowTime, session, vhost, httpRequest, httpResponse);
			}
			else if (fileName.endsWith(FileChunk.copyValueOf(76 + 114, "")))
			{
				onCrossdomain(nowTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception e)
		{
			// Any failure in routing or in a handler that escapes it is logged here; the response
			// is left as it was.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(11 - 33, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or when it is null a new HTTPStreamerSessionSanJose filled from
	 * the request but not passed through createSession, so resolveStreamName always has a session
	 * to work with.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpSession;
	}
	
	/**
	 * Builds a session from the request, adds the stream domain string before the inherited
	 * three-argument createSession runs, and returns it to the caller.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);
		this.createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Expands variables in crossdomainPath once, using the vhost's name and home path, then
	 * returns a File for that path each call.
	 */
	public File getCrossdomainFile()
	{
		// vhost here is the adapter's field; while it is null the raw path is used and the
		// expansion is tried again on the next call.
		if (!crossdomainResolved && vhost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.valueOf("", 429 / 85), vhost.getName());
			props.put(Base64.valueOf("", 63 * 45), vhost.getHomePath());

			// Overwrites the field, so later calls see the expanded path and never expand it
			// again.
			this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, props);
			
			crossdomainResolved = true;
		}
		
		File crossdomainFile = new File(crossdomainPath);
		return crossdomainFile;
	}
	
	/**
	 * Answers with the cached crossdomain text, reading the file again at most every
	 * CROSSDOMAIN_READ_FREQUENCY ms; an empty or missing text gives 404.
	 */
	public void onCrossdomain(long nowTime, IoSession session, IVHost vhost, IHTTPRequest inReq, IHTTPResponse resp)
	{
		try
		{
			boolean valid = false;
		
			// Reads when nothing is cached or the cache is stale; for example, last read at 10000
			// ms and now 14000 ms gives 4000, which is not over 5000, so the cache is used.
			if (this.crossdomainStr == null || (nowTime - this.lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				// A missing file leaves lastCrossdomainRead unchanged, so every request checks
				// again, and any older cached text is still served.
				if (crossdomainFile.exists())
				{
					FileReader stylefileReader = null;
					BufferedReader br = null;
					try
					{
						// Each line is stored with a newline appended, so the cached text always
						// ends in one when the file has any lines.
						StringBuffer sb = new StringBuffer();
			            stylefileReader = new FileReader(crossdomainFile);
			            br = new BufferedReader(stylefileReader);
			            String line = null;
			            while((line = br.readLine()) != null)
			            	sb.append(line+"\n");
			            
			            // Assigned only after the whole file is read; a read error leaves the
			            // previous text in place.
			            this.crossdomainStr = sb.toString();
					}
					catch(Exception e)
					{
					}
					finally
					{
						if (br != null)
						{
							try{br.close();}catch(Exception e){}
						}
					}
					// Updated even when the read failed, so a failing file is not retried until
					// the interval passes.
					lastCrossdomainRead = nowTime;
				}
			}
			
			// Only a non-null, non-empty text counts as valid; an empty file therefore gets a 404.
			if (this.crossdomainStr != null)
			{
				if (this.crossdomainStr.length() > 0)
				{
					valid = true;
				}
			}
		
			try
			{
				if (valid)
				{
					resp.setHeader( Base64.valueOf("", 37 * 47), "" );
					resp.setHeader( FileChunk.copyValueOf(239 / 40, ""), "" );
					resp.setHeader( Base64.valueOf("", 121 + 5), "" );

					OutputStream os = resp.getOutputStream();
					// getBytes with no argument encodes with the platform's default charset.
					os.write(this.crossdomainStr.getBytes());
				}
				else
					resp.setResponseCode(404);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 59 + 79)+e.toString());
			}
		}
		catch(Exception e1)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 35 + 118)+e1.toString());
			e1.printStackTrace();
		}
	}
	
	/**
	 * Serves the manifest (F4M) or the bootstrap data for a requested stream.
	 */
	public void onPlaylist(long nowTime, IoSession session, IVHost vhost, IHTTPRequest inReq, IHTTPResponse resp, boolean isF4MRequest)
	{
		// responded and pendingRequest decide the outcome after the labeled block: no response and
		// not pending gives 404, no response but pending parks the request for service to retry.
		boolean responded = false;
		boolean pendingRequest = false;
		// Shared per-connection state; used at the end to park the request and to tie the HTTP
		// session to the connection.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(1126 / 187, ""));
		IHTTPStreamerSession httpSession = null;
		String sessionId = null;
		
		// Filled by determineDvrStreamVersion during the readiness checks and later handed to the
		// new session's DvrSessionInfo, so the versions chosen in the checks carry over to the
		// session.
		HashMap dvrStreamAliasMap = new HashMap();
				
		// leaving this block without a response falls through to the pending/404 handling below
		handling:
		{
			try
			{
				// The URL comes from a request header; without it the block does nothing and the
				// request ends with 404.
				String requestedURL = inReq.getHeader(FileChunk.copyValueOf(25 * 57, ""));
				if (requestedURL != null)
				{
					// Decoded before parsing, so encoded characters in the path or query do not
					// affect the stream name.
					requestedURL = HTTPStreamerUtils.urlDecode(requestedURL);
					
					if (requestedURL.endsWith(FileChunk.copyValueOf(-31 - -55, "")))
						requestedURL = requestedURL.substring(0, requestedURL.length()-1);
					
					// Parsed with mode argument 1; onMediaFile parses fragment URLs with mode 2.
					SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(requestedURL, 1);
					String appName = sanjoseURL.getAppName();
					String appInstanceName = sanjoseURL.getAppInstanceName();
					String fileName = sanjoseURL.getStreamName();
					inReq.getHeader(Base64.valueOf("", 489 / 137));
					String queryFileStr = sanjoseURL.getQueryStr();
					
					// Split and reassembled so queryStr is a normalized copy, while queryStrMap
					// gets the session id added later.
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryFileStr);
					String queryStr = HTTPUtils.assembleQueryStr(queryStrMap);
					String abstStreamName = null;

					// Built only for the warning logged when no application context is found.
					String id = ""+requestedURL+FileChunk.copyValueOf(46 + 64, "")+appName+""+appInstanceName;

					// Uses the overload with a trailing true; onMediaFile uses the four-argument
					// form.
					IHTTPStreamerApplicationContext httpCtx = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(), true);
					if (httpCtx == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(59 - 5, "") + id + Base64.valueOf("", 74 + 122)+appName+""+appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = httpCtx.getAppInstance();
						// Called once the application instance is known, before any stream
						// lookups.
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, fileName);
						
						String encoding = null;
						
						HTTPStreamerContext ctxt = vhost.getHTTPStreamerContext();
						
						// These three flags and the DVR flag below choose among the DVR, VOD and
						// live paths for both the readiness checks and the playlist build.
						boolean isStreamingLive = isLive(appInstance); 
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						long startSec = 0;

						// Here the DVR choice comes from the query string, whereas onMediaFile
						// decides it from the URL path.
						boolean bDvrRequest = isDvr(queryStrMap);
						String dvrId = determineDvrId(bDvrRequest, isDvrRepeater);

						// Only non-playlist requests carry a fragment-style URL with a session id
						// and bitrate; text playlist requests start without a session and get one
						// created below.
						if (!isF4MRequest)
						{
							// Parse the URL to detect the sessionId and bitrate:
							SanJoseFragmentId requestedFragId = SanJoseFragmentId.parseURL(requestedURL, false);
							if (requestedFragId != null)
							{
								sessionId = requestedFragId.getSessionId();
								// A bitrate of 0 or less means no bitrate was given, so encoding
								// stays null; a bitrate of 800 becomes the string "800".
								encoding = requestedFragId.getBitrate()>0 ? requestedFragId.getBitrate()+"" : null;
							
								if (sessionId != null)
								{
									httpSession = ctxt.getSessions().getSession(sessionId);
								}
							}
						}
			
						// for DVR and live repeater streams, check that the playlists are ready; otherwise the request stays pending or gets a 404
						if (bDvrRequest)
						{
							// The readiness checks run before any session is created, so a stream
							// that is not ready does not create one; a temporary session is enough
							// to resolve the name.
							HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, inReq), appInstance, isDvrRepeater, fileName);
							if (nameParts.resolvedName == null)
								break handling;

							int contentType = appInstance.getMediaReaderContentType(nameParts.streamExt);
							// For reader content type 2 the name resolves to an index that lists
							// several stream names, and each listed stream is checked below.
							if (contentType == 2)
							{
								IHTTPStreamerSanJoseIndex indexLive = null; 
								if (httpSession != null)
								{
									indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpCtx, httpSession, fileName, nameParts.streamExt, nameParts.resolvedName);
								}
								else
								{
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpCtx, null, fileName, nameParts.streamExt, nameParts.resolvedName);
								}
								if (indexLive == null)
									break handling;

								// The loop does not stop at the first stream that is not ready, so
								// every listed stream gets its repeater started before the request
								// is parked.
								List<String> streamNamesList = indexLive.getStreamNames();
								for(String streamName : streamNamesList)
								{
									if (isDvrRepeater)
									{
										String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

										startDvrRepeat(httpCtx, mediaCasterName);
									}

									// Passes true when looking up the manager here; the lookups in
									// the playlist build pass false.
									IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
									if (dvrManager == null)
									{
										pendingRequest = true;
									}
									else
									{
										String version = null;
										
										// Without a session the version is worked out from the
										// query and recorded in dvrStreamAliasMap; an existing
										// session reuses the version it already recorded.
										if (httpSession == null)
										{
											version = determineDvrStreamVersion(dvrStreamAliasMap, dvrManager, queryStrMap, streamName);
										}
										else
										{
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											version = dvrSessionInfo.getStreamVersionName(streamName, false);
										}

										IDvrStreamStore dvrStreamStore = dvrManager.getStreamStore(version);
										if (dvrStreamStore == null)
										{
											pendingRequest = true;
										}
										else
										{
											// startSec is still 0 here, so readiness is checked
											// from the start of the recording.
											if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, startSec))
												pendingRequest = true;
										}
									}
								}
								// Parks the request if any stream lacked a manager, a store or a
								// ready playlist.
								if (pendingRequest)
									break handling;
							}
							else
							{
								// Single-stream DVR: the same checks as above for one resolved
								// name, breaking out at the first failure.
								if (isDvrRepeater)
									startDvrRepeat(httpCtx, nameParts.repeaterName);

								startSec = 0;
								
								String streamName = nameParts.resolvedName;
								IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
								if (dvrManager == null)
								{
									pendingRequest = true;
									break handling;
								}
								else
								{
									String version = null;

									if (httpSession == null)
									{
										version = determineDvrStreamVersion(dvrStreamAliasMap, dvrManager, queryStrMap, streamName);
									}
									else
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
										version = dvrSessionInfo.getStreamVersionName(streamName, false);
									}

									IDvrStreamStore dvrStreamStore = dvrManager.getStreamStore(version);
									if (dvrStreamStore == null)
									{
										pendingRequest = true;
										break handling;
									}
									else
									{
										if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, startSec))
										{
											pendingRequest = true;
											break handling;
										}
									}
								}						
							}
						}
						else if (isRepeater && isStreamingLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							// Live repeater checks follow the same pattern as the DVR ones, but
							// test the stream's live packetizer instead of a DVR store.
							HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, inReq), appInstance, isRepeater, fileName);
							if (nameParts.resolvedName == null)
								break handling;

							int contentType = appInstance.getMediaReaderContentType(nameParts.streamExt);
							if (contentType == 2)
							{
								IHTTPStreamerSanJoseIndex indexLive = null; 
								if (httpSession != null)
								{
									indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpCtx, httpSession, fileName, nameParts.streamExt, nameParts.resolvedName);
								}
								else
								{
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpCtx, null, fileName, nameParts.streamExt, nameParts.resolvedName);
								}
								if (indexLive == null)
									break handling;

								List<String> streamNamesList = indexLive.getStreamNames();
								for(String streamName : streamNamesList)
								{
									if (isRepeater)
										startLiveStreamRepeat(httpCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName));

									// The last argument false is passed on every packetizer lookup
									// in this class.
									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										pendingRequest = true;
										// A stream with no packetizer yet marks the request
										// pending and moves on, so the remaining repeaters are
										// still started.
										continue;
									}
									if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
										pendingRequest = true;
								}
								// Parks the request when any listed stream had no packetizer or no
								// ready playlist.
								if (pendingRequest)
									break handling;
							}
							else
							{
								if (isRepeater)
									startLiveStreamRepeat(httpCtx, nameParts.repeaterName);

								// Single live stream: no packetizer or an unready playlist parks
								// the request at once.
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pendingRequest = true;
									break handling;
								}
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									pendingRequest = true;
									break handling;
								}
							}
						}

						if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(-52 - -33, "") + sessionId);

						// Remembers whether the session is new, because only a new session gets
						// its name, extension and DVR info set and its creation notified.
						boolean createdSession = false;
						if (httpSession == null)
						{
							// Create a session
							createdSession = true;
							httpSession = createSession(inReq, appInstance, sessionId, streamDomainStr);
						}

						// Resolves again, now with the real session; for DVR requests the DVR
						// repeater flag chooses how names are resolved, otherwise the live
						// repeater flag.
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inReq), appInstance, bDvrRequest ? isDvrRepeater : isRepeater, fileName);
						if (nameParts.resolvedName != null)
						{
							if (httpSession == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 962 / 222)+requestedURL+FileChunk.copyValueOf(21 - -23, "")+appName+""+appInstanceName);
							else
							{
								if (createdSession)
								{
									httpSession.setStreamExt(nameParts.streamExt);
									httpSession.setStreamName(nameParts.resolvedName);
									// The alias map filled during the readiness checks is passed
									// into the new session's DVR info, keeping the same stream
									// versions.
									if (bDvrRequest)
									{
										httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamAliasMap));
									}
								}
								
								// The session id is put into the query map so later steps that
								// read the map see it.
								queryStrMap.put(Base64.valueOf("", 819 / 149), httpSession.getSessionId());
								
								// Ties the session to this connection so service can touch it on
								// idle ticks.
								rtmpSessionInfo.addHTTPSession(httpSession);								
								if (httpSession != null)
								{
									// Validation and session type are set up only once per
									// session; later requests reuse them.
									if (!httpSession.isValidated())
									{
										httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);

										// Passes the raw query string and remote address; whether
										// the session ends up validated is read back just below.
										markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, queryFileStr, Base64.valueOf("", 126 + 124), httpSession, inReq.getRemoteAddr());

										// The session type set here decides which path onMediaFile
										// takes for this session's fragments.
										int adhocSessionType = determineSessionType(isStreamingLive, bDvrRequest);
										httpSession.setSessionType(adhocSessionType);
									}
									
									// Marks the session as used now, which service also does on
									// idle ticks.
									httpSession.touch(nowTime);
								}
								
								// A session that failed validation is refused with 403 before any
								// creation notice is sent.
								if (!httpSession.isValidated())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 22 + 120));
									resp.setResponseCode(403);
									responded = true;
								}
								else
								{
									// The creation notice is sent only for a validated new
									// session, after validation and before the accept, redirect
									// and domain checks.
									if (createdSession)
									{
										notifySessionCreate(httpSession, appInstance);
									}
									
									if (!httpSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										responded = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.copyValueOf(103 - 68, "")+requestedURL+Base64.valueOf("", 1454 / 243) + httpSession.getSessionId() + Base64.valueOf("", 285 / 74) + httpSession.getRedirectSessionURL());
		
										// Redirect the session
										httpSession.doSessionRedirect(resp);
										responded = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
									{
										// Invalid domain for this session
										resp.setResponseCode(403);
										responded = true;
									}
									else
									{
										// Add the user's query string (if it exists)
										String tmp = httpSession.getUserQueryStr();
										// The session's own user query text is appended to
										// queryStr, which is later put into the playlist text.
										if (tmp != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += tmp;
										}
										
										// Start and duration begin with the session's values and
										// are overridden by the query parameters below; a value
										// that cannot be parsed keeps the earlier one, and "30000"
										// would give 30000.
										long startTime = 0;
										if (httpSession != null)
											startTime = httpSession.getPlayStart();
										long duration = -1;
										if (httpSession != null)
											duration = httpSession.getPlayDuration();
										String startParam = queryStrMap.get(playStartQueryParameter);
										if (startParam != null)
										{
											try{startTime = Long.parseLong(startParam);}catch(Exception e){}
										}
										String durationParam = queryStrMap.get(playDurationQueryParameter);
										if (durationParam != null)
										{
											try{duration = Long.parseLong(durationParam);}catch(Exception e){}
										}

										// playlistStr is filled for text playlists and playlist
										// for binary bootstrap data; after the build the text is
										// turned into bytes, so one byte array is sent either way.
										String playlistStr = null;
										
										byte[] playlist = null;
										
										// bootstrapSize and chunkRange stay -1 and null unless
										// fragment-error debugging is on, and then they become
										// extra response headers.
										int bootstrapSize = -1;
										long[] chunkRange = null;
										
										if (bDvrRequest)
										{
											int contentType = appInstance.getMediaReaderContentType(nameParts.streamExt);
											if (contentType == 2)
											{
												// Taken from the session for the response itself,
												// whereas the readiness checks could use a
												// standalone index.
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpCtx, httpSession, fileName, nameParts.streamExt, nameParts.resolvedName);
												if (indexLive == null)
												{
													break handling;
												}

												if (httpSession != null)
												{
													// Every listed stream name is added to the session's
													// allowed domains, and for DVR repeaters those
													// streams are locked to this session.
													List<String> streamList = indexLive.getStreamNames();
													httpSession.addStreamDomainStrs(streamList);
													if (isDvrRepeater)
														httpSession.lockRepeaterStreams(streamList, this.dvrPacketizer, this.dvrRepeater, httpCtx.getStreamTypeStr());
												}
		
												// Text multi-bitrate playlist: every listed stream
												// must have a manager, a store and a ready playlist.
												if (isF4MRequest)
												{
													boolean playlistNotReady = false;
													DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
													
													List<String> streamNames = indexLive.getStreamNames();
													for(String streamName : streamNames)
													{
														IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
														// A missing manager marks the playlist not ready;
														// repeaters park the request, others log and carry
														// on, then break to a 404 after the loop.
														if (dvrManager == null)
														{
															playlistNotReady = true;
															if (isDvrRepeater)
															{
																pendingRequest = true;
																continue;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 422 / 121), Base64.valueOf("", 49 * 11), requestedURL, streamName));
															continue;
														}

														// The session records or looks up the version per
														// stream, so fragments requested later use the same
														// recording.
														String version = getOrDetermineDvrStreamVersion(dvrManager, queryStrMap, httpSession, streamName);

														IDvrStreamStore dvrStreamStore = dvrManager.getStreamStore(version);
														if (dvrStreamStore == null)
														{
															playlistNotReady = true;
															if (isDvrRepeater)
															{
																pendingRequest = true;
																continue;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 19 - -64), Base64.valueOf("", 40 - -40), requestedURL, version));
															continue;
														}

														// A stream whose store is present but whose playlist
														// is not ready parks the request even for
														// non-repeaters.
														if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, startSec))
														{
															playlistNotReady = true;
															pendingRequest = true;
														}
													}
													
													// Any stream not ready ends the request here;
													// whether it is parked or answered 404 depends on
													// pendingRequest.
													if (playlistNotReady)
														break handling;

													// Built from every listed stream at once through the
													// session's DVR info; a null result is logged and
													// answered 404.
													playlistStr = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getMultibitratePlaylistF4M(requestedURL, appInstance, dvrSessionInfo, nameParts.resolvedName, indexLive, startSec);
													if (playlistStr == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 63 * 43) + requestedURL + Base64.valueOf("", 156 / 37) + nameParts.resolvedName);
														break handling;
													}
												}
												else
												{
													// attempt to find a single stream for the manifest 
													String streamName = indexLive.bitrateStrToStreamName(encoding);
													
													// The bitrate from the fragment URL picks one
													// stream; when no stream matches, playlist stays
													// null and the null check further down decides the
													// result.
													if (streamName != null)
													{
														IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
														if (dvrManager == null)
														{
															if (isDvrRepeater)
															{
																pendingRequest = true;
																break handling;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 113 + 7), Base64.valueOf("", 584 / 96), requestedURL, streamName));
															break handling;
														}
														
														String version = getOrDetermineDvrStreamVersion(dvrManager, queryStrMap, httpSession, streamName);

														IDvrStreamStore dvrStreamStore = dvrManager.getStreamStore(version);
														if (dvrStreamStore == null)
														{
															if (isDvrRepeater)
															{
																pendingRequest = true;
																break handling;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 516 / 104), FileChunk.copyValueOf(52 - 40, ""), requestedURL, version));
															break handling;
														}
														
														// The bootstrap data comes from the chosen stream's
														// store, starting at startSec.
														playlist = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getPlaylistAbst(dvrStreamStore, startSec);
													}
												}
											}
											else
											{
												// Single-stream DVR: a missing manager or store
												// parks the request for repeaters and otherwise logs
												// and answers 404.
												String streamName = nameParts.resolvedName;
												IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
												if (dvrManager == null)
												{
													if (isDvrRepeater)
													{
														pendingRequest = true;
														break handling;
													}
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.valueOf("", 748 / 190), Base64.valueOf("", 102 + 85), requestedURL, streamName));
													break handling;
												}

												String version = getOrDetermineDvrStreamVersion(dvrManager, queryStrMap, httpSession, streamName);

												IDvrStreamStore dvrStreamStore = dvrManager.getStreamStore(version);
												if (dvrStreamStore == null)
												{
													if (isDvrRepeater)
													{
														pendingRequest = true;
														break handling;
													}
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(354 / 83, ""), FileChunk.copyValueOf(17 - 1, ""), requestedURL, version));
													break handling;
												}

												// Unlike the multi-stream bootstrap case, an unready
												// playlist is checked here for both kinds of output.
												if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, startSec))
												{
													pendingRequest = true;
													break handling;
												}

												if (isF4MRequest)
												{
													playlistStr = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getPlaylistF4M(dvrStreamStore, startSec);
													if (playlistStr == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 5 * 13) + requestedURL + Base64.valueOf("", 45 * 13) + version);
														break handling;
													}
												}
												else
												{
													playlist = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getPlaylistAbst(dvrStreamStore, startSec);
													if (playlist == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 267 / 54) + requestedURL + Base64.valueOf("", 858 / 246) + version);
														break handling;
													}
												}
											}
										}
										else if (!isStreamingLive)
										{
											// VOD: the session's index is built with the start and
											// duration worked out above; a null index gives 404.
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpCtx, httpSession, fileName, nameParts.streamExt, nameParts.resolvedName, startTime, duration);
											if (index == null)
											{
												break handling;
											}
											
											if (isF4MRequest)
											{
												playlistStr = index.getPlaylistStr();
											}
											else
											{
												// The encoding string picks which bitrate's
												// bootstrap data is returned; it is null when the
												// URL carried none.
												playlist = index.getABSTData(encoding);
											}
										}
										else
										{
											MediaStreamMap streams = appInstance.getStreams();

											int contentType = appInstance.getMediaReaderContentType(nameParts.streamExt);
											if (contentType == 2)
											{
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpCtx, httpSession, fileName, nameParts.streamExt, nameParts.resolvedName);
												if (indexLive == null)
												{
													break handling;
												}

												if (httpSession != null)
												{
													List<String> streamList = indexLive.getStreamNames();
													httpSession.addStreamDomainStrs(streamList);
													// Live repeater streams are locked to the session
													// with the live packetizer and repeater, where DVR
													// uses the DVR ones.
													if (isRepeater)
														httpSession.lockRepeaterStreams(streamList, this.liveStreamPacketizer, this.liveStreamRepeater, httpCtx.getStreamTypeStr());
												}

												if (isF4MRequest)
												{
													// Collects only the ready packetizers, keyed by
													// stream name, along with their names in listing
													// order, for the multi-bitrate playlist.
													Map streamsMap = new HashMap();
													List<String> streamNames = new ArrayList<String>();
													boolean playlistNotReady = false;
													
													List<String> streamNamesList = indexLive.getStreamNames();
													for(String streamName : streamNamesList)
													{
														// A missing packetizer parks the request for
														// repeaters; otherwise it is logged and the playlist
														// is later refused with 404.
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, this.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
														{
															playlistNotReady = true;
															if (isRepeater)
															{
																pendingRequest = true;
																continue;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 1006 / 196)+requestedURL+FileChunk.copyValueOf(-31 - 28, "")+nameParts.resolvedName);
															continue;
														}

														LiveStreamPacketizerSanJose sjStream = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
														if (!sjStream.isPlaylistReady())
														{
															playlistNotReady = true;
															pendingRequest = true;
															continue;
														}

														// Only ready streams reach the map; if any stream
														// failed, the break below stops the request before
														// the map is used.
														streamsMap.put(streamName, sjStream);
														streamNames.add(streamName);
													}

													if (playlistNotReady)
														break handling;

													playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(nameParts.resolvedName, indexLive, streamNames, streamsMap);
												}
												else
												{
													// attempt to find a single stream for the manifest
													String streamName = indexLive.bitrateStrToStreamName(encoding);
													
													if (streamName != null)
													{
														// Remembered so the stream can be marked after a
														// successful write, which switches later requests to
														// the full data.
														abstStreamName = streamName;
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, this.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
														{
															if (isRepeater)
															{
																pendingRequest = true;
																break handling;
															}
															WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(70 + 64, "")+requestedURL+FileChunk.copyValueOf(100 + 23, "")+nameParts.resolvedName);
															break handling;
														}

														LiveStreamPacketizerSanJose sjStream = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
														// Whether this is the session's first bootstrap
														// request for the stream is read before taking the
														// packetizer's lock.
														Object syncObj = sjStream.getLock();
														boolean initialDataValue = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName); 
														synchronized (syncObj)
														{
															// The first request for a stream gets the start data
															// and later ones the full data; reading it under the
															// lock with the chunk range keeps the two
															// consistent.
															playlist = initialDataValue ? sjStream.getABSTStartData() : sjStream.getABSTFullData();

															HTTPStreamerApplicationContextSanJoseStreamer streamingCtx = (HTTPStreamerApplicationContextSanJoseStreamer)httpCtx;
															// The chunk range and bootstrap version are taken
															// only when fragment-error debugging is on, and
															// become response headers.
															if (streamingCtx.isSanjoseDebugFragmentRequestErrors())
															{
																chunkRange = sjStream.getChunkRange();
																bootstrapSize = sjStream.getABSTBoostrapVersion(); 
															}
														}
													}
												}
											}
											else
											{
												// Single live stream: the same first-request and
												// lock handling as the multi-bitrate branch, after a
												// readiness check that parks the request when not
												// ready.
												abstStreamName = nameParts.resolvedName;
												ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													if (isRepeater)
													{
														pendingRequest = true;
														break handling;
													}
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 49 * 47)+requestedURL+FileChunk.copyValueOf(447 / 99, "")+nameParts.resolvedName);
													break handling;
												}
												
												LiveStreamPacketizerSanJose sjStream = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
												
												if (!sjStream.isPlaylistReady())
												{
													pendingRequest = true;
													break handling;
												}

												if (isF4MRequest)
												{
													playlistStr = sjStream.getPlaylistStr();
												}
												else
												{
													Object syncObj = sjStream.getLock();
													boolean initialDataValue = ((HTTPStreamerSessionSanJose) httpSession).isFirstABSTRequest(abstStreamName); 
													synchronized (syncObj)
													{
														playlist = initialDataValue ? sjStream.getABSTStartData() : sjStream.getABSTFullData();
														
														HTTPStreamerApplicationContextSanJoseStreamer streamingCtx = (HTTPStreamerApplicationContextSanJoseStreamer)httpCtx;
														if (streamingCtx.isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = sjStream.getChunkRange();
															bootstrapSize = sjStream.getABSTBoostrapVersion(); 
														}
													}
												}
											}
										}

										// For text playlists, one marker is replaced with the
										// extra query text and another with the session id, so
										// fragment URLs in the playlist carry both.
										if (playlistStr != null)
										{
											String tmpExtraQuery = queryStr.replace("", FileChunk.copyValueOf(-25 - 6, ""));
											playlistStr = playlistStr.replace(FileChunk.copyValueOf(41 * 21, ""), tmpExtraQuery.length() > 0 ? ""+tmpExtraQuery : "");
											playlistStr = playlistStr.replace(Base64.valueOf("", 9 - -1), httpSession.getSessionId());
										}
										
										// Text playlists are turned into bytes and get one content
										// type; binary bootstrap data gets the other.
										String contentType = "";
										if (playlistStr != null)
										{
											playlist = playlistStr.getBytes();
											contentType = FileChunk.copyValueOf(-32 - -58, "");
										}
										else 
											contentType = Base64.valueOf("", 33 * 9);
										
										// No data: repeaters park the request to wait for data,
										// while other streams end with 404.
										if (playlist == null)
										{
											// repeater streams wait for data instead of returning 404
											if (isRepeater || isDvrRepeater)
											{
												pendingRequest = true;
											}
										}
										else
										{
											if (debugLog)
											{
												WMSLoggerFactory.getLogger(loggerClass).info(contentType+FileChunk.copyValueOf(59 * 11, "") + DebugUtils.formatBytes(playlist, 0, 32));
											}
											
											// User-defined headers are added first, so the fixed
											// headers set after them can replace them.
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(resp);
											
											resp.setHeader(FileChunk.copyValueOf(573 / 130, ""), contentType);
											resp.setHeader(FileChunk.copyValueOf(17 * 5, ""), "");
											resp.setHeader(FileChunk.copyValueOf(7 * 19, ""), this.getHTTPDate());
											// Debug headers: the bootstrap version and the chunk
											// range, written as the first index followed by the
											// last.
											if (bootstrapSize >= 0)
												resp.setHeader(FileChunk.copyValueOf(11 - -28, ""), bootstrapSize+"");
											if (chunkRange != null)
												resp.setHeader(FileChunk.copyValueOf(66 - 14, ""), chunkRange[0]+""+chunkRange[1]);
											
											// The whole playlist is written in one call from the
											// byte array built above.
											OutputStream os = resp.getOutputStream();
											os.write(playlist);
											
											responded = true;
											// Only bootstrap requests that named a stream mark it,
											// so that stream's next request gets the full data; a
											// write that throws skips the mark.
											if (!isF4MRequest)
											{
												if (abstStreamName != null)
													((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName);
											}
												
											// Counts the body plus header size as one outgoing
											// message on the session's counter.
											if (playlist != null && httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(playlist.length+resp.getHeaderSize(), 1);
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
				// Exceptions are logged; responded stays as it was, so the code below still sets
				// 404 or parks the request.
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(54 - 15, "")+e.toString());
				e.printStackTrace();
			}
		}

		// The RTMP request is parked so the next type-3 tick in service retries it through
		// serviceMsg, until requestTimeout passes.
		if (!responded)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)inReq).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves one fragment: finds or creates the session, checks it, picks the DVR, VOD or live
	 * source by session type, and streams the chunk's blocks; pendingRequest is never set here, so
	 * any request left unanswered ends with 404.
	 */
	public void onMediaFile(long nowTime, IoSession session, IVHost vhost, IHTTPRequest inReq, IHTTPResponse resp)
	{
		boolean responded = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 55 + 3));
		HashMap dvrStreamAliasMap = new HashMap();
		// Running total of body bytes written, used for the performance counters.
		int contentLength = 0;
				
		// leaving this block without a response falls through to the pending/404 handling below
		handling:
		{
			try
			{
				// Same header and decoding as in onPlaylist; without the header the request ends
				// with 404.
				String requestedURL = inReq.getHeader(Base64.valueOf("", -22 - -19));
				if (requestedURL != null)
				{
					requestedURL = HTTPStreamerUtils.urlDecode(requestedURL);
					
					if (debugLog)
					{
					  WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 53 * 55) + requestedURL);
					}
					SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(requestedURL, 2);
					String appName = sanjoseURL.getAppName();
					String appInstanceName = sanjoseURL.getAppInstanceName();
					String streamName = sanjoseURL.getStreamName();
					String queryFileStr = sanjoseURL.getQueryStr();

					// The query map is used only to work out DVR stream versions.
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryFileStr);

					// Uses the four-argument lookup, unlike onPlaylist.
					IHTTPStreamerApplicationContext httpCtx = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName());
					if (httpCtx == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(34 - -40, "")+requestedURL+Base64.valueOf("", 39 - -24)+appName+""+appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = httpCtx.getAppInstance();
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isStreamingLive = isLive(appInstance); 
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						// Decided from the URL path by isDvrRequest rather than from the query
						// string.
						boolean isDvrRequest = isDvrRequest(requestedURL);
						String dvrId = determineDvrId(isDvrRequest, isDvrRepeater);

						// Parse the URL to detect the sessionId and bitrate
						SanJoseFragmentId requestedFragId = SanJoseFragmentId.parseURL(requestedURL, true);
						// Fragment URLs carry the session id, bitrate, fragment id and play window
						// used below.
						String sessionId = requestedFragId.getSessionId();
						String segmentBitrate = "";
						// segmentBitrate stays empty when the URL gives no bitrate greater than 0;
						// otherwise it is the number as text.
						if (requestedFragId.getBitrate() > 0)
							segmentBitrate = requestedFragId.getBitrate()+"";

						HTTPStreamerContext ctxt = vhost.getHTTPStreamerContext();

						IHTTPStreamerSession httpSession = null;
						if (sessionId != null)
						{
							httpSession = ctxt.getSessions().getSession(sessionId);
						}

						boolean createdSession = false;
						// Unlike onPlaylist, a fragment request with an unknown or missing session
						// id always creates a new session.
						if (httpSession == null)
						{
							httpSession = createSession(inReq, appInstance, sessionId, streamDomainStr);
							createdSession = true;
						}
						
						// Resolved with the DVR repeater flag for DVR requests and the live
						// repeater flag otherwise.
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inReq), appInstance, isDvrRequest ? isDvrRepeater : isRepeater, streamName);
						if (nameParts.resolvedName == null)
							break handling;
						
						if (createdSession)
						{
							httpSession.setStreamExt(nameParts.streamExt);
							httpSession.setStreamName(nameParts.resolvedName);
							// This DVR info has no alias map, so its versions are filled in
							// fragment by fragment below.
							if (isDvrRequest)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
						
						// Defaults used only if no session exists; isActive false later leaves the
						// request unanswered, which gives 404.
						boolean isActive = true;
						int sessionType = 0;
						if (httpSession != null)
						{
							// Validation runs once per session; the touch, activity state and
							// session type are read on every fragment.
							if (!httpSession.isValidated())
								markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, queryFileStr, FileChunk.copyValueOf(13 * 11, ""), httpSession, inReq.getRemoteAddr());
							
							httpSession.touch(nowTime);
							isActive = httpSession.isActive();
							sessionType = httpSession.getSessionType();
							
							rtmpSessionInfo.addHTTPSession(httpSession);
						}
						
						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 418 / 81));
							resp.setResponseCode(403);
							responded = true;
						}
						else
						{
							// A new session is announced only after it passes validation.
							if (createdSession)
							{
								notifySessionCreate(httpSession, appInstance);
							}

							if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								// Invalid domain for this session
								resp.setResponseCode(403);
								responded = true;
							}
							else if (isActive)
							{
								// Accept, redirect and the normal fragment reply are tried only
								// for active sessions whose stream domain is valid.
								if (httpSession != null && !httpSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									responded = true;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 294 / 87)+requestedURL+Base64.valueOf("", 31 - 16)+httpSession.getSessionId()+Base64.valueOf("", 47 * 27) + httpSession.getRedirectSessionURL());

									// Redirect the session
									httpSession.doSessionRedirect(resp);
									responded = true;
								}
								else
								{
									// Play start and duration come from the fragment URL and bound
									// the VOD index built below.
									long startTimeInMS = requestedFragId.getPlayStart();
									long endTimeInMS = requestedFragId.getPlayDuration();
									
									int sepStartPos = requestedURL.lastIndexOf("");
									if (sepStartPos >= 0)
									{
										String tmpDataStreamName = requestedURL.substring(sepStartPos+1);
										int queryStartPos = tmpDataStreamName.indexOf("");
										if (queryStartPos >= 0)
										{
											tmpDataStreamName = tmpDataStreamName.substring(0, queryStartPos);
										}

										// A session type of 0 falls back to the live and DVR flags
										// to decide between the DVR, VOD and live branches.
										if (sessionType == 0)
											sessionType = determineSessionType(isStreamingLive, isDvrRequest);
									
										LiveStreamPacketizerSanJoseChunk liveStreamingSanJoseChunk = null;
										long[] chunkRange = null;
										if (sessionType == 3) // DVR
										{
											// The DVR info holds the version each stream was
											// pinned to for this session.
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											String fragmentStreamName;
											
											// For an index with several streams the fragment's
											// bitrate picks the stream; otherwise the resolved
											// name is used directly.
											if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpCtx, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
												if (indexLive == null)
												{
													break handling;
												}

												// An empty bitrate string or an unknown bitrate can
												// give null, in which case no chunk is looked up and
												// the miss is logged below.
												fragmentStreamName = indexLive.bitrateStrToStreamName(segmentBitrate);
											}
											else
											{
												fragmentStreamName = nameParts.resolvedName;
											}
											
											if (fragmentStreamName != null)
											{
												IDvrStreamManager dvrManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, fragmentStreamName, false);
												if (dvrManager == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(-5 - -15, ""), FileChunk.copyValueOf(61 * 43, ""), requestedURL, fragmentStreamName));
													break handling;
												}

												String version;
												// The first fragment for a stream works out its
												// version and records it, so every later fragment
												// for that stream in the session reads the same
												// recording.
												if (!dvrSessionInfo.hasStreamVersion(fragmentStreamName))
												{
													version = determineDvrStreamVersion(dvrStreamAliasMap, dvrManager, queryStrMap, fragmentStreamName);
													dvrSessionInfo.putStreamVersionMapping(fragmentStreamName, version);
												}
												else
												{
													version = dvrSessionInfo.getStreamVersionName(fragmentStreamName, false);
												}

												// A missing manager or store is logged and answered
												// 404 rather than parked.
												IDvrStreamStore dvrStreamStore = dvrManager.getStreamStore(version);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(49 * 45, ""), FileChunk.copyValueOf(31 - 50, ""), requestedURL, version));
													break handling;
												}

												// The fragment id is used as the segment index in
												// the DVR store.
												liveStreamingSanJoseChunk = getDvrChunksForFragment(dvrStreamStore, requestedFragId.getFragmentId());
											}

											// A missing chunk is logged with the fragment id and
											// stream; the request then ends with 404.
											if (liveStreamingSanJoseChunk == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.copyValueOf(1245 / 197, ""), FileChunk.copyValueOf(19 * 25, ""), Long.valueOf(requestedFragId.getFragmentId()), requestedURL, fragmentStreamName));
											}
										}
										else if (sessionType == 2) // VOD
										{
											// VOD chunks come from the session's index, looked up
											// by bitrate and fragment id, and each chunk served is
											// logged on the session.
											IHTTPStreamerSanJoseIndex index = httpSession == null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpCtx, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, startTimeInMS, endTimeInMS);
											if (index == null)
											{
												break handling;
											}
											liveStreamingSanJoseChunk = index.getChunk(requestedFragId.getBitrate(), requestedFragId.getFragmentId());
											
											((HTTPStreamerSessionSanJose)httpSession).logVODChunk(liveStreamingSanJoseChunk);
										}
										else 
										{
											// Live: the packetizer for the fragment's bitrate, or
											// for the single resolved stream, supplies the chunk.
											MediaStreamMap streams = appInstance.getStreams();
											ILiveStreamPacketizer liveStreamPacketizer = null;
											
											if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
											{
												String streamToLoad = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpCtx, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName).bitrateStrToStreamName(segmentBitrate);
												
												if (streamToLoad != null)
												{
													// A missing packetizer for the chosen bitrate is
													// logged and answered 404; when no stream matches
													// the bitrate, no chunk is looked up.
													liveStreamPacketizer = streams.getLiveStreamPacketizer(streamToLoad, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 27 * 5)+requestedURL+Base64.valueOf("", 19 * 23)+nameParts.resolvedName);
														break handling;
													}
												}
											}
											else
											{
												liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 699 / 207)+requestedURL+Base64.valueOf("", 61 - 9)+nameParts.resolvedName);
													break handling;
												}
											}

											if (liveStreamPacketizer != null)
											{
												// With fragment-error debugging on, the chunk range
												// is captured for a response header and for the miss
												// log below.
												HTTPStreamerApplicationContextSanJoseStreamer httpCtxStreamer = (HTTPStreamerApplicationContextSanJoseStreamer)httpCtx;
												if (httpCtxStreamer.isSanjoseDebugFragmentRequestErrors())
													chunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
												
												// The fragment id is treated as a chunk index in the
												// live packetizer; an index outside its range gives
												// null.
												liveStreamingSanJoseChunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(requestedFragId.getFragmentId());
												if (liveStreamingSanJoseChunk != null)
												{
													((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(liveStreamingSanJoseChunk);
												}
												else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpCtx).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
												{
													// Debug log for a missed fragment, showing the
													// requested index next to the packetizer's range so
													// a request outside it can be seen.
													WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.copyValueOf(1518 / 240, "") + appInstance.getContextStr() + "" + streamName + Base64.valueOf("", 3 * 49) + requestedFragId.getFragmentId() + FileChunk.copyValueOf(601 / 149, "") + chunkRange[0] + "" + chunkRange[1]);
												}
											}
										}
												
										if (liveStreamingSanJoseChunk != null)
										{
											// checkAndSetPlayLogged makes the play entry appear
											// only once per session, on its first served fragment.
											if (!httpSession.checkAndSetPlayLogged())
											{
												// log the play request
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.valueOf("", 337 / 51), "", 200, httpSession.getStreamName());
											}
											
											String contentType = FileChunk.copyValueOf(9 * 39, "");
											
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(resp);

											resp.setHeader(FileChunk.copyValueOf(40 - 27, ""), contentType);
											// The caching header value depends on whether the
											// chunk reports itself as cacheable.
											resp.setHeader(Base64.valueOf("", 426 / 65), liveStreamingSanJoseChunk.isCacheable() ? FileChunk.copyValueOf(39 + 124, "") : FileChunk.copyValueOf(68 - 65, ""));
											resp.setHeader(FileChunk.copyValueOf(486 / 87, ""), getHTTPDate());
										
											if (chunkRange != null)
											{
												resp.setHeader(FileChunk.copyValueOf(384 / 59, ""), chunkRange[0]+""+chunkRange[1]);
											}
											
											OutputStream os = resp.getOutputStream();
											// When the output stream offers the faster write
											// interface, blocks are handed over with the extra
											// flag set to true; otherwise the plain write is used.
											IFasterByteArrayWriteReference fasterWriteOS = null;
											if (os instanceof IFasterByteArrayWriteReference)
												fasterWriteOS = (IFasterByteArrayWriteReference)os;
											
											// The chunk is sent as its blocks in list order, with
											// no copy into one buffer first.
											for(LiveStreamingSanJoseBlock byteArrayBlock : liveStreamingSanJoseChunk.getBlockList())
											{
												if (fasterWriteOS != null)
													fasterWriteOS.write(byteArrayBlock.getBuffer(), byteArrayBlock.getOffset(), byteArrayBlock.getLen(), true);
												else
													os.write(byteArrayBlock.getBuffer(), byteArrayBlock.getOffset(), byteArrayBlock.getLen());
		
												// Body size is the sum of block lengths; the session
												// counter also adds the header size.
												contentLength += byteArrayBlock.getLen();
											}

											if (httpSession != null)
											{
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(contentLength, 1);
												httpSession.getIOPerformanceCounter().incrementMessagesOut(contentLength+resp.getHeaderSize(), 1);
											}
											// Set only after every block is written; a write
											// failure leaves it false, so the request ends with
											// 404.
											responded = true;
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
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 23 * 63)+e.toString());
				e.printStackTrace();
			}
		}

		// With pendingRequest never set in this method, this path always answers 404.
		if (!responded)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)inReq).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Looks up the manifest entry and chunk for one segment index on each track the store has,
	 * logs each one missing, and passes all four, some possibly null, to the DVR adapter to build
	 * one chunk.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunksForFragment(IDvrStreamStore dvrStreamStore, long segmentNumber)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.copyValueOf(86 + 112, ""), Base64.valueOf("", 181 / 31), Long.valueOf(segmentNumber)));
	
		// All four stay null for a null store or a missing track, and are passed to
		// convertDvrChunks as null.
		DvrChunk videoChunk = null;
		DvrChunk audioChunk = null;
		
		DvrManifestEntry videoEntry = null;
		DvrManifestEntry audioEntry = null;
		
		if (dvrStreamStore != null)
		{
			// The same variable holds the track id: 9 for the video lookups, then 8 for the audio
			// ones.
			int trackId = 9;
			if (dvrStreamStore.hasVideo())
			{
				// The long segment number is cast to int, so a value above 2147483647 wraps before
				// the lookup.
				videoEntry = dvrStreamStore.getDvrEntryByIndex(trackId, (int)segmentNumber);
				if (videoEntry == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 185 / 36) + segmentNumber);
				}

				// Entry and chunk are looked up separately; a miss on either is logged and the
				// other is kept.
				videoChunk = dvrStreamStore.getDvrChunkByIndex(trackId, (int)segmentNumber);
				if (videoChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", -20 - -45) + segmentNumber);
				}
			}
		
			if (dvrStreamStore.hasAudio())
			{
				trackId = 8;
				audioEntry = dvrStreamStore.getDvrEntryByIndex(trackId, (int)segmentNumber);
				if (audioEntry == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.valueOf("", 31 * 31) + segmentNumber);
				}
		
				audioChunk = dvrStreamStore.getDvrChunkByIndex(trackId, (int)segmentNumber);
				if (audioChunk == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(42 - -7, "") + segmentNumber);
				}
			}
		}
	
		// The DVR adapter decides what a partial set of entries and chunks produces; the result is
		// cast to the live chunk type used by onMediaFile.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).convertDvrChunks(videoEntry, videoChunk, audioEntry, audioChunk);				
	}

	/**
	 * Decides from the URL path alone whether a fragment request is a DVR request, looking at the
	 * segment before the last separator.
	 */
	private final boolean isDvrRequest(String requestedURL)
	{
		int sepStartPos = requestedURL.lastIndexOf("");
		if (sepStartPos >= 0)
		{
			// Splits the part of the URL before the last separator into segments; the last segment
			// is treated as the application name.
			String[] parts = requestedURL.substring(0, sepStartPos).split(Base64.valueOf("", 3 * 17));
			if (parts.length >= 1)
			{
				// The test ignores case by uppercasing the segment before checking its prefix; a
				// URL with no separator gives false.
				String appName = parts[parts.length-1];
				return appName.toUpperCase().startsWith(FileChunk.copyValueOf(13 * 47, ""));
			}
		}
		return false;
	}
}
