/*
 * Decides whether a request may go ahead by matching its referrer's host name, or its client
 * address, against a list of allowed domain patterns.
 */
package com.lanteza.wms.util;

import java.net.URI;

public class SecurityUtils
{
	private static String referrerHost(String referrer)
	{
		if (referrer == null)
			return null;
		referrer = referrer.trim();
		if (referrer.length() == 0)
			return null;
		try
		{
			// The host is lower-cased to match the lower-cased patterns. A blank, unparseable or
			// host-less referrer gives null, which no domain matches.
			String host = new URI(referrer).getHost();
			if (host != null)
				return host.toLowerCase();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private static boolean matchesDomain(String host, String domain)
	{
		if (host == null)
			return false;
		if (domain.startsWith("*."))
		{
			// For *.example.com the suffix .example.com matches a.example.com, and the bare
			// example.com matches too; badexample.com matches neither.
			String suffix = domain.substring(1);
			return host.endsWith(suffix) || host.equals(domain.substring(2));
		}
		return host.equals(domain) || host.endsWith("." + domain);
	}

	private static boolean matchesAddress(String ip, String domain)
	{
		if (ip == null || ip.length() == 0)
			return false;
		// A pattern ending in * matches any address that starts with the text before the star;
		// otherwise the address must equal the pattern.
		if (domain.endsWith("*"))
			return ip.startsWith(domain.substring(0, domain.length() - 1));
		return ip.equals(domain);
	}

	/**
	 * True when the client's referrer host or its address fits one of the allowed domains: "*" allows
	 * all, "*.name" a domain and its sub-domains, "name" the host or its sub-domains, and an address
	 * (a trailing * matches a prefix) the client's address.
	 */
	public static boolean checkReferrer(String referrer, String ip, String[] allowDomains)
	{
		if (allowDomains == null || allowDomains.length == 0)
			return true;
		String host = referrerHost(referrer);
		for (int i = 0; i < allowDomains.length; i++)
		{
			String domain = allowDomains[i] == null ? "" : allowDomains[i].trim().toLowerCase();
			if (domain.length() == 0)
				continue;
			if (domain.equals("*"))
				return true;
			if (matchesDomain(host, domain) || matchesAddress(ip, domain))
				return true;
		}
		return false;
	}
}
