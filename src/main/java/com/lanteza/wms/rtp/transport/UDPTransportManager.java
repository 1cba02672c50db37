package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	
	private List<IoSession> sessionsToClose = new ArrayList<IoSession>();
	
	public UDPTransportManager() 
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(sessionsToClose)
		{
			sessionsToClose.add(session);
		}
	}
	
	public void doIdle()
	{
		List<IoSession> sessionsToCloseCopy = new ArrayList<IoSession>();
		synchronized(sessionsToClose)
		{
			sessionsToCloseCopy.addAll(sessionsToClose);
			sessionsToClose.clear();
		}
		for(IoSession session : sessionsToCloseCopy)
		{
			try
			{
				session.close();
			}
			catch(Exception e)
			{
				
			}
		}
		sessionsToCloseCopy.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			if (acceptorIndex >= acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			acceptor = acceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (connectorIndex >= connectors.size())	
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));			
			connector = connectors.get(connectorIndex);
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return connector;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(Base64.valueOf("cL^KHo\u007fqsqmqpHgiinoy6-",1- -23));
		result.append(Base64.valueOf("ycglqbfZzvyzqw}Knr}z32-1\u0007*3)<sj",-4- -48)+unicastIncomingProcessorCount+",");
		result.append(FileChunk.copyValueOf(23*5,"&:<56+-\u0015.(:16nfRqkfct{fxHcx`{*1")+unicastOutgoingProcessorCount+",");
		result.append(FileChunk.copyValueOf(114+10,"1(2+ibcppLhdgdcek]|`sta`{gUxmwn!<")+multicastIncomingProcessorCount+",");
		result.append(Base64.valueOf("nqirnkhy\u007fCxzh\u007fx|tDgyt}jitn^qjnu8#",553/161)+multicastOutgoingProcessorCount+",");
		result.append("}");
		return result.toString();
	}
}
