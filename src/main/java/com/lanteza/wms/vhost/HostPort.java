/*
 * Holds one listening endpoint's settings: the bind address, the port, the processor count, the
 * SSL factory class and SSL settings, the socket options, the HTTP streamer adapter ids, the HTTP
 * providers and a suspended flag. Every value keeps its starting value until a setter or add
 * method changes it. The two lists and the HostPortConfig are created with the object and handed
 * out live, so callers add to them in place rather than replace them. getAddressStr and the two
 * toString forms build the endpoint's printable name from the ip address, else the domain name.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.http.IHTTPProvider;

import java.util.ArrayList;
import java.util.List;

public class HostPort
{
	private String domainName = null;
	private String ipAddress = null;
	private int port = 0;
	/**
	 * Defaults to 1 when setProcessorCount is never called.
	 */
	private int processorCount = 1;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	/**
	 * Never null: it is created with the object and has no setter, so socket options are always
	 * set on this same instance through getConfiguation.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private boolean suspended = false;

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getIpAddress()
	{
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/*
	 * The address to bind: the ip address, else the domain name; "*" (or none) stands for every address of this machine
	 */
	public String getAddressStr()
	{
		return this.ipAddress != null ? this.ipAddress : this.domainName;
	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getProcessorCount()
	{
		return this.processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return this.sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}

	public void addHTTPStreamerAdapterID(String adapterId)
	{
		this.httpStreamerAdapterIDs.add(adapterId);
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return this.httpStreamerAdapterIDs;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}

	public boolean isSuspended()
	{
		return this.suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/*
	 * address:port; for a JMX object name (forObjectName) without the characters a name cannot hold
	 */
	public String toString(boolean forObjectName)
	{
		String addressStr = getAddressStr();
		// With neither an ip address nor a domain name the endpoint prints as "*". For example,
		// port 80 gives "*:80", or "__80" in the object name form, because the star becomes an
		// underscore and the underscore separator follows it.
		if (addressStr == null)
			addressStr = "*";
		if (forObjectName)
			return addressStr.replace('*', '_').replace(':', '_') + "_" + this.port;
		return addressStr + ":" + this.port;
	}

	public String toString()
	{
		return toString(false);
	}
}
