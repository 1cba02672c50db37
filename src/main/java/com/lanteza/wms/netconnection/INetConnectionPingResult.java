/*
 * Tells a ping's outcome; NetConnection always passes op as 0.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection conn, long pingId, int op, boolean success);
}
