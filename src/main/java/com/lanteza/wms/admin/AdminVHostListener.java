/*
 * Follows each virtual host through its life for the admin interface. On creation it attaches an
 * idle-worker listener. On init it registers the host and its parts in the default commons-modeler
 * registry and attaches application and acceptor listeners; those parts are the watchdog thread,
 * IO scheduler, thread pools, IO and connection counters, properties and stream types. On shutdown
 * completion it unregisters those names and detaches all three listeners. Child listeners are kept
 * in three maps keyed by host and guarded by this object's lock, and registry work happens only
 * when the flag read at construction is set.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	/**
	 * Raw maps from host to its child listener. Entries are added in onVHostCreate and onVHostInit
	 * and removed together in onVHostShutdownComplete, so the host must compare equal across these
	 * calls for lookups to find it.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Gates only the registry calls in this class. Child listeners are still created and attached
	 * when it is false, and each checks its own flag.
	 */
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		List<String> activeObjectFilter = Server.getInstance().getAdminInterfaceObjectList();
		enabled = activeObjectFilter.contains(FileChunk.copyValueOf(51 + 83, "").toLowerCase());			
	}
	
	/**
	 * Every name registered for a host begins with this string, followed by a suffix for each
	 * component.
	 */
	private final String buildObjectName(IVHost vhost)
	{
		return Base64.valueOf("", 1176 / 175)+vhost.getName();
	}

	public void onVHostInit(IVHost vhost)
	{
		try
		{
			// All registrations share one try block, so the first failing call stops the rest. It
			// also skips attaching the application and acceptor listeners below, while components
			// already registered stay registered.
			if (enabled)
			{
				String name = buildObjectName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, name+FileChunk.copyValueOf(97 - 94, ""), vhost.getClass().getName());
				// Assumes the host is a VHost; any other IVHost implementation throws
				// ClassCastException here, which the catch logs.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), name+Base64.valueOf("", 236 / 71), ((VHost)vhost).getWatchDogThread().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), name+Base64.valueOf("", -42 - -27), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), name+Base64.valueOf("", 11 * 9), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), name+FileChunk.copyValueOf(27 * 57, ""), vhost.getTransportThreadPool().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), name+Base64.valueOf("", 81 - 63), vhost.getIoPerformanceCounter().getClass().getName());

				// Each counter index from 0 to 4 gets its own registry entry, next to the
				// aggregate counter registered above.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), name+FileChunk.copyValueOf(30 + 9, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), name+FileChunk.copyValueOf(898 / 163, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), name+FileChunk.copyValueOf(1069 / 240, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), name+FileChunk.copyValueOf(-49 - 46, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), name+Base64.valueOf("", 615 / 205), vhost.getIoPerformanceCounter(3).getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), name+Base64.valueOf("", 61 - 54), vhost.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), name+Base64.valueOf("", 51 * 23), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), name+FileChunk.copyValueOf(53 * 59, ""), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), name+Base64.valueOf("", 47 - 57), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), name+Base64.valueOf("", 55 * 11), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), name+FileChunk.copyValueOf(43 * 55, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), name+Base64.valueOf("", 41 - 17), vhost.getConnectionCounter(3).getClass().getName());

				StreamList streamList = vhost.getStreamTypes();
				// A host without stream types skips this loop. Otherwise each type registers its
				// definition and that definition's properties under names containing the type
				// name.
				if (streamList != null)
				{
					List<String> typeNames = streamList.getStreamTypeNames();
					for(String typeName : typeNames)
					{
						// The definition is used without a null check, so a listed type with no
						// definition throws on getClass and ends the loop through the catch.
						StreamItem streamItem = streamList.getStreamDef(typeName);
						Registry.getRegistry(null, null).registerComponent(streamItem, name+FileChunk.copyValueOf(1612 / 241, "")+typeName+FileChunk.copyValueOf(113 + 60, ""), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), name+FileChunk.copyValueOf(-15 - 27, "")+typeName+FileChunk.copyValueOf(91 + 55, ""), streamItem.getProperties().getClass().getName());
					}
				}
			}
			
			// Holding the lock across both the put and the attach keeps the synchronized removal
			// in onVHostShutdownComplete from running between them.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(adminAgent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
					
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(adminAgent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the exception text only and not rethrown to the caller.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.copyValueOf(1099 / 171, "")+e.toString());
		}
	}

	/**
	 * Nothing is released when shutdown starts; all cleanup waits for shutdown completion.
	 */
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// Names are rebuilt from the host's current name and stream types, so entries are
			// found only if both are as they were at init.
			if (enabled)
			{
				String name = buildObjectName(vhost);
				// An unregister call that throws ends the remaining ones and skips the detaching
				// below, leaving the listeners attached and their map entries in place.
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 33 * 17));
				
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 92 - 82));
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.copyValueOf(25 * 3, ""));
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 33 - -62));
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.copyValueOf(-53 - -64, ""));

				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 74 - 2));
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 31 * 11));
				
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 49 * 7));

				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 26 - 27));
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", -47 - -27));
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 25 * 37));
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 33 - -12));
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.copyValueOf(988 / 209, ""));

				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 32 - -3));
				
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 41 * 33));
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.copyValueOf(107 - 18, ""));
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 123 + 30));
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 22 + 8));
				
				
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					List<String> typeNames = streamList.getStreamTypeNames();
					for(String typeName : typeNames)
					{
						Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.copyValueOf(39 - 24, "")+typeName+Base64.valueOf("", 619 / 203));
						Registry.getRegistry(null, null).unregisterComponent(name+Base64.valueOf("", 422 / 67)+typeName+Base64.valueOf("", 532 / 175));
					}
				}
			}
			
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			
			// Entries are taken out under the lock, while the detach calls on the host run after
			// the lock is released.
			synchronized (this)
			{
				applicationListener = (AdminApplicationListener) applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener) acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener) idleWorkerListeners.remove(vhost);
			}
			// remove returns null when no entry was added, for example after an init failure, so
			// each detach is guarded.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);

			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);

			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.copyValueOf(31 - 37, "")+e.toString());
		}
	}

	/**
	 * Client connections cause no registry change.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
	
	/**
	 * The idle-worker listener is attached here rather than in onVHostInit, regardless of the
	 * enabled flag, and is detached in onVHostShutdownComplete.
	 */
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized (this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.copyValueOf(-1 - -53, "")+e.toString());
		}
	}
}
