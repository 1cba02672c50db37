/*
 * Stand-in for the modified MINA 1.x ConnectFuture, which no registry serves: the outcome of a
 * connector's connect.
 */
package org.apache.mina.common;

public class ConnectFuture extends IoFuture
{
	public ConnectFuture()
	{
		super(null);
	}

	/**
	 * The connected session; null while connecting.
	 *
	 * @throws RuntimeIOException when the connect failed
	 */
	@Override
	public IoSession getSession()
	{
		Object value = getValue();
		if (value instanceof Throwable)
			throw new RuntimeIOException("connect failed: " + value, (Throwable)value);
		return super.getSession();
	}

	public boolean isConnected()
	{
		return getValue() instanceof IoSession;
	}

	public void setSession(IoSession session)
	{
		super.setSession(session);
		setValue(session);
	}

	public void setException(Throwable exception)
	{
		setValue(exception);
	}
}
