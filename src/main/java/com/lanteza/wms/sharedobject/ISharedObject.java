/*
 * Declares a named shared object that may be persistent, keeps a list of its connected clients,
 * and reads and writes AMF values by slot name.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

public interface ISharedObject
{
	public String getName();

	public boolean isPersistent();

	public List<SharedObjectClient> getClients();

	public void addClient(IClient client);

	public void removeClient(IClient client);

	public boolean isClient(IClient client);

	public AMFData getProperty(String slotName);

	public void setProperty(String slotName, AMFData value);
}
