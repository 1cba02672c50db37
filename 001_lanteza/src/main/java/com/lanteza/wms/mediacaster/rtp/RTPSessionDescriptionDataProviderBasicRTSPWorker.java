package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * RTSP client (RFC 2326) that pulls a stream from an rtsp:// source: DESCRIBE for the session
 * description, then SETUP of each track (UDP client ports of the local tracks) and PLAY, keep alive
 * requests while the session lives and TEARDOWN on close. The user and password of the URL, if
 * any, are sent with each request (Basic authentication).
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	public static final int DEFAULT_PORT = 554;
	public static final int DEFAULT_SESSIONTIMEOUT = 60000;

	private IApplicationInstance appInstance = null;
	private IoSession ioSession = null;
	private String url = null;
	private String contentBase = null;
	private String authorization = null;
	private String sdpData = null;
	private String sessionId = null;
	private int sessionTimeout = DEFAULT_SESSIONTIMEOUT;
	private int cseq = 1;
	private boolean playing = false;
	private long lastRequestTime = 0;
	private byte[] pending = new byte[0];
	private Map<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> sentRequests = new HashMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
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
			if (uri.getPort() > 0)
				port = uri.getPort();
			String userInfo = uri.getRawUserInfo();
			if (userInfo != null)
			{
				authorization = "Basic " + java.util.Base64.getEncoder().encodeToString(java.net.URLDecoder.decode(userInfo, "UTF-8").getBytes(StandardCharsets.UTF_8));
				url = url.replace(userInfo + "@", "");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTSPWorker.doConnect["+getContextStr()+"]: bad URL: "+url+": "+e.toString());
			return false;
		}
		if (host == null)
			return false;

		synchronized(lock)
		{
			this.url = url;
			this.contentBase = url;
		}

		// connectTimeout is in milliseconds, the connector's in seconds
		IoSession session = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance().connect(new RTPSessionDescriptionDataProviderBasicRTSPHandler(this), host, port, Math.max((connectTimeout + 999) / 1000, 1), null);
		if (session == null)
			return false;

		synchronized(lock)
		{
			ioSession = session;
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = newRequest("DESCRIBE", url);
			request.addHeader("Accept", "application/sdp");
			sendRequest(request);
		}
		return true;
	}

	private final RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest(String command, String target)
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		request.setCommand(command);
		request.setTarget(target);
		request.setProtocol("RTSP/1.0");
		return request;
	}

	// call with lock held
	private final void sendRequest(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		if (ioSession == null || !ioSession.isConnected())
			return;
		int requestCSeq = cseq++;
		request.addHeader("CSeq", String.valueOf(requestCSeq));
		if (sessionId != null)
			request.addHeader("Session", sessionId);
		if (authorization != null)
			request.addHeader("Authorization", authorization);
		sentRequests.put(requestCSeq, request);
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
			setupRequests.clear();
			for (String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				if (track == null)
					continue;
				String target = track.getRTSPSetupURL();
				if (target == null)
					target = trackName.startsWith("rtsp://") ? trackName : contentBase + (contentBase.endsWith("/") ? "" : "/") + trackName;
				int rtpPort = track.getRTPInPortNum();
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = newRequest("SETUP", target);
				request.setTrackId(trackName);
				request.addHeader("Transport", "RTP/AVP;unicast;client_port=" + rtpPort + "-" + (track.isRTCP() ? track.getRTCPInPortNum() : rtpPort + 1));
				setupRequests.add(request);
			}
			sendNextSetupOrPlay();
		}
	}

	// call with lock held
	private final void sendNextSetupOrPlay()
	{
		if (setupRequests.size() > 0)
			sendRequest(setupRequests.remove(0));
		else
			sendRequest(newRequest("PLAY", contentBase));
	}

	public void onOpen(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTSPWorker.onOpen["+getContextStr()+"]: "+session.getRemoteAddress());
	}

	public void onClose(IoSession session)
	{
		synchronized(lock)
		{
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
	 * Sends a keep alive request (GET_PARAMETER) when half the session timeout has passed without one.
	 */
	public void doIdle()
	{
		synchronized(lock)
		{
			if (!playing || ioSession == null)
				return;
			long now = System.currentTimeMillis();
			if (now - lastRequestTime > sessionTimeout / 2)
				sendRequest(newRequest("GET_PARAMETER", contentBase));
		}
	}

	public void onMessage(IoSession session, ByteBuffer message)
	{
		byte[] data = new byte[message.remaining()];
		message.get(data);

		synchronized(lock)
		{
			byte[] buffer = new byte[pending.length + data.length];
			System.arraycopy(pending, 0, buffer, 0, pending.length);
			System.arraycopy(data, 0, buffer, pending.length, data.length);

			int pos = 0;
			while (pos < buffer.length)
			{
				if (buffer[pos] == '$')
				{
					// interleaved binary data (RFC 2326 section 10.12): not used, skipped
					if (buffer.length - pos < 4)
						break;
					int len = ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
					if (buffer.length - pos < 4 + len)
						break;
					pos += 4 + len;
					continue;
				}

				int[] headerBodyLen = RTSPRequestMessage.quickParseHeader(buffer, pos, buffer.length - pos);
				if (headerBodyLen == null || buffer.length - pos < headerBodyLen[0] + headerBodyLen[1])
					break;

				handleResponse(buffer, pos, headerBodyLen[0], headerBodyLen[1]);
				pos += headerBodyLen[0] + headerBodyLen[1];
			}

			pending = new byte[buffer.length - pos];
			System.arraycopy(buffer, pos, pending, 0, pending.length);
		}
	}

	// call with lock held
	private final void handleResponse(byte[] buffer, int offset, int headerLen, int bodyLen)
	{
		String header = new String(buffer, offset, headerLen, StandardCharsets.UTF_8);
		String[] statusLine = header.split("\r?\n", 2)[0].trim().split("\\s+", 3);
		int status = 0;
		try
		{
			status = statusLine.length > 1 ? Integer.parseInt(statusLine[1]) : 0;
		}
		catch (NumberFormatException e)
		{
			status = 0;
		}
		Map<String, String> headers = RTSPRequestMessage.fullParseHeader(buffer, offset, headerLen);
		String body = bodyLen > 0 ? new String(buffer, offset + headerLen, bodyLen, StandardCharsets.UTF_8) : null;

		int responseCSeq = -1;
		try
		{
			responseCSeq = Integer.parseInt(headers.get("cseq").trim());
		}
		catch (Exception e)
		{
			responseCSeq = -1;
		}
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = sentRequests.remove(responseCSeq);
		if (request == null)
			return;

		if (status < 200 || status >= 300)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTSPWorker["+getContextStr()+"]: "+request.getCommand()+" "+request.getTarget()+": "+header.split("\r?\n", 2)[0]);
			return;
		}

		String command = request.getCommand();
		if (command.equals("DESCRIBE"))
		{
			String base = headers.get("content-base");
			if (base == null)
				base = headers.get("content-location");
			if (base != null)
				contentBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
			sdpData = body;
		}
		else if (command.equals("SETUP"))
		{
			String session = headers.get("session");
			if (session != null)
			{
				String[] parts = session.split(";");
				sessionId = parts[0].trim();
				for (int i = 1; i < parts.length; i++)
				{
					String part = parts[i].trim().toLowerCase();
					if (part.startsWith("timeout="))
					{
						try
						{
							sessionTimeout = Integer.parseInt(part.substring(8).trim()) * 1000;
						}
						catch (NumberFormatException e)
						{
							sessionTimeout = DEFAULT_SESSIONTIMEOUT;
						}
					}
				}
			}
			sendNextSetupOrPlay();
		}
		else if (command.equals("PLAY"))
		{
			playing = true;
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info("RTSPWorker.play["+getContextStr()+"]: "+url+" session: "+sessionId);
		}
	}

	/**
	 * Ends the session on the source (TEARDOWN) and closes the connection.
	 */
	public void close()
	{
		IoSession session = null;
		synchronized(lock)
		{
			if (ioSession != null && sessionId != null)
				sendRequest(newRequest("TEARDOWN", contentBase));
			session = ioSession;
			ioSession = null;
			playing = false;
			sessionId = null;
			sentRequests.clear();
			setupRequests.clear();
		}
		if (session != null)
			session.close();
	}
}
