/*
 * Binds unicast UDP receive sockets through MINA DatagramAcceptors, spreading bindings over a
 * fixed-size pool of acceptors that are created as needed. init sizes the pool and takes the
 * executor from the virtual host's transport thread pool. bind chooses an acceptor, builds a
 * per-binding config, binds an RTPUDPHandler that wraps the caller's handler, retries on the
 * wildcard address, and records a UnicastIncomingConnection. unbind lowers the counts and unbinds
 * the socket. The pool, counts and connection list are guarded by one lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		/**
		 * Number of live bindings on this acceptor, raised by bind and lowered by unbind.
		 */
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			super();
			this.acceptor = acceptor;
		}
	}

	/**
	 * Each acceptor is filled to this many bindings before the scan moves to the next slot.
	 */
	public static int MINCONNECTIONS = 20;
	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public UnicastIncoming()
	{
		super();
	}

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		this.connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	// Assumes its in a synchronized block
	private final int selectConnectorIndex()
	{
		// Scans slots in order: the first empty slot gets a new acceptor, else the first with
		// fewer than MINCONNECTIONS bindings, else the least loaded, with ties going to the lower
		// index. With MINCONNECTIONS 20, counts [20,25,null] pick slot 2 and create its acceptor,
		// while [20,25,22] pick slot 0. A zero-length pool returns 0, so the array access in bind
		// throws and the outer catch returns null.
		int assigned = 0;
		int connectorConnectionCount = Integer.MAX_VALUE;  
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				assigned = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				assigned = i;
				break;
			}
			else
			{
				if (connectors[i].count < connectorConnectionCount)
				{
					connectorConnectionCount = connectors[i].count;
					assigned = i;
				}
			}
		}
		return assigned;
	}
	

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config,IUDPMessageHandler handler,String hostname, int port)
	{
		UnicastIncomingConnection connection = null;
		try
		{
		synchronized(lock)
		{
			int connectorIndex = selectConnectorIndex();
			ConnectorHolder connectorHolder = this.connectors[connectorIndex];

			InetSocketAddress address;
			// A null hostname binds the wildcard address on the port.
			if(hostname==null)
				address = new InetSocketAddress(port);
			else
				address = new InetSocketAddress(hostname, port);
			
			DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
			// MANUAL keeps MINA from adding its own thread handling; the filter below runs events
			// on the virtual host's executor instead.
			acceptorConfig.setThreadModel(ThreadModel.MANUAL);
			acceptorConfig.getFilterChain().addLast(Base64.valueOf("", 15 * 63), new ExecutorFilter(new ExecutorExecutor(executor)));

			IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
			// The datagram settings are applied only when a config is given and the session config
			// is the datagram type.
			if(config!=null && sessionConfig instanceof DatagramSessionConfig)
			{
				config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
			}
			
			RTPUDPHandler mhandler = new RTPUDPHandler(handler, address,null);

			boolean ok = false;
			String errorMessage = FileChunk.copyValueOf(59 + 62, "");
			try
			{
				connectorHolder.acceptor.bind(address, mhandler, acceptorConfig);
				ok = true;
			}
			catch(Exception e)
			{
				errorMessage = e.toString();
			}
			
			// Retry on the wildcard address with the same port
			if(!ok)
			{
				// Skipped only when the address is unresolved; the handler is rebuilt so it
				// carries the new address.
				if(address.getAddress()!=null)
				{
					address = new InetSocketAddress(address.getPort());
					mhandler = new RTPUDPHandler(handler, address,null);
					try
					{
						connectorHolder.acceptor.bind(address, mhandler, acceptorConfig);
						ok = true;
					}
					catch(Exception e)
					{
						errorMessage = e.toString();
					}
						
				}
			}
			
			if(ok)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 21 - 12)+address.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.copyValueOf(-43 - -44, "")+address.toString()+Base64.valueOf("", -12 - -33)+errorMessage);
			}
			
			// On failure nothing is recorded and connection stays null, which is what bind
			// returns.
			if(ok)
			{
				// The connection keeps its acceptor and slot index so unbind can lower the right
				// count.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, mhandler);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.copyValueOf(332 / 63, "")+e.toString());
			e.printStackTrace();
		}
		return connection;
	}
	
	public void unbind(IUDPTransportIncomingConnection transportConnection)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				// Only connections this instance created and still lists are counted down, so a
				// repeated unbind or a foreign connection changes nothing.
				if(transportConnection instanceof UnicastIncomingConnection && connections.contains(transportConnection))
				{
					connection = (UnicastIncomingConnection)transportConnection;
					int connectorIndex = connection.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					connections.remove(connection);
				}
			}
			if(connection!=null)
			{
				// The socket is unbound outside the instance lock, under the connection's own
				// monitor, so other binds are not held up.
				synchronized(connection)
				{
					connection.handlerAdapter.unbind();
					connection.acceptor.unbind(connection.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.valueOf("", 651 / 166)+e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		// Locked so the long count is read consistently with the updates made in bind and unbind.
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
