/*
 * Registers each virtual host item in the default commons-modeler registry on creation and
 * unregisters it on destruction. The name is built from a prefix and the item's name. Whether the
 * registry is touched is fixed at construction from the server's admin object list. Updates change
 * nothing, and errors are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import java.util.List;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		
		List<String> activeObjectFilter = Server.getInstance().getAdminInterfaceObjectList();
		enabled = activeObjectFilter.contains(FileChunk.copyValueOf(24 + 73, "").toLowerCase());	
	}
	
	private final String buildObjectName(VHostItem vhostItem)
	{
		return FileChunk.copyValueOf(95 + 93, "")+vhostItem.getName();
	}

	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildObjectName(vhostItem)+FileChunk.copyValueOf(255 / 38, ""), vhostItem.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.valueOf("", 11 * 39)+e.toString());
		}
	}

	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			// An entry is removed only if this full name equals the one given at registration.
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(vhostItem)+Base64.valueOf("", 215 / 39));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.copyValueOf(3 * 27, "")+e.toString());
		}
	}
}
