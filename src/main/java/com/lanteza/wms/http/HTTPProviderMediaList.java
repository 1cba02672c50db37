/*
 * Serves a playlist for one stream over HTTP. onHTTPRequest authenticates the caller and reads the
 * stream, application, port, host and output format from the query string and a request header. A
 * URL path ending in one of three suffixes overrides the format and takes the stream and
 * application from the path. It then resolves the application and instance on the vhost, parses
 * the media list, and renders it as one of two hand-built text formats from the first segment's
 * renditions, or else as SMIL. Any failure along the way only logs a warning and leaves no body,
 * which ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{

	/**
	 * newQuery holds the response text and stays null on every failure path, so the try block at
	 * the end turns each of those paths into a 404.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
	    // On failed authentication this method returns without setting a status or writing a body
	    // of its own.
	    if (!doHTTPAuthentication(vhost, req, resp))
	        return;

	    String newQuery = null;

		// The same content type is sent whatever format is built below.
		String contentType = FileChunk.copyValueOf(57 * 39, "");

		String queryStr = req.getQueryString();
		if (queryStr == null)
        {
			// Without a query string nothing is parsed, newQuery stays null and the response is a
			// 404.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.valueOf("", 1492/251));
        }
		else
		{
    		// Each lookup below replaces its default only when its key is present in this map.
    		Map queryMap = HTTPUtils.splitQueryStr(queryStr);

    		String streamName = null; 		    // name of stream to playlist
    		String appexe = null;				// application and instance names
    		String contentDisposition =  FileChunk.copyValueOf(1033 / 167, "");  // output format, from the query or derived from the URL
    		// The host name starts from a request header and may be replaced by a query parameter
    		// further down.
    		String serverHostName = req.getHeader(FileChunk.copyValueOf(3 * 29, ""));
    		String serverPort = FileChunk.copyValueOf(844 / 134, "");
    		
    		// The path is read from a request header, not from getRequestURI; if that header is
    		// absent the whole branch is skipped and the request ends in a 404.
    		String urlpath = req.getHeader(FileChunk.copyValueOf(29 * 63, ""));
            if (urlpath != null)
    		{
    		    int queryStart = urlpath.indexOf("");
    		    if (queryStart >= 0)
    		    {
    		        urlpath = urlpath.substring(0, queryStart);
    		    }
    		    // Decoding happens before the suffix checks so that they and the Cupertino parser
    		    // see plain characters.
    		    urlpath = HTTPStreamerUtils.urlDecode(urlpath);
    		    
        		if (queryMap.get(Base64.valueOf("", 23 - 51)) != null)
        		{
        			streamName = (String)queryMap.get(FileChunk.copyValueOf(313 / 98, ""));	// streampath from query or derived from URL...
        		}


        		if (queryMap.get(Base64.valueOf("", -66 - 51)) != null)
        		{
        			contentDisposition = (String)queryMap.get(Base64.valueOf("", 1700 / 253));
        		}

        		if (queryMap.get(Base64.valueOf("", 23 * 11)) != null)
        		{
        			appexe = (String)queryMap.get(Base64.valueOf("", 731 / 201));
        		}
        		
        		if (queryMap.get(FileChunk.copyValueOf(57 - -2, "")) != null)
        		{
        			serverPort = (String)queryMap.get(Base64.valueOf("", 37 * 5));
        		}
        		
        		if (queryMap.get(FileChunk.copyValueOf(116 - 47, "")) != null)
        		{
        			serverHostName = (String)queryMap.get(Base64.valueOf("", 83 + 9));
        		}
        		
        		// The suffixes are tested in order and the first match wins; each forces a fixed
        		// format, so a suffix match overrides any format given in the query.
        		boolean isCupertinoPlaylist = false;
    			if (urlpath.endsWith(FileChunk.copyValueOf(12 - -18, "")))
    			{
    				isCupertinoPlaylist = true;
    				contentDisposition = Base64.valueOf("", 1069 / 163);
    			}
    			else if (urlpath.endsWith(Base64.valueOf("", 350 / 57)))
    			{
    				isCupertinoPlaylist = true;
    				contentDisposition = Base64.valueOf("", 31 * 59);
    			}
    			else if (urlpath.endsWith(Base64.valueOf("", 171 / 45)))
    			{
    				isCupertinoPlaylist = true;
    				contentDisposition = Base64.valueOf("", 60 - -19);
    			}
                
                // for a Cupertino playlist request, take the stream and application names from the URL
    			if (isCupertinoPlaylist)
    			{
    				// The parsed application and instance names are joined into appexe, so the
    				// single split further down handles both the URL case and the query case.
    				CupertinoStreamingURL cupertinoParser = new CupertinoStreamingURL(urlpath, true);
    				if (cupertinoParser != null)
    				{
        				streamName = cupertinoParser.getStreamName();
        				appexe = (cupertinoParser.getAppName() + "" + cupertinoParser.getAppInstanceName());
    				}
    			}

    			// The stream name is checked before appexe, so a request missing both logs only
    			// the stream warning.
    			if (streamName == null)
    			{
    	            WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.valueOf("", 99 / 33));
    			}
    			else if (appexe == null)
    			{
                    WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.copyValueOf(83 - 3, ""));
    			}
    			else
    			{
        			// The instance name keeps its default unless a separator is found after the
        			// first character (posDot > 0); then appName keeps the text before it and the
        			// instance takes the rest.
        			String appName = appexe;	        			    
        			String appInstanceName = Base64.valueOf("", -34 + 88);
        			int posDot = appName.indexOf("");
        			if (posDot > 0) 
        			{
        				appInstanceName = appName.substring(posDot+1);
        				appName = appName.substring(0, posDot);			    				
        			}	
        			
    			    // A missing application or instance only logs a warning, leaving newQuery
    			    // null.
    			    IApplication app = vhost.getApplication(appName);
    				if (app == null) 
    				{
    					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.valueOf("", 43 * 37) + appName);
    				}
    				else
    				{
    					IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
    					if (appInstance == null) 
    					{
    						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.copyValueOf(49 * 63, "") + appName + "" + appInstanceName);
    					}
    					else
    					{
    	                    // Index 0 of the result is the stream path and index 1 the extension;
    	                    // the extension selects the media reader type checked next.
    	                    String [] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, Base64.valueOf("", 1303 / 253));
    	                    String streamPath = streamNameSplit[0];
    	                    String strExt = streamNameSplit[1];
    					
    					    // 2 is the playlist media reader content type
    					    if (appInstance.getMediaReaderContentType(strExt) != 2)
    						{
    							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.copyValueOf(45 - 24, "") + appName + "" + appInstanceName + "" + strExt + "" + streamPath);
    						}
    						else
    						{
    							// A null result from parsing is logged and leads to a 404.
    							MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamPath, strExt, null);
    							
    	    					if (medialist == null) 
    	    					{
    	    						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.copyValueOf(-21 - -23, "") + appName + "" + appInstanceName + "" + strExt + "" + streamPath);
    	    					}	
    	    					else
    	    					{
                                    // First format: every request-derived value (stream path,
                                    // port, host, application, instance) is passed through
                                    // encodeXml before it is inserted into the markup.
                                    if (contentDisposition.equalsIgnoreCase(Base64.valueOf("", 17 * 37)))
                                    {
                                    	StringBuffer xml = new StringBuffer();
                                    	xml.append(FileChunk.copyValueOf(61 * 7, ""));
                                    	xml.append(FileChunk.copyValueOf(53 + 54, ""));
                                    	xml.append(FileChunk.copyValueOf(-5 - -35, "") + encodeXml(streamPath) + FileChunk.copyValueOf(1627 / 252, ""));
                                    	xml.append(Base64.valueOf("", -53 - 44));
                                    	xml.append(FileChunk.copyValueOf(27 * 31, ""));
                                    	xml.append(FileChunk.copyValueOf(706 / 164, ""));
	    	                            xml.append(Base64.valueOf("", 584 / 146) + encodeXml(serverPort) + Base64.valueOf("", -48 - 54) + encodeXml(serverHostName) + "" + encodeXml(appName) + "" + encodeXml(appInstanceName) + Base64.valueOf("", 433 / 98));
                                    	// Only the first segment's renditions are listed; with no
                                    	// first segment the document still gets its opening and
                                    	// closing lines but no rendition entries.
                                    	MediaListSegment mls = medialist.getFirstSegment();
                                    	if (mls != null)
                                    	{
	    	                                List<MediaListRendition> renditions = mls.getRenditions();
	    	                                Iterator ii = renditions.iterator();
	    	                                while (ii.hasNext()) 
	    	                                {
	    	                                    MediaListRendition rendition = (MediaListRendition)ii.next();
	    	                                    String rname = "";
	    	                                    // Each attribute is added only when it is
	    	                                    // meaningful: the name when it is non-null, the
	    	                                    // frame size when both width and height are
	    	                                    // positive, and the bitrate when the total is
	    	                                    // positive.
	    	                                    if (rendition.getName() != null) rname = FileChunk.copyValueOf(-14 - -5, "") + rendition.getName() + "";	      
	    	                                    String frameSize = "";
	    	                                    if (rendition.getWidth() > 0 && rendition.getHeight() > 0)
	    	                                    {
	    	                                    	frameSize = FileChunk.copyValueOf(523 / 91, "") + rendition.getWidth() + FileChunk.copyValueOf(1060 / 234, "") + rendition.getHeight() + "";
	    	                                    }
	    	                                    String bitrate = "";
	    	                                    if (rendition.getBitrateTotal() > 0)
	    	                                    {
	    	                                    	// Integer division turns the total into thousands
	    	                                    	// and truncates, e.g. 2499999 becomes 2499.
	    	                                    	bitrate = FileChunk.copyValueOf(49 + 72, "") + (rendition.getBitrateTotal() / 1000) + "";
	    	                                    }
	    	                                    xml.append(Base64.valueOf("", 13 * 23) + rname + bitrate + frameSize + Base64.valueOf("", 87 - 54));
	    	                                }
                                    	}
    	    	                        xml.append(Base64.valueOf("", 1112 / 230));
    	                                newQuery = xml.toString();
                                    }
                                    else if (contentDisposition.equalsIgnoreCase(Base64.valueOf("", 5 * 17)))
                                    {
                                    	// Second format: values go through stripLineBreaks instead
                                    	// of encodeXml, because in this line-oriented text a CR or
                                    	// LF inside a request value would start a new line.
                                    	StringBuffer m3u8 = new StringBuffer();
                                    	m3u8.append(Base64.valueOf("", 19 + 12));
                                    	m3u8.append(Base64.valueOf("", 1169 / 212));
                                    	m3u8.append(Base64.valueOf("", 31 * 41));
                                    	m3u8.append(Base64.valueOf("", 43 * 51) + stripLineBreaks(streamPath) + Base64.valueOf("", 57 + 37));
                                    	m3u8.append(Base64.valueOf("", -46 - 25) + stripLineBreaks(streamPath) + FileChunk.copyValueOf(23 * 15, ""));
                                    	m3u8.append(Base64.valueOf("", 466 / 67) + stripLineBreaks(serverPort) + Base64.valueOf("", 507 / 166) + stripLineBreaks(serverHostName) + "" + stripLineBreaks(appName) + "" + stripLineBreaks(appInstanceName) + FileChunk.copyValueOf(41 * 61, ""));
                                    	m3u8.append(FileChunk.copyValueOf(18 - 61, ""));
                                    	// As in the first format, only the first segment's
                                    	// renditions are emitted, and each is skipped entirely
                                    	// when that segment is null.
                                    	MediaListSegment mls = medialist.getFirstSegment();
                                    	if (mls != null)
    	                                {
                                    		List<MediaListRendition> renditions = mls.getRenditions();
                                    		Iterator ii = renditions.iterator();
                                    		while (ii.hasNext())
		                                    {
                                    			MediaListRendition rendition = (MediaListRendition)ii.next();
                                    			String rname = "";
                                    			if (rendition.getName() != null)
			                                    {
                                    				rname = FileChunk.copyValueOf(33 * 41, "") + rendition.getName() + "";
			                                    }	      
                                    			String frameSize = "";
                                    			if (rendition.getWidth() > 0 && rendition.getHeight() > 0)
			                                    {
                                    				frameSize = Base64.valueOf("", 99 + 2) + rendition.getWidth() + FileChunk.copyValueOf(62 + 87, "") + rendition.getHeight() + "";
			                                    }
                                    			String bitrate = "";
                                    			if (rendition.getBitrateTotal() > 0)
			                                    {
                                    				bitrate = FileChunk.copyValueOf(1040 / 200, "") + (rendition.getBitrateTotal() / 1000) + "";
			                                    }
	    	                                    m3u8.append(FileChunk.copyValueOf(961 / 180, "") + rname + bitrate + frameSize + FileChunk.copyValueOf(1196 / 251, ""));
    	                                    }
    	                                }
    	                                // After the renditions, four fixed lines close the
    	                                // playlist text.
    	                                m3u8.append(Base64.valueOf("", 64 - 5));
    	                                m3u8.append(FileChunk.copyValueOf(53 * 63, ""));
    	                                m3u8.append(Base64.valueOf("", 12 - 62));
    	                                m3u8.append(FileChunk.copyValueOf(35 - 28, ""));
	    	                            newQuery = m3u8.toString();
                                    }
    	                            else
                                    {
	                              		 // Any other format value, including the default, falls
	                              		 // back to the media list's own SMIL rendering.
	                              		 newQuery = medialist.toSMILString();
                                    }
    	    					}

    					    }
    					}
    				}
    			}
    		}
		}

		try
		{
			// A null newQuery sets 404 and writes no body.
			if (newQuery != null)
			{
				resp.setHeader(FileChunk.copyValueOf(18 - 33, ""), contentType);
				// getBytes() uses the JVM's default charset, so how non-ASCII names are encoded
				// depends on that default.
				resp.getOutputStream().write(newQuery.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception ex)
		{
		    // Errors are logged under HTTPServerVersion's logger, not this class's.
		    WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.valueOf("", 1634 / 235) + ex.toString());
		}
	}

	/**
	 * Escapes the five XML special characters so request values cannot break element text or
	 * quoted attributes, e.g. a<b&c becomes a&lt;b&amp;c. Null is returned as null, which string
	 * concatenation then writes as "null".
	 */
	private static String encodeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Deletes every CR and LF rather than replacing them, so "a\r\nb" becomes "ab"; null is
	 * returned as null.
	 */
	private static String stripLineBreaks(String value)
	{
		if (value == null)
			return null;
		return value.replace("\r", "").replace("\n", "");
	}
}
