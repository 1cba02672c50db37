/*
 * Callbacks a listener implements to hear of a client connecting, disconnecting, being accepted or
 * being rejected.
 */
package com.lanteza.wms.client;

public interface IClientNotify
{
	public void onClientConnect(IClient client);
	public void onClientDisconnect(IClient client);
	public void onClientAccept(IClient client);
	public void onClientReject(IClient client);
}
