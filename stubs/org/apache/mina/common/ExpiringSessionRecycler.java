/*
 * Stand-in for the modified MINA 1.x ExpiringSessionRecycler, which no registry serves: how long
 * a datagram session lives without traffic before its service closes it.
 */
package org.apache.mina.common;

public class ExpiringSessionRecycler
{
	private int timeToLive = 0;

	/**
	 * @param timeToLive seconds without reads or writes after which a datagram session is
	 * closed; 0 keeps sessions until they are closed or their address is unbound
	 */
	public ExpiringSessionRecycler(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Whether a session whose last I/O was at lastIoTime has expired at now.
	 */
	public boolean isExpired(long lastIoTime, long now)
	{
		return timeToLive > 0 && now - lastIoTime >= timeToLive * 1000L;
	}
}
