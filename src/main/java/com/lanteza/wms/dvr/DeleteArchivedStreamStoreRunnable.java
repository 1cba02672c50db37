/*
 * Runnable that deletes the whole file system behind one DVR stream store and reports how it went.
 * run calls deleteFileSystem. An exception is logged as an error and counts as failure. It then
 * logs info or a warning, and in every case calls notifyDvrStreamStorageDeleted with the store,
 * the file system and the success flag. The manager therefore hears about failures too, including
 * ones caused by exceptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {
	
	private final static Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	public void run() {
		boolean success = false;
		try {
			// try to delete everything
			success = this.fileSystem.deleteFileSystem();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.copyValueOf(-14 - 25, ""),
					FileChunk.copyValueOf(121 + 34, ""), 
					streamManager.getContextStr(), 
					fileSystem.getBasePath(),
					e.getMessage()
				), e);
			e.printStackTrace();
		}
		
		// success is still false after an exception, so a failed deletion logs both the error
		// above and the warning below.
		if (success) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.valueOf("", 60 + 48), 
					Base64.valueOf("", 126 + 120), 
					streamManager.getContextStr(), 
					fileSystem.getBasePath()
				));
		}
		else {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.copyValueOf(5 * 17, ""),
					FileChunk.copyValueOf(1414 / 216, ""), 
					streamManager.getContextStr(), 
					fileSystem.getBasePath()
				));
		}
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}
}
