/*
 * Opens outbound TCP sessions through one MINA SocketConnector, which is built on first use, and
 * blocks until each connect attempt finishes. getInstance hands out a shared object under a static
 * lock. connect gets the connector from getConnector, which also builds the connector config and
 * applies the reuse-address and keep-alive options set in the constructor. It then sets the
 * per-call timeout and waits on the connect future. A failed connect is logged and returned as a
 * null session instead of being thrown.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection 
{
	
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	
	private static Object lock = new Object();
	
	/**
	 * Creates the shared object on the first call and returns that same object afterwards; holding
	 * the lock stops two first callers from each creating one.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
			{
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			}
			return instance;
		}
	}
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	/**
	 * Socket options that are copied into the connector config when getConnector first builds it.
	 */
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	    
    /**
     * Builds the connector and its config together, so connectorConfig is non-null once this
     * returns; connect needs that before it sets the timeout.
     */
    private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig); 
		}
		return connector;
	}

	/**
	 * Returns the opened session, or null when the attempt throws RuntimeIOException, which is
	 * logged with the destination host and port; when localIp is null the system picks the local
	 * address.
	 */
	public IoSession connect(IoHandlerAdapter handler, String destIp, int destPort, int connectTimeout, String localIp)
    {
		IoSession session = null; 
		try
        {
			SocketConnector connector = getConnector();
			// The timeout is written into the shared config, so it also applies to later connects
			// until another call changes it.
			connectorConfig.setConnectTimeout(connectTimeout);
			
	        ConnectFuture connectFuture = null;
	        SocketAddress saLocal=null;
	        if(localIp!=null)
	        {
	        	// bind to the given local address on any port
	        	saLocal = new InetSocketAddress(localIp,0);
	        	connectFuture = connector.connect(new InetSocketAddress(destIp, destPort),saLocal,handler,connectorConfig);
	        }
	        else
	        {
		        connectFuture = connector.connect(new InetSocketAddress(destIp, destPort), handler,connectorConfig);
	        }
			
	        // join waits for the attempt to finish; if the connect failed, getSession then throws
	        // RuntimeIOException, which the catch below handles.
	        connectFuture.join();
	        session = connectFuture.getSession();
        }
        catch(RuntimeIOException ex)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class)
        	   .error(Base64.valueOf("", 856 / 204)+destIp+""+destPort+FileChunk.copyValueOf(1103 / 247,"")+ex.toString());
        	session = null;
        }
		
		return session;
    }
	
}
