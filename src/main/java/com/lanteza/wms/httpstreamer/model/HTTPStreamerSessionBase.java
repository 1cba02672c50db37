package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public final static String DATEFORMAT = "EEE, dd MMM yyyy HH:mm:ss";

	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.copyValueOf(98 - 92, "CBM%*oh-CB]1kjml6_P#wv&nm"), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;

	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	protected boolean timeoutSession = false;
	protected int sessionTimeout = 20000;
	protected long lastRequest = -1;
	protected long firstCheck = -1;
	protected Object lock = new Object();

	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;

	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;

	protected String liveStreamingPacketizer = null;

	protected String ipAddress = null;
	
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + ":" + appInstance.getContextStr() + "/" + streamName;
	}

	public void lockRepeaterStreams(List<String> streamNameList, String appInstancePrefix, String appName, String appInstanceName)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNameList, appInstance, appInstancePrefix, appName, appInstanceName);
	}

	private final void releaseRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void touch(long now)
	{
		// this is called regardless of session timeout
		synchronized (lock)
		{
			lastRequest = now;
		}
	}

	public boolean isTimeout(long now)
	{
		boolean timeout = false;

		synchronized (lock)
		{
			if (firstCheck == -1)
				firstCheck = now;

			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (now - lastRequest > sessionTimeout)
						timeout = true;
				}
				else
				{
					if (now - firstCheck > sessionTimeout)
						timeout = true;
				}
			}
		}

		return timeout;
	}

	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		boolean _isActive;
		synchronized (lock)
		{
			_isActive = isActive;
		}
		return _isActive;
	}

	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	public void shutdown()
	{
		IMediaStream streamA = null;
		MediaStreamMap streamsMap = null;
		IApplicationInstance appInstance = null;

		synchronized (lock)
		{
			streamA = stream;
		}

		if (streamA != null)
		{
			streamsMap = streamA.getStreams();
			appInstance = streamsMap.getAppInstance();
			setThreadContext(appInstance);
		}

		if (httpStreamerAdapter != null)
			httpStreamerAdapter.shutdownSession(this);

		// Release content locks
		releaseRepeaterStreams();

		if (streamA != null && isPlayLogged())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, streamA, FileChunk.copyValueOf(64 - 17, "|dcwry"), "stop", 200, streamA.getName());
			clearLoggingValues();
			setPlayLogged(false);
		}

		synchronized (lock)
		{
			isActive = false;
			stream = null;
		}

		if (streamA != null)
		{
			streamA.close();
			
			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);
			
			updateLoggingValues();
			streamsMap.removeStream(streamA.getSrc());
			clearLoggingValues();
			streamA.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}

	public boolean checkAndSetPlayLogged()
	{
		boolean lastIsPlayLogged;
		synchronized (lock)
		{
			lastIsPlayLogged = isPlayLogged;
			if (!lastIsPlayLogged)
				isPlayLogged = true;
		}
		return lastIsPlayLogged;
	}

	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	public void addIOPerformance(IOPerformanceCounter tempIOCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter newTotalPerformance = stream.getMediaIOPerformance().clone();
			tempIOCounter.addDifference(newTotalPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = newTotalPerformance;
		}
	}

	public void addIOPerformance2(IOPerformanceCounter tempIOCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter newTotalPerformance = stream.getMediaIOPerformance().clone();
			tempIOCounter.addDifference(newTotalPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = newTotalPerformance;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(110 + 95, ".c,<87= x?3"), new Integer(Integer.parseInt(this.getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1095 / 157, "e*ay"), this.getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(608 / 139, "g(vug}e"), "http (streamer)");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(15 * 19, "e3~pq"), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("9o\"45/);=", 104 - 39), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("d0hworv", -44 - 56), this.getVHost().getName());

		//uri
		String _uri = getUri();
		String _queryStr = getQueryStr();
		if (_queryStr != null && _queryStr.length() > 0)
			_uri += "?" + _queryStr;
		
		//referrer
		String _referrer = getReferrer();
		if (_referrer == null)
			_referrer = "";
		_referrer.replace("|", Base64.valueOf("vc6", 57 - -58));

		//URL
		String url = FileChunk.copyValueOf(-7 - 63, "rohm$0o") + serverIp + ":" + serverPort + "/";
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-66 - -37, "0i04."), url+_uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1343 / 202, "et%|xb!~zj}"), url+getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1425 / 222, "~*{|xb"), url+_uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("}+t}{c&\u007fykb", 657 / 116), url+getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("j>g{wz}", 58 - 40), streamName);

		//Query string
		if (_queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(97 + 19, ",x%\"*0w*)8,&"), _queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("s!~`n}t?bapdn", 63 * 53), _queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("+:g>>$c>%4 *", 123 + 109), _queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-16 - -44, "d0mjrh/rq`t~"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("{)vhfel'zyh|v", 779 / 228));
			WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("fu*}{c&}xk}i", 9 * 61));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-13 - 14, "&k5-//9>(<"), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(30 - 58, "'h34-;g*+( ;"), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(175 / 34, "v+nx"), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("z'{c\u007fz", 51 * 51), serverPort);

		HTTPStreamerFileInfo fileInfo = this.getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("'m'+/!h(&%,", 9 * 39), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("u#iy}w>qmb", 49 * 61), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(49 * 3, "k9s\u007f{}4irfx"), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1564 / 224, "~*n`fn!akawez"), new Double(fileInfo.getFileLength()));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("2!n&<2\";", 59 * 19), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(31 * 19, ".=b2(&6'"), new Long(ioPerformanceCounter.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("~*l|xjxdaa", 22 - 16), new Double(elapsedTime.getTime() / 1000.00));
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("z.wuit", 43 - 9), new Long(streamPosition));
		
	}

	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(45 * 17, ">s<lhgmp(oc"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("h!d~", 14 - 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("g(vug}e", 481 / 111));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(345 / 64, "}+fxy"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(57 - 22, "{)dvwagy\u007f"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("{)snh{}", 775 / 243));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("v+rz`", 752 / 133));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("fu*}{c&\u007fykb", 11 * 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("`w(sua${~i\u007fw", -33 - -36));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("<m3'%!74\":", 51 * 37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("|m41&6h' -'>", 87 - 24));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(34 + 93, ",-hr"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("v+wg{~", 728 / 128));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(37 + 104, "u#iy}w>zt{r"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("%s9img.a}r", 19 * 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("%s9img.wl|b", 11 + 114));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("=k!!%/f ( ($9", 27 * 31));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(3 * 53, "lc,`zp`u"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(22 - -4, "yh1\u007fgker"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(11 * 37, "o5jjto"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(15 * 3, "u#|ec{"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(3 * 33, ";i635!d9?) "));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(10 + 96, "2f?#/\"5"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-11 - 62, "o5joiu0oj%3;"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("y/pjdkb%x\u007fn~t", 69 - 36));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void rejectSession()
	{
		acceptSession = false;
	}

	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String referrer = req.getHeader(FileChunk.copyValueOf(451 / 89, "wcam{xn~"));
		setReferrer(referrer);

		// value may carry a port after ':'
		String serverIp = req.getHeader(FileChunk.copyValueOf(41 * 39, "w/26"));
		int serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int pos = serverIp.indexOf(":");
			if (pos >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverIp.substring(pos + 1));
				}
				catch (Exception e)
				{
				}
				;
				serverIp = serverIp.substring(0, pos);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);

		String uriTmp = req.getHeader(Base64.valueOf("bmmp`~s", -8 - -9));
		String qsTmp = null;
		if (uriTmp != null)
		{
			uriTmp = HTTPStreamerUtils.urlDecode(uriTmp);
			int pos = uriTmp.indexOf("?");
			if (pos > 0)
			{
				qsTmp = uriTmp.substring(pos + 1);
				uriTmp = uriTmp.substring(0, pos);
			}
		}
		setUri(uriTmp);
		setQueryStr(qsTmp);

		String userAgent = req.getHeader(Base64.valueOf("41&6h' -'>", -55 - 8));
		setUserAgent(userAgent);

		String cookieStr = req.getHeader(FileChunk.copyValueOf(83 + 1, "7:9<1<"));
		setCookieStr(cookieStr);

		setIpAddress(req.getRemoteAddr());

		httpHeaders.putAll(req.getHeaderMap());
	}
	

	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized (lock)
		{			
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> keyIterator = userHTTPHeaders.keySet().iterator();
				while (keyIterator.hasNext())
				{
					String key = keyIterator.next();
					resp.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}

	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> tempMap = null;
		synchronized (lock)
		{
			tempMap = new HashMap<String, String>();
			tempMap.putAll(userHTTPHeaders);
		}

		return tempMap;
	}

	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.putAll(httpHeaders);
		return tempMap;
	}

	public String getHTTPHeader(String headerName)
	{
		return httpHeaders.get(headerName);
	}

	public int getHTTPIntHeader(String headerName)
	{
		int headerValue = 0;
		try
		{
			String tmpValue = httpHeaders.get(headerName.toLowerCase());
			if (tmpValue == null)
				return 0;
			headerValue = Integer.parseInt(tmpValue);
		}
		catch (Exception e)
		{
		}

		return headerValue;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> tempSet = new HashSet<String>();
		tempSet.addAll(httpHeaders.keySet());
		return tempSet;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;

		synchronized (streamNamePartMap)
		{
			streamNameParts = streamNamePartMap.get(streamName);
		}

		return streamNameParts;
	}

	public boolean containsStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public String validStreamDomainToString()
	{
		List<String> tempList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			tempList.addAll(streamDomainStrSet);
		}

		String tempStr = "";
		for (String domainStr : tempList)
		{
			if (tempStr.length() > 0)
				tempStr += ",";
			tempStr += domainStr;
		}

		return tempStr;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public void addStreamDomainStrs(List<String> streamNameList)
	{
		synchronized (streamDomainStrSet)
		{
			for (String streamName : streamNameList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	private DvrSessionInfo dvrSessionInfo;

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String url)
	{
		redirectSession = true;
		redirectSessionURL = url;
	}

	public void redirectSession(String url, int code)
	{
		redirectSession = true;
		redirectSessionURL = url;
		redirectSessionCode = code;
	}

	public String getHTTPDate() 
	{
		return fastDateFormat.format(new Date()) + FileChunk.copyValueOf(9 * 25, "a\u0005\u000e\u0010");
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
            String redirectSessionURL = getRedirectSessionURL();
            if (redirectSessionURL != null)
            	resp.setHeader(Base64.valueOf("\u000b'*+?%\" ", 23 * 49), redirectSessionURL);

            String redirectSessionContentType = getRedirectSessionContentType();
            if (redirectSessionContentType != null)
            	resp.setHeader(Base64.valueOf("Gjhsmg~&Xt~j", 368 / 82), redirectSessionContentType);
            
	        addUserHTTPHeaders(resp);
			resp.setHeader(FileChunk.copyValueOf(-15 - -8, "\u001d;/9"), getHTTPDate());	        

	        resp.setResponseCode(getRedirectSessionCode());
	        if (redirectSessionBody != null)
	        	resp.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.copyValueOf(607 / 181, "KPQVT|{ojah|\\ubaz{{Tvk|4\u007fsN{lshmmV`bnzli\u007f6-") + e.toString());
		}
	}
}
