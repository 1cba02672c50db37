/*
 * Lifecycle callbacks. Server calls them in this order: create, config loaded, init, then shutdown
 * start and shutdown complete.
 */
package com.lanteza.wms.server;

public interface IServerNotify2
{
	public void onServerCreate(IServer server);
	public void onServerConfigLoaded(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}
