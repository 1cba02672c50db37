/*
 * Base for one named encode output; its lock stays null until setLock supplies one, and getLock
 * returns whatever was last set.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	protected String name = null;
	protected Object lock = null;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
