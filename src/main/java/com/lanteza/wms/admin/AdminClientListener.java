/*
 * Exposes each connected client of one vhost, application and instance as JMX components in the
 * Apache Commons Modeler registry, and removes them on disconnect. The constructor reads once
 * whether the server's admin interface object list enables this kind of object, and both connect
 * and disconnect do nothing when it doesn't. Each name is the base name from buildObjectName plus
 * a per-component suffix. Disconnect therefore unregisters by name alone, without holding the
 * objects. Failures are logged, not thrown, so the client's own connect or disconnect handling
 * goes on.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Set once in the constructor, so later changes to the server's admin interface list do not
	 * affect an existing listener.
	 */
	private boolean adminRegistered = true;

	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		adminRegistered = (Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.copyValueOf(963 / 252, "").toLowerCase()));
	}
	
	/**
	 * Joins a fixed prefix, the vhost, application and instance names and the client id, with
	 * separator fragments between them. The id keeps names apart for clients in one instance, and
	 * repeated calls for the same client give the same string.
	 */
	private final String buildObjectName(IClient client)
	{
		return Base64.valueOf("", 61 * 7) + 
		vhost.getName() + "" + FileChunk.copyValueOf(115 - 74, "") +
		application.getName() + "" + Base64.valueOf("", 43 - -14) +
		appInstance.getName() + "" + FileChunk.copyValueOf(86 + 13, "") + 
		client.getClientId();
	}
	
	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (adminRegistered)
			{					
				// All registrations share one try block, so if one throws, the rest for this
				// client are skipped and only the exception text is logged.
				Registry.getRegistry(null, null).registerComponent(client, buildObjectName(client)+Base64.valueOf("", 14 - -27), client.getClass().getName());

				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildObjectName(client)+FileChunk.copyValueOf(-62 - 19, ""), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildObjectName(client)+Base64.valueOf("", 124 + 121), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildObjectName(client)+Base64.valueOf("", 29 * 15), client.getProperties().getClass().getName());
				
				// The cast assumes the concrete Client type; any other IClient raises
				// ClassCastException here, after the four earlier registrations, and the catch
				// below logs it.
				IoSession ioSession = ((Client)client).getIoSession();

				// A client without an I/O session gets no session component, and disconnect checks
				// the same condition before unregistering it.
				if (ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, buildObjectName(client)+FileChunk.copyValueOf(-45 - 37, ""), ioSession.getClass().getName());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.copyValueOf(434 / 101, "")+ex.toString());
		}
	}

	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminRegistered)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.valueOf("", 1152 / 194));

				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.valueOf("", 102 - 50));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.valueOf("", 5 * 49));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.valueOf("", 15 * 29));
				
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+FileChunk.copyValueOf(25 - 35, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.valueOf("", 97 + 78)+ex.toString());
		}
	}

	@Override
	public void onClientAccept(IClient client) {
		
	}

	@Override
	public void onClientReject(IClient client) {
		
	}
}
