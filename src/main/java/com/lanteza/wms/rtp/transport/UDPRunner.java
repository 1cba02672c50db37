/*
 * Delivers messages from many listeners one at a time. handleMessage queues a message and submits
 * this runner to the executor unless it is already scheduled; run drains the queue in arrival
 * order, one handler call at a time. setExecutor must be called before the first message.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable {
	private long packetCount = 0;
	
	private boolean scheduled = false;
	private List<UDPMessage> queue = new ArrayList<UDPMessage>();
	
	private Executor executor = null;
	
	public long incPacketCount() {
		return ++packetCount;
	}
	
	public synchronized void handleMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
	{
		queue.add(new UDPMessage(socketAddr, handler, message));
	    // The scheduled flag allows at most one run loop queued or active, so handlers for this
	    // runner never run at the same time.
	    if (!scheduled)
	    {
	    	scheduled = true; 	
	    	executor.execute((Runnable) this);
	    }    
	}
	
	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public void run()
	{
		while (true)
		{
			UDPMessage msg = null;
			synchronized (this) {
				int cnt = 0;
				if ((cnt = queue.size()) > 0)
				{
					msg = queue.remove(0);
				}
				else
				{
					// scheduled is cleared under the same lock that found the queue empty, so a
					// message added right afterwards makes handleMessage see false and schedule a
					// new run.
					scheduled = false;
					break;
				}
			}
			if (msg != null)
			{
				// The handler is called outside the lock, so listeners can queue new messages
				// while it runs.
				msg.handler.handleMessage(msg.socketAddr, msg.message);
			}
		}
	}
	
	class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;
		public UDPMessage(SocketAddress inSocketAddr, IUDPMessageHandler inHandler, Object inMessage)
		{
			socketAddr = inSocketAddr;
			handler = inHandler;
			message = inMessage;
		}
	}
}
