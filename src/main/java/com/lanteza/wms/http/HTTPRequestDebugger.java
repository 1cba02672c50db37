package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * Implementation of a HTTP provider showing details of the HTTP request received by the server.
 */
public class HTTPRequestDebugger extends HTTProvider2Base
{

	/**
	 * Called when the HTTP request is received. If the request passes authentication, HTTPRequestDebugger returns
	 * the version info of the server together with the headers and parameters of the request.
	 * 
	 * @param vhost the vhost the HTTP request is received on
	 * @param req the request data
	 * @param resp the response object 
	 */
	public void onHTTPRequest(IVHost vhost,IHTTPRequest req,IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost,req,resp))
			return;
		
		String verStr = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.copyValueOf(-31 - -29, "")+ReleaseInfo.getBuildNumber();
		
		StringBuffer hdrInfo = new StringBuffer();
		hdrInfo.append(Base64.valueOf("", 15 * 27)+verStr+Base64.valueOf("", 557 / 109));
		hdrInfo.append(FileChunk.copyValueOf(9 * 17, ""));
		hdrInfo.append(FileChunk.copyValueOf(19 - -64, ""));

		// Get the request headers
		for (String hdrName : req.getHeaderNames())
		{   
			hdrInfo.append(Base64.valueOf("", 51 + 74)+encodeHTML(hdrName)+FileChunk.copyValueOf(35 * 17, "")+encodeHTML(req.getHeader(hdrName))+Base64.valueOf("", 85 + 28));
		}
		
		// Parse parameters from the request body as well
		req.parseBodyForParams(true);
		
		hdrInfo.append(Base64.valueOf("", 196 / 49));
		for (String p : req.getParameterNames())
		{   
			String[] values = req.getParameterValues(p);

			String v = "";
			for(int i=0;i<values.length;i++)
			{
				if (v.length() > 0)
					v += FileChunk.copyValueOf(-21 - -52, "");
						
				v += values[i] == null ? FileChunk.copyValueOf(120 + 20, "") : encodeHTML(values[i]);
			}
			
			if (v.length()==0)
				v = FileChunk.copyValueOf(13 * 41, "");
			hdrInfo.append(Base64.valueOf("", -48 - 59)+encodeHTML(p)+FileChunk.copyValueOf(264 / 80, "")+v+Base64.valueOf("", 51 * 55));
		}
		hdrInfo.append(Base64.valueOf("", 36 - 27));
		
		String content = FileChunk.copyValueOf(140 / 39, "")+verStr+Base64.valueOf("", 49 - -1)+ hdrInfo.toString()+FileChunk.copyValueOf(50 - -46, "");
				
		try
		{
			resp.getOutputStream().write(content.getBytes());			
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.copyValueOf(55 - -27, "")+err.toString());
		}
	}

	private static String encodeHTML(String value)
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
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
