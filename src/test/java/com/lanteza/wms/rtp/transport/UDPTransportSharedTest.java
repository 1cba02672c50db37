/*
 * Binds real loopback sockets through the server's UDP transport. setUp builds a proxy virtual
 * host answering four methods by name, a two-thread transport pool, an RTP context with an h264
 * depacketizer, and a track on a stream that writes into a recording Sink, while a peer socket
 * plays the remote side. The tests publish (sender report then H.264 packets, and unbind frees the
 * port), play (sent packets reach the peer), and bind on ports another socket holds.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// UDP transport on loopback (the server's shared UDP transport): a track's RTP and RTCP ports receive a published
// stream and send a played one.
public class UDPTransportSharedTest
{
	static class Sink extends MediaStream
	{
		/**
		 * Synchronized because transport threads add to it while the test thread polls its size.
		 */
		List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
		ByteArrayOutputStream current = null;

		public void startVideoPacket()
		{
			current = new ByteArrayOutputStream();
		}

		public void addVideoData(byte[] b, int pos, int len)
		{
			current.write(b, pos, len);
			if (current.size() == getVideoSize())
				packets.add(current.toByteArray());
		}

		public void trim()
		{
		}

		public void publish()
		{
		}
	}

	ThreadPool pool;
	RTPContext context;
	Sink sink = new Sink();
	RTPTrack track;
	DatagramSocket peer;

	@Before
	public void setUp() throws Exception
	{
		// a virtual host that answers what the RTP ports ask of it
		IVHost[] vhost = new IVHost[1];
		UDPTransportManager manager = new UDPTransportManager();
		// Methods not listed return null; one with a primitive return type would then throw
		// NullPointerException.
		vhost[0] = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				// context and pool are fields read at call time, so the proxy works even though
				// they are assigned after it is built.
				case "getRTPContext": return context;
				case "getTransportThreadPool": return pool;
				case "getUDPTransportManager": return manager;
				case "getName": return "test";
				default: return null;
			}
		});
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());	// as the server's start does
		pool = new ThreadPool(vhost[0], "transport");
		pool.init(2);
		manager.init(vhost[0]);
		context = new RTPContext(vhost[0]);
		// Registered as "h264", the name the publish test gives the track.
		context.getDePacketizerList().addDePacketizerItem(new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));

		RTPSession session = new RTPSession("session1");
		session.setVHost(vhost[0]);
		RTPStream rtpStream = new RTPStream(context, "stream1")
		{
			public IMediaStream getStream()
			{
				return sink;
			}

			public IApplicationInstance getAppInstance()
			{
				return null;
			}
		};
		rtpStream.setSession(session);
		rtpStream.setHost("127.0.0.1");
		rtpStream.setOutHost("127.0.0.1");
		track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// A missing packet fails the test after 5 s instead of blocking; the play test lowers this
		// to 250 ms.
		peer.setSoTimeout(5000);
	}

	@After
	public void tearDown()
	{
		// Runs after every test, including those that never bind the track.
		track.shutdown(new RTPRequestStatus());
		peer.close();
		pool.terminate();
	}

	// an even port with a free port above it, on loopback
	static int freePortPair() throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			int port;
			try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
			{
				// Clearing the low bit rounds the probed port down to even, e.g. 50001 to 50000,
				// leaving port + 1 for RTCP.
				port = probe.getLocalPort() & ~1;
			}
			if (port < 1024)
				continue;
			// Both ports must bind at once; the sockets close before the port is returned, and a
			// pair that fails is retried, up to 50 probes in all.
			try (DatagramSocket a = new DatagramSocket(new InetSocketAddress("127.0.0.1", port)); DatagramSocket b = new DatagramSocket(new InetSocketAddress("127.0.0.1", port + 1)))
			{
				return port;
			}
			catch (Exception e)
			{
			}
		}
		throw new IllegalStateException("no free port pair");
	}

	static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte)values[i];
		return ret;
	}

	static byte[] rtp(int seq, int ts, byte[] payload)
	{
		// Fixed SSRC 1 2 3 4 and the marker bit always set; bytes keeps the low byte of each
		// shift, so ts 90000 gives 0x00 0x01 0x5f 0x90.
		byte[] header = bytes(0x80, 0x80 | 97, seq >> 8, seq, ts >> 24, ts >> 16, ts >> 8, ts, 1, 2, 3, 4);
		// copyOf pads the 12-byte header with zeros to the full length before the payload is
		// copied in.
		byte[] packet = Arrays.copyOf(header, 12 + payload.length);
		System.arraycopy(payload, 0, packet, 12, payload.length);
		return packet;
	}

	void sendTo(int port, byte[] data) throws Exception
	{
		peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
	}

	@Test
	public void publishedTrackReceivesRTPAndRTCPOnItsPorts() throws Exception
	{
		int port = freePortPair();
		track.getRTPStream().setMode(RTPStream.MODE_PUBLISH);
		track.setRTPDePacketizerName("h264");
		track.setRTPInPortNum(port);
		track.setRTCPInPortNum(port + 1);
		track.setup(new RTPRequestStatus(), null);
		track.bind();

		// The same report the depacketizer tests use, except that its SSRC 1 2 3 4 matches the one
		// rtp writes.
		sendTo(port + 1, bytes(0x80, 200, 0, 6, 1, 2, 3, 4, 0, 0, 0, 10, 0, 0, 0, 0, 0, 1, 0x5f, 0x90, 0, 0, 0, 0, 0, 0, 0, 0));
		// Gives the RTCP datagram time to be handled before any RTP, since nothing is written
		// before a sender report.
		Thread.sleep(200);
		sendTo(port, rtp(1, 87000, bytes(0x41, 1)));
		Thread.sleep(50);
		// STAP-A holding a 4-byte SPS, a 2-byte PPS and a 2-byte IDR slice.
		sendTo(port, rtp(2, 90000, bytes(0x78, 0, 4, 0x67, 0x42, 0xc0, 0x1e, 0, 2, 0x68, 0xce, 0, 2, 0x65, 9)));
		for (int i = 0; i < 3; i++)
		{
			Thread.sleep(50);
			sendTo(port, rtp(3 + i, 93000 + 3000 * i, bytes(0x41, i)));
		}
		// Polls up to 100 times 50 ms, 5 s in all, for the three packets.
		for (int i = 0; i < 100 && sink.packets.size() < 3; i++)
			Thread.sleep(50);

		assertEquals(3, sink.packets.size());
		// The key frame carries SPS, PPS and IDR, each behind a four-byte size.
		assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 4, 0x67, 0x42, 0xc0, 0x1e, 0, 0, 0, 2, 0x68, 0xce, 0, 0, 0, 2, 0x65, 9), sink.packets.get(1));

		track.unbind();
		// Binding the RTP port again succeeds only if unbind released it.
		try (DatagramSocket again = new DatagramSocket(new InetSocketAddress("127.0.0.1", port)))
		{
			assertEquals(port, again.getLocalPort());
		}
	}

	@Test
	public void playedTrackSendsToTheClientPorts() throws Exception
	{
		int port = freePortPair();
		track.getRTPStream().setMode(RTPStream.MODE_PLAY);
		track.setRTPInPortNum(port);
		track.setRTCPInPortNum(port + 1);
		track.setRTPOutPortNum(peer.getLocalPort());
		// Both RTP and RTCP go out to the peer's single port.
		track.setRTCPOutPortNum(peer.getLocalPort());
		track.bind();

		// the port's session opens on the transport's thread pool, after bind returns: send until it is open
		byte[] packet = rtp(7, 1234, bytes(0x65, 1, 2, 3));
		DatagramPacket received = new DatagramPacket(new byte[2048], 2048);
		peer.setSoTimeout(250);
		// Attempts 0 to 20 each wait 250 ms, about 5.25 s in all, before the last timeout is
		// rethrown.
		for (int i = 0; ; i++)
		{
			track.sendRTPMessage(null, packet, 0, packet.length);
			try
			{
				peer.receive(received);
				break;
			}
			catch (SocketTimeoutException e)
			{
				if (i >= 20)
					throw e;
			}
		}
		assertArrayEquals(packet, Arrays.copyOf(received.getData(), received.getLength()));
		// The datagram's source port is the track's RTP in port.
		assertEquals(port, received.getPort());
	}

	@Test
	public void bindOnAPortHeldElsewhereFailsAndFreesTheAddress() throws Exception
	{
		int port = freePortPair();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		try (DatagramSocket held = new DatagramSocket(address))
		{
			IUDPTransport transport = track.getRTPStream().getUDPTransport(false);
			transport.setRTPContext(context);
			// With the address held by another socket, bind returns null.
			assertNull(transport.bind(null, new RTPPort("127.0.0.1", port, "127.0.0.1", peer.getLocalPort(), false), "127.0.0.1", port, "127.0.0.1", peer.getLocalPort(), 2));
			// Acquiring the address succeeds, so the failed bind left no claim on it in the
			// context; releasing it afterwards keeps it from staying taken.
			assertTrue(context.acquireSocketAddress(address));
			context.releaseSocketAddress(address);
		}
	}

	@Test
	public void multicastBindOnAPortHeldElsewhereReturnsNoAddress() throws Exception
	{
		int port = freePortPair();
		try (DatagramSocket held = new DatagramSocket(new InetSocketAddress("127.0.0.1", port)))
		{
			RTPMulticastTransport transport = new RTPMulticastTransport();
			transport.setRTPContext(context);
			// The multicast transport also returns null when its port is held.
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new RTPPort("127.0.0.1", port, null, -1, true), "127.0.0.1", port, null, -1, 1));
		}
	}
}
