/*
 * Process-wide registry of vhosts by name, with static helpers to create, initialize and shut them
 * down and a listener list told about each lifecycle step. getInstance can create and register a
 * vhost, init starts one that already exists, and shutdown notifies listeners, stops the vhost and
 * drops it from the map. Each notify method copies the listener list under its lock and calls the
 * listeners outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{

	/**
	 * Name-to-vhost map; of the two static collections, only the listener list is guarded by a
	 * lock here.
	 */
	private static Map vhosts = new HashMap();
	@SuppressWarnings("rawtypes")
	private static List vhostListeners = new ArrayList();
	/**
	 * Set by setServer; when present, each newly created vhost is handed to it.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String name)
	{
		return getInstance(name, false);
	}

	/**
	 * Creates only when the name is absent and create is true; otherwise returns the existing
	 * vhost or null. The vhost is in the map before the server and listeners hear of it, so a
	 * listener that calls getInstance(name) gets it back.
	 */
	public static IVHost getInstance(String name, boolean create)
	{
		if (vhosts.get(name) == null && create == true)
		{
			VHost vhost = new VHost(name);
			vhosts.put(name, vhost);

			if (server != null)
			{
				((Server)server).onNewVHost(vhost);
			}

			notifyVHostCreate(vhost);
		}

		return (IVHost)vhosts.get(name);
	}

	/**
	 * Does nothing for an unknown name; the vhost is initialized first, then its context logging
	 * is set up before the start message goes through its logger, and listeners are told last.
	 */
	public static void init(String name, String defaultVHostDir)
	{
		IVHost vhost = (IVHost)vhosts.get(name);
		if (vhost != null)
		{
			vhost.init(defaultVHostDir);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.copyValueOf(5 * 41, ""), "vhost-start", 200, name);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer s)
	{
		server = s;
	}

	/**
	 * Logs through the vhost's logger when it exists, else the class logger. Listeners get the
	 * start and complete notices even for an unknown name, with a null vhost, in the order start
	 * notice, vhost shutdown, map removal, complete notice.
	 */
	public static void shutdown(String name)
	{
		IVHost vhost = (IVHost)vhosts.get(name);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.copyValueOf(41 - 28, ""), "vhost-stop", 200, name);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.valueOf("", 63 - 30), "vhost-stop", 200, name);
		
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		vhosts.remove(name);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}

	/**
	 * Drops the map entry only, without a shutdown call or listener notices.
	 */
	public static void remove(String name)
	{
		vhosts.remove(name);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	/**
	 * Removes a listener added by addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// Copying under the lock lets a listener add or remove listeners during its callback
		// without disturbing this loop and keeps the lock free while listeners run; the other
		// notify methods follow the same pattern.
		ArrayList<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		Iterator<IVHostNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().onVHostClientConnect(vhost, client, function, params);
		}
	}	
	
	@SuppressWarnings("unchecked")
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		Iterator<IVHostNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().onVHostCreate(vhost);
		}
	}	

	@SuppressWarnings("unchecked")
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		Iterator<IVHostNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().onVHostInit(vhost);
		}
	}	
	
	@SuppressWarnings("unchecked")
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		Iterator<IVHostNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().onVHostShutdownStart(vhost);
		}
	}	

	@SuppressWarnings("unchecked")
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		Iterator<IVHostNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().onVHostShutdownComplete(vhost);
		}
	}	
	
}
