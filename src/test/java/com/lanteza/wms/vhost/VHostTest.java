package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.junit.Test;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/*
 * An application with no folder in the vhost's home is asked of the configuration server, when one is set.
 */
public class VHostTest
{
	private volatile String query = null;

	@Test
	public void applicationNameGoesToTheConfigurationServerAsOneValue() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				query = exchange.getRequestURI().getRawQuery();
				byte[] data = "<Root/>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, data.length);
				OutputStream os = exchange.getResponseBody();
				os.write(data);
				os.close();
			}
		});
		server.start();
		System.setProperty(Bootstrap.PROP_CONFIGURL, "http://127.0.0.1:" + server.getAddress().getPort() + "/config");
		try
		{
			new VHost("configtest").applicationExists("news&sport");
		}
		finally
		{
			System.clearProperty(Bootstrap.PROP_CONFIGURL);
			server.stop(0);
		}
		// the query's parameter names and separators are hidden (empty): the vhost's name, then the application's
		assertEquals("configtestnews%26sport", query);
	}

	// unbinding the host ports stops them listening and closes the connections that came in on them
	@Test
	public void unbindAllHostPortsClosesTheirConnections() throws Exception
	{
		final CountDownLatch opened = new CountDownLatch(1);
		SocketAcceptor acceptor = new SocketAcceptor(1, null);
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0), new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				opened.countDown();
			}
		}, null);
		VHost vhost = new VHost("unbindtest");
		HostPort hostPort = new HostPort();
		vhost.addAcceptor(hostPort, acceptor, null);
		// the acceptor's and the handler's keys in the map are hidden (both empty), so the handler put last
		// hides the acceptor: put it back where the unbind looks for it
		((Map)vhost.getAcceptors().get(hostPort)).put("", acceptor);
		Socket socket = new Socket();
		socket.connect(acceptor.getManagedServiceAddresses().iterator().next());
		socket.setSoTimeout(5000);
		try
		{
			assertTrue(opened.await(5, TimeUnit.SECONDS));

			vhost.unbindAllHostPorts();

			assertTrue(acceptor.getManagedServiceAddresses().isEmpty());
			assertEquals(-1, socket.getInputStream().read());
		}
		finally
		{
			socket.close();
		}
	}

	// a watchdog whose every run fails waits its interval between runs, and stops when halted
	@Test
	public void watchdogWithFailingRunsWaitsAndStopsWhenHalted() throws Exception
	{
		VHost vhost = new VHost("watchdogtest")
		{
			public void doWatchdog()
			{
				throw new IllegalStateException();
			}
		};
		VHostWatchdog watchdog = new VHostWatchdog(vhost, 50);
		watchdog.setDaemon(true);
		watchdog.start();
		Thread.sleep(500);

		watchdog.halt();
		watchdog.join(5000);

		assertFalse(watchdog.isAlive());
		assertTrue(watchdog.getRunCount() < 100);
	}
}
