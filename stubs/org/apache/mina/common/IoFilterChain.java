/*
 * Stand-in for the modified MINA 1.x IoFilterChain, which no registry serves: the filters of one
 * session, between the transport and the session's handler.
 */
package org.apache.mina.common;

public interface IoFilterChain
{
	public void addLast(String name, IoFilter filter);

	public void fireSessionCreated(IoSession session);

	public void fireSessionOpened(IoSession session);

	public void fireSessionClosed(IoSession session);

	public void fireSessionIdle(IoSession session, IdleStatus status);

	public void fireExceptionCaught(IoSession session, Throwable cause);

	public void fireMessageReceived(IoSession session, Object message);

	public void fireMessageSent(IoSession session, Object message);

	public void fireFilterWrite(IoSession session, IoFilter.WriteRequest writeRequest);

	public void fireFilterClose(IoSession session);
}
