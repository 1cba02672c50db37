/*
 * Runs one UDP listener thread for each local socket address, and all of them share one UDPRunner
 * that uses the transport's executor. bind works out the address, replaces any listener already
 * stored under that key, and starts a new daemon listener thread. unbind and unbindAll take
 * listeners out of the map and stop them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport {
	private Map<SocketAddress,RTPUDPListener> listeners = new HashMap<SocketAddress,RTPUDPListener>();
	private UDPRunner runner= null;
		
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddress, int bindPort, String connectAddress, int connectPort, int direction) {
		InetSocketAddress sbindAddress = null;
		try {
			Executor executor = getExecutor();
			// The runner is created on the first bind and reused by every later listener, so all
			// listeners pass their messages into the same queue.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			if (bindAddress != null)
				if (bindAddress.equals(FileChunk.copyValueOf(13 * 3, "")) || bindAddress.equals(Base64.valueOf("", 7 - -14)) || bindAddress.equals("")) {
					sbindAddress = new InetSocketAddress(bindPort);
				} else {
					// we will bind to the specific address and the corresponding port
					sbindAddress = new InetSocketAddress(bindAddress,bindPort);
				}
			else
				sbindAddress = new InetSocketAddress(bindPort);

			// Binding the same address again first unbinds and quits the old listener, so two
			// running threads never share one map key.
			RTPUDPListener prevListener = listeners.remove(sbindAddress);
			if(prevListener != null) {
				prevListener.unbind();
				prevListener.quit();
			}
			
			RTPUDPListener listener = new RTPUDPListener(config,sbindAddress,messageHandler,runner);
			listeners.put(sbindAddress,listener);
			
			listener.setDaemon(true);
			listener.setName(FileChunk.copyValueOf(27 * 55, "") + sbindAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);				
			listener.start();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.valueOf("", 86 - 23) + sbindAddress + Base64.valueOf("", -27 - -23) + e.toString());
		}
		// The address is returned even when an exception was caught above, so a non-null result
		// does not prove a listener is running.
		return sbindAddress;
	}
	
	public void unbind(InetSocketAddress sbindAddress) {
		try {
			RTPUDPListener listener = listeners.remove(sbindAddress);
			if(listener != null) {
				listener.unbind();
				listener.quit();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.valueOf("", 31 + 93) + sbindAddress + FileChunk.copyValueOf(51 * 63, "") + e.toString());
		}
	}

	public void unbindAll() {
		// The keys are copied first because unbind removes entries from the map during the loop.
		List<SocketAddress> keys = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress addr : keys) {
			unbind((InetSocketAddress)addr);
		}
	}

}
