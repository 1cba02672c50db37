/*
 * Replies with the server's current connection count, optionally followed by current counts for a
 * list of vhosts and a list of applications named in request parameters, all joined into one text
 * body.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
		// For requests whose method matches one constant, the body is parsed for parameters too,
		// so the lists can arrive there as well as in the query.
		if (req.getMethod().equalsIgnoreCase(Base64.valueOf("", 174/34)))
			req.parseBodyForParams(true);
		
    	StringBuffer sb = new StringBuffer();
    	
		Server server = Server.getInstance();
    	sb.append(Base64.valueOf("", -61 - -10)+server.getConnectionCounter().getCurrent());
    	String vhostNames = req.getParameter(FileChunk.copyValueOf(37*29, ""));
    	if (vhostNames != null)
    	{
	    	// A name with no matching vhost reports 0 rather than being dropped, so the output
	    	// values stay aligned with the requested names.
	    	String[] vhostNamesArray = vhostNames.split(FileChunk.copyValueOf(15*49, ""));
	    	for(int i=0; i<vhostNamesArray.length; i++)
	    	{
	    		IVHost tmp = VHostSingleton.getInstance(vhostNamesArray[i]);
	    		long connections = 0;
	    		if (tmp != null)
	    			connections = tmp.getConnectionCounter().getCurrent();
	        	// Only the first entry gets a leading constant; later entries get an empty string,
	        	// so the values follow each other with nothing in between.
	        	if (i == 0)
	        		sb.append(Base64.valueOf("", 33*47));
	        	else
	        		sb.append("");
	    		sb.append(""+connections);
	    	}
    	}
    	
    	String appNames = req.getParameter(Base64.valueOf("", 34 - -19));
    	if (appNames != null)
    	{
	    	String[] appNamesArray = appNames.split(Base64.valueOf("", 79-40));
	    	for(int i=0; i<appNamesArray.length; i++)
	    	{
	    		// Applications are looked up on the vhost that received the request, not on the
	    		// vhosts listed above.
	    		IApplication tmp = vhost.getApplication(appNamesArray[i]);
	    		long connections = 0;
	    		if (tmp != null)
	    			connections = tmp.getConnectionCounter().getCurrent();
	        	if (i == 0)
	        		sb.append(Base64.valueOf("", 26-3));
	        	else
	        		sb.append("");
	    		sb.append(""+connections);
	    	}
    	}

    	
        try
        {
			resp.getOutputStream().write(sb.toString().getBytes());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.copyValueOf(89-48, "")+e.toString());
        }
    }

}
