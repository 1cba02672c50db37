/*
 * Stress-tests the stream manager's store map. One thread keeps adding and removing stores while
 * the main thread keeps listing them and asking for the highest versioned one. The test fails if
 * either thread throws.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertNull;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorderTest;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The DVR stream manager's map of stores by version, as stores are created, deleted and listed.
 */
public class DvrStreamManagerBaseTest
{
	private File dir;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets its own temporary directory, deleted with its contents afterwards.
		dir = Files.createTempDirectory("dvrmgr").toFile();
	}

	@After
	public void tearDown()
	{
		FileUtils.deleteDirectory(dir);
	}

	/**
	 * A stub store whose getStreamName returns the given name.
	 */
	private static IDvrStreamStore store(String name)
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getStreamName", name);
		return (IDvrStreamStore)LiveStreamDvrRecorderTest.stub(IDvrStreamStore.class, answers);
	}

	@Test
	public void storesAreListedWhileAnotherThreadAddsAndRemovesThem() throws Exception
	{
		final LiveStreamDvrRecorderTest.Manager manager = new LiveStreamDvrRecorderTest.Manager(LiveStreamDvrRecorderTest.appInstance(), dir, 0);
		for (int i = 0; i < 20; i++)
			manager.addStreamStore(store("live." + i));

		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread deleter = new Thread()
		{
			public void run()
			{
				try
				{
					// Adds store i and removes store i - 20, so about twenty stores stay present;
					// the loop stops early once a failure is recorded.
					for (int i = 20; i < 10000 && failure.get() == null; i++)
					{
						manager.addStreamStore(store("live." + i));
						manager.removeStreamStore(manager.getStreamStore("live." + (i - 20)));
					}
				}
				catch (Throwable t)
				{
					// compareAndSet keeps only the first throwable from either thread.
					failure.compareAndSet(null, t);
				}
			}
		};
		deleter.start();
		try
		{
			while (deleter.isAlive() && failure.get() == null)
			{
				manager.getStreamStores();
				manager.getHighestVersionedStore();
			}
		}
		catch (Throwable t)
		{
			failure.compareAndSet(null, t);
		}
		// Joined before the assert so that any failure in the deleter is already recorded; the
		// message then shows it.
		deleter.join();
		assertNull(String.valueOf(failure.get()), failure.get());
	}
}
