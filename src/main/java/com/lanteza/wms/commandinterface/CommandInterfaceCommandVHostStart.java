/*
 * Starts a virtual host named by a required query parameter. A missing parameter gives 400, and a
 * vhost that is already running is left as is with 200 returned. Otherwise the vhost config is
 * reloaded, and the name is checked against the refreshed map, giving 404 if it is absent. If it
 * is present, startVHost is called and the response is 200. Any exception is logged and answered
 * with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {

	public final static String COMMAND = "";

	public CommandInterfaceCommandVHostStart()
	{
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String vhostName = request.getQueryParam(Base64.valueOf("", 98 + 27));
			
			
			if (vhostName == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 749 / 239));
				response.setResponseCode(400);
			} else {
			
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.copyValueOf(63 - -36, "") + vhostName);
	
				if(!server.isVHostRunning(vhostName)) {
					
					// Reloading first lets a vhost that was added to the configuration after
					// startup be found in the map checked next.
					server.reloadVHostConfig();
					
	
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.valueOf("", 5 * 49) + vhostName);
						response.setResponseCode(404);
						return;
					}
					else
					{
						server.startVHost(vhostName);
					}
				}
				
				response.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.copyValueOf(544 / 82, "") + e.toString());
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
