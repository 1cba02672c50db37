/*
 * Parses the URL once, in the constructor, and exposes only the fields that parse filled; getUrlId
 * joins the three names into one key.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTSP URL (rtsp://host[:port]/application[/instance]/stream[?query], RFC 2326 section 3.2) taken
 * apart. Both forms of the URL (with suppressPrivateApp true or false) are taken apart the same way. Without
 * an instance in the URL the instance name is empty, which the application instance fixes.
 */
public class RTPUrl
{
	private String url = null;
	private String host = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = "";

	public RTPUrl(String url)
	{
		this(url, false);
	}

	public RTPUrl(String url, boolean suppressPrivateApp)
	{
		this.url = url;
		decode();
	}

	private final void decode()
	{
		String path = url;
		try
		{
			// Spaces are escaped first because URI rejects them. A URL without a scheme, or one
			// URI cannot parse, is split as a plain path, and host stays null.
			URI uri = new URI(url.replace(" ", "%20"));
			if (uri.getScheme() != null)
			{
				host = uri.getHost();
				path = uri.getRawPath();
				if (uri.getRawQuery() != null)
					queryStr = uri.getRawQuery();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUrl.class).debug("RTPUrl.decode["+url+"]: "+e.toString());
		}

		if (path == null)
			return;
		// A query is found here only when the whole URL is used as the path, since a raw path from
		// URI never holds '?'.
		int qpos = path.indexOf('?');
		if (qpos >= 0)
		{
			queryStr = path.substring(qpos + 1);
			path = path.substring(0, qpos);
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			// Empty segments from a leading slash or doubled slashes are dropped. Only %20 is
			// turned back into a space; other escapes stay as written.
			part = part.trim();
			if (part.length() > 0)
				parts.add(part.replace("%20", " "));
		}

		if (parts.size() == 1)
			appName = parts.get(0);
		else if (parts.size() == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (parts.size() > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder name = new StringBuilder();
			for (int i = 2; i < parts.size(); i++)
			{
				if (name.length() > 0)
					name.append('/');
				name.append(parts.get(i));
			}
			streamName = name.toString();
		}
	}

	public String getHost()
	{
		return host;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * Key of the stream named by the URL: application/instance/stream.
	 */
	public String getUrlId()
	{
		// With no instance in the URL this holds a doubled slash, such as live//cam1.
		return appName + "/" + appInstanceName + "/" + streamName;
	}

	@Override
	public String toString()
	{
		return url;
	}
}
