/*
 * Static handlers for RTSP requests, one per request method, each turning an RTSPRequestMessage
 * into zero or more RTSPResponseMessage entries queued on the given RTSPResponseMessages. Most
 * handlers first call the session's matching on-method hook and stop with a 403 status if the hook
 * leaves the session invalid, then act on the RTPStream held by the RTPSession. DESCRIBE and
 * ANNOUNCE build that stream through createRTSPStream, and SETUP binds its tracks to a transport.
 * PLAY, RECORD and PAUSE then drive the stream, and TEARDOWN detaches it and shuts the session
 * down. ANNOUNCE without a session parks the stream in the RTPContext cache, where SETUP can pick
 * it up by URL id. Every method catches and logs its own exceptions, so nothing is thrown back to
 * the caller.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore {

	public final static String HEADER_SESSION = "";
	public final static String HEADER_CONTEXT = "";
	public final static String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public final static String HEADER_TRANSPORT = "";

	/**
	 * Builds the RTPStream for this request and attaches it to the session. The stream id and
	 * naming all come from the parsed request URL, and the result is reported through status
	 * rather than by throwing. When sdp is null an empty stream is made; otherwise the stream's
	 * tracks are decoded from the SDP text. Mode is stored as given: describe passes 1, announce 2
	 * and setup 0, and setup later treats mode 1 as playback and any other mode as record. The
	 * return value can be null if an exception hits before the stream is constructed, and it can
	 * be partly set up if the alias lookup fails.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String sdp)
	{
		RTPStream rtpStream = null;

		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, false);
			String streamId = rtpUrl.getUrlId();

			RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

			if (sdp == null)
				rtpStream = new RTPStream(rtpContext, streamId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, streamId, sdp);

			String clientIp = requestMessage.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(clientIp);

			// The stream joins the session before the alias lookup, so the session holds it even
			// when the name is later rejected with 404.
			rtpSession.addRTSPStream(rtpStream);

			// A host already set from the SDP wins; the URL host is only a fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();

			String extension = Base64.valueOf("", 281 / 52);
			String streamName = rtpUrl.getStreamName();

			ApplicationInstance appInstance = (ApplicationInstance)rtpSession.getAppInstance();

			// The application instance may map the requested name to another name; a null result
			// means the name is refused for this session.
			String aliasStreamName = appInstance.internalResolvePlayAlias(streamName, rtpSession);
			
			if (aliasStreamName == null)
			{
				// The stream is still returned so the caller can read the 404 from status;
				// createStream is not reached.
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
				return rtpStream;
			}
			
			// The resolved name is split into a base name and an extension, with the value above
			// used as the default extension; index 0 is the name and index 1 the extension.
			String nameParts[] = ModuleUtils.decodeStreamExtension(aliasStreamName, extension);
			streamName = nameParts[0];
			extension = nameParts[1];
			
			rtpStream.setStreamName(streamName);
			rtpStream.setStreamNameLogging(streamName);
			rtpStream.setStreamExt(extension);
			rtpStream.setStreamQueryStr(queryStr);
			
			// Stream creation runs last, once names, extension and query string are all set, and
			// any failure is recorded in status.
			rtpStream.createStream(status);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 655 / 119)+e.toString());
			e.printStackTrace();
		}

		return rtpStream;
	}

	/**
	 * Answers DESCRIBE with the stream's SDP as the response body. It reuses the session's stream
	 * or creates one in mode 1. It can defer the request without replying when the published
	 * stream is not ready yet.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			String sdp = null;
			RTPStream rtpStream = null;

			boolean wait = false;
			ArrayList<String> repeaterTargets = null;
			IApplicationInstance appInstance = null;
			String responseMessage = null;
			// This header value is read once and used twice: in the redirect log line and as the
			// source of the echoed header further down.
			String requestHeader = requestMessage.getHeader(FileChunk.copyValueOf(5 + 33, ""));

			rtpStream = rtpSession.getRTSPStream();

			if (rtpStream == null)
				rtpStream = RTSPCore.createRTSPStream(status, rtpSession, requestMessage, responseMessages, 1, null);

			// The labelled block lets each refusal jump straight to the common status handling and
			// response building below it.
			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(requestMessage, responseMessages);

					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
					else if (rtpSession.isRedirectSession())
					{
						// In a redirect the response code comes from the session, and this branch
						// queues its own response, adding the redirect URL header only when a URL
						// is set.
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());

						RTSPResponseMessage msg = new RTSPResponseMessage();

						msg.setResponseCode(status.getResponseCode());

						responseMessage = rtpSession.getRedirectSessionMessage();
						if (responseMessage != null)
							msg.setResponseMessage(responseMessage);

						msg.setCSeq(requestMessage.getCSeq());
						msg.setHeader(Base64.valueOf("", 27 * 47), "");

						String redirectSessionURL = rtpSession.getRedirectSessionURL();

						if (redirectSessionURL != null)
							msg.setHeader(FileChunk.copyValueOf(10 + 88, ""), redirectSessionURL);

						if (rtpSession != null)
							msg.setSession(rtpSession.getSessionId());

						responseMessages.addMessage(msg);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.valueOf("", 7 * 37) + requestHeader+FileChunk.copyValueOf(-4 - -36, "") + responseMessage+""+rtpSession.getRedirectSessionCode()+Base64.valueOf("", 63 * 39)+redirectSessionURL);

						break handleRequest;
					}
				}

				// The stream's own name is the single repeater target locked before the
				// application instance is looked up.
				repeaterTargets = new ArrayList<String>();

				repeaterTargets.add(rtpStream.getStreamName());

				rtpStream.lockRepeaterStreams(repeaterTargets);

				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", 61 * 53) + rtpStream.getAppName() + FileChunk.copyValueOf(-9 - 47, ""));

					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// The SDP is produced only once the published stream is ready, or when this is
					// the last allowed deferral; otherwise the request is deferred.
					if (requestMessage.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdp = rtpStream.describe(rtpSession, status);
						if (sdp != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.valueOf("", 69 + 57) + sdp);
					}
					else
					{
						wait = true;
					}

				}
			}

			// Any failure status invalidates and shuts down the session and flags the connection
			// as closed. The SDP is dropped so that no body is sent with an error code.
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
				sdp = null;
			}

			// A deferred request returns here with no response queued; setDefer(true) on the
			// request is the only result of this call.
			if (wait)
			{
				requestMessage.setDefer(true);
				return;
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 110 + 47), "");

			Date d = new Date();
			// The same formatted current time is written into two separate headers, using the
			// system default time zone and locale.
			String ds = FastDateFormat.getInstance(Base64.valueOf("", 5 * 13), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);

			msg.setHeader(Base64.valueOf("", 7 * 33), ds);
			msg.setHeader(Base64.valueOf("", 9 * 19), ds);
			msg.setHeader(Base64.valueOf("", 1199 / 205), "");

			String trimmedHeader = null;

			// A header is echoed back only when the request header contains the marker text. The
			// echoed value is a trimmed, cut-down form of the request value.
			if (requestHeader != null && requestHeader.indexOf(Base64.valueOf("", 34 - 29)) >= 0)
			{
				trimmedHeader = requestHeader.trim();
				int pos = trimmedHeader.indexOf("");
				if (pos >= 0)
					trimmedHeader = trimmedHeader.substring(0, pos);

				if (!trimmedHeader.endsWith(""))
					trimmedHeader += "";
			}

			if (trimmedHeader != null)
				msg.setHeader(FileChunk.copyValueOf(1265 / 197, ""), trimmedHeader);

			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			if (sdp != null)
			{
				try
				{
					// The SDP becomes the response body through String.getBytes, which uses the
					// platform default charset. A write failure is only logged, and the response
					// is still queued without a full body.
					msg.getOutputStream().write(sdp.getBytes());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 591 / 176) + e.toString());
				}
			}

			responseMessages.addMessage(msg);

			// The update/clear pair sets the session's logging values only around this single
			// success entry.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.valueOf("", 61 * 51), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(33 * 43, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE, where a client pushes an SDP description of a stream it will publish. The
	 * request body is decoded into a mode 2 stream and handed to the stream's announce step. The
	 * response carries only the resulting status code and the session id.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			IApplicationInstance appInstance = null;
			RTPRequestStatus status = new RTPRequestStatus();

			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(requestMessage, responseMessages);

					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}

				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

				// The request body is taken as the SDP text and passed to createRTSPStream, which
				// decodes the stream's tracks from it.
				String sdp = requestMessage.getBodyAsString();
				if (sdp != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.copyValueOf(1483 / 238, "") + sdp);

				RTPStream rtpStream = createRTSPStream(status, rtpSession, requestMessage, responseMessages, 2, sdp);

				if (rtpSession == null)
				{
					// With no session the stream is kept in the context cache. setup later removes
					// it from there by the same URL id through uncacheRTPStream.
					rtpContext.cacheRTPStream(rtpStream);
				}
				else
				{
					rtpSession.addRTSPStream(rtpStream);
				}

				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.valueOf("", 15 - 22) + rtpStream.getAppName() + FileChunk.copyValueOf(1033 / 158, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					// The announce flag is what setup checks through isAnnounceOrDescribe to
					// decide whether the request's track id is used.
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					rtpStream.announce(status);

					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.copyValueOf(11 * 13, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}

			// A failure status from the hook, the lookup or the announce step shuts the session
			// down before the error response is queued.
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(FileChunk.copyValueOf(111 - 52, ""), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(234 / 47, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers GET_PARAMETER with an empty acknowledgement. It sets no response code of its own, so
	 * the message keeps its default code.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(requestMessage, responseMessages);

				// When the hook invalidates the session, the 403 goes only into a local status and
				// the method returns without queuing any response.
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 1040 / 246), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 31 + 115)+e.toString());
			e.printStackTrace();
		}


	}

	/**
	 * Answers SET_PARAMETER the same way as getParameter: hook, then a bare acknowledgement with
	 * CSeq and session id, or no response at all if the session was invalidated.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(requestMessage, responseMessages);

				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 1344 / 245), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 17 * 27)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers OPTIONS with CSeq, an optional session id and two fixed headers. A response is
	 * queued only while the session stays valid after the hook.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(requestMessage, responseMessages);

				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 28 + 80), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());
			msg.setHeader(Base64.valueOf("", 35 + 94), "");
			msg.setHeader(Base64.valueOf("", 41 - -6), "");

			responseMessages.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 10 + 59)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PAUSE by pausing the session's stream. A response carrying the resulting status is
	 * always queued, even when no stream is found, in which case the request header value is only
	 * logged.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTSPResponseMessage msg;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;

			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String headerValue = requestMessage.getHeader(Base64.valueOf("", 105 + 82));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 31 * 47) + headerValue);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// The application instance is taken from the stream so the success log entry
					// below is written to that application's logger.
					rtpStream.pause(status);
				}
			}

			msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 83 + 40), "");
			msg.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(msg);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.copyValueOf(768 / 117, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", -36 - 36)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PLAY: it reads an optional Range header, starts the stream over that range and
	 * reports the range actually used back in the response. The stream is then attached to the
	 * client's WMS session.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTSPResponseMessage msg;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult streamPlayResult = null;
			// The value -1 marks an unset bound, and the response-building code below tests for it
			// with >= 0.
			double rangeStart = -1;
			double rangeEnd = -1;

			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String headerValue = requestMessage.getHeader(FileChunk.copyValueOf(2 - 55, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(13 - 24, "") + headerValue);
				}
				else
				{
					String range = requestMessage.getHeader(FileChunk.copyValueOf(1011 / 146, ""));
					if (range != null)
					{
						double[] ranges = RTPUtils.decodeRangeHeader(range);
						rangeStart = ranges[0];
						rangeEnd = ranges[1];
						// An open end is filled with the stream's duration. For example, a parsed
						// range of {10, -1} on a 120 second stream becomes 10 to 120.
						if (rangeEnd < 0)
							rangeEnd = rtpStream.getDuration();
					}

					streamPlayResult = rtpStream.play(status, rangeStart, rangeEnd);
					// The stream's play result replaces the requested bounds, so the response
					// reports the range the stream really used.
					rangeStart = streamPlayResult.getRangeStart();
					rangeEnd = streamPlayResult.getRangeStop();

					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 1196 / 236), "");
			msg.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				// Live streams get one fixed range header. On-demand streams get start and end
				// when both are known, only the start when just that is known, and no range header
				// when neither is set.
				if (rtpStream.isLive())
				{
					msg.setHeader(FileChunk.copyValueOf(51 * 11, ""), "");
				}
				else
				{
					if (rangeStart >= 0 && rangeEnd >= 0)
						msg.setHeader(FileChunk.copyValueOf(41 * 51, ""), FileChunk.copyValueOf(486 / 110, "") + rangeStart + "" + rangeEnd);
					else if (rangeStart >= 0)
						msg.setHeader(FileChunk.copyValueOf(41 * 25, ""), Base64.valueOf("", 116 + 72) + rangeStart + "");
				}
			}

			// The RTP-Info text from the play result is passed through unchanged whenever the
			// stream supplies one.
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				msg.setHeader(FileChunk.copyValueOf(79 - 1, ""), streamPlayResult.getRTPInfo());

			responseMessages.addMessage(msg);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.valueOf("", 505 / 139), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(-63 - -56, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers RECORD the same way play handles PLAY: optional Range parsing with an open end
	 * filled from the duration, then the stream's record step. The actual bounds are reported back
	 * and the stream is attached to the WMS session.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTSPResponseMessage msg;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult streamPlayResult = null;
			double startSec = -1;
			double stopSec = -1;

			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String headerValue = requestMessage.getHeader(FileChunk.copyValueOf(9 * 29, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(809 / 235, "") + headerValue);
				}
				else
				{
					String range = requestMessage.getHeader(FileChunk.copyValueOf(30 + 97, ""));
					if (range != null)
					{
						double[] ranges = RTPUtils.decodeRangeHeader(range);
						startSec = ranges[0];
						stopSec = ranges[1];
						if (stopSec < 0)
							stopSec = rtpStream.getDuration();
					}

					// As in play, the bounds returned by record overwrite the requested ones
					// before the range header is chosen.
					streamPlayResult = rtpStream.record(status, startSec, stopSec);
					startSec = streamPlayResult.getRangeStart();
					stopSec = streamPlayResult.getRangeStop();

					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(FileChunk.copyValueOf(13 + 122, ""), "");
			msg.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					msg.setHeader(Base64.valueOf("", 23 - -55), "");
				}
				else
				{
					if (startSec >= 0 && stopSec >= 0)
						msg.setHeader(Base64.valueOf("", 13 * 53), Base64.valueOf("", 47 * 55) + startSec + "" + stopSec);
					else if (startSec >= 0)
						msg.setHeader(FileChunk.copyValueOf(118 - 1, ""), FileChunk.copyValueOf(59 * 53, "") + startSec + "");
				}
			}

			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				msg.setHeader(Base64.valueOf("", 17 * 27), streamPlayResult.getRTPInfo());

			responseMessages.addMessage(msg);
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.copyValueOf(16 + 34, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(63 * 39, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers REDIRECT with a bare acknowledgement after the hook. No response is queued if the
	 * hook invalidates the session, and no response code is set on the message.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(requestMessage, responseMessages);

				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 23 * 23), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(618 / 99, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers SETUP by binding one track of the session's stream to the client's requested
	 * transport. It finds or creates the stream first, then picks a track, and falls back to a
	 * single MPEG-TS track when no per-track id applies. The negotiated transport string is
	 * returned in the response only on success.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			String transport = null;
			boolean isSwitchToMPEGTS = false;

			handleRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break handleRequest;
					}
				}

				RTPStream rtpStream = rtpSession.getRTSPStream();

				// Without a transport header nothing is set up and only a warning is logged, but
				// the response is still queued with the current status.
				transport = requestMessage.getHeader(Base64.valueOf("", 245 / 68));
				if (transport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(635 / 93, ""));
				}
				else
				{
					String rtspSetupURL = requestMessage.getHeader(Base64.valueOf("", 62 - 30));
					if (rtpStream == null)
					{
						// Lookup order: the session's stream, then a stream cached by an announce
						// that had no session, and only then a new mode 0 stream.
						RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, true);
						rtpStream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
						if(rtpStream == null)
							rtpStream = RTSPCore.createRTSPStream(status, rtpSession, requestMessage, responseMessages, 0, null);
						if(rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}

					if (rtpStream == null)
					{
						String headerValue = requestMessage.getHeader(Base64.valueOf("", 27 - 6));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(51 * 3, "") + headerValue);
					}
					else
					{
						String transportBestMatch = rtpStream.transportFindBestMatch(transport);
						String transportParts[] = transportBestMatch.split(Base64.valueOf("", 11 - 9));

						String trackId = null;

						if (transportParts.length > 0)
							trackId = transportParts[0];

						// The request's track id is used only after an ANNOUNCE or DESCRIBE on
						// this session; otherwise trackId is null, which selects MPEG-TS output.
						if (rtpSession.isAnnounceOrDescribe())
							trackId = requestMessage.getTrackId();
						else
							trackId = null;

						RTPTrack rtpTrack = null;

						if (trackId == null) // MPEG-TS over RTSP
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							isSwitchToMPEGTS = true;
						}
						else if (trackId.equals(rtpStream.getStreamName()))
						{
							rtpTrack = rtpStream.getStreamTrack();
							if (rtpTrack == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else
						{
							// An exact track lookup comes first, then a looser match on the same
							// id, and finally a lookup by a fixed id.
							rtpTrack = rtpStream.getTrack(trackId);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(trackId);
						}

						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(FileChunk.copyValueOf(1080 / 235, ""));

						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 235 / 34) + trackId);
						}
						else
						{
							// The stream is created here if it does not exist yet, which covers
							// streams taken from the announce cache.
							if (!rtpStream.streamExists())
								rtpStream.createStream(status);

							// Ports from any earlier setup of this track are cleared before the
							// new transport is applied.
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(rtspSetupURL);
							rtpTrack.setup(status, transport);
							// The client's transport string is replaced by the track's own
							// transport string only after a good setup, so that negotiated value
							// is what the response echoes.
							if (status.isGood())
								transport = rtpTrack.getTransportStr(transport);

							// Mode 1 streams start the track in play direction; modes 0 and 2 use
							// record.
							if (rtpStream.getMode() == 1)
								rtpTrack.play(status, false);
							else
								rtpTrack.record(status, false);

							// In the MPEG-TS case the whole stream is started and attached to the
							// WMS session during setup itself.
							if (isSwitchToMPEGTS)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
							}
						}
					}
				}
			}

			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(Base64.valueOf("", 50 - -32), "");
			msg.setSession(rtpSession.getSessionId());
			// The transport and date headers are added only on success, so failed setups answer
			// with just the status, CSeq and session.
			if (status.isGood())
			{
				Date d = new Date();

				msg.setHeader(Base64.valueOf("", 1364 / 201), transport);

				String ds = FastDateFormat.getInstance(Base64.valueOf("", 116 + 114), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);

				msg.setHeader(Base64.valueOf("", 1218 / 184), ds);
				msg.setHeader(Base64.valueOf("", 31 - 34), ds);
			}

			responseMessages.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(31 - -7, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers TEARDOWN by detaching the stream from the client's WMS session and shutting the
	 * session down. The connection is always flagged as closed, whatever the session hook decided.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (rtpSession != null)
			{
				rtpSession.onTeardown(requestMessage, responseMessages);
			}

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtpStream = rtpSession.getRTSPStream();

			// Detaching runs before shutdown so the stream leaves the WMS session while the
			// session still holds it.
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());

			if (rtpSession != null)
				rtpSession.shutdown(status);

			// The close flag is set before the response is built, and the final response is still
			// queued on the same messages object.
			responseMessages.setIsDidClose(true);

			RTSPResponseMessage msg = new RTSPResponseMessage();
			msg.setResponseCode(status.getResponseCode());
			msg.setResponseMessage(status.getResponseMessage());
			msg.setCSeq(requestMessage.getCSeq());
			msg.setHeader(FileChunk.copyValueOf(1182 / 186, ""), "");
			if (rtpSession != null)
				msg.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.copyValueOf(1084 / 160, "")+e.toString());
			e.printStackTrace();
		}
	}
}
