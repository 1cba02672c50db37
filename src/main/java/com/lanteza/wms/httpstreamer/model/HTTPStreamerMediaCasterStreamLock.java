/*
 * Keeps hold of the media caster streams that one user needs, as a single lock and unlock pair.
 * lockRepeaterStreams acquires an item per stream name from the application's
 * MediaCasterStreamMap, and unlockRepeaterStreams releases all of them. The locked flag makes each
 * call one-shot: repeated locks, or repeated unlocks, do nothing until the other call has run.
 * Both calls work under the map's write lock, and lockedItems also serves as the monitor for this
 * object's own state.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	private static final Class<HTTPStreamerMediaCasterStreamLock> logClass = HTTPStreamerMediaCasterStreamLock.class;

	private boolean locked = false;
	private List<MediaCasterStreamItem> lockedItems = new ArrayList<MediaCasterStreamItem>();

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		if (appInstance == null || streamNames == null)
			return;

		synchronized(lockedItems)
		{
			// A second lock before an unlock is ignored, even if it names other streams.
			if (locked)
				return;
			locked = true;

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock readWriteLock = mediaCasterStreams.getLock();
			readWriteLock.writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
					// Names for which the map returns no item are skipped. If an exception stops
					// the loop, the items acquired before it stay in the list and are released by
					// the next unlock.
					if (item != null)
						lockedItems.add(item);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams: " + e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		if (appInstance == null)
			return;

		synchronized(lockedItems)
		{
			if (!locked)
				return;
			locked = false;

			// The flag is reset before this check, so a lock that acquired nothing still allows
			// the next lock.
			if (lockedItems.size() <= 0)
				return;

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock readWriteLock = mediaCasterStreams.getLock();
			readWriteLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : lockedItems)
					item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerMediaCasterStreamLock.unlockRepeaterStreams: " + e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();
				// The list is cleared in the finally block, so it is empty after every unlock,
				// even when a release throws.
				lockedItems.clear();
			}
		}
	}
}
