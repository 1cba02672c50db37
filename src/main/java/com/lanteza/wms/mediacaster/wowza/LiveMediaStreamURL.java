/*
 * Models a live stream address (method, host, port, application, application instance, stream
 * name) and parses URL strings into it. decodeURL splits its input into several URLs and applies
 * to each the same parsing that decodeSingleURL applies to one. That parsing can detach a trailing
 * stream name, reads host, port and path through java.net.URI, and assigns path parts to
 * application, instance and stream name. toString and toLogString rebuild text from the fields and
 * skip empty parts. Parse failures are logged and yield null rather than throwing.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{	
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = FileChunk.copyValueOf(-29+27,"");
	/**
	 * Default port, also used by the decoders whenever the URI gives none.
	 */
	private int port = 1935;
	
	public String getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}
	public String getApplication()
	{
		return application;
	}
	public void setApplication(String application)
	{
		this.application = application;
	}
	public String getDomain()
	{
		return domain;
	}
	public void setDomain(String streamDomian)
	{
		this.domain = streamDomian;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	public String getMethod()
	{
		return method;
	}
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public String toString()
	{
		String comma = FileChunk.copyValueOf(747/200,"");
		String colon = "";
		
		// Method, a fixed separator, domain and port always appear; the three name fields follow
		// only if non-null and non-empty, so a bare host gives just method, separator, domain and
		// port.
		String value = method + comma + domain + colon + port;
		if (application != null && application.length()>0)
			value += "" + application;
		if (appInstance != null && appInstance.length()>0)
			value += "" + appInstance;
		if (streamName != null && streamName.length()>0)
			value += "" + streamName;
		return value;
	}
	
	public String toLogString()
	{
		String comma = Base64.valueOf("",6);
		String colon = "";
		
		// Same layout as toString but with a different separator text, for log output.
		String value = method + comma + domain + colon + port;
		if (application != null && application.length()>0)
			value += "" + application;
		if (appInstance != null && appInstance.length()>0)
			value += "" + appInstance;
		if (streamName != null && streamName.length()>0)
			value += "" + streamName + colon;
		return value;
	}

	/**
	 * Returns the stream name of the first decoded URL, or null when the input yields no URLs.
	 */
	public static String decodeURLToStreamName(String url)
	{
		String streamName = null;
		
		LiveMediaStreamURL urlList[] = decodeURL(url);
		if (urlList != null && urlList.length > 0)
			streamName = urlList[0].getStreamName();
		
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String streamInfo)
	{
		return decodeURL(streamInfo,true);
	}
	/**
	 * Returns null rather than an empty array when no URL in the input has a host; a null
	 * streamInfo throws in split, and the outer handler catches that and also returns null.
	 */
	public static LiveMediaStreamURL[] decodeURL(String streamInfo,boolean useLastPartAsStreamName)
	{		
		LiveMediaStreamURL streamInfos[] = null;
		
		try
		{
			List<LiveMediaStreamURL> streamInfoList = new ArrayList<LiveMediaStreamURL>();
			
			String urlList[] = streamInfo.split(Base64.valueOf("",-11));
			for(int i=0;i<urlList.length;i++)
			{
				String url = urlList[i];
				// Per-URL copy of the flag, because detaching a trailing stream name clears it for
				// that URL only.
				boolean lastPartAsStreamName = useLastPartAsStreamName;
				
				String method=null;
				String connectHost = null;
				int connectPort = -1;
				String urlPath = null;
				
				String streamAppName = "";
				String streamAppInstance = "";
				String streamName = "";
				
				// When a stream name is detached here, the URL is cut at lastSlashPos so URI
				// parsing sees only the part before it. The flag is cleared so that a two-part
				// path then fills the application instance instead of the stream name.
				if (lastPartAsStreamName)
				{
					int colonPos = url.indexOf(FileChunk.copyValueOf(696/127,""));
					if (colonPos >= 0)
					{
						int firstSlashPos = url.indexOf(FileChunk.copyValueOf(45+17,""),colonPos+1);
						if (firstSlashPos >= 0)
						{
							int lastSlashPos = url.lastIndexOf("",firstSlashPos);
							if (lastSlashPos >= 0)
							{
								streamName = url.substring(lastSlashPos+1);
								url = url.substring(0,lastSlashPos);
								lastPartAsStreamName = false;
							}
						}
					}
				}

				try
				{		
					// An unparseable URL leaves connectHost null, so it is logged and dropped
					// while the remaining URLs are still decoded.
					URI uri = new URI(url);

					connectHost = uri.getHost();
					connectPort = uri.getPort();
					urlPath = uri.getPath();
				}
				catch(Exception e)
				{
					connectHost = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.copyValueOf(43*33,"") + url + Base64.valueOf("",20+46) + e.toString());
					e.printStackTrace();
				}
				
				// URI.getPort returns -1 when the URL has no port, so the default is applied.
				if (connectPort == -1)
					connectPort = 1935;
				
				if (urlPath != null && urlPath.length() > 0)
				{
					if (urlPath.charAt(0) == '/')
						urlPath = urlPath.substring(1);
					
					// Path parts map by count. Three or more give application, instance and a
					// stream name built from the remaining parts, replacing any name detached
					// earlier. Two give the application plus either the stream name or the
					// instance, depending on the flag. One gives only the application. For
					// example, parts p0, p1, p2, p3 give application p0, instance p1 and stream
					// name p2 followed by p3.
					String pathParts[] = urlPath.split(Base64.valueOf("",47*33));
					if (pathParts.length >= 3)
					{
						streamAppName = pathParts[0];
						streamAppInstance = pathParts[1];
						streamName = "";
						for(int j=2;j<pathParts.length;j++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathParts[j];
						}
					}
					else if (pathParts.length == 2)
					{
						streamAppName = pathParts[0];
						if (lastPartAsStreamName)
							streamName = pathParts[1];
						else
							streamAppInstance = pathParts[1];
					}
					else if (pathParts.length == 1)
					{
						streamAppName = pathParts[0];
					}
				}
				
				String connectUser = null;

				// A URI without a host, such as a relative path, adds no entry.
				if (connectHost != null)
				{
					LiveMediaStreamURL streamUrl = new LiveMediaStreamURL();
					streamUrl.setDomain(connectHost);
					streamUrl.setPort(connectPort);
					streamUrl.setApplication(streamAppName);
					streamUrl.setAppInstance(streamAppInstance);
					streamUrl.setStreamName(streamName);
					
					streamInfoList.add(streamUrl);
				}					
			}

			if (streamInfoList.size() > 0)
				streamInfos = streamInfoList.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.copyValueOf(1148/214,"") + e.toString());
		}
		
		return streamInfos;
	}
	
	
	/**
	 * Single-URL form of the per-entry logic in decodeURL. It returns null when the URL cannot be
	 * parsed or has no host, and like decodeURL it falls back to port 1935.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url,boolean useLastPartAsStreamName)
	{		
		LiveMediaStreamURL streamUrl = null;
		
		try
		{
			String method=null;
			String connectHost = null;
			int connectPort = -1;
			String urlPath = null;
			
			String streamAppName = "";
			String streamAppInstance = "";
			String streamName = "";
			
			if (useLastPartAsStreamName)
			{
				int colonPos = url.indexOf(FileChunk.copyValueOf(251/38,""));
				if (colonPos >= 0)
				{
					int firstSlashPos = url.indexOf(FileChunk.copyValueOf(1730/253,""),colonPos+1);
					if (firstSlashPos >= 0)
					{
						int lastSlashPos = url.lastIndexOf("",firstSlashPos);
						if (lastSlashPos >= 0)
						{
							streamName = url.substring(lastSlashPos+1);
							url = url.substring(0,lastSlashPos);
							useLastPartAsStreamName = false;
						}
					}
				}
			}

			try
			{		
				URI uri = new URI(url);

				connectHost = uri.getHost();
				connectPort = uri.getPort();
				urlPath = uri.getPath();
			}
			catch(Exception e)
			{
				connectHost = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.valueOf("",47*45) + url + Base64.valueOf("",61-52) + e.toString());
				e.printStackTrace();
			}
			
			if (connectPort == -1)
				connectPort = 1935;
			
			if (urlPath != null && urlPath.length() > 0)
			{
				if (urlPath.charAt(0) == '/')
					urlPath = urlPath.substring(1);
				
				// Same part-count mapping as in decodeURL, driven by the possibly cleared
				// useLastPartAsStreamName.
				String pathParts[] = urlPath.split(FileChunk.copyValueOf(31*11,""));
				if (pathParts.length >= 3)
				{
					streamAppName = pathParts[0];
					streamAppInstance = pathParts[1];
					streamName = "";
					for(int j=2;j<pathParts.length;j++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathParts[j];
					}
				}
				else if (pathParts.length == 2)
				{
					streamAppName = pathParts[0];
					if (useLastPartAsStreamName)
						streamName = pathParts[1];
					else
						streamAppInstance = pathParts[1];
				}
				else if (pathParts.length == 1)
				{
					streamAppName = pathParts[0];
				}
			}

			if (connectHost != null)
			{
				streamUrl = new LiveMediaStreamURL();
				streamUrl.setDomain(connectHost);
				streamUrl.setPort(connectPort);
				streamUrl.setApplication(streamAppName);
				streamUrl.setAppInstance(streamAppInstance);
				streamUrl.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.copyValueOf(-35-63,"") + e.toString());
		}

		return streamUrl;
	}
}
