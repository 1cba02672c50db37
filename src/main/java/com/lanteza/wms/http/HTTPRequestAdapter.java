/*
 * Routes one incoming HTTP request to the first provider willing to take it. Providers come from
 * the request's host port and are tried in list order. Those implementing IHTTPProvider2 are first
 * asked canHandle with the request path, while plain providers always accept. Request and response
 * wrappers are built once and shared by every provider tried.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		// A missing host port or provider list means nothing is written and the method returns.
		List<IHTTPProvider> providers = hostPort == null ? null : hostPort.getHttpProviders();
		if (providers == null)
			return;
		HTTPRequest httpRequest = new HTTPRequest(requestMessage);
		HTTPResponse httpResponse = new HTTPResponse(responseMessage);

		String path = requestMessage.getPath();
		Iterator<IHTTPProvider> providerIterator = providers.iterator();
		while (providerIterator.hasNext())
		{
			try
			{
				IHTTPProvider provider = providerIterator.next();
				if (provider == null)
					continue;
				if ((provider instanceof IHTTPProvider2) )
				{
					IHTTPProvider2 provider2 = ((IHTTPProvider2) provider);
					
					if (!provider2.canHandle(path))
						continue;
				}
				provider.onHTTPRequest(requestMessage.getVHost(), httpRequest, httpResponse);
				// Only one provider answers, because the loop stops after the first onHTTPRequest
				// that returns normally.
				break;				
			}
			catch (Exception e)
			{
				// An exception from canHandle or onHTTPRequest is logged and the loop moves on, so
				// the next matching provider gets the same, possibly partly written, response.
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.copyValueOf(119 + 31, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
}
