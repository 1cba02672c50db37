package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostList;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.BaseIoSession;
import org.junit.Test;

/*
 * An HTTP request on a host port, through the server's session handler: ServerHandler hands it to the HTTP
 * request path, whose provider (as conf/VHosts.xml lists it) answers, and writes the reply to the session.
 */
public class ServerHandlerTest
{
	static class RecordingSession extends BaseIoSession
	{
		List<Object> written = new ArrayList<Object>();

		RecordingSession(ServerHandler handler)
		{
			super(handler);
		}

		public WriteFuture write(Object message)
		{
			this.written.add(message);
			return new WriteFuture(this);
		}

		protected void doFlush()
		{
		}

		protected void doClose()
		{
		}

		public SocketAddress getRemoteAddress()
		{
			return new InetSocketAddress("127.0.0.1", 50000);
		}

		public SocketAddress getLocalAddress()
		{
			return new InetSocketAddress("127.0.0.1", 50001);
		}
	}

	// a provider that answers with a status alone, as the HTTP streamers' 404s do
	public static class NotFoundProvider implements IHTTPProvider
	{
		public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
			resp.setResponseCode(404);
		}

		public void onBind(IVHost vhost, HostPort hostPort)
		{
		}

		public void onUnbind(IVHost vhost, HostPort hostPort)
		{
		}

		public void setProperties(WMSProperties properties)
		{
		}
	}

	private static HostPort loadHostPort(String providerClass) throws Exception
	{
		String xml = "<Root><VHosts><VHost><Name>handlertest</Name><HostPorts><HostPort><IpAddress>127.0.0.1</IpAddress><Port>0</Port>"
			+ "<HTTPProviders><HTTPProvider><BaseClass>" + providerClass + "</BaseClass><RequestFilters>*</RequestFilters></HTTPProvider></HTTPProviders>"
			+ "</HostPort></HostPorts></VHost></VHosts></Root>";
		File file = File.createTempFile("VHosts", ".xml");
		try
		{
			Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			VHostList vhostList = new VHostList();
			vhostList.load(file.getPath(), file.getParent());
			return vhostList.getVHostMap().get("handlertest").getHostPorts().get(0);
		}
		finally
		{
			file.delete();
		}
	}

	// sends one HTTP request (as the request decoder passes it on) through a new session; returns the reply written
	private static RtmpResponseMessage serve(String providerClass, String path) throws Exception
	{
		VHost vhost = new VHost("handlertest");
		HostPort hostPort = loadHostPort(providerClass);
		ServerHandler handler = new ServerHandler(Server.getInstance(), vhost, hostPort);
		RecordingSession session = new RecordingSession(handler);
		handler.sessionCreated(session);
		handler.sessionOpened(session);
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.SESSIONINFO);
		sessionInfo.setProtocol(32);

		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setProtocol(32);
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setMethod("GET");
		request.setPath(path);
		request.setBody(ByteBuffer.wrap(header));
		handler.messageReceived(session, request);

		assertEquals(1, session.written.size());
		return (RtmpResponseMessage)session.written.get(0);
	}

	@Test
	public void httpRequestIsAnsweredByTheHostPortsProvider() throws Exception
	{
		RtmpResponseMessage response = serve(HTTPServerVersion.class.getName(), "serverversion");
		ByteBuffer buffer = response.getBody();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		String body = new String(bytes, StandardCharsets.UTF_8);
		assertTrue(body, body.contains(MediaStreamBase.serverName + " " + ReleaseInfo.getVersion()));
		assertTrue(body, body.contains("" + ReleaseInfo.getBuildNumber()));
		assertEquals(200, response.getResponseCode());
	}

	@Test
	public void replyOfAStatusAloneIsWritten() throws Exception
	{
		RtmpResponseMessage response = serve(NotFoundProvider.class.getName(), "missing");
		assertEquals(404, response.getResponseCode());
		assertEquals(0, response.getBodyLength());
	}
}
