package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.request.RequestProcessDataTest;

import org.junit.Test;

/**
 * The live repeater's media caster: its reconnect attempts.
 */
public class LiveMediaStreamReceiverTest
{
	// a reconnect attempt that ends in an exception, here its thread interrupted while it waits between tries, no
	// longer counts as running: the watchdog checks the stream again and a later reset may start a new attempt
	@Test
	public void failedReconnectAttemptNoLongerCountsAsRunning() throws Exception
	{
		final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver()
		{
			{
				appInstance = setup.appInstance;
			}
		};
		receiver.liveMediaStreamURL = new LiveMediaStreamURL[] {new LiveMediaStreamURL()};
		receiver.tryConnect = true;
		// as startReconnector leaves it when it hands the attempt to the thread pool
		receiver.isReconnectorRunning = true;

		Thread attempt = new Thread(receiver.new Reconnector(receiver));
		attempt.start();
		attempt.interrupt();
		attempt.join(10000);

		assertFalse(receiver.isReconnectorRunning());
	}
}
