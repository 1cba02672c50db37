/*
 * Starts the whole server from a temporary home built from the project's conf files, then talks to
 * it over loopback sockets. HostPortLoader is registered before startServer and adds a host port
 * for a free RTMP port. Server.xml is rewritten so the command interface uses a second free port.
 * The test performs a plain RTMP handshake, sends one HTTP request to the command interface, stops
 * the server and checks that both ports can be bound again. The finally blocks restore the home
 * property and delete the temporary tree, so later tests see the original environment.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.Test;

/*
 * The server's start step behind the licence gate: from a server home holding a copy of conf/ (the command
 * interface moved to a free loopback port), it starts the vhost and binds the host port the vhost holds and the
 * command interface, answers an RTMP handshake and a command interface request, and on stop releases both ports.
 */
public class ServerTest
{
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	// the vhost's host port as its own configuration's loader leaves it; that configuration's names are hidden, so
	// the port is put into the vhost's list when the vhost is initialized, before the server binds the list
	static class HostPortLoader implements IVHostNotify
	{
		private int port = 0;

		HostPortLoader(int port)
		{
			this.port = port;
		}

		public void onVHostInit(IVHost vhost)
		{
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress(LOOPBACK.getHostAddress());
			hostPort.setPort(this.port);
			vhost.getHostPortsList().add(hostPort);
		}

		public void onVHostCreate(IVHost vhost)
		{
		}

		public void onVHostShutdownStart(IVHost vhost)
		{
		}

		public void onVHostShutdownComplete(IVHost vhost)
		{
		}

		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
		{
		}
	}

	@Test
	public void startsFromConfAnswersHandshakeAndCommandAndReleasesPortsOnStop() throws Exception
	{
		// Both ports are found free and released at once, so the server can bind them.
		int rtmpPort = freePort();
		int commandPort = freePort();
		File home = Files.createTempDirectory("serverhome").toFile();
		String oldHome = System.getProperty(Bootstrap.PROP_HOME);
		HostPortLoader hostPortLoader = new HostPortLoader(rtmpPort);
		VHostSingleton.addVHostListener(hostPortLoader);
		try
		{
			File conf = new File(home, "conf");
			conf.mkdirs();
			copyConf("log4j.properties", conf);
			// The command interface's configured port 8083 is replaced by the free port; copyConf
			// fails if that text is missing.
			copyConf("Server.xml", conf, "<Port>8083</Port>", "<Port>" + commandPort + "</Port>");
			copyConf("VHosts.xml", conf);
			// Points the server at the temporary home before startServer reads its configuration.
			System.setProperty(Bootstrap.PROP_HOME, home.getPath());

			Server server = Server.getInstance();
			server.startServer();
			try
			{
				assertTrue(server.isVHostRunning("_defaultVHost_"));
				assertTrue(Server.logNotifier instanceof LogNotifyCalculateIncremental);

				// C0 (plain RTMP) and C1; the server answers S0, S1 and S2, S2 the echo of C1
				byte[] c1 = new byte[1536];
				// A fixed seed keeps the C1 bytes the same on every run.
				new Random(7).nextBytes(c1);
				// Bytes 4 to 7 of C1 are the zero field of the plain handshake.
				c1[4] = c1[5] = c1[6] = c1[7] = 0;
				try (Socket socket = connect(rtmpPort))
				{
					OutputStream out = socket.getOutputStream();
					out.write(3);
					out.write(c1);
					out.flush();
					// S0, S1 and S2 are one version byte and two 1536-byte blocks, all read in
					// full before any check.
					byte[] reply = new byte[1 + 1536 + 1536];
					new DataInputStream(socket.getInputStream()).readFully(reply);
					assertEquals(3, reply[0]);
					byte[] s2 = new byte[1536];
					System.arraycopy(reply, 1 + 1536, s2, 0, s2.length);
					// S2 starts after S0 and S1, at offset 1537.
					assertArrayEquals(c1, s2);
				}

				// conf's AdminGUID is empty: the command interface takes no request and answers 404
				try (Socket socket = connect(commandPort))
				{
					socket.getOutputStream().write("GET /command HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					socket.getOutputStream().flush();
					String reply = readUntil(socket.getInputStream(), "\r\n\r\n");
					// The whole reply is used as the assertion message, so a failure shows what
					// came back.
					assertTrue(reply, reply.contains(" 404 "));
				}
			}
			finally
			{
				// Stopping in finally releases the ports even when an assertion above fails.
				server.stopServer();
			}

			// both ports are free again (an acceptor thread leaves its blocking accept a moment after the close)
			for(int port : new int[]{rtmpPort, commandPort})
				assertTrue("port still bound: " + port, canBind(port));
		}
		finally
		{
			VHostSingleton.removeApplicationListener(hostPortLoader);
			// Restores the home property, or clears it if it was unset before.
			if (oldHome == null)
				System.clearProperty(Bootstrap.PROP_HOME);
			else
				System.setProperty(Bootstrap.PROP_HOME, oldHome);
			try (Stream<java.nio.file.Path> paths = Files.walk(home.toPath()))
			{
				// Deepest paths come first, so files are deleted before the folders that hold
				// them.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	// copies conf/NAME into the test's conf folder, replacing each "from" (which has to be there) by its "to"
	private static void copyConf(String name, File conf, String... fromTo) throws Exception
	{
		// Reads from conf/ under the working directory. Each "from" must be present, so a changed
		// conf fails the test instead of silently skipping the replacement.
		String text = new String(Files.readAllBytes(new File("conf", name).toPath()), StandardCharsets.UTF_8);
		for(int i=0;i<fromTo.length;i+=2)
		{
			assertTrue(name + " holds " + fromTo[i], text.contains(fromTo[i]));
			text = text.replace(fromTo[i], fromTo[i+1]);
		}
		Files.write(new File(conf, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean canBind(int port) throws Exception
	{
		// Up to 100 tries 20 ms apart, about two seconds in all; reuse-address lets a bind succeed
		// while closed connections linger in TIME_WAIT.
		for(int i=0;i<100;i++)
		{
			try (ServerSocket socket = new ServerSocket())
			{
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(LOOPBACK, port));
				return true;
			}
			catch(java.net.BindException e)
			{
				Thread.sleep(20);
			}
		}
		return false;
	}

	private static int freePort() throws Exception
	{
		// Binds port 0 on loopback to get an OS-chosen port, then closes it, leaving the port
		// free.
		try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Five-second connect and read timeouts keep a silent server from hanging the test.
	 */
	private static Socket connect(int port) throws Exception
	{
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(LOOPBACK, port), 5000);
		socket.setSoTimeout(5000);
		return socket;
	}

	/**
	 * Reads one byte at a time, up to 65536 bytes, stopping at the end marker, at end of stream or
	 * on a read timeout, and returns whatever has arrived.
	 */
	private static String readUntil(InputStream in, String end) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			for(int i=0;i<65536;i++)
			{
				int b = in.read();
				if (b < 0)
					break;
				bytes.write(b);
				if (bytes.toString("US-ASCII").endsWith(end))
					break;
			}
		}
		catch(SocketTimeoutException e)
		{
		}
		return bytes.toString("US-ASCII");
	}
}
