package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * Each client of an HTTP streaming adapter gets its own session, kept by the vhost's streamer context under its id
 * until it goes quiet for longer than its timeout.
 */
public class HTTPStreamerSessionsTest
{
	/** The adapter's own session set-up, as its playlist and chunk requests call it. */
	static class Adapter extends HTTPStreamerAdapterCupertinoStreamer
	{
		IHTTPStreamerSession open(IHTTPRequest req, IApplicationInstance appInstance, String sessionId)
		{
			return createSession(req, appInstance, sessionId, "myStream");
		}
	}

	@Test
	public void eachClientKeepsItsSessionUntilItTimesOut()
	{
		Map<String, Object> vhost = new HashMap<String, Object>();
		IVHost vhostStub = (IVHost)LiveStreamPacketizerCupertinoTest.stub(IVHost.class, vhost);
		HTTPStreamerContext context = new HTTPStreamerContext(vhostStub);
		vhost.put("getHTTPStreamerContext", context);
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getVHost", vhostStub);
		inst.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance appInstance = (IApplicationInstance)LiveStreamPacketizerCupertinoTest.stub(IApplicationInstance.class, inst);
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("getHeaderMap", new HashMap<String, String>());
		request.put("getRemoteAddr", "127.0.0.1");
		IHTTPRequest req = (IHTTPRequest)LiveStreamPacketizerCupertinoTest.stub(IHTTPRequest.class, request);

		final List<IHTTPStreamerSession> destroyed = new ArrayList<IHTTPStreamerSession>();
		HTTPStreamerSessions sessions = context.getSessions();
		sessions.addSessionListener(new IHTTPStreamerSessionNotify()
		{
			public void onHTTPStreamerSessionCreate(IHTTPStreamerSession session)
			{
			}

			public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession session)
			{
				destroyed.add(session);
			}
		});

		Adapter adapter = new Adapter();
		IHTTPStreamerSession a = adapter.open(req, appInstance, null);
		IHTTPStreamerSession b = adapter.open(req, appInstance, null);
		assertTrue(a instanceof HTTPStreamerSessionCupertino);
		assertFalse(a.getSessionId().equals(b.getSessionId()));
		assertSame(a, sessions.getSession(a.getSessionId()));
		assertSame(b, sessions.getSession(b.getSessionId()));
		assertSame(vhostStub, a.getVHost());
		assertSame(appInstance, a.getAppInstance());
		assertEquals(2, sessions.getSessionIds().size());

		// a new session asked for under an id already in use gets another id
		IHTTPStreamerSession c = adapter.open(req, appInstance, a.getSessionId());
		assertFalse(a.getSessionId().equals(c.getSessionId()));
		sessions.removeSession(c);

		// b goes quiet: past its timeout (3 s for a session not yet validated) it is shut down, dropped and reported.
		// Validation sits behind the licence check, which leaves sessions inactive here (an active one would hand
		// its connection back through that check on shutdown).
		a.setActive(false);
		b.setActive(false);
		long now = System.currentTimeMillis();
		a.touch(now);
		b.touch(now - 5000);
		sessions.checkTimeout(now);
		assertEquals(1, destroyed.size());
		assertSame(b, destroyed.get(0));
		assertNull(sessions.getSession(b.getSessionId()));
		assertNotNull(sessions.getSession(a.getSessionId()));

		// the released id can be handed out again
		assertEquals(b.getSessionId(), sessions.getNextSessionId(b.getSessionId()));
		sessions.releaseSessionId(b.getSessionId());
		sessions.removeSession(a);
	}

	/** The request an adapter builds from a connection's message gives that message's path, as an HTTP request does. */
	@Test
	public void requestGivesThePathOfItsMessage()
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(new byte[0]));
		message.setPath("live/myStream/playlist.m3u8");
		assertEquals("live/myStream/playlist.m3u8", new HTTPStreamerRequest(message).getPath());
	}
}
