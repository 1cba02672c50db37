/*
 * Stops a named virtual host on request, taking the name from a query parameter and stopping the
 * host only if the server reports it running. A missing name gives 400, a running host with no
 * configured item gives 404, any exception gives 500, and otherwise the answer is 200.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			String vhostName = request.getQueryParam(Base64.valueOf("", -11 - -3));
			if(vhostName==null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.valueOf("", 59 - 12));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.valueOf("", 21 * 9) + vhostName);

			// A host that is not running is left alone and still answered with 200, so repeated
			// stop requests succeed.
			if(server.isVHostRunning(vhostName))
			{
				VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
				if(vhost==null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.copyValueOf(126 + 76, "") + vhostName);
					response.setResponseCode(404);
					return;
				}
				server.stopVHost(vhostName);
			}
		
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.copyValueOf(894 / 155, "") + e.toString());
			response.setResponseCode(500);
		}		
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
