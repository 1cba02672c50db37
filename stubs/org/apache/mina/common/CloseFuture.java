/*
 * Stand-in for the modified MINA 1.x CloseFuture, which no registry serves: the outcome of a
 * session close.
 */
package org.apache.mina.common;

public class CloseFuture extends IoFuture
{
	public CloseFuture(IoSession session)
	{
		super(session);
	}

	public boolean isClosed()
	{
		return isReady();
	}

	public void setClosed()
	{
		setValue(Boolean.TRUE);
	}
}
