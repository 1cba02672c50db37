/*
 * Registers each idle worker of one virtual host in the default commons-modeler registry when it
 * is created, and unregisters it when it is destroyed. The name is built from the host name and
 * the worker's index. A flag computed once at construction from the server's admin object list
 * decides whether registry calls happen. Registry errors are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vHost)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		List<String> activeObjectFilter = Server.getInstance().getAdminInterfaceObjectList();
		enabled = activeObjectFilter.contains(FileChunk.copyValueOf(672 / 110, "").toLowerCase());	
	}

	/**
	 * Create and destroy build the name the same way, so unregistration finds the worker only if
	 * its index is unchanged in between.
	 */
	private final String buildObjectName(IdleWorkerUtil idleWorker)
	{
		return Base64.valueOf("", 41 * 3)+vHost.getName()+""+FileChunk.copyValueOf(118 + 103, "")+Base64.valueOf("", -62 - 5)+idleWorker.getIndex();
	}
	
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.copyValueOf(-28 - 14, "")+e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorker));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.copyValueOf(330 / 80, "")+e.toString());
		}
	}
}
