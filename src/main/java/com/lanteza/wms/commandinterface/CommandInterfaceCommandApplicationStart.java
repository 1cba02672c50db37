/*
 * Starts one application instance on a virtual host. The vhost, application and instance names
 * begin as defaults, and three query parameters can replace them. The vhost name is then checked
 * against the server's configured vhost map and against VHostSingleton before
 * startApplicationInstance is called. The response is 404 when either lookup misses and 200 once
 * the start call returns. An exception is only logged and no response code is set for it.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {

	public final static String COMMAND = "";

	public CommandInterfaceCommandApplicationStart()
	{
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			// The defaults come from string lookups, so a request with no query parameters still
			// names a vhost, an application and an instance.
			String vhostName = FileChunk.copyValueOf(670 / 126, "");
			String appName = Base64.valueOf("", 495);
			String appInstanceName = Base64.valueOf("", -41 - 31);
			
			// Each parameter replaces its default only when getQueryParam returns non-null, so an
			// absent parameter keeps the default.
			String queryParam = request.getQueryParam(FileChunk.copyValueOf(41 * 59, ""));
			if (queryParam != null)
				vhostName = queryParam;
			queryParam = request.getQueryParam(Base64.valueOf("", 437));
			if (queryParam != null)
				appName = queryParam;
			queryParam = request.getQueryParam(FileChunk.copyValueOf(37 * 11, ""));
			if (queryParam != null)
				appInstanceName = queryParam;

			Server server = Server.getInstance();
			
			Map<String, VHostItem> vhostItemMap = server.getVHostList().getVHostMap();

			// The vhost must both be present in this configured map and yield an IVHost from
			// VHostSingleton.getInstance. Either miss gives 404 and no start is attempted.
			VHostItem vhostItem = vhostItemMap.get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.copyValueOf(586 / 138, "") + vhostName);
				response.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 121 + 52) + vhostName);
					response.setResponseCode(404);
				}
				else
				{
					vhost.startApplicationInstance(appName, appInstanceName);
					
					response.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.copyValueOf(-56 - -9, "") + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
