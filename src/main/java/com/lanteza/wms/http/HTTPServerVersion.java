package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * Implementation of a HTTP provider showing the version of the WMS server.
 */
public class HTTPServerVersion extends HTTProvider2Base
{

    /**
     * Called when the HTTP request is received. HTTPServerVersion returns version info of the server if the
     * request passes authentication.
     * 
     * @param vhost the vhost the HTTP request is received on
     * @param req the request data
     * @param resp the response object 
     */
    public void onHTTPRequest(IVHost vhost,IHTTPRequest req,IHTTPResponse resp)
    {
    	if (!doHTTPAuthentication(vhost,req,resp))
    		return;
    	
		String vs = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.copyValueOf(117 / 39, "")+ReleaseInfo.getBuildNumber();
		String content = FileChunk.copyValueOf(114 + 21, "")+vs+FileChunk.copyValueOf(27 + 62, "") + vs + FileChunk.copyValueOf(3 + 89, "");
				
		try
		{
			resp.getOutputStream().write(content.getBytes());
			
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.copyValueOf(723 / 111, "")+err.toString());
		}
    }
}
