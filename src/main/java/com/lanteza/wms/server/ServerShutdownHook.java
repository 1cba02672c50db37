/*
 * Stops the server when run as a thread, by casting the given IServer to Server and calling
 * stopServer.
 */
package com.lanteza.wms.server;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	public void run()
	{
		((Server) server).stopServer();
	}
}
