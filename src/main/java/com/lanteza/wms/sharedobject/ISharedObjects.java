/*
 * Contract for a set of shared objects: lookup by name, loading from a storage directory, client
 * removal and listener registration.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String name);

	public void load();

	public void removeClient(IClient client);

	public void setStorageDir(String storageDir);

	public void addSharedObjectListener(ISharedObjectNotify listener);

	public void removeSharedObjectListener(ISharedObjectNotify listener);
}
