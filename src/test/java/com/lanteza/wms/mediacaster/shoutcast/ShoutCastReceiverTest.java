package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The SHOUTcast media caster: its reconnect attempts, the stream watchdog and the audio packets it publishes.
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

	// a variable bitrate stream: MP3 frames go out four to a packet, and frames larger than the first one, which the
	// packet buffer was sized by, are packed in full as well
	@Test
	public void packsFramesLargerThanTheFirstOne()
	{
		final List<Integer> packetSizes = new ArrayList<Integer>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, (proxy, method, args) -> {
			if (method.getName().equals("setAudioSize"))
				packetSizes.add((Integer)args[0]);
			return method.getName().equals("getName") ? "radio" : null;
		});
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setStream(stream);
		ShoutCastReceiver.FrameReceiver frames = receiver.new FrameReceiver();

		byte[] streamHeader = {0x2e};
		// 44100 Hz joint stereo: one frame at 128 kbit/s (417 bytes), then seven at 320 kbit/s (1044 bytes)
		frames.onFrameMP3(44100, 1152, 2, new byte[] {(byte)0xff, (byte)0xfb, (byte)0x90, 0x40}, streamHeader, new byte[413]);
		for (int i = 0; i < 7; i++)
			frames.onFrameMP3(44100, 1152, 2, new byte[] {(byte)0xff, (byte)0xfb, (byte)0xe0, 0x40}, streamHeader, new byte[1040]);

		assertEquals(List.of(1 + 417 + 3 * 1044, 1 + 4 * 1044), packetSizes);
	}
}
