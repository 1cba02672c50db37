/*
 * Shares one RTPMulticastListener2 thread among all bindings on the same port, registering each
 * interface address with that thread. The port-to-listener map is guarded by its own monitor. bind
 * creates and starts a thread only for the first binding on a port, unbind drops one interface and
 * stops the thread when none remain, and unbindAll stops every thread.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Use one daemon to process all bindings for a single port.
 *
 */
public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport {
	
	/**
	 * Keyed by port alone, so bindings that differ only in interface address share one entry and
	 * one thread.
	 */
	private Map<Integer,MulticastListener> listeners = new HashMap<Integer,MulticastListener>();

	public RTPMulticastTransport2() {
		super();
	}
	

	public InetSocketAddress bind(RTPUDPDatagramConfig configuration,
			IUDPMessageHandler handler, String interfaceAddress, int port, String broadcastAddress,
			int broadcastPort, int broadcastTTL) {
		InetSocketAddress socketAddress = null;
		try {
			Executor exec = getExecutor();
			int usePort = port;
			// A null interface gives the wildcard address, whose host text is then registered like
			// any other interface.
			InetSocketAddress bindAddress = (interfaceAddress==null?new InetSocketAddress(usePort):new InetSocketAddress(interfaceAddress, usePort));
			// Assigned before the listener work, so if a later step throws, this address is still
			// returned.
			socketAddress = bindAddress;
			String ifAddress = bindAddress.getAddress().getHostAddress();
			
			boolean startListener = false;
			
			Integer key = new Integer(port);
			
			MulticastListener ml = null;
			// Lookup, creation and bind share one lock so two concurrent binds on a new port
			// cannot create two threads; starting happens outside it and only in the call that
			// created the entry.
			synchronized(listeners)
			{
				ml = listeners.get(key);
				if (ml==null)
				{
					ml = new MulticastListener(bindAddress, new RTPMulticastListener2(configuration,usePort,exec));
					listeners.put(key, ml);
					startListener = true;
				}
				ml.listener.bind(ifAddress, handler);
			}
			
			if (startListener)
			{
				ml.listener.setDaemon(true);
				ml.listener.start();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.valueOf("", 23 * 43)+ex.toString());
			ex.printStackTrace();
		}
		return socketAddress;
	}

	public void unbindAll()
	{
		try {
			// Entries are copied and cleared under the lock, then unbound and quit outside it, so
			// listener calls never run while the map is locked.
			List<MulticastListener> list = new ArrayList<MulticastListener>();
			synchronized(listeners)
			{
				list.addAll(listeners.values());
				listeners.clear();
			}
			
			for (MulticastListener ml : list)
			{
				ml.listener.unbindAll();
				ml.listener.quit();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.valueOf("", -39 - 23)+ex.toString());
			ex.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress) {
		try {
			// Only the port selects the shared listener; the host text selects which binding
			// inside it to drop.
			int port = socketAddress.getPort();
			
			Integer key = new Integer(port);
	
			synchronized(listeners)
			{
				MulticastListener ml = listeners.get(key);
				if (ml!=null)
				{
					int count = ml.listener.unbind(socketAddress.getAddress().getHostAddress());
					// unbind reports how many bindings remain; at zero the thread is told to quit
					// and its entry removed, so a later bind on that port starts a new thread.
					if (count==0)
					{
						ml.listener.quit();
						listeners.remove(key);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.valueOf("", 52 + 93)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	class MulticastListener {
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
		
	}

}
