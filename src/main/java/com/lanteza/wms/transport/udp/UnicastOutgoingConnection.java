/*
 * Sends outgoing UDP data to a single unicast destination through an Apache MINA
 * DatagramConnector. The connection holds the connector, its index, an RTP handler and the
 * ConnectFuture that yields the session. The constructor records the owning transport as parent
 * and marks the connection as not multicast. sendMessage later takes the session from the future
 * and writes to it only while the connection is open and the session is connected.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	public int connectorIndex = -1;

    public UnicastOutgoingConnection(IUDPTransportOutgoing transportIn, DatagramConnector connectorIn, int connectorIndexIn, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
    {
    	this.parent = transportIn;
    	this.connector = connectorIn;
    	this.connectorIndex = connectorIndexIn;
    	this.handlerAdapter = handlerAdapter;
    	this.connectFuture = connectFuture;
    	this.isMulticast = false;
    }
	
	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	@Override
	public synchronized void sendMessage(byte[] data, int startPos, int length)
	{
		try
		{
			// Data is dropped without an error while the inherited isOpen flag is false or no
			// future was supplied.
			if(!this.isOpen || connectFuture==null)
				return;
			
			IoSession session = connectFuture.getSession();
			
			// A missing or disconnected session also drops the data rather than failing.
			if(session==null || !session.isConnected())
				return;
			
			// Wraps only the slice from startPos, length bytes long, as a MINA buffer and hands it
			// to the session to send.
			session.write(ByteBuffer.wrap(data, startPos, length));
		}
		catch(Exception e)
		{
			// Failures are logged and printed but not rethrown, so callers never see a send error.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.valueOf("",1403)+e.toString());
			e.printStackTrace();
	    }		
	}	
}
