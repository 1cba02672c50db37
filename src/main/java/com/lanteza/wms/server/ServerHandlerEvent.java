/*
 * Holds one session event as a record fixed at construction: a type number together with the
 * message, idle status and cause it carries, any of which may be null; the getters only return
 * what the constructor got.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return this.type;
	}

	public Object getMessage()
	{
		return this.message;
	}

	public IdleStatus getStatus()
	{
		return this.status;
	}

	public Throwable getCause()
	{
		return this.cause;
	}
}
