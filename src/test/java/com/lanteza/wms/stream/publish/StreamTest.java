package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.vhost.VHost;

/**
 * A published stream fed from a playlist by its own worker thread.
 */
public class StreamTest
{
	// playing an index of an empty playlist picks no item and does not throw
	@Test
	public void playByIndexOnEmptyPlaylistDoesNothing()
	{
		Stream stream = Stream.createInstance(new Application("app", new VHost("stream-test")).getAppInstance("inst"), "out1");
		stream.play(0);
		stream.closeAndWait();
	}

	// once the worker has ended, the playlist calls answer as for a closed stream
	@Test
	public void playlistCallsAfterCloseAnswerEmpty()
	{
		Stream stream = Stream.createInstance(new Application("app", new VHost("stream-test")).getAppInstance("inst"), "out1");
		assertTrue(stream.play("cam1", -2, -1, true));
		stream.closeAndWait();
		assertEquals(0, stream.getPlaylist().size());
		assertFalse(stream.addToPlaylist("cam1", "cam2", -2, -1));
		assertFalse(stream.removeFromPlaylist("cam1"));
	}
}
