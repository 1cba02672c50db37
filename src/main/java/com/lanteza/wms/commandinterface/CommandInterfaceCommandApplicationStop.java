/*
 * Stops either a whole application or a single instance of it on a virtual host. The names start
 * as defaults, with null for the instance, and query parameters override them. The vhost must be
 * found both in the server's configured map and through VHostSingleton, or the response is 404.
 * With no instance parameter, shutdownApplication is called. With one, the application is looked
 * up and that instance is shut down. Success sets 200, while exceptions are only logged.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {

	public final static String COMMAND = "";

	public CommandInterfaceCommandApplicationStop()
	{
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = Base64.valueOf("", 74 + 22);
			String appName = FileChunk.copyValueOf(36 + 76, "");
			// Null here is what selects stopping the whole application rather than a single
			// instance.
			String appInstanceName = null;
			
			String queryParam = request.getQueryParam(Base64.valueOf("", 39 - -52));
			if (queryParam != null)
				vhostName = queryParam;
			queryParam = request.getQueryParam(Base64.valueOf("", 431 / 138));
			if (queryParam != null)
				appName = queryParam;
			queryParam = request.getQueryParam(FileChunk.copyValueOf(12 - -55, ""));
			if (queryParam != null)
				appInstanceName = queryParam;

			Server server = Server.getInstance();
			
			Map<String, VHostItem> vhostItemMap = server.getVHostList().getVHostMap();

			// A vhost missing from the configured map is rejected before VHostSingleton is asked
			// for an instance.
			VHostItem vhostItem = vhostItemMap.get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 15 - 23) + vhostName);
				response.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.copyValueOf(96 + 95, "") + vhostName);
					response.setResponseCode(404);
				}
				else
				{
					if(appInstanceName == null) {
						// no instance given: stop the whole application
						vhost.shutdownApplication(appName);
					} else {
						// If the application cannot be found, the method returns early, so the 200
						// below is never set for this case.
						IApplication app=vhost.getApplication(appName);
						if(app == null) {
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 85 - 72) + vhostName + "" + appName);
							response.setResponseCode(404);
							return;
						}
						
						app.shutdownAppInstance(appInstanceName);
					}
						
					response.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.valueOf("", 107 + 105) + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
