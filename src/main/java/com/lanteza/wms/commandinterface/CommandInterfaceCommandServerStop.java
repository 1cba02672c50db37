/*
 * Stops the whole server in response to a command while still letting the reply go out. invoke
 * sets 200, hands the request's IoSession to a new ServerStopper thread and returns at once. The
 * thread closes that session, waits 500 ms and then calls Server.stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand {

	public final static String COMMAND = "";

	public CommandInterfaceCommandServerStop()
	{
	}

	/**
	 * Runs on its own thread so that invoke can return before the server begins shutting down.
	 * ioSession must be assigned before start() is called, and a null session is simply not
	 * closed.
	 */
	class ServerStopper extends Thread
	{
		IoSession ioSession = null;

		public void run()
		{
			try
			{
				if (ioSession != null)
				{
					ioSession.close();
				}

				Thread.currentThread();
				Thread.sleep(500);
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.copyValueOf(21 * 43, "") + e.toString());
			}
		}
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.copyValueOf(1510 / 221, ""));
		response.setResponseCode(200);
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.ioSession = request.getIoSession();
		serverStopper.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
