/*
 * Contract of DvrPurgeControllerBase: bind it to a store with init, then feed it DVR time; the
 * getters report the latest time and the last purge point.
 */
package com.lanteza.wms.dvr;

/**
 * Keeps a store's recording within its DVR window by purging what falls out of it.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore dvrStreamStore);

	public void setCurrentDvrTime(long currentDvrTime);

	public long getCurrentTime();

	public long getLastPurgeTime();
}
