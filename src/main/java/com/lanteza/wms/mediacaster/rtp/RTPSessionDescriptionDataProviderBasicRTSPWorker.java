/*
 * Drives one RTSP pull connection; the public on* methods take the connection's open, message,
 * idle and close events. All protocol state (sequence counter, requests awaiting replies, pending
 * setups, partial input) is guarded by lock, and the private helpers expect it held. The calls go
 * doConnect, then getSDPData (null until the describe reply has arrived), then sessionStart, with
 * doIdle on a timer and close at the end. Replies move the state forward one request at a time in
 * handleResponse.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * RTSP client (RFC 2326) that pulls a stream from an rtsp:// source: a request for the session
 * description, then the set up of each track (UDP client ports of the local tracks) and play, keep
 * alive requests while the session lives and the end of the session on close. Requests are
 * RTPSessionDescriptionDataProviderBasicRTSPRequest, replies RTPSessionDescriptionDataProviderBasicRTSPResponse;
 * method and header names are hidden (the request's default method is sent), so replies are matched
 * by sequence number and told apart by what was asked.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Used when the URL names no port.
	 */
	public static final int DEFAULT_PORT = 554;
	/**
	 * Milliseconds; kept until a setup reply gives a timeout, and keep alive requests go out at
	 * half of it.
	 */
	public static final int DEFAULT_SESSIONTIMEOUT = 60000;

	private IApplicationInstance appInstance = null;
	private IoSession ioSession = null;
	private String url = null;
	private String contentBase = null;
	private String sdpData = null;
	private String sessionId = null;
	private int sessionTimeout = DEFAULT_SESSIONTIMEOUT;
	/**
	 * Next sequence number; it starts at 1 and goes up once for each request actually written.
	 */
	private int cseq = 1;
	private boolean playing = false;
	/**
	 * Time of the last written request, which is the clock doIdle measures against.
	 */
	private long lastRequestTime = 0;
	/**
	 * Bytes of an incomplete message left over from the last read, joined to the front of the next
	 * one.
	 */
	private byte[] pending = new byte[0];
	/**
	 * Requests still awaiting a reply, keyed by sequence number; each entry is removed when its
	 * reply comes.
	 */
	private Map<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> sentRequests = new HashMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Setup requests not yet sent; one is sent after each successful reply, then play.
	 */
	private List<RTPSessionDescriptionDataProviderBasicRTSPRequest> setupRequests = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	private Object lock = new Object();

	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic dataProvider, IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	private final String getContextStr()
	{
		return appInstance == null ? "" : appInstance.getContextStr();
	}

	/**
	 * Connects to the source of url (timeout in milliseconds) and asks for its session description.
	 */
	public boolean doConnect(String url, int connectTimeout)
	{
		String host = null;
		int port = DEFAULT_PORT;
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			// URI.getPort returns -1 when the URL has no port, so 554 stays.
			if (uri.getPort() > 0)
				port = uri.getPort();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTSPWorker.doConnect["+getContextStr()+"]: bad URL: "+url+": "+e.toString());
			return false;
		}
		// A URI that parses but has no host leaves nothing to connect to.
		if (host == null)
			return false;

		synchronized(lock)
		{
			this.url = url;
			// Setup targets without their own URL, play, keep alive and the end request all use
			// contentBase, which stays equal to url.
			this.contentBase = url;
		}

		// connectTimeout is in milliseconds, the connector's in seconds
		IoSession session = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance().connect(new RTPSessionDescriptionDataProviderBasicRTSPHandler(this), host, port, Math.max((connectTimeout + 999) / 1000, 1), null);
		// When the connect fails, url is already stored but no request is sent.
		if (session == null)
			return false;

		synchronized(lock)
		{
			ioSession = session;
			// First request on the connection; handleResponse takes the body of its reply as the
			// SDP.
			sendRequest(newRequest(url));
		}
		return true;
	}

	private final RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest(String target)
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		request.setTarget(target);
		return request;
	}

	// call with lock held
	private final void sendRequest(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		// When not connected, the request is dropped and no sequence number is used.
		if (ioSession == null || !ioSession.isConnected())
			return;
		int requestCSeq = cseq++;
		request.setCSeq(requestCSeq);
		if (sessionId != null)
			request.addHeader("", sessionId);
		sentRequests.put(requestCSeq, request);
		// This resets the keep alive clock used by doIdle.
		lastRequestTime = System.currentTimeMillis();
		ioSession.write(ByteBuffer.wrap(request.getMessage()));
	}

	public String getSDPData()
	{
		synchronized(lock)
		{
			return sdpData;
		}
	}

	/**
	 * Sets up each track of the session's stream on the source, then plays it.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		RTPStream rtpStream = rtpSession == null ? null : rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;

		synchronized(lock)
		{
			// Drops setups left over from an earlier start.
			setupRequests.clear();
			for (String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				if (track == null)
					continue;
				String target = track.getRTSPSetupURL();
				if (target == null)
					target = trackName.contains("://") ? trackName : contentBase + (contentBase.endsWith("/") ? "" : "/") + trackName;
				int rtpPort = track.getRTPInPortNum();
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = newRequest(target);
				request.setTrackId(trackName);
				// The value is built from the local RTP port and the RTCP port, or the RTP port
				// plus 1 when the track has no RTCP.
				request.addHeader("", "" + rtpPort + "" + (track.isRTCP() ? track.getRTCPInPortNum() : rtpPort + 1));
				setupRequests.add(request);
			}
			// Only the first setup goes now; handleResponse sends each next one after a success,
			// so later setups carry the session id.
			sendNextSetupOrPlay();
		}
	}

	// call with lock held
	private final void sendNextSetupOrPlay()
	{
		// Play is sent only once the last setup has succeeded.
		if (setupRequests.size() > 0)
			sendRequest(setupRequests.remove(0));
		else
			sendRequest(newRequest(contentBase));
	}

	public void onOpen(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTSPWorker.onOpen["+getContextStr()+"]: "+session.getRemoteAddress());
	}

	public void onClose(IoSession session)
	{
		synchronized(lock)
		{
			// A close of an older connection must not clear the current one.
			if (ioSession == session)
			{
				ioSession = null;
				playing = false;
			}
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTSPWorker.onClose["+getContextStr()+"]: "+url);
	}

	public void onIdle(IoSession session)
	{
		doIdle();
	}

	/**
	 * Sends a keep alive request when half the session timeout has passed without one.
	 */
	public void doIdle()
	{
		synchronized(lock)
		{
			if (!playing || ioSession == null)
				return;
			long now = System.currentTimeMillis();
			// With the default 60000, a request goes out once more than 30000 ms have passed since
			// the last one.
			if (now - lastRequestTime > sessionTimeout / 2)
				sendRequest(newRequest(contentBase));
		}
	}

	public void onMessage(IoSession session, ByteBuffer message)
	{
		// The bytes are copied out before the lock is taken.
		byte[] data = new byte[message.remaining()];
		message.get(data);

		synchronized(lock)
		{
			// Pending bytes come first so a message split across reads is parsed whole.
			byte[] buffer = new byte[pending.length + data.length];
			System.arraycopy(pending, 0, buffer, 0, pending.length);
			System.arraycopy(data, 0, buffer, pending.length, data.length);

			int pos = 0;
			while (pos < buffer.length)
			{
				// '$' starts an interleaved frame with a 4 byte header: '$', channel, then a 16
				// bit big endian length.
				if (buffer[pos] == '$')
				{
					// interleaved binary data (RFC 2326 section 10.12): not used, skipped
					if (buffer.length - pos < 4)
						break;
					// Length bytes 0x01 0x00 give 256, so 260 bytes are skipped.
					int len = ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
					if (buffer.length - pos < 4 + len)
						break;
					pos += 4 + len;
					continue;
				}

				// A length of 0 or less, or a body not yet fully received, stops parsing until
				// more bytes arrive.
				int len = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, pos, buffer.length - pos);
				if (len <= 0 || buffer.length - pos < len)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(getContextStr());
				response.parseMessage(buffer, pos, len);
				handleResponse(response);
				pos += len;
			}

			// The unparsed rest is kept for the next call; it is empty when everything was
			// consumed.
			pending = new byte[buffer.length - pos];
			System.arraycopy(buffer, pos, pending, 0, pending.length);
		}
	}

	// call with lock held
	private final void handleResponse(RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		// A reply with an unknown or already answered sequence number is ignored.
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = sentRequests.remove(response.getCSeq());
		if (request == null)
			return;

		int status = response.getStatus();
		// A non 2xx reply is only logged; a failed setup never calls sendNextSetupOrPlay, so play
		// is not sent.
		if (status < 200 || status >= 300)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTSPWorker["+getContextStr()+"]: "+request.getTarget()+": "+status+" "+response.getResponse());
			return;
		}

		// Only setup requests have a track id.
		if (request.getTrackId() != null)
		{
			// a track set up: the session and its timeout
			if (response.getSessionId() != null)
				sessionId = response.getSessionId();
			if (response.getSessionTimeout() > 0)
				sessionTimeout = response.getSessionTimeout();
			sendNextSetupOrPlay();
		}
		else if (sdpData == null)
			sdpData = response.getBodyAsString();
		else if (!playing)
		{
			playing = true;
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTSPWorker.play["+getContextStr()+"]: "+url+" session: "+sessionId);
		}
	}

	/**
	 * Ends the session on the source and closes the connection.
	 */
	public void close()
	{
		IoSession session = null;
		synchronized(lock)
		{
			// The end request goes out only when a session exists, and it is written before
			// ioSession is cleared because sendRequest needs it.
			if (ioSession != null && sessionId != null)
				sendRequest(newRequest(contentBase));
			session = ioSession;
			ioSession = null;
			playing = false;
			sessionId = null;
			sentRequests.clear();
			setupRequests.clear();
		}
		// The session is closed outside the lock.
		if (session != null)
			session.close();
	}
}
