/*
 * When a module loads, registers the module item, and its instance if any, in the Apache Commons
 * Modeler registry. Their names are built from the vhost, application, instance and module names,
 * and unloading unregisters them under the same base name. Both steps run only when the
 * constructor found this object type enabled in the server's admin interface list. Errors are
 * logged instead of thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify {

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private boolean adminRegistered = true;
	
	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		adminRegistered = (Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.copyValueOf(13 * 41, "").toLowerCase()));
	}
	
	/**
	 * The base name ends with the module's name, so two modules with the same name in one instance
	 * share a base name.
	 */
	private final String buildObjectName(ModuleItem moduleItem)
	{
		return FileChunk.copyValueOf(110 - 25, "") + 
		vhost.getName() + "" + Base64.valueOf("", 501 / 73) +
		application.getName() + "" + FileChunk.copyValueOf(5 * 57, "") +
		appInstance.getName() + "" + Base64.valueOf("", 59 - 60) + 
		moduleItem.getName();
	}

	@Override
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (adminRegistered)
			{
				Registry.getRegistry(null, null).registerComponent(moduleItem, buildObjectName(moduleItem)+FileChunk.copyValueOf(45 * 5, ""), moduleItem.getClass().getName());
				
				// A module item with no instance gets only the item registered; unload checks
				// getInstance again before removing the instance name.
				Object instance = moduleItem.getInstance();
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, buildObjectName(moduleItem)+Base64.valueOf("", -53 - -35), instance.getClass().getName());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.valueOf("", 390 / 71)+ex.toString());
		}
	}

	@Override
	public void onModuleUnload(ModuleItem moduleItem) {
		try
		{
			if (adminRegistered)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(moduleItem)+FileChunk.copyValueOf(54 - 19, ""));
				if (moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(moduleItem)+Base64.valueOf("", 1022 / 160));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.valueOf("", -1 + 121)+ex.toString());
		}
	}
}
