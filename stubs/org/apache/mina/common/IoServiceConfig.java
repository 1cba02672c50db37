/*
 * Stand-in for the modified MINA 1.x service config, which no registry serves: the filters and
 * session settings an acceptor or connector gives the sessions of one bind or connect.
 */
package org.apache.mina.common;

public abstract class IoServiceConfig
{
	private DefaultIoFilterChainBuilder filterChain = new DefaultIoFilterChainBuilder();

	public DefaultIoFilterChainBuilder getFilterChain()
	{
		return filterChain;
	}

	/**
	 * MANUAL, the only model there is, asks for nothing (see ThreadModel).
	 */
	public void setThreadModel(ThreadModel threadModel)
	{
	}

	public abstract IoSessionConfig getSessionConfig();
}
