/*
 * Hooks a session's events; NetConnection.doIdle calls onIdle only while a session exists.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection conn, IoSession session);

	public void onSessionOpened(INetConnection conn, IoSession session);

	public void onSessionClosed(INetConnection conn, IoSession session);
}
