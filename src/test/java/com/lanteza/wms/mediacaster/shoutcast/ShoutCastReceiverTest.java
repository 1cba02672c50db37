package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The SHOUTcast media caster: its reconnect attempts and the stream watchdog.
 */
public class ShoutCastReceiverTest
{
	// a reconnect attempt that ends in an exception, here its thread interrupted while it waits, no longer counts as
	// running: the watchdog checks the stream again and a later reset may start a new attempt
	@Test
	public void failedReconnectAttemptLetsTheWatchdogRunAgain() throws Exception
	{
		final int[] watchdogChecks = new int[1];
		ShoutCastReceiver receiver = new ShoutCastReceiver()
		{
			public boolean validateMediaCaster()
			{
				watchdogChecks[0]++;
				return false;
			}
		};
		// as scheduleReconnect leaves it when it hands the attempt to the thread pool
		Field reconnecting = ShoutCastReceiver.class.getDeclaredField("reconnecting");
		reconnecting.setAccessible(true);
		reconnecting.setBoolean(receiver, true);

		Thread attempt = new Thread(receiver.new Reconnector(receiver));
		attempt.start();
		attempt.interrupt();
		attempt.join(10000);

		receiver.doWatchdog();
		assertEquals(1, watchdogChecks[0]);
	}
}
