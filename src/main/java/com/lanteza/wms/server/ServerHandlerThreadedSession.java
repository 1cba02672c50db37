/*
 * Queues the events of one session and runs them in order, one at a time, on a shared Executor.
 * addEvent appends under a lock and submits this Runnable only when it is not already scheduled.
 * run then drains the queue until it is empty and clears the flag under the same lock. This way at
 * most one drain runs per session, and a handler never sees two events of one session at once. The
 * protocol value decides whether ServerHandlerThreaded queues events here at all.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor=null;
	/**
	 * True from the moment a drain is submitted until run finds the queue empty; guarded by lock.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public boolean isThreaded()
	{
		// Only protocol codes 1, 16 and 17 are queued; any other value, including the initial 0,
		// means direct handling.
		return (protocol==1 || protocol==16 || protocol==17);
	}
	
	public boolean isProtocolUnknown()
	{
		return (protocol==0);
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session=session;
		this.handler=handler;
		this.executor=executor;
	}
	public void addEvent(int eventType, Object data, IdleStatus status, Throwable cause)
	{
		synchronized(lock)
		{
			boolean isDrop=false;
			// Example: idle, idle queues one idle event, but idle, message, idle keeps both,
			// because only the last queued event is checked.
			if(eventType==5)
			{ // an idle event directly after another queued idle event is dropped
				if(events.size() > 0)
				{
					ServerHandlerEvent eventLast= events.getLast();
					if(eventLast.getType() == 5)
						isDrop=true;
				}
			}
			
			if(!isDrop)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventType,data,status,cause);
				events.add(event);
				// Submitting only when not scheduled stops a second run from draining the same
				// queue in parallel.
				if(!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	public void run()
	{
		while(true)
		{
			ServerHandlerEvent event = null;
			
			synchronized(lock)
			{
				// Polling and clearing the flag happen in one locked step, so an event added right
				// after the queue empties will schedule a new run.
				event=events.poll();
				if(event==null)
				{
					scheduled=false;
					break;
				}
			}

			// The handler is called outside the lock, so addEvent is not blocked while an event is
			// handled.
			try
			{
				switch(event.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
				}
			}
			catch(Exception e)
			{
				// An exception from one event is only logged at debug level, so the loop goes on
				// with the next event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.copyValueOf(16 - 30, "")+e.toString());
			}
		}
	}
}
