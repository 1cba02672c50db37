/*
 * Serves the cross-domain policy after authentication by handing each request to one handler, and
 * forwards the provider's vhost and properties to it.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class HTTPCrossdomain extends HTTProvider2Base
{

	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	// The handler needs the vhost to expand variables in its file path, so it receives the
    	// vhost at bind time.
    	super.onBind(vhost, hostPort);
    	crossdomainHandler.setVHost(vhost);
    }
    
    @Override
    public void setProperties(WMSProperties properties)
    {
    	super.setProperties(properties);
    	crossdomainHandler.setProperties(properties);
    }
    
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
    	crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
    }

}
