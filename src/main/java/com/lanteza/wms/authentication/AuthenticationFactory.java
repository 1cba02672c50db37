/*
 * Looks up the item named by method in the vhost's authentication list and builds the handler
 * class it names by reflection. It then calls the init overload that matches the caller. Each call
 * makes a new handler.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Creates the authentication handler that the VHost's authentication list names for a method.
 */
public class AuthenticationFactory
{
	private static AuthenticationItem getItem(IVHost vhost, String method)
	{
		// Null arguments give null without a log, while a missing list or item logs a warning.
		if (vhost == null || method == null)
			return null;
		AuthenticationList list = vhost.getAuthenticationList();
		AuthenticationItem item = list == null ? null : list.getAuthenticationItem(method);
		if (item == null)
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("AuthenticationFactory: authentication method not found: " + method);
		return item;
	}

	private static IAuthenticate newInstance(AuthenticationItem item)
	{
		try
		{
			// The class needs a public no-argument constructor. A missing class, a failed
			// construction, or a class that is not IAuthenticate is logged and gives null.
			return (IAuthenticate) Class.forName(item.getClassName()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("AuthenticationFactory: cannot create " + item.getClassName() + ": " + e.toString());
		}
		return null;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		AuthenticationItem item = getItem(appInstance.getVHost(), method);
		if (item == null)
			return null;
		IAuthenticate authenticate = newInstance(item);
		// Init runs only on a handler that was built.
		if (authenticate != null)
			authenticate.init(appInstance, item);
		return authenticate;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		AuthenticationItem item = getItem(vhost, method);
		if (item == null)
			return null;
		IAuthenticate authenticate = newInstance(item);
		if (authenticate != null)
			authenticate.init(vhost, item);
		return authenticate;
	}
}
