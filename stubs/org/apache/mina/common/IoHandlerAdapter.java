/*
 * Stand-in for the modified MINA 1.x IoHandlerAdapter, which no registry serves: an IoHandler
 * that ignores every event, for handlers to override what they need.
 */
package org.apache.mina.common;

import org.apache.log4j.Logger;

public class IoHandlerAdapter implements IoHandler
{
	private static final Logger log = Logger.getLogger(IoHandlerAdapter.class);

	public void sessionCreated(IoSession session) throws Exception
	{
	}

	public void sessionOpened(IoSession session) throws Exception
	{
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	/**
	 * Logs the cause: an exception nobody handles should not pass unseen.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		log.warn("unhandled exception on " + session.getRemoteAddress() + ": " + cause, cause);
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
	}

	public void messageSent(IoSession session, Object message) throws Exception
	{
	}
}
