/*
 * Builds a real Application instance over a proxied virtual host and drives its media caster map
 * through acquire, release, reset and the watchdog. TestCaster and a proxied caster listener both
 * append to the shared events list, so each test checks the exact order of caster and listener
 * calls. The last two tests poll an RTP caster for a retry and feed a failing message through a
 * caster session handler.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Media casters of an application: started when their stream is first acquired, reset on demand, stopped
// when released for good or after their keep alive time.
public class MediaCasterStreamMapTest
{
	/**
	 * Static, because the map creates TestCaster from its class name, and synchronized, because
	 * the RTP test reads it while the pool's thread works.
	 */
	static List<String> events = Collections.synchronizedList(new ArrayList<String>());

	// the definition's base class: notes what is asked of it
	public static class TestCaster extends MediaCaster
	{
		/**
		 * super.init comes first, so the caster has its stream name (read back as the caster id in
		 * the first test) before init is noted.
		 */
		public void init(MediaCasterStreamItem item, MediaCasterItem def, IApplicationInstance appInstance, String streamName, String streamExt)
		{
			super.init(item, def, appInstance, streamName, streamExt);
			events.add("init " + streamName);
		}

		public void registerPlayer(IMediaStreamPlay player)
		{
		}

		public void unregisterPlayer(IMediaStreamPlay player)
		{
		}

		public void sessionOpened(IoSession session)
		{
		}

		public void sessionClosed(IoSession session)
		{
		}

		public boolean doWatchdog()
		{
			return false;
		}

		public void forceReset()
		{
			events.add("reset");
		}

		public void shutdown(boolean doAfterCurrentFinishes)
		{
			events.add("shutdown");
		}
	}

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	IApplicationInstance appInstance;
	MediaCasterStreamMap map;
	MediaCasterItem def;
	/**
	 * Null except in the RTP test; the vhost proxy reads this field on each getThreadPool call, so
	 * a pool set inside a test is the one returned.
	 */
	ThreadPool pool;

	@Before
	public void setUp()
	{
		events.clear();
		// getApplicationLock always returns this one lock, so every caller locks the same object.
		WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
		// a virtual host that answers what an application instance asks of it while it starts
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IVHost.class}, (proxy, method, args) -> {
			// Other calls are answered by return type; primitive ones need a non-null value, since
			// a proxy handler returning null there throws NullPointerException.
			Class<?> type = method.getReturnType();
			if (method.getName().equals("getApplicationLock"))
				return lock;
			if (method.getName().equals("getThreadPool"))
				return pool;
			if (method.getName().equals("getHomePath"))
				return home.getRoot().getPath();
			if (type == String.class)
				return "test";
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			return null;
		});
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.addMediaCasterListener((IMediaCasterNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaCasterNotify2.class},
				(proxy, method, args) -> events.add(method.getName())));
		map = appInstance.getMediaCasterStreams();
		def = new MediaCasterItem("testcaster", TestCaster.class.getName(), "live");
	}

	@Test
	public void acquiredStreamStartsOneCasterStoppedAfterItsKeepAliveTime() throws Exception
	{
		// With keep alive time 1, the idle caster goes within the polling below: at most 40 rounds
		// of 100 ms.
		def.setKeepAliveTime(1);
		MediaCasterStreamItem first = map.acquire("cam1", def);
		// Same name and definition: the map hands back the same item and raises its lock count to
		// 2, with only one init.
		MediaCasterStreamItem second = map.acquire("cam1", def);
		assertSame(first, second);
		assertEquals("cam1", first.getMediaCaster().getMediaCasterId());
		assertEquals(2, first.getLockCount());
		assertEquals(List.of("init cam1", "onMediaCasterCreate"), events);

		map.release(first);
		map.release(second);
		// Both releases bring the lock count to zero, yet this first watchdog run still keeps the
		// caster.
		map.doWatchdog();
		assertEquals(1, map.getMediaCasterCount());
		for (int i = 0; i < 40 && map.getMediaCasterCount() > 0; i++)
		{
			Thread.sleep(100);
			map.doWatchdog();
		}
		assertEquals(0, map.getMediaCasterCount());
		assertEquals(List.of("init cam1", "onMediaCasterCreate", "shutdown", "onMediaCasterDestroy"), events);
	}

	@Test
	public void resetAndForcedReleaseReachTheCaster()
	{
		MediaCasterStreamItem item = map.acquire("cam2", def);
		item.reset();
		// reset has already reached the caster's forceReset; a forced release then stops the
		// caster at once, without waiting for a watchdog run.
		map.release(item, true);
		assertEquals(0, map.getMediaCasterCount());
		assertEquals(List.of("init cam2", "onMediaCasterCreate", "reset", "shutdown", "onMediaCasterDestroy"), events);

		MediaCasterStreamItem again = map.acquire("cam2", def);
		assertEquals(1, map.getMediaCasterCount());
		assertEquals(1, again.getLockCount());
	}

	// an RTP caster that gets no session description (here its data provider class does not load) reports each
	// failed attempt and tries again until it is stopped
	@Test
	public void rtpCasterWithoutSessionDescriptionReportsFailureAndTriesAgain() throws Exception
	{
		pool = new ThreadPool(null, "rtp-caster-test");
		pool.init(1);
		MediaCasterStreamItem item = map.acquire("cam3", new MediaCasterItem("rtpcaster", RTPMediaCaster.class.getName(), "live"));
		for (int i = 0; i < 40 && !triedAgainAfterFailure(); i++)
			Thread.sleep(100);
		map.release(item, true);
		pool.terminate();
		assertTrue(events.toString(), triedAgainAfterFailure());
	}

	static boolean triedAgainAfterFailure()
	{
		// True once an onConnectStart follows the first onConnectFailure: for [onConnectStart,
		// onConnectFailure, onConnectStart], failure is 1 and the last start is 2.
		int failure = events.indexOf("onConnectFailure");
		return failure >= 0 && events.lastIndexOf("onConnectStart") > failure;
	}

	// a caster's connection hands each message to its receiver; one the receiver fails on must not hold back the
	// messages after it, on this connection or the next one the caster opens with the same handler
	@Test
	public void messagesStillReachTheReceiverAfterItFailsOnOne()
	{
		List<ByteBuffer> received = new ArrayList<ByteBuffer>();
		// The receiver records every buffer and throws only on the first one.
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, data -> {
			received.add(data);
			if (received.size() == 1)
				throw new IllegalStateException("bad packet");
		});
		List<Object> queue = new ArrayList<Object>();
		// Every getAttribute returns this one list, so the test can check at the end that it is
		// empty.
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IoSession.class},
				(proxy, method, args) -> method.getName().equals("getAttribute") ? queue : null);

		ByteBuffer first = ByteBuffer.wrap(new byte[] {1});
		ByteBuffer second = ByteBuffer.wrap(new byte[] {2});
		try
		{
			handler.messageReceived(session, first);
			fail("the receiver's failure is passed on");
		}
		catch (IllegalStateException e)
		{
		}
		// Though the first message failed, the second still reaches the receiver.
		handler.messageReceived(session, second);
		assertEquals(List.of(first, second), received);
		assertEquals(0, queue.size());
	}
}
