/*
 * Declares an application as the code sees it: its vhost, its named instances and whether each is
 * loaded, its paths, properties, connection and I/O counters, and running time. It also offers
 * shutdown of the whole application or of one instance, and listeners for instance changes.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	/**
	 * Listeners added here are told through IApplicationInstanceNotify when instances are created
	 * and destroyed.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IApplicationInstance getAppInstance(String name);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int index);
	public String getName();
	public WMSProperties getProperties();
	public double getTimeRunningSeconds();
	public IVHost getVHost();
	public boolean isAppInstanceLoaded(String name);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void shutdown(boolean immediate);
	public void shutdownAppInstance(String name);
}
