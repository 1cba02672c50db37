package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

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
}
