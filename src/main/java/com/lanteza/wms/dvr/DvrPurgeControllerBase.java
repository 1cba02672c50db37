/*
 * Base class that gates purging on DVR time; init reads the window from the store's manager. Each
 * setCurrentDvrTime call checks whether a purge interval has passed and whether the window's
 * trailing edge has moved past the last purge. When both hold, purge asks the manifest for the
 * entries to remove and hands them to the manager, or to the store itself when there is no
 * manager. init must run before setCurrentDvrTime, since the store field is read without a null
 * check.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Keeps a store within its DVR window: as the DVR time moves on, the entries that end before
 * (current time - window) are purged through the stream manager, which also hands the purge on to repeaters.
 * A window of 0 keeps everything.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	protected IDvrStreamStore dvrStreamStore = null;
	/**
	 * In milliseconds; it stays 0, which turns purging off, when the store has no manager.
	 */
	protected long dvrWindowSize = 0;
	protected long purgeInterval = 10000;
	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore dvrStreamStore)
	{
		this.dvrStreamStore = dvrStreamStore;
		IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
		if (dvrManager != null)
			dvrWindowSize = dvrManager.getDvrStorageWindowSeconds() * 1000L;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;

		if (dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime)
			return;

		// Example: with a window of 60000 ms and an interval of 10000, a call at time 70000 sets
		// the next check to 80000 and gives a purgeTime of 10000, which is purged if it is above
		// the last purge time. Calls before 80000 return at once.
		nextPurgeTime = currentDvrTime + purgeInterval;

		long purgeTime = currentDvrTime - dvrWindowSize;
		if (purgeTime <= lastPurgeTime)
			return;

		final long timeToPurge = purgeTime;
		Runnable purgeTask = new Runnable()
		{
			public void run()
			{
				purge(timeToPurge);
			}
		};

		// the caller holds the store's lock; the purge takes the manager's lock, so it runs on a handler thread
		ThreadPool threadPool = getHandlerThreadPool();
		if (threadPool != null)
			threadPool.execute(purgeTask);
		else
			purgeTask.run();
	}

	private final ThreadPool getHandlerThreadPool()
	{
		try
		{
			return dvrStreamStore.getDvrManager().getApplicationInstance().getVHost().getHandlerThreadPool();
		}
		catch (Exception e)
		{
			// Any failure along the chain, including a missing link, makes the purge run on the
			// caller's thread.
			return null;
		}
	}

	protected void purge(long purgeTime)
	{
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(purgeTime);
		// Set before the empty check, so a time that found nothing is not asked for again.
		lastPurgeTime = purgeTime;
		if (rangeGroup == null || rangeGroup.isEmpty())
			return;

		WMSLoggerFactory.getLogger(logClass).debug("DvrPurgeControllerBase.purge[" + dvrStreamStore.getContextStr() + "]: purgeTime:" + purgeTime + " " + rangeGroup);

		IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
		// The manager purges by stream name; without one, the store drops the entries itself.
		if (dvrManager != null)
			dvrManager.purgeManifestEntries(dvrStreamStore.getStreamName(), rangeGroup);
		else
			dvrStreamStore.purgeEntries(rangeGroup);
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}
}
