/*
 * Registers each media stream of one vhost, application and instance in the Apache Commons Modeler
 * registry, and unregisters it when the stream is destroyed. Its media I/O performance object, its
 * properties and, when present, its player are registered with it. Both sides rebuild the base
 * name from the stream's current source and client and append a per-component suffix. Work happens
 * only when the constructor found this object type enabled in the server's admin interface list.
 * Any exception is logged and skips the remaining steps of that call.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private boolean adminRegistered = true;

	public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		adminRegistered = (Server.getInstance().getAdminInterfaceObjectList().contains(Base64.valueOf("", 37 - 43).toLowerCase()));
	}
	
	private final String buildObjectName(IMediaStream stream)
	{
		// Concatenating with a string turns whatever getSrc returns into text.
		String instanceName = stream.getSrc() + "";
		IClient client = stream.getClient();
		// The client id goes in front of the source, so two clients' streams with the same source
		// get different names. A stream without a client is named by its source alone.
		if (client != null)
			instanceName = client.getClientId()+""+instanceName;
		
		return Base64.valueOf("", -34 - 1) + 
		vhost.getName() + "" + FileChunk.copyValueOf(95 + 19, "") +
		application.getName() + "" + Base64.valueOf("", -8 - 10) +
		appInstance.getName() + "" + Base64.valueOf("", 9 * 47) + 
		instanceName;
	}
	
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (adminRegistered)
			{
				// Computed once and reused, so every component of this stream shares one base
				// name.
				String objectName = buildObjectName(stream);
				Registry.getRegistry(null, null).registerComponent(stream, objectName+FileChunk.copyValueOf(665 / 201, ""), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName+Base64.valueOf("", 84 - 27), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName+FileChunk.copyValueOf(52 + 114, ""), stream.getProperties().getClass().getName());
				

				// The player is registered only if the stream already has one at creation; destroy
				// checks getPlayer again before unregistering.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					Registry.getRegistry(null, null).registerComponent(player, objectName+FileChunk.copyValueOf(51 + 123, ""), player.getClass().getName());
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.valueOf("", -23 - -29)+ex.toString());
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (adminRegistered)
			{
				// The name is rebuilt from the stream's source and client at destroy time, not
				// kept from creation.
				String objectName = buildObjectName(stream);
				
				Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.copyValueOf(33 - 22, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.copyValueOf(840 / 141, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.valueOf("", 50 + 51));

				if (stream.getPlayer() != null)
					Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.valueOf("", 103 - 100));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.valueOf("", 54 - 18)+ex.toString());
		}
	}
}
