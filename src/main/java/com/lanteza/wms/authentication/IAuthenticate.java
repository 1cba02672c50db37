/*
 * Implemented by the handlers that AuthenticationFactory builds; it calls one init overload with
 * the item that named the handler.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem item);

	public void init(IVHost vhost, AuthenticationItem item);
}
