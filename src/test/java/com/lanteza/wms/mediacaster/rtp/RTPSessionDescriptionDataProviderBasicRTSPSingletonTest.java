package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * The shared list of sessions by session id; the map is private, so the test reads it by reflection.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPSingletonTest
{
	// removing the last session of an id, or one of an id never added, leaves no entry behind
	@Test
	public void removedSessionsLeaveNoEntries() throws Exception
	{
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IoSession.class},
			(proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession("id1", session);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("id1", session);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("id2", session);

		Field field = RTPSessionDescriptionDataProviderBasicRTSPSingleton.class.getDeclaredField("sessions");
		field.setAccessible(true);
		assertTrue(((Map<?, ?>)field.get(RTPSessionDescriptionDataProviderBasicRTSPSingleton.instance)).isEmpty());
	}
}
