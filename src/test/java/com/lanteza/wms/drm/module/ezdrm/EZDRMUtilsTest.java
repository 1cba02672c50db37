/*
 * Runs keyRequest against an in-process HTTP server on the loopback interface. The server binds
 * port 0 so the system picks a free port, which url reads back. Its handler records the raw query
 * and answers with whatever status and body the test has set.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The PlayReady key module asks its key service for a key (the module itself sits behind the licence check).
 */
public class EZDRMUtilsTest
{
	private HttpServer server;
	/**
	 * These fields are volatile because the handler reads and writes them on the server's thread
	 * while the test thread sets and checks them.
	 */
	private volatile String query;
	private volatile int status = 200;
	private volatile String body;

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/keys", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				query = exchange.getRequestURI().getRawQuery();
				// body must be set before any request arrives; each test sets it first.
				byte[] data = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, data.length);
				OutputStream os = exchange.getResponseBody();
				os.write(data);
				os.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server at once.
		server.stop(0);
	}

	private String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/keys";
	}

	@Test
	public void keyIsReadFromTheServiceAnswer()
	{
		body = "<?xml version=\"1.0\"?><KeyResponse><contentKey> AAECAwQFBgcICQoLDA0ODw== </contentKey>"
				+ "<keyId>0a1b2c3d-0000-1111-2222-333344445555</keyId><keyChecksum>q1w2e3r4</keyChecksum>"
				+ "<licenseURL>https://license.example/rightsmanager.asmx</licenseURL></KeyResponse>";
		EZDRMKeyResponse response = EZDRMUtils.keyRequest(url(), "user one", "p&ss", 5000);
		// The credentials are form-encoded: the space in the user name becomes + and the & in the
		// password becomes %26.
		assertEquals("username=user+one&password=p%26ss", query);
		// The spaces around the content key in the answer are trimmed.
		assertEquals("AAECAwQFBgcICQoLDA0ODw==", response.contentKey);
		assertEquals("0a1b2c3d-0000-1111-2222-333344445555", response.keyId);
		assertEquals("q1w2e3r4", response.keyChecksum);
		assertEquals("https://license.example/rightsmanager.asmx", response.licenseURL);
	}

	@Test
	public void serviceUrlWithAQueryAndErrorAnswers()
	{
		body = "<KeyResponse><contentKey>AAEC</contentKey></KeyResponse>";
		EZDRMUtils.keyRequest(url() + "?account=7", "u", "p", 5000);
		// A service URL that already has a query keeps it, and the credentials follow after &.
		assertEquals("account=7&username=u&password=p", query);

		status = 500;
		// An error status, 500 here, makes keyRequest return null instead of a response.
		assertNull(EZDRMUtils.keyRequest(url(), "u", "p", 5000));
	}
}
