/*
 * Callbacks for a store's creation, initialization and destruction and for its storage being
 * loaded or deleted; the deletion callback reports the file system used and whether the deletion
 * succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Told about the life of the stores of a DVR stream manager.
 */
public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void dvrStreamStoreInit(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void dvrStreamStoreDestroy(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void dvrStreamStorageLoaded(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void dvrStreamStorageDeleted(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore, IDvrFileSystem fileSystem, boolean success);
}
