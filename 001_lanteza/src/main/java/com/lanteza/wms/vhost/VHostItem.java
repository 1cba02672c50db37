package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/*
 * One vhost of the server's vhost list: its name, its home folder (that holds its conf/), its connection limit
 * and the host ports the server binds for it
 */
public class VHostItem
{
	private String name = null;
	private String homePath = null;
	private int connectionLimit = 0;
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public VHostItem(String name, String homePath, int connectionLimit)
	{
		this.name = name;
		this.homePath = homePath;
		this.connectionLimit = connectionLimit;
	}

	public String getName()
	{
		return this.name;
	}

	public String getHomePath()
	{
		return this.homePath;
	}

	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}

	public List<HostPort> getHostPorts()
	{
		return this.hostPorts;
	}
}
