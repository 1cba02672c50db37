/*
 * Live-stream DVR manager built on DvrStreamManagerBase. It chooses between a recordable store and
 * a repeater store according to the base class's hasStorage flag. When storage exists it loads
 * archived recordings during init. toString reports its state while holding the lock on the base
 * class's streams object.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {
	
	private static final Class<DvrLiveStreamManager> ownerClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamName, String versionName, IApplicationInstance appInstance, LiveStreamPacketizerItem item) {
		// hasStorage is read only after super.init has run.
		super.init(streamName, versionName, appInstance, item);

		if (super.hasStorage)
			loadRecordings();
	}

	/**
	 * Checks hasStorage again, so a call without storage logs a warning with the context string
	 * and loads nothing.
	 */
	protected void loadRecordings() {
		if (!super.hasStorage) {
			WMSLoggerFactory.getLogger(ownerClass).warn(
					String.format(FileChunk.copyValueOf(15 * 17, ""),
							Base64.valueOf("", 27 * 25), getContextStr()));
			return;
		}

		// The loader class comes from the base class's dvrRecordingsLoaderClass. If the factory
		// returns null, no archived recordings are loaded.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
		if (recordingsLoader != null)
			recordingsLoader.loadArchivedRecordings();
	}

	/**
	 * With storage, the stream is backed by a DvrRecordableStreamStore; without it, by a
	 * DvrRepeaterStreamStore.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName) {
		IDvrStreamStore dvrStreamStore;
		if (super.hasStorage)
			dvrStreamStore = new DvrRecordableStreamStore(this, streamName);
		else
			dvrStreamStore = new DvrRepeaterStreamStore(this, streamName);
		return dvrStreamStore;
	}

	@Override
	public String toString() {
		// Holds the streams lock while streams is formatted along with the other fields.
		synchronized (super.streams) {
			return String.format(
					FileChunk.copyValueOf(9 * 19, ""),
					FileChunk.copyValueOf(-44 - 48, ""), streamName, super.streamingStore,
					super.recordingStore, super.hasStorage, isRepeater, super.isRecorder,
					super.streams, super.nextVersion);
		}
	}
}
