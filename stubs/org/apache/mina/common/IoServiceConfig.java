/*
 * Stand-in for the modified MINA 1.x service config, which no registry serves: the filters and
 * session settings an acceptor or connector gives the sessions of one bind or connect.
 */
package org.apache.mina.common;

public abstract class IoServiceConfig
{
	private DefaultIoFilterChainBuilder filterChain = new DefaultIoFilterChainBuilder();
	private ThreadModel threadModel = ThreadModel.MANUAL;

	public DefaultIoFilterChainBuilder getFilterChain()
	{
		return filterChain;
	}

	public ThreadModel getThreadModel()
	{
		return threadModel;
	}

	public void setThreadModel(ThreadModel threadModel)
	{
		this.threadModel = threadModel;
	}

	public abstract IoSessionConfig getSessionConfig();
}
