/*
 * Splits a streaming request URL into an application name, an application instance name, a stream
 * name and a query string, and also a host and domain when the URL is parsed as a URI. Each
 * constructor seeds the application and instance names with encoded defaults and then calls
 * decode. decode sends full URLs through java.net.URI in decodeURL and other strings through
 * decodeNonURL, and both end in decodePath. decodePath assigns path segments according to how many
 * there are, so any field that a short path does not fill keeps its earlier value. Only the query
 * string accessors are synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	
	private String host = null;
	private String domain = null;
	
	public CupertinoStreamingURL(String url)
	{
		// These defaults stay in place when the path has too few segments to supply an application
		// or instance name.
		this.appName = Base64.valueOf("", 81);
		this.appInstanceName = FileChunk.copyValueOf(60, "");
		this.url = url;
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean zooming)
	{
		this.appName = FileChunk.copyValueOf(20, "");
		this.appInstanceName = Base64.valueOf("", -31);
		// Before decoding, a token is removed from the URL when one marker is missing and the
		// other is present.
		if (url.indexOf(Base64.valueOf("", -33))<0 && url.indexOf(Base64.valueOf("", 4))>=0)
		{
			url = url.replace(Base64.valueOf("", 357),"");
		}
		this.url = url;
		decode(zooming);
	}

	public void decode(boolean zooming)
	{
		if (url.indexOf(Base64.valueOf("", 1505))>=0)
			decodeURL(zooming);
		else
			decodeNonURL(zooming);
	}

	public void decodeNonURL(boolean zooming)
	{
		String decodeString = url;
		if(decodeString.startsWith(""))
			decodeString = decodeString.substring(1);
		decodePath(decodeString,zooming);
	}
	
	
	public void decodePath(String urlPath,boolean zooming)
	{
		if(urlPath != null)
		{
			int q = urlPath.indexOf("");
			if (q >= 0)
			{
				queryStr=urlPath.substring(q+1);
				urlPath=urlPath.substring(0,q);
			}
			
			String pathArray[] = urlPath.split("");
			List<String> namePath = new ArrayList<String>();
			for(int i=0;i<pathArray.length;i++)
			{
				String cs = pathArray[i].trim();
				if (cs.length() == 0)
					continue;
				namePath.add(cs);
			}
			
			int paramCnt = namePath.size();
			
			// With zooming, the last non-blank segment is left out of the count and never reaches
			// a name field. For a/b/c/d the count drops to 3, giving app a, instance b and stream
			// c.
			if (zooming && paramCnt > 0)
				paramCnt--;
			
			// A count of zero, as for a path with no non-blank segments, assigns nothing.
			if (paramCnt == 1)
			{
				streamName = namePath.get(0);
			}
			else if (paramCnt == 2)
			{
				appName = namePath.get(0);
				streamName = namePath.get(1);
			}
			else if (paramCnt > 2)
			{
				appName = namePath.get(0);
				appInstanceName = namePath.get(1);
				streamName = "";
				// Every counted segment after the second is joined into the stream name, and the
				// separator is added only between parts.
				for(int i=2;i<paramCnt;i++)
				{
					if (streamName.length()>0)
						streamName += "";
					streamName += namePath.get(i);
				}
			}
		}
	}
	
	public void decodeURL(boolean zooming)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A URL that URI rejects is only logged, and every field keeps the value it had before
			// decode.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.copyValueOf(1353, "")+url+FileChunk.copyValueOf(5, "")+e.toString());
			return;
		}

		if (uri != null)
		{
			if (uri.getQuery()!=null)
				queryStr = uri.getQuery();
			host = uri.getHost();

			domain = uri.getHost();
			// URI.getPort returns -1 when the URL gives no port, so a port is appended only when
			// the URL states one.
			if(uri.getPort()>0)
				domain += ""+uri.getPort();
			
			streamName = "";
			// These reset the names before decodePath, so values from the constructor or an
			// earlier decode do not carry over when the path is short.
			appName = Base64.valueOf("", 69);
			appInstanceName = Base64.valueOf("", 20);

			decodePath(uri.getPath(),zooming);
		}
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}	

	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;		 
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
}
