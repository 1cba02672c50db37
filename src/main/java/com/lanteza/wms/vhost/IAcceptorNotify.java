/*
 * A callback pair fired when a host port's acceptor is created and destroyed; each call also
 * receives an untyped object map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map objectMap);
	public void onAcceptorDestroy(HostPort hostPort, Map objectMap);
}
