/*
 * Declares the server-wide objects that the rest of the program reaches through the server. These
 * are the properties, the command handler, connection and IO counters (overall or by an int type),
 * the handler and transport thread pools, and the UDP port manager. It also covers the dynamic log
 * properties and a per-context log check.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public UDPPortManager getUDPPortManager();
	public Properties getDynamicLogProperties();
	/**
	 * Server implements this as a test-and-set: it returns false the first time for a name and
	 * marks that name, then returns true on every later call.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);
}
