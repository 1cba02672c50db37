/*
 * Checks that when a second seek is asked while the seeker's thread is still inside the reader's
 * seek for the first one, the cursor ends up holding the later request and its result.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeekerTest
{
	@Test
	public void seekAskedDuringASeekIsTheOneReported() throws Exception
	{
		final CountDownLatch seeking = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The reader counts down on entering seek, then waits there until the test releases it, so
		// the request at 5000 is sure to arrive while the seek for 1000 is still running.
		PlaylistPlayerTest.ClipReader reader = new PlaylistPlayerTest.ClipReader()
		{
			public PlaylistSeekResult seek(long clientTimecode, int sendFLVBegin)
			{
				seeking.countDown();
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
				return super.seek(clientTimecode, sendFLVBegin);
			}
		};
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(new MediaStreamDisconnected(), reader, cursor);
		seeker.seek(1000, 1);
		Thread thread = new Thread(seeker);
		thread.start();
		seeking.await();
		seeker.seek(5000, 1);
		release.countDown();
		// The join is bounded so that a seeker that never finishes cannot hang the test; the
		// asserts then show where the cursor stopped.
		thread.join(10000);
		assertEquals(5000, cursor.getSeekReqLocation());
		assertEquals(5000, cursor.getSeekResLocation());
	}
}
