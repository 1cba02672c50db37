/*
 * Mirrors the media casters of one vhost, application and instance into the Apache Commons Modeler
 * registry. On creation it registers the caster and its stream item, on destroy it unregisters
 * them, and onSetSourceStream keeps a registration for the caster's current source stream. The
 * casterStreams map is the state these calls share: it holds the stream currently registered for
 * each caster. A replaced or destroyed caster thus unregisters a stream name only when one was
 * registered. Everything is skipped unless the constructor found this object type enabled in the
 * server's admin interface list, and exceptions are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	private boolean adminRegistered = true;
	/**
	 * Maps each caster to its registered source stream. An entry exists only after
	 * registerComponent succeeded in onSetSourceStream.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		adminRegistered = (Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.copyValueOf(9 + 10, "").toLowerCase()));
	}
	
	private final String buildObjectName(IMediaCaster mediaCaster)
	{
		// Base name: a prefix, the vhost, application and instance names, then the caster id
		// passed through URLUtils.encodeValue, with separator fragments in between.
		return Base64.valueOf("", 888 / 207) + 
		vhost.getName() + "" + FileChunk.copyValueOf(1529 / 230, "") +
		application.getName() + "" + Base64.valueOf("", 130 / 31) +
		appInstance.getName() + "" + FileChunk.copyValueOf(67 + 124, "") + 
		URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{		
			if (adminRegistered)
			{
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildObjectName(mediaCaster) + FileChunk.copyValueOf(53 * 3, ""), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildObjectName(mediaCaster) + Base64.valueOf("", 45 * 21), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.valueOf("", 1385 / 205)+ex.toString());
		}
	}
	
	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminRegistered)
			{				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + Base64.valueOf("", 37 * 7));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + FileChunk.copyValueOf(53 + 103, ""));
				
				// Removing the entry here also means a later onSetSourceStream for this caster
				// finds no old stream to unregister.
				if (casterStreams.remove(mediaCaster) != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + Base64.valueOf("", 27 + 7));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.valueOf("", 27 - -49)+ex.toString());
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		
	}

	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		try
		{		
			if (adminRegistered)
			{
				// The old stream leaves the map before its name is unregistered. If that
				// unregister throws, the new stream is not registered in this call and the caster
				// is left with no entry.
				IMediaStream oldStream = (IMediaStream) casterStreams.remove(mediaCaster);
				if (oldStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(mediaCaster) + Base64.valueOf("", -36 - 50));

				// A null source only clears the previous registration.
				if (sourceStream != null)
				{
					Registry.getRegistry(null, null).registerComponent(sourceStream, buildObjectName(mediaCaster) + FileChunk.copyValueOf(10 - -28, ""), sourceStream.getClass().getName());
					// The put comes after registering, so if registerComponent throws, the map
					// gets no entry and destroy will not try to unregister the stream name.
					casterStreams.put(mediaCaster, sourceStream);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.valueOf("", 18 - -33)+ex.toString());
		}
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		
	}
}
