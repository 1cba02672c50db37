/*
 * Keeps a name-keyed map of SharedObject instances for one mode, persistent or temporary, and
 * creates them on demand. The map is guarded by synchronizing on itself, and so is the listener
 * list. Listener callbacks always run outside those monitors, over a copied list, so a listener
 * may register or unregister listeners during a callback. load walks the storage directory and
 * calls getOrCreate for each file, so setStorageDir must be called before load. removeClient works
 * on a snapshot of the map and detaches the client from each shared object that has it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared objects of an application instance, either the persistent ones (stored under the storage
 * directory) or the temporary ones. Every shared object of the set shares its lock.
 */
public class SharedObjects implements ISharedObjects
{
	private boolean persistent = false;
	private String storageDir = null;
	private Map<String, SharedObject> sharedObjects = new HashMap<String, SharedObject>();
	/**
	 * Handed out by getLock; no method of this class takes it itself.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	private List<ISharedObjectNotify> listeners = new ArrayList<ISharedObjectNotify>();

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public ISharedObject get(String name)
	{
		synchronized (sharedObjects)
		{
			return sharedObjects.get(name);
		}
	}

	/**
	 * The shared object of the name, created (and, when persistent, read from storage) if missing.
	 */
	public SharedObject getOrCreate(String name)
	{
		SharedObject sharedObject = null;
		boolean created = false;
		// Lookup and insert happen under one monitor, so two callers asking for the same new name
		// get the same instance.
		synchronized (sharedObjects)
		{
			sharedObject = sharedObjects.get(name);
			if (sharedObject == null)
			{
				// Each object is built with this set's persistence flag and the storage directory
				// current at that moment.
				sharedObject = new SharedObject(name, persistent, storageDir);
				sharedObject.setParent(this);
				sharedObjects.put(name, sharedObject);
				created = true;
			}
		}
		// Listeners are told after the monitor is released, and only by the caller that inserted
		// the object.
		if (created)
			notifySharedObjectCreate(sharedObject);
		return sharedObject;
	}

	/**
	 * Drops the name from the map only; no destroy notification is sent here.
	 */
	public void removeInternal(String name)
	{
		synchronized (sharedObjects)
		{
			sharedObjects.remove(name);
		}
	}

	/**
	 * Turns each stored file into a shared object name: its path below the storage directory with
	 * '/' separators and the last extension cut off. For example, a/b/room.data becomes a/b/room.
	 * A name whose only dot is the first character, such as .x, keeps it, because dot must be
	 * above 0.
	 */
	private void loadDir(File dir, String prefix)
	{
		File[] files = dir.listFiles();
		// listFiles returns null for an unreadable path or a non-directory, which is treated as
		// having no files.
		if (files == null)
			return;
		for (File file : files)
		{
			if (file.isDirectory())
			{
				loadDir(file, prefix + file.getName() + "/");
				continue;
			}
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if (dot > 0)
				name = name.substring(0, dot);
			getOrCreate(prefix + name);
		}
	}

	/**
	 * Reads the persistent shared objects stored under the storage directory.
	 */
	public void load()
	{
		// Temporary sets, and sets without a storage directory, have nothing to read.
		if (!persistent || storageDir == null)
			return;
		try
		{
			File dir = new File(storageDir);
			// A directory that does not exist yet is created, and the walk then finds no files.
			if (!dir.exists())
				dir.mkdirs();
			loadDir(dir, "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error("SharedObjects.load[" + storageDir + "]: " + e.toString());
		}
	}

	public void removeClient(IClient client)
	{
		List<SharedObject> list;
		synchronized (sharedObjects)
		{
			// The snapshot lets each shared object's removeClient run without holding the map
			// monitor.
			list = new ArrayList<SharedObject>(sharedObjects.values());
		}
		for (SharedObject sharedObject : list)
		{
			if (sharedObject.isClient(client))
				sharedObject.removeClient(client);
		}
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Copying under the monitor lets notifications iterate without holding it.
	 */
	private List<ISharedObjectNotify> getListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<ISharedObjectNotify>(listeners);
		}
	}

	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		for (ISharedObjectNotify listener : getListeners())
			listener.onSharedObjectCreate(sharedObject);
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		for (ISharedObjectNotify listener : getListeners())
			listener.onSharedObjectDestroy(sharedObject);
	}

	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		for (ISharedObjectNotify listener : getListeners())
			listener.onSharedObjectConnect(sharedObject, client);
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		for (ISharedObjectNotify listener : getListeners())
			listener.onSharedObjectDisconnect(sharedObject, client);
	}
}
