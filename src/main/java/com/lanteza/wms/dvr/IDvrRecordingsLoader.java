/*
 * Bound to a stream manager with init, then loads the recordings already archived for it.
 */
package com.lanteza.wms.dvr;

/**
 * Loads the recordings a DVR stream manager finds in its storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrStreamManager);

	public void loadArchivedRecordings();
}
