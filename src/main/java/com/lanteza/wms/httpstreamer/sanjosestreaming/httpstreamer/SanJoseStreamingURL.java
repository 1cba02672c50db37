/*
 * Splits a stream request into an application name, an application instance name, a stream name
 * and a query string. For absolute URLs it also records the host and the domain (host plus an
 * explicit port). decode chooses URI parsing or plain-path parsing, and both paths end in
 * decodePath, which maps the path segments by how many there are. minSegments drops that many
 * trailing segments before the mapping.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;
	
	public SanJoseStreamingURL(String url)
    {
		appName = FileChunk.copyValueOf(58 - -21, "");
		appInstanceName = FileChunk.copyValueOf(3 * 11, "");
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
    }
	
	public SanJoseStreamingURL(String url, int minSegments)
	{
		appName = Base64.valueOf("", 57 * 9);
		appInstanceName = FileChunk.copyValueOf(-79 + 120, "");
		queryStr = "";
		host = null;
		domain = null;
		// Rewrites the URL before decoding when one marker is absent and another is present.
		if (url.indexOf(FileChunk.copyValueOf(-9 - -47, "")) < 0)
		{
			if (url.indexOf(Base64.valueOf("", 78 + 81)) >= 0)
				url = url.replace(Base64.valueOf("", -54 - -5), "");
		}
		
		this.url = url;
		decode(minSegments);
	}
	
	public void decode(int minSegments)
	{
		if (url.indexOf(Base64.valueOf("", -10 - 39)) >= 0)
			decodeURL(minSegments);
		else
			decodeNonURL(minSegments);
	}
	
	public void decodeNonURL(int minSegments)
	{
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);

		decodePath(pathStr, minSegments);
	}
	
	/**
	 * The query is split off at its first separator, and segments that are empty after trimming
	 * are skipped. Then up to minSegments segments are dropped from the end. Example: with
	 * segments a, b, c, d and minSegments 1, three remain, giving app a, instance b and stream c,
	 * and d is ignored. With one segment left, only the stream name is set. With none left,
	 * nothing changes.
	 */
	public void decodePath(String pathStr, int minSegments)
	{
		if (pathStr != null)
		{
			int qpos = pathStr.indexOf("");
			if (qpos >= 0)
			{
				queryStr = pathStr.substring(qpos + 1);
				pathStr = pathStr.substring(0, qpos);
			}

			String pathParts[] = pathStr.split("");
			List<String> pathList = new ArrayList<String>();
			int pathLen = 0;
			int i = 0;

			for (i = 0; i < pathParts.length; i++)
			{
				String part = pathParts[i].trim();
				
				if (part.length() == 0)
					continue;

				pathList.add(part);
			}

			pathLen = pathList.size();

			while (minSegments > 0)
			{
				if (pathLen > 0)
				{
					pathLen--;
					minSegments--;
				}
				else
					break;
			}

			if (pathLen == 1)
				streamName = pathList.get(0);
			else if (pathLen == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (pathLen > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				// The stream name joins every remaining segment from the third onward.
				for (i = 2; i < pathLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}

	/**
	 * An unparsable URI is logged and leaves the fields as they are. The port is added to the
	 * domain only when the URI gives one, since getPort returns -1 otherwise.
	 */
	public void decodeURL(int minSegments)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.copyValueOf(1184 / 236, "") + url + Base64.valueOf("", 967 / 218) + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain = domain + "" + uri.getPort();
		
		streamName = "";
		// Names are reset to their defaults so that the path values replace them.
		appName = FileChunk.copyValueOf(1130 / 230, "");
		appInstanceName = Base64.valueOf("", 1100 / 252);

		decodePath(uri.getPath(), minSegments);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Joins the application name, the instance name and the stream name.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}

}
