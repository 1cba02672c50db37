/*
 * Binds RTP UDP endpoints through MINA, either as a connector session (direction 2) or as an
 * acceptor bound to a local address (any other direction). bind reserves the address with the RTP
 * context under the socket lock and builds a MINA config with a manual thread model and an
 * executor filter. On success it records an AcceptorHolder under the requested address. unbind,
 * unbindAll and the packet-count getters find that holder; unbinding releases the reservation,
 * unbinds the acceptor if there is one and closes the handler's active sessions. A failed bind
 * releases the reservation and returns null.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport {
	/**
	 * The key is the requested bind address. It can differ from the address actually bound, kept
	 * in AcceptorHolder.bindAddress, when bind falls back to a port-only address. Puts, removes
	 * and clears lock on the map; the count getters read it without the lock.
	 */
	Map<InetSocketAddress,AcceptorHolder> holders = new HashMap<InetSocketAddress,AcceptorHolder>();

	/*
	 * Check to see if we can bind to an address.
	 * 
	 * @param InetSocketAddress address to bind to
	 * @return boolean
	 */
	private final boolean isBindable(InetSocketAddress bindAddress)
	{
		// Opens a DatagramSocket on the address and closes it at once; any exception while opening
		// gives false. If the probe socket opened, finally closes it, so the port is free again
		// when bind continues.
		boolean bindable = false;
		DatagramSocket dgSock = null;
		try
		{
			dgSock = new DatagramSocket(bindAddress);
			bindable =true;
		}
		catch (Exception e) {}
		finally
		{
			try  { if (dgSock != null) dgSock.close(); dgSock=null;} catch (Exception e) {}
		}
		return bindable;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String inBindAddress, int bindPort, String connectAddress, int connectPort, int direction) {
		boolean bindSuccess = false;
		// A null address means the port alone, on all local interfaces. returnAddr starts equal to
		// sbindAddress and may be switched to the port-only form below.
		InetSocketAddress sbindAddress = inBindAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(inBindAddress, bindPort);
		InetSocketAddress returnAddr = sbindAddress;
		// Reserving and probing happen under the context's lock, so two binds cannot check and
		// reserve the same address at once. getSocketLock returns null without an RTP context, so
		// rtpContext must be set before bind.
		synchronized(getSocketLock())
		{
			// A refused reservation only logs a warning here; bindSuccess stays false and bind
			// returns null at once, with nothing to release.
			if (!acquireSocketAddress(sbindAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.copyValueOf(19 - -11, "") + loggingContextStr + Base64.valueOf("", 125 + 54) + sbindAddress.toString());
			}
			else
			{
				bindSuccess=true;
				if (inBindAddress != null && !isBindable(returnAddr))
				{
					returnAddr = new InetSocketAddress(bindPort);
				}
			}
		}
		if (!bindSuccess) return null;
			
		Executor executor = getExecutor();
		boolean success = false;
		try {
			// Direction 2 takes a connector from the UDP transport manager and connects from
			// returnAddr; every other direction binds an acceptor on returnAddr.
			if (direction == 2)
			{
				InetSocketAddress remoteAddr = null;
				// With connectPort 0 or below, remoteAddr stays null, so connect gets no remote
				// endpoint and the success log prints a fixed text in its place.
				if (connectPort > 0)
					remoteAddr = connectAddress == null ? new InetSocketAddress(connectPort) : new InetSocketAddress(connectAddress, connectPort);

				DatagramConnectorConfig mconfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
				
				// MANUAL keeps MINA from adding its own thread pool, so the filter added next is
				// what runs handler events, on the transport thread pool's executor.
				mconfig.setThreadModel(ThreadModel.MANUAL);
				
				mconfig.getFilterChain().addLast(FileChunk.copyValueOf(208 / 62, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				
				// The session recycler comes from the pooled connector, not from a new one made
				// for each bind.
				mconfig.setSessionRecycler(connector.getRecycler());
				
				// add rtp customizations and overrides
				
				IoSessionConfig sessionConfig = mconfig.getSessionConfig();
				// Only a DatagramSessionConfig can be customised; with a null config the MINA
				// defaults stay.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				RTPUDPHandler configHandlerAdapter = new RTPUDPHandler(messageHandler, returnAddr, rtpContext);
				boolean createSession = false;
				DatagramConnector ioAcc = connector.getConnector();
				String reason = FileChunk.copyValueOf(1118 / 166, "");
				try
				{
					// Connect failures are caught and kept as the reason text, so they are logged
					// and the reservation is released below instead of the exception escaping.
					ioAcc.connect(remoteAddr, returnAddr, configHandlerAdapter, mconfig);
					createSession = true;
				}					
				catch (Exception e)
				{	
					reason = e.toString();
				}
				if (createSession)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(33 * 27, "") + loggingContextStr + FileChunk.copyValueOf(51 - -48, "") + returnAddr.toString() + FileChunk.copyValueOf(686 / 200, "") + (remoteAddr == null ? FileChunk.copyValueOf(33 * 39, "") : remoteAddr.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.copyValueOf(974 / 181, "") + loggingContextStr + Base64.valueOf("", 12 + 107) + returnAddr.toString() + FileChunk.copyValueOf(35 - 59, "") + reason);
				success = createSession;
				if (success)
				{
					synchronized (holders) {
						// Connector holders store a null acceptor, so unbind skips the acceptor
						// step and only unbinds the handler and closes its sessions.
						holders.put(sbindAddress, new AcceptorHolder(configHandlerAdapter, null, direction, returnAddr));
					}
				}
			}			
			else
			{
				DatagramAcceptorConfig mconfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
	
				mconfig.setThreadModel(ThreadModel.MANUAL);
				
				mconfig.getFilterChain().addLast(Base64.valueOf("", 681 / 111), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Existing sessions stay open when the acceptor unbinds; unbind and unbindAll
				// close them explicitly afterwards through the handler's active sessions.
				mconfig.setDisconnectOnUnbind(false);
				
				mconfig.setSessionRecycler(acceptor.getRecycler());
	
				// add rtp customizations and overrides
				
				IoSessionConfig sessionConfig = mconfig.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
	
				RTPUDPHandler configHandlerAdapter = new RTPUDPHandler(messageHandler, returnAddr, rtpContext);
				
				boolean bound = false;
				DatagramAcceptor ioAcc = acceptor.getAcceptor();
				String reason = FileChunk.copyValueOf(25 * 31, "");
				try
				{
					ioAcc.bind(returnAddr, configHandlerAdapter, mconfig);				
					bound = true;
				}					
				catch (Exception e)
				{	
					reason = e.toString();
				}
				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(-40 - -19, "") + loggingContextStr + FileChunk.copyValueOf(2 + 52, "") + returnAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.valueOf("", 33 * 23) + loggingContextStr + Base64.valueOf("", -16 - 22) + returnAddr.toString() + Base64.valueOf("", 60 + 89) + reason);
				success = bound;
				if (success)
				{
					synchronized (holders) {
						// Acceptor holders keep the acceptor and returnAddr, the address actually
						// bound, which is the address unbind later passes to the acceptor.
						holders.put(sbindAddress, new AcceptorHolder(configHandlerAdapter, ioAcc, direction, returnAddr));
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.copyValueOf(9 * 3, "") + loggingContextStr + Base64.valueOf("", 26 + 125) + e.toString());
			e.printStackTrace();
		}
		// Every failure path, including an exception thrown while building the config, releases
		// the reservation taken above, so the address can be reserved again.
		if (!success && sbindAddress != null) 
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 7 * 7) + loggingContextStr + Base64.valueOf("", 5 * 29) + sbindAddress.toString());
			releaseSocketAddress(sbindAddress);
			
		}
		
		// Success returns the requested address, not returnAddr, because that is the key unbind
		// and the count getters look up.
		return success ? sbindAddress : null;
	}
	
	public void unbindAll() {
		AcceptorHolder holder = null;
		try
		{
			Map<InetSocketAddress,AcceptorHolder> temp = new HashMap<InetSocketAddress,AcceptorHolder>();
			
			// The map is copied and cleared under its lock, and the endpoints are shut down
			// outside it, so slow socket teardown does not block other binds or unbinds on
			// holders.
			synchronized (holders) {
				temp.putAll(holders);
				holders.clear();
				
			}
			
			for (InetSocketAddress sockAddr : temp.keySet()) {
				holder = temp.get(sockAddr);
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.copyValueOf(45 * 41, "") + loggingContextStr + Base64.valueOf("", 929 / 170) + sockAddr.toString());
					// The reservation is released before teardown. An error while shutting down
					// one holder is swallowed, so the loop goes on to the rest.
					releaseSocketAddress(sockAddr);
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();			
	          			for (IoSession s : holder.handlerAdapter.getActiveSessions()) {
	          				s.close();
	          			}
					} catch (Exception e) {}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.copyValueOf(204 / 48, "") + loggingContextStr + Base64.valueOf("", 413 / 76) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress sourceAddress) {
		long r = 0;
		// The lookup only works with the address bind returned; an unknown address gives 0.
		AcceptorHolder holder = holders.get(sourceAddress);
		if (holder != null) r = holder.handlerAdapter.getReceivedPacketCount();
		return r;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress sourceAddress) {
		long s = 0;
		AcceptorHolder holder = holders.get(sourceAddress);
		if (holder != null) s = holder.handlerAdapter.getSentPacketCount();
		return s;
	}
	
	class AcceptorHolder 
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder (RTPUDPHandler inHandlerAdapter, DatagramAcceptor inAcceptor, int inDirection, InetSocketAddress inBindAddress)
		{
			acceptor = inAcceptor;
			handlerAdapter = inHandlerAdapter;
			direction = inDirection;
			bindAddress = inBindAddress;
		}
	}
	
	public void unbind(InetSocketAddress bindAddress) {
		AcceptorHolder holder = null;
		synchronized (holders) {
			// Removing under the lock lets only one caller get the holder, so a repeated unbind of
			// the same address does nothing.
			holder = holders.remove(bindAddress);
		}
		
		try {
			if (holder != null)
			{
				// The counts are read before teardown so the log line shows the final sent and
				// received totals.
				long rcvCnt = holder.handlerAdapter.getReceivedPacketCount();
				long sendCnt = holder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.valueOf("", 126 / 36) + loggingContextStr + Base64.valueOf("", 51 - -33) + bindAddress.toString() + FileChunk.copyValueOf(120 - 19, "") + sendCnt + Base64.valueOf("", 28 - 25) + rcvCnt);
				releaseSocketAddress(bindAddress);

				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();			
          			for (IoSession s : holder.handlerAdapter.getActiveSessions()) {
          				s.close();
          			}
				} catch (Exception e) { }
				
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.valueOf("", 33 - 62) + loggingContextStr + FileChunk.copyValueOf(58 + 88, "") + e.toString());
			e.printStackTrace();
		}
	}

}
