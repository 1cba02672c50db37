/*
 * Lets several UDP transports receive on the same socket address by keeping one real transport per
 * address and passing each incoming datagram to every handler registered there. getTransport hands
 * out a UDPTransportShared initialized against this manager. Its bind creates the multicast or
 * unicast transport the first time an address is seen and then adds the caller's handler; unbind
 * removes that handler and unbinds the transport once no handler remains. The address map is
 * guarded by the manager's lock, and each SharedPort has its own lock plus a handler array that
 * delivery reads without locking. init must run before isPortAutoAssigned, which forwards to the
 * server's port manager.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * An entry is added on the first bind of an address and removed by unbind once its last
	 * handler is gone.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public UDPPortSharingManager()
	{
		super();
	}

	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{
	}
	
	public boolean isPortAutoAssigned(int modulePort)
	{
		return portManager.isPortAutoAssigned(modulePort);
	}
	
	/**
	 * Each call builds a new UDPTransportShared, and that object is later the key its handler is
	 * stored under in a SharedPort.
	 */
	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared shared = new UDPTransportShared();
		shared.init(this,multicast);
		return shared;
	}
	
	/**
	 * Gives every handler its own UDPRunner, set up with the executor passed to bind, so each
	 * handler's messages go through its own runner.
	 */
	class SharedHandler
	{
		UDPTransportShared shared =null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			super();
			this.shared = shared;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
	
	class SharedPort implements IUDPMessageHandler,IUDPTransportSession
	{
		private IUDPTransport transport = null;
		
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * A snapshot rebuilt under lock on every add and remove; handleMessage reads it without
		 * locking, so a change made during delivery does not alter an iteration already in
		 * progress.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();	
		
		public void handleMessage(SocketAddress address,Object message)
		{
			SharedHandler[] shandlers = handlerArray.get();
			if(shandlers!=null)
			{
				for(int i=0;i<shandlers.length;i++)
				{
					// Every handler receives the same message object, in the array's order.
					shandlers[i].runner.handleMessage(address, shandlers[i].handler, message);
				}
			}
		}

		public void write(byte[] buffer, int offset, int length, SocketAddress address)
		{
			// Does nothing: the shared port only receives
		}
		
		private final void updateHandlerArray()
		{
			SharedHandler[] shandlers = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(shandlers);
		}

		public void addHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				// put replaces any entry for the same shared transport, so binding one transport
				// twice to an address leaves a single handler with a new runner.
				handlers.put(shared, new SharedHandler(shared, handler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			boolean empty = false;
			synchronized(lock)
			{
				empty = handlers.isEmpty();
			}
			return empty;
		}
		
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler removed = null;
			synchronized(lock)
			{
				// Returns null if this transport was not registered; the array is rebuilt either
				// way.
				removed =  handlers.remove(shared);
				updateHandlerArray();
			}
			return removed;
		}
		
		public void sessionOpened(IUDPTransportSession session)
		{
			// Not passed on; each handler gets its own session event from the manager
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			// Not passed on; each handler gets its own session event from the manager
		}

	}


	/**
	 * The first caller for an address decides whether the port is multicast and supplies the
	 * context and config; later callers with other settings join the existing transport unchanged.
	 */
	public void bind(UDPTransportShared shared, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(address);
			if(sharedPort==null)
			{
				sharedPort = new SharedPort();
				try
				{
					if(shared.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					sharedPort.transport.copyContext(shared);
					// The SharedPort itself is passed as the message handler, so datagrams on this
					// address arrive in its handleMessage.
					sharedPort.transport.bind(config, sharedPort, address.getHostName(), address.getPort(),null,-1, 1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.valueOf("", 230 / 65)+shared.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.copyValueOf(53 * 37, "")+address.toString()+Base64.valueOf("", 5 - -60)+e.toString());
				}
				sharedPorts.put(address, sharedPort);
			}
			// addHandler takes the port lock while the manager lock is held, the same order unbind
			// uses through removeHandler and isEmpty.
			sharedPort.addHandler(shared, handler, executor);
		}
		
		// Called outside the manager lock, with the SharedPort as the session handed to the
		// handler.
		handler.sessionOpened(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.valueOf("", 1171 / 251)+shared.getLoggingContextStr()+""+(sharedPort!=null)+Base64.valueOf("", 32 + 106)+address.toString());
	}
	
	public void unbind(UDPTransportShared shared, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(address);
			if(sharedPort!=null)
			{
				sharedHandler = sharedPort.removeHandler(shared);
				// Only the last handler's removal unbinds the real transport; other handlers keep
				// receiving on it.
				if(sharedPort.isEmpty())
				{
					sharedPorts.remove(address);
					try
					{
						sharedPort.transport.unbind(address);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.valueOf("", -49 - 56)+shared.getLoggingContextStr()+""+(sharedPort!=null)+Base64.valueOf("", 59 + 86)+address.toString()+FileChunk.copyValueOf(-17 - 19, "")+e.toString());
					}
				}
			}
		}
		
		// sessionClosed fires only when a handler was actually removed, so unbinding an unknown
		// transport or address sends no event.
		if(sharedHandler!=null)
		{
			sharedHandler.handler.sessionClosed(sharedPort);
		}
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.copyValueOf(11 * 35, "")+shared.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.copyValueOf(31 + 79, "")+address.toString());
	}
}
