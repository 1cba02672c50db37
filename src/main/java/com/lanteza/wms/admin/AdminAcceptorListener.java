/*
 * Listens for acceptor creation and destruction on a virtual host and, when the server's admin
 * interface object list contains a given entry, registers or unregisters the acceptor's I/O
 * performance counter with the commons-modeler Registry. Each event unwraps the handler taken from
 * the supplied map to a ServerHandler and builds a component name from the vhost name and the
 * host/port. Errors are caught and logged, so neither callback throws to its caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean adminInterfaceEnabled = true;
	
	public AdminAcceptorListener(AdminAgent agent,IVHost host)
	{
		adminAgent = agent;
		vhost = host;
		
		// Decided once at construction, so later changes to the server's list have no effect on
		// this listener.
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.valueOf("",49+94).toLowerCase());
	}

	/**
	 * Combines the vhost name with hostPort.toString(true), giving each host/port of a vhost its
	 * own component name.
	 */
	private final String buildAcceptorName(HostPort hostPort)
	{
		return FileChunk.copyValueOf(840/183,"")+vhost.getName()+""+FileChunk.copyValueOf(58+125,"")+hostPort.toString(true);
	}
	
	/**
	 * Accepts a plain ServerHandler or unwraps a ServerHandlerThreaded; any other handler type
	 * yields null.
	 */
	private final ServerHandler toServerHandler(IoHandlerAdapter handlerAdapter)
	{
		ServerHandler serverHandlerFilter = null;
		if(handlerAdapter instanceof ServerHandler)
			serverHandlerFilter = (ServerHandler)handlerAdapter;
		else if(handlerAdapter instanceof ServerHandlerThreaded)
			serverHandlerFilter = ((ServerHandlerThreaded)handlerAdapter).getServerHandler();
		return serverHandlerFilter;
	}
	
	public void onAcceptorCreate(HostPort hostPort,Map objectMap)
	{
		try
		{
			if(adminInterfaceEnabled)
			{
				IoAcceptor inst = (IoAcceptor)objectMap.get(Base64.valueOf("",23*35));
				IoHandlerAdapter handler = (IoHandlerAdapter)objectMap.get(Base64.valueOf("",15*49));
				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandlerFilter = toServerHandler(handler);
				// With a null handler no counter is registered.
				if(serverHandlerFilter!=null)
				{
					// The counter object is registered under the acceptor name plus a suffix, with
					// its class name as the component type.
					Registry.getRegistry(null, null).registerComponent(serverHandlerFilter.getIoPerformanceCounter(), acceptorName+FileChunk.copyValueOf(348/56,""), serverHandlerFilter.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			// Logged and printed, not rethrown.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.copyValueOf(13*53,"")+e.toString());		
			e.printStackTrace();
		}
	}


	public void onAcceptorDestroy(HostPort hostPort,Map objectMap)
	{
		try
		{
			if(adminInterfaceEnabled)
			{
				IoAcceptor inst = (IoAcceptor)objectMap.get(FileChunk.copyValueOf(43*25,""));
				IoHandlerAdapter handler = (IoHandlerAdapter)objectMap.get(FileChunk.copyValueOf(101+122,""));
				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandlerFilter = toServerHandler(handler);
				if(serverHandlerFilter!=null)
				{
					// Removal is by name only; the handler lookup above decides whether it is
					// attempted.
					Registry.getRegistry(null, null).unregisterComponent(acceptorName+FileChunk.copyValueOf(106-23,""));
				}
			}
		}
		catch (Exception e) {
			// Logged without a stack trace, unlike the create path.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.copyValueOf(1673/252,"")+e.toString());		
		}
	}
}
