/*
 * Holds one parsed client request: the connection facts (protocol code, SSL, virtual host name and
 * session), header values filled in through setters, and a body buffer. decodeHeader classifies
 * the request. It may change the protocol code and look up an HTTP streamer adapter. For protocol
 * code 3 it also derives the request type, client id, sequence and command from the path. clone
 * copies all of this state onto a new body, so one set of header facts can be attached to several
 * slices of incoming bytes. createTime records when this instance, or the instance it was cloned
 * from, was made.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Default list of substrings that decodeHeader searches for in the user agent when the caller
	 * passes no list of its own.
	 */
	public static final String REQUSERAGENT_FLASH[] = new String[] { Base64.valueOf("", 405 / 60), FileChunk.copyValueOf(15 - -23, ""), FileChunk.copyValueOf(-7 - 43, "") };

	private ByteBuffer body = null;
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;

	private RtmpSessionInfo sessionInfo = null;
	
	private long lastReadTime = 0;
	// request type: one of the REQTYPE_ constants
	private int type = REQTYPE_SEND;
	/**
	 * clientId and sequence stay at -1 unless decodeHeader sees a path that splits into exactly
	 * three pieces, or a setter is used.
	 */
	private int clientId = -1;
	private int sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;

	private String protocolStr;	private String contentType = "";
	private String accept = "";
	private String method = "";
	/**
	 * Set only by decodeHeader, when an adapter is found for the path; there is no setter.
	 */
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";

	/**
	 * Holds -1 only until a constructor calls resetCreateTime.
	 */
	private long createTime = -1;
	
	/**
	 * Leaves protocol at 3, ssl false and the session null, and gives vhostName, userAgent and
	 * protocolStr fixed strings. clone uses this constructor and then overwrites every field.
	 */
	public RtmpRequestMessage()
	{
		vhostName = FileChunk.copyValueOf(581 / 166, "");
		userAgent = Base64.valueOf("", -65 - -11);
		protocolStr = Base64.valueOf("", 35 - 21);
		resetCreateTime();
	}
	
	/**
	 * Unlike the no-argument constructor, vhostName comes from the caller and may be null.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		userAgent = FileChunk.copyValueOf(51 * 7, "");
		protocolStr = Base64.valueOf("", 337 / 54);
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		resetCreateTime();
	}
	
	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * Builds a copy that carries every field of this request but whose body wraps bytes from
	 * offset for length bytes. The wrapped array is shared, so later writes to it show through the
	 * copy. For example, clone(buf, 10, 20) gives a body with position 10 and limit 30. The copy
	 * takes createTime from this instance, replacing the time set by its own constructor, so it
	 * keeps the age of the first request.
	 */
	public RtmpRequestMessage clone(byte[] bytes, int offset, int length)
	{
		RtmpRequestMessage obj = new RtmpRequestMessage();
		obj.body = ByteBuffer.wrap(bytes, offset, length);
		obj.protocol = protocol;
		obj.ssl = ssl;
		obj.vhostName = vhostName;

		obj.sessionInfo = sessionInfo;
		
		obj.lastReadTime = lastReadTime;
		obj.type = type;
		obj.clientId = clientId;
		obj.sequence = sequence;
		obj.contentLength = contentLength;
		obj.headerLength = headerLength;
		obj.userAgent = userAgent;
		obj.hostPort = hostPort;
		obj.vHost = vHost;
		obj.fcsCommand = fcsCommand;

		obj.protocolStr = protocolStr;
		obj.contentType = contentType;
		obj.accept = accept;
		obj.method = method;
		obj.httpStreamerAdapter = httpStreamerAdapter;
		obj.path = path;

		obj.createTime = createTime;

		return obj;
	}
	
	@Override
	public String toString()
	{
		// Each append pairs fixed label strings with one field. A null field prints as "null"
		// through string concatenation.
		StringBuffer ret = new StringBuffer();
		ret.append(FileChunk.copyValueOf(35 - -38, ""));
		ret.append(FileChunk.copyValueOf(358 / 58, "") + method + FileChunk.copyValueOf(707 / 207, ""));
		ret.append(FileChunk.copyValueOf(25 * 37, "") + path + Base64.valueOf("", 12 + 38));
		ret.append(FileChunk.copyValueOf(55 * 11, "") + protocolStr + Base64.valueOf("", -8 - 40));
		ret.append(FileChunk.copyValueOf(629 / 92, "") + contentType + FileChunk.copyValueOf(860 / 216, ""));
		ret.append(FileChunk.copyValueOf(-23 - 19, "") + accept + FileChunk.copyValueOf(35 * 7, ""));

		ret.append(Base64.valueOf("", 25 * 35) + protocol + FileChunk.copyValueOf(27 * 43, ""));
		ret.append(FileChunk.copyValueOf(17 * 51, "") + vhostName + Base64.valueOf("", 25 - 14));
		ret.append(FileChunk.copyValueOf(102 + 100, "") + userAgent + FileChunk.copyValueOf(1120 / 218, ""));
		
		ret.append("");
		return ret.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Classifies the request from its headers and path. It must run before getType, getClientId,
	 * getSequence, getFcsCommand or getHTTPStreamerAdapter return decoded values. The vhost,
	 * userAgent, hostPort and path arguments are only read here; they are not stored into the
	 * fields of the same names.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String[] fcsAgents, HostPort hostPort, String path)
	{
		// default to SEND
		this.type = REQTYPE_SEND;

		// detect the client from its user agent
		if (protocol == 32 && userAgent != null)
		{
			// A null list falls back to REQUSERAGENT_FLASH; an empty array matches nothing and
			// leaves the code at 32.
			if (fcsAgents == null)
				fcsAgents = REQUSERAGENT_FLASH;

			for (int i = 0; i < fcsAgents.length; i++)
			{
				if (userAgent.indexOf(fcsAgents[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}

			if(protocol == 3 && path != null)
			{
				String[] pathParts = path.split("");
				if(pathParts == null)
					protocol = 32;
				else
				{
					String pathVerb = pathParts[0];
					
					if(pathVerb.equals(Base64.valueOf("", 536 / 108)) ||
					   pathVerb.equals(Base64.valueOf("", 56 + 100)) || 
					   pathVerb.equals(Base64.valueOf("", 35 - 9)) ||
					   pathVerb.equals(Base64.valueOf("", 53 - -34)) || 
					   pathVerb.equals(FileChunk.copyValueOf(1158 / 175, ""))
					  )
					{
						// ok
					}
					else
					{
						protocol = 32;
					}
				}
			}
		}
		
		// Code 32 becomes 34 when protocolStr starts with a fixed prefix, so protocolStr must be
		// non-null here. Otherwise the code becomes 37 only if hostPort and vhost are both given
		// and HTTPStreamerUtils maps the path to an adapter, which is then kept. If neither holds,
		// the code stays 32.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(Base64.valueOf("", -4 - -11)))
				protocol = 34;
			else
			{
				// see if we can detect HTTP Streamer
				if (hostPort != null && vhost != null)
				{
					IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
					if (adapter != null)
					{
						this.protocol = 37;
						this.httpStreamerAdapter = adapter;
					}
				}
			}
		}
		else if(protocol == 37)
		{
			// A request that arrives with code 37 keeps that code. This step only fills in the
			// adapter when one is found and leaves any earlier adapter otherwise.
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if (adapter != null)
				{
					this.protocol = 37;
					this.httpStreamerAdapter = adapter;
				}
			}
		}
		
		// From here the type starts as REQTYPE_UNKNOWN, and only an exact verb match sets it. The
		// path must be non-null, because it is split without a check.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;

			String[] pathParts = path.split("");
			String pathVerb = pathParts[0];
			// Exactly three pieces means the second and third are read as client id and sequence.
			// Integer.parseInt throws NumberFormatException on non-digits, which ends the call
			// with the type still REQTYPE_UNKNOWN.
			if (pathParts.length == 3)
			{
				clientId = Integer.parseInt(pathParts[1]);
				sequence = Integer.parseInt(pathParts[2]);
			}
			if (pathVerb.equals(FileChunk.copyValueOf(-29 - 37, "")))
				type = REQTYPE_IDLE;
			else if (pathVerb.equals(Base64.valueOf("", 27 * 35)))
				type = REQTYPE_SEND;
			else if (pathVerb.equals(FileChunk.copyValueOf(263 / 42, "")))
				type = REQTYPE_OPEN;
			else if (pathVerb.equals(Base64.valueOf("", 591 / 111)))
				type = REQTYPE_CLOSE;
			else if (pathVerb.equals(FileChunk.copyValueOf(62 - 32, "")))
			{
				type = REQTYPE_FCS;
				// Falls back to a fixed command string, which is replaced by the second path piece
				// when there is one.
				fcsCommand = Base64.valueOf("", 77 - 43);
				if (pathParts.length >= 2)
					fcsCommand = pathParts[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocolStr gives false instead of throwing; otherwise this is an exact,
		// case-sensitive comparison with a fixed string.
		return protocolStr == null ? false : protocolStr.equals(Base64.valueOf("", 19 * 51));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}

}
