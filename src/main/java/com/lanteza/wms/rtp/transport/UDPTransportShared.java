package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	
	private UDPPortSharingManager portSharingManager = null;
	
	private IUDPTransport transport = null;
	
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
		
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
		
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport transport = null;
		synchronized(lock)
		{
			if (this.transport == null)
			{
				if (multicast)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();
				this.transport.copyContext(this);
			}
			transport = this.transport;
		}
		return transport;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String addr, int port, String sourceInterfaceAddr, int connectPort, int portShared)
	{
		InetSocketAddress address = addr == null?new InetSocketAddress(port):new InetSocketAddress(addr, port);
		boolean shared = portShared == 1 && !portSharingManager.isPortAutoAssigned(port);
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.copyValueOf(174/42, "QAVSzhdx|b|{Cysaqq8uqw~@")+getLoggingContextStr()+Base64.valueOf("\rkr#;'\"m",-3-45)+port+FileChunk.copyValueOf(125+40, "%bnzli\177Ec4")+(portShared == 1)+FileChunk.copyValueOf(13*17, "}.025\u000360*|")+portSharingManager.isPortAutoAssigned(port)+FileChunk.copyValueOf(52-0x19, ";ou\177mee8")+shared);	
		
		IUDPTransport transport = null;
		synchronized(lock)
		{
			if (!shared)
				transport = getOrCreateTransport();
			addressHolders.put(address, new AddressHolder(address, shared));
		}
		
		Executor executor = getExecutor();
		if (transport != null)
		{
			if (transport.bind(datagramConfig, messageHandler, addr, port, sourceInterfaceAddr, connectPort, portShared) == null)
				address = null;
		}
		else
			portSharingManager.bind(this, address, messageHandler, executor, datagramConfig);
		return address;
	}
	
	protected void unbind(AddressHolder h, IUDPTransport transportToUnbind)
	{
		if (h != null)
		{
			if (!h.portShared)
				transportToUnbind.unbind(h.address);
			else
				portSharingManager.unbind(this, h.address);
		}
	}
	
	public void unbind(InetSocketAddress address)
	{
		IUDPTransport transport = null;
		AddressHolder h = null;
		synchronized(lock)
		{
			h = addressHolders.remove(address);
			if (h != null)
			{
				if (!h.portShared)
					transport = getOrCreateTransport();
			}
		}
		unbind(h, transport);
	}
	
	public void unbindAll()
	{
		List<AddressHolder> addressHoldersToUnbind = new ArrayList<AddressHolder>();
		IUDPTransport transportToUnbind = null;
		synchronized(lock)
		{
			for(AddressHolder h : addressHolders.values())
			{
				if (h != null)
				{
					if (!h.portShared)
						transportToUnbind = getOrCreateTransport();
					addressHoldersToUnbind.add(h);
				}
			}
			addressHolders.clear();
		}
		
		for(AddressHolder h : addressHoldersToUnbind)
			unbind(h, transportToUnbind);	
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
	
	class AddressHolder
	{
		InetSocketAddress address;
		boolean portShared = false;
		
		AddressHolder(InetSocketAddress address, boolean portShared)
		{
			this.address = address;
			this.portShared = portShared;
		}
	}
}
