/*
 * Splits a stream address into host, domain, query string, application name, instance name and
 * stream name. The constructors set default application and instance names, then decode picks
 * either decodeURL, which parses the text with java.net.URI, or decodeNonURL. Both paths end in
 * decodePath, which keeps the trimmed, non-empty path parts and assigns them by count. The offset
 * drops trailing parts before that assignment.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	private String host = null;
	private String domain = null;

	public DvrStreamingURL(String url)
	{
		appName = Base64.valueOf("", 758 / 147);
		appInstanceName = FileChunk.copyValueOf(-48 - -44, "");
		this.url = url;
		decode(0);
	}

	public DvrStreamingURL(String url, int offset)
	{
		appName = FileChunk.copyValueOf(7 * 41, "");
		appInstanceName = Base64.valueOf("", 57 * 29);
		String ext = Base64.valueOf("", 523 / 136);
		// When one marker is absent and another is present, a fixed substring is removed from the
		// url before decoding.
		if (url.indexOf(ext)<0 && url.indexOf(Base64.valueOf("", -41 - -48))>=0)
		{
			ext = Base64.valueOf("", 69 + 14);
			url = url.replace(ext, "");
		}
		this.url = url;
		decode(offset);
	}
	
	public void decode(int offset)
	{
		String tmpStr = url;

		if (tmpStr.indexOf(FileChunk.copyValueOf(53 * 53, "")) >= 0)
		{
			decodeURL(offset);
		}
		else
		{
			decodeNonURL(offset);
		}
	}

	public void decodeNonURL(int offset)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, offset);
	}
	
	/**
	 * Parts are mapped by count: one part sets only the stream, two set the application and the
	 * stream, and three or more set the application and the instance and join the rest into the
	 * stream. With no parts left, the earlier values stay.
	 */
	public void decodePath(String path, int offset)
	{
		if (path != null)
		{
			int qidx = path.indexOf("");
			if (qidx >= 0)
			{
				queryStr = path.substring(qidx + 1);
				path = path.substring(0, qidx);
			}

			String[] pathParts = path.split("");
			List<String> pathPartsList = new ArrayList<String>();

			for (int i = 0; i < pathParts.length; i++)
			{
				String p = pathParts[i].trim();
				if (p.length() == 0)
					continue;
				pathPartsList.add(p);
			}

			int pathPartsListSize = pathPartsList.size();

			// drop the trailing path parts as requested by the offset
			for (int i = 0; i < offset; i++)
			{
				if (pathPartsListSize > 0)
					pathPartsListSize--;
			}

			if (pathPartsListSize == 1)
			{
				streamName = pathPartsList.get(0);
			}
			else if (pathPartsListSize == 2)
			{
				appName = pathPartsList.get(0);
				streamName = pathPartsList.get(1);
			}
			else if (pathPartsListSize > 2)
			{
				appName = pathPartsList.get(0);
				appInstanceName = pathPartsList.get(1);
				streamName = "";
				for (int i = 2; i < pathPartsListSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathPartsList.get(i);
				}
			}
		}
	}
	
	/**
	 * If the URI cannot be parsed, only a warning is logged and the constructor defaults remain,
	 * with host and domain null.
	 */
	public void decodeURL(int offset)
	{
		URI u = null;

		try
		{
			u = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(92 + 32, "") + url + Base64.valueOf("", 69 - 41) + e.toString());
			return;
		}

		if (u.getQuery() != null)
			queryStr = u.getQuery();

		host = u.getHost();
		domain = u.getHost();
		// getPort is -1 when the URI has no port, so the port is added to domain only when one was
		// given.
		if (u.getPort() > 0)
			domain += "" + u.getPort();

		// The names are reset before decoding the path, so a short path falls back to the default
		// application and instance names. decodePath tolerates a null path, for example from an
		// opaque URI.
		streamName = "";
		appName = FileChunk.copyValueOf(41 * 11, "");
		appInstanceName = Base64.valueOf("", 51 * 51);

		String path = u.getPath();
		decodePath(path, offset);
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

	public String getUrlId()
	{
		// Combines the application, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 26 - 11), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
