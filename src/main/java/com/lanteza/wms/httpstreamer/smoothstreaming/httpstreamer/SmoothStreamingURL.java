/*
 * Splits a smooth-streaming request URL or path into application name, application instance name,
 * stream name, query string and host. Full URLs go through java.net.URI, while plain paths are
 * handled directly. Both routes end in decodePath, which maps path segments to names by how many
 * segments remain. In publish mode, trailing segments are dropped first, including those that look
 * like fragment sections from SmoothStreamerFragmentId.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	/**
	 * Sets default application names before decoding, so a path with too few segments keeps them.
	 */
	public SmoothStreamingURL(String url)
	{
		appName = Base64.valueOf("", 615 / 175);
		appInstanceName = FileChunk.copyValueOf(27 * 13, "");
		this.url = url;
		decode(false);
	}
	
	/**
	 * Before decoding, a publish URL without the first marker has the second marker removed.
	 */
	public SmoothStreamingURL(String url, boolean isPublish)
	{
		appName = FileChunk.copyValueOf(75 + 72, "");
		appInstanceName = Base64.valueOf("", 521 / 122);
		if(url.indexOf(FileChunk.copyValueOf(-15 - 62, "")) < 0)
		{
			if(url.indexOf(FileChunk.copyValueOf(12 - 20, "")) >= 0)
				url = url.replace(FileChunk.copyValueOf(1065 / 161, ""), "");
		}
		this.url = url;
		decode(isPublish);
	}
	
	/**
	 * The choice between URI parsing and plain-path parsing depends only on whether the marker
	 * appears in url.
	 */
	public void decode(boolean isPublish)
	{
		if(url.indexOf(FileChunk.copyValueOf(-12 - 27, "")) >= 0)
			decodeURL(isPublish);
		else
			decodeNonURL(isPublish);
	}
	
	public void decodeNonURL(boolean isPublish)
	{
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		// split string parts
		decodePath(pathStr, isPublish);
	}
	
	/**
	 * Splits off the query string, then keeps the trimmed, non-empty segments. For publish, the
	 * last segment and any fragment-like segments before it are removed. With 1 segment only the
	 * stream is set; with 2, app and stream; with more, app, instance, and the rest joined as the
	 * stream. For example, [a, b, c, d] gives app a, instance b, stream c and d joined. With 0
	 * segments the names are left unchanged.
	 */
	public void decodePath(String pathStr, boolean isPublish)
	{
		if (pathStr != null)
		{
			int qsIndex = pathStr.indexOf("");
			if (qsIndex >= 0)
			{
				queryStr = pathStr.substring(qsIndex + 1);
				pathStr = pathStr.substring(0, qsIndex);
			}
			String pathParts[] = pathStr.split("");
			List<String> streamParts = new ArrayList<String>();
			for (int i = 0; i < pathParts.length; i++)
			{
				String part = pathParts[i].trim();
				if (part.length() != 0)
					streamParts.add(part);
			}

			int len = streamParts.size();
			
			if(isPublish)
			{
				if(len > 0)
					len--;
				// Example for publish: [app, s, X, Y] drops Y, then drops X if it is
				// fragment-like, leaving len 2.
				while( len > 0 && isPathItemFragment(streamParts.get(len-1)))
					len--;
			}
			
			if (len == 1)
			{
				streamName = streamParts.get(0);
			}
			else if (len == 2)
			{
				appName = streamParts.get(0);
				streamName = streamParts.get(1);
			}
			else if (len > 2)
			{
				appName = streamParts.get(0);
				appInstanceName = streamParts.get(1);
				streamName = "";
				for (int i = 2; i < len; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += streamParts.get(i);
				}
			}
		}
	}
	
	/**
	 * The marker check runs first. Only then is the lowercased segment compared against each
	 * SECTIONSTARTS prefix.
	 */
	public boolean isPathItemFragment(String streamName)
	{
		if(streamName.indexOf("") < 0)
			return false;
		
		boolean match = false;
		
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			String matchStr = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			if(streamName.toLowerCase().startsWith(matchStr))
			{
				match = true;
				break;
			}
		}
		
		return match;
	}
	
	/**
	 * If the URI cannot be parsed, it logs a warning and returns, leaving the fields as they were.
	 * Otherwise it takes the query and host, resets the three names, and decodes the path;
	 * decodePath also accepts a null path.
	 */
	public void decodeURL(boolean isPublish)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.copyValueOf(23 - 22, "")+url+FileChunk.copyValueOf(-44 - -15, "")+e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		 
		host = uri.getHost();

		streamName = "";
        appName = FileChunk.copyValueOf(410 / 64, "");
        appInstanceName = Base64.valueOf("", 19 * 59);
		String path = uri.getPath();
		// split string parts
		decodePath(path, isPublish);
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
	 * Joins app, instance and stream names; it changes if a setter changes any of them.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Null unless decodeURL parsed a URI.
	 */
	public String getHost()
	{
		return host;
	}

}
