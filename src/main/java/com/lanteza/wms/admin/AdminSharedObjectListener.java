/*
 * Registers each shared object as a managed component in the default commons-modeler registry when
 * it is created, and unregisters it when it is destroyed. The component name is built from the
 * virtual host, application, application instance, persistence flag and object name. A flag read
 * once at construction decides whether either event touches the registry. Client connect and
 * disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";	
	
	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Fixed for the listener's lifetime, so later changes to the server's admin object list do not
	 * reach an existing instance.
	 */
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		List<String> activeObjectFilter = Server.getInstance().getAdminInterfaceObjectList();
		// The lookup is case-sensitive and the token is lower-cased, so only a lower-case entry in
		// the list can match. A null list throws out of the constructor.
		enabled = activeObjectFilter.contains(Base64.valueOf("", 27 * 31).toLowerCase());	
	}

	/**
	 * The persistence flag chooses which of two fragments goes before the object's name, so the
	 * result depends on isPersistent at the moment of each call.
	 */
	private final String buildObjectName(ISharedObject sharedObject)
	{
		return FileChunk.copyValueOf(721 / 212, "")+vHost.getName()+""+Base64.valueOf("", 17 * 23)+application.getName()+""+
				FileChunk.copyValueOf(13 + 62, "")+applicationInstance.getName()+""+
				(sharedObject.isPersistent() ? Base64.valueOf("", 22 - 2) : FileChunk.copyValueOf(9 * 3, ""))+
				sharedObject.getName();
	}
	
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(sharedObject, buildObjectName(sharedObject)+FileChunk.copyValueOf(1026 / 149, ""), sharedObject.getClass().getName());
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown to the caller of the notification.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.valueOf("", 53 + 8)+e.toString());
		}
	}

	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			// The name is rebuilt here, so removal finds the entry only if this full name equals
			// the one given at registration.
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(sharedObject)+Base64.valueOf("", 69 - 11));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.copyValueOf(104 - 2, "")+e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
	}
}
