/*
 * Declares the contract for one HTTP streaming session: its identity, virtual host, application
 * instance and media stream, client request details, per-stream caches, allowed stream domains,
 * timing and I/O counters, and redirect and user header state. Session type and protocol are plain
 * int codes taken from the constants below. Redirect settings and user headers are held on the
 * session, and the two methods taking an IHTTPResponse are the points where the session is handed
 * a response to write them into.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interface is declared abstract and most methods say abstract explicitly; in Java both are
 * implied for interfaces, so every implementation must supply each method listed.
 */
public abstract interface IHTTPStreamerSession
{
	/**
	 * Codes for getSessionType and setSessionType; UNKNOWN is 0, so an int left at its default
	 * reads as unknown.
	 */
	public static final int SESSIONTYPE_UNKNOWN = 0;

	public static final int SESSIONTYPE_LIVE = 1;

	public static final int SESSIONTYPE_VOD = 2;

	public static final int SESSIONTYPE_LIVEDVR = 3;

	/**
	 * Codes for getSessionProtocol and setSessionProtocol; UNKNOWN is -1 rather than 0, so an int
	 * left at its default of 0 reads as smooth streaming, not unknown.
	 */
	public static final int SESSIONPROTOCOL_UNKNOWN = -1;

	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;

	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;

	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;

	public static final int SESSIONPROTOCOL_WEBMSTREAMING = 3;

	/**
	 * COUNT is 4, one more than the highest of the contiguous codes 0 to 3, while DVR chunk
	 * streaming takes 5, outside that 0 to 3 range.
	 */
	public static final int SESSIONPROTOCOL_COUNT = 4;

	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;

	public abstract String getSessionId();

	public abstract void setSessionId(String sessionId);

	public abstract IVHost getVHost();

	public abstract void setVHost(IVHost vhost);

	/**
	 * Both touch and isTimeout take the current time from the caller instead of reading a clock,
	 * so callers must pass values on the same time base to both.
	 */
	public abstract void touch(long now);

	public abstract boolean isTimeout(long now);

	public abstract Object getLock();

	public abstract void shutdown();

	public abstract boolean isActive();

	public abstract void setActive(boolean isActive);

	public abstract IMediaStream getStream();

	public abstract void setStream(IMediaStream stream);
	
	/**
	 * Whether timeout checks apply is a separate flag from the timeout amount held by
	 * getSessionTimeout and setSessionTimeout.
	 */
	public abstract boolean isTimeoutSession();

	public abstract void setTimeoutSession(boolean timeout);
	
	public abstract int getSessionTimeout();

	public abstract void setSessionTimeout(int timeout);

	public abstract boolean isValidated();
	
	public abstract boolean checkAndSetPlayLogged();
	
	public abstract boolean isPlayLogged();
	
	public abstract void setPlayLogged(boolean playLogged);

	public abstract void addIOPerformance(IOPerformanceCounter ioPerformanceCounter);

	public abstract void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter);

	public abstract ConnectionHolder getConnectionHolder();

	public abstract IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public abstract void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	public abstract IApplicationInstance getAppInstance();

	public abstract void setAppInstance(IApplicationInstance appInstance);

	public abstract int getSessionType();

	public abstract void setSessionType(int sessionType);

	public abstract String getLiveStreamingPacketizer();

	public abstract void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public abstract String getIpAddress();

	public abstract void setIpAddress(String ipAddress);

	public abstract void updateLoggingValues();

	public abstract void clearLoggingValues();

	public abstract int getSessionProtocol();

	public abstract void setSessionProtocol(int sessionProtocol);

	public abstract String getServerIp();

	public abstract void setServerIp(String serverIp);

	public abstract int getServerPort();

	public abstract void setServerPort(int serverPort);

	public abstract String getUserAgent();

	public abstract void setUserAgent(String userAgent);

	public abstract String getUri();

	public abstract void setUri(String uri);

	public abstract String getReferrer();

	public abstract void setReferrer(String referrer);

	public abstract String getQueryStr();
	/**
	 * This query string and the one behind getUserQueryStr and setUserQueryStr are separate
	 * properties.
	 */
	public abstract void setQueryStr(String queryStr);

	/**
	 * Unlike its neighbours this method omits the abstract modifier, which changes nothing inside
	 * an interface.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String sessionId, String recordPathRoot, String recordingPrefix);

	public abstract void rejectSession();

	public abstract void acceptSession();

	public abstract boolean isAcceptSession();

	public abstract void setAcceptSession(boolean acceptSession);

	public abstract String getCookieStr();

	public abstract void setCookieStr(String cookieStr);

	public abstract String getStreamName();

	public abstract void setStreamName(String streamName);

	public abstract String getStreamExt();

	public abstract void setStreamExt(String streamExt);

	/**
	 * Stream name parts and file info are each keyed by stream name, each with a get, a put and a
	 * presence test (containsStreamNameParts, isFileInfo).
	 */
	public abstract HTTPStreamerStreamNameParts getStreamNameParts(String streamName);

	public abstract boolean containsStreamNameParts(String streamName);

	public abstract void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);

	public abstract long getStreamPosition();

	public abstract void setStreamPosition(long streamOffset);

	public abstract IOPerformanceCounter getIOPerformanceCounter();

	public abstract HTTPStreamerFileInfo getFileInfo(String streamName);

	public abstract void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo);

	public abstract boolean isFileInfo(String streamName);

	/**
	 * Checks if the domain is a valid domain string against those added to the session
	 * @return true if the passed in domain is listed as a valid domain, false if not valid
	 */
	public abstract boolean isValidStreamDomainStr(String streamDomain);

	/**
	 * Converts the list of valid domain strings to a string
	 */
	public abstract String validStreamDomainToString();
	
	/**
	 * Checks domain string against list of valid domain strings
	 * @return true if the domain is a valid domain for the session
	 */
	public abstract boolean containsStreamDomainStr(String streamDomain);
	
	/**
	 * Removes the domain string from the list of valid domain strings for the session
	 */
	public abstract void removeStreamDomainStr(String streamDomainStr);
	
	/**
	 * Adds the domain string to the list of valid domain strings for the session
	 */
	public abstract void addStreamDomainStr(String streamDomainStr);
	
	/**
	 * Add a list of valid domain strings to the session 
	 */
	public abstract void addStreamDomainStrs(List<String> streamDomainList);

	/**
	 * Elapsed time is offered three ways: as the timer itself, as text through getTimeRunning, and
	 * as a double count of seconds.
	 */
	public abstract ElapsedTimer getElapsedTime();

	public abstract String getTimeRunning();

	public abstract double getTimeRunningSeconds();

	public abstract WMSProperties getProperties();

	public abstract String getUserQueryStr();

	public abstract void setUserQueryStr(String queryStr);

	public abstract void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public abstract DvrSessionInfo getDvrSessionInfo();

	/**
	 * Takes the incoming request; the header map, single-header lookups and header name set below
	 * expose HTTP header data on the session.
	 */
	public abstract void extractHTTPRequestInfo(IHTTPRequest req);

	public abstract Map<String, String> getHTTPHeaderMap();

	public abstract String getHTTPHeader(String headerName);

	/**
	 * Returns a header as an int; what happens for a missing or non-numeric header is left to the
	 * implementation.
	 */
	public abstract int getHTTPIntHeader(String headerName);

	public abstract Set<String> getHTTPHeaderNames();

	/**
	 * Play start and duration are long values, and both setters name their parameter offset.
	 */
	public long getPlayStart();

	public void setPlayStart(long offset);

	public long getPlayDuration();

	public void setPlayDuration(long offset);

	public void setUserHTTPHeader(String name, String value);

	public Map<String, String> getUserHTTPHeaders();

	/**
	 * Redirect state is a flag, a status code, a target URL, an optional body and its content
	 * type; the two redirectSession overloads set the URL with or without a code in one call.
	 */
	public void setRedirectSession(boolean redirectSession);

	public boolean isRedirectSession();

	public void setRedirectSessionCode(int redirectSessionCode);

	public int getRedirectSessionCode();

	public void setRedirectSessionURL(String redirectSessionURL);

	public String getRedirectSessionURL();

	public void redirectSession(String redirectSessionURL);

	public void redirectSession(String redirectSessionURL, int redirectSessionCode);

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public byte[] getRedirectSessionBody();

	public void setRedirectSessionContentType(String redirectSessionMIMEType);

	public String getRedirectSessionContentType();

	/**
	 * Both methods are handed the response to act on, so headers and redirect details stored
	 * earlier on the session can be applied when a response is written.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResp);

	public void doSessionRedirect(IHTTPResponse httpResp);
}
