/*
 * Tells whether a host string names a multicast address, and answers false with a logged warning
 * where it cannot be resolved.
 */
package com.lanteza.util;

import java.net.InetAddress;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String host)
	{
		try
		{
			// A host name may need a DNS lookup here and so can block; a literal IP address is
			// only parsed.
			return InetAddress.getByName(host).isMulticastAddress();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetworkUtils.class).warn("NetworkUtils.isAddressMulticast[" + host + "]: " + e.toString());
		}
		return false;
	}
}
