/*
 * An immutable record of one vhost: the name, home path and connection limit are set in the
 * constructor and only read afterwards. VHostList builds these with the home path already resolved
 * against the server home and the limit defaulting to 0.
 */
package com.lanteza.wms.vhost;

/*
 * One vhost of the server's vhost list: its name, its home folder (that holds its conf/) and its connection limit
 */
public class VHostItem
{
	private String name = null;
	private String homePath = null;
	private int connectionLimit = 0;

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
}
