/*
 * Listener callbacks from ConnectionCounter. It passes System.currentTimeMillis() as the last
 * argument of each call, and to onDisconnect it passes whether the holder was accepted as the
 * boolean, whatever the parameter names say.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date timeStamp, long connectCount);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date timeStamp, long connectCount);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejectedClient, Date timeStamp, long connectCount);
}
