package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.request.RequestProcessDataTest;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The RTP media caster: its reconnect attempts.
 */
public class RTPMediaCasterTest
{
	// a reconnect attempt that ends in an exception, here its thread interrupted while it waits, no longer counts as
	// pending: the watchdog checks the stream again and a later reset may start a new attempt
	@Test
	public void failedReconnectAttemptLetsTheWatchdogRunAgain() throws Exception
	{
		final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();
		final int[] watchdogChecks = new int[1];
		RTPMediaCaster caster = new RTPMediaCaster()
		{
			{
				appInstance = setup.appInstance;
			}

			public boolean validateMediaCaster()
			{
				watchdogChecks[0]++;
				return false;
			}
		};
		// as scheduleReconnect leaves it when it hands the attempt to the thread pool
		Field reconnectPending = RTPMediaCaster.class.getDeclaredField("reconnectPending");
		reconnectPending.setAccessible(true);
		reconnectPending.setBoolean(caster, true);

		Thread attempt = new Thread(caster.new Reconnector(caster));
		attempt.start();
		attempt.interrupt();
		attempt.join(10000);

		caster.doWatchdog();
		assertEquals(1, watchdogChecks[0]);
	}
}
