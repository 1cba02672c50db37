/*
 * Stand-in for the modified MINA 1.x WriteFuture, which no registry serves: the outcome of a
 * session write.
 */
package org.apache.mina.common;

/**
 * MINA's WriteFuture is an interface.
 */
public class WriteFuture extends IoFuture
{
	public WriteFuture(IoSession session)
	{
		super(session);
	}

	public void setWritten(boolean written)
	{
		setValue(Boolean.valueOf(written));
	}
}
