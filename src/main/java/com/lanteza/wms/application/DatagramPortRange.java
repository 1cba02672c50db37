/*
 * Tests whether a port lies within a fixed range.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int portStart = 0;
	private int portEnd = 65535;

	public DatagramPortRange(int portStart, int portEnd)
	{
		this.portStart = portStart;
		this.portEnd = portEnd;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	/**
	 * Both ends count, and a start above the end accepts no port.
	 */
	public boolean isValid(int port)
	{
		return port >= this.portStart && port <= this.portEnd;
	}
}
