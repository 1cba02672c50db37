/*
 * Keeps, for one application instance, a registry of live media caster stream items keyed by an id
 * string built from a stream name, packetizer and repeater. It also keeps a map from a player's
 * source key to the id that player was last registered under. Callers get items through the
 * acquire family, which funnels into getOrCreateMediaCaster, and hand them back with release or
 * remove. A periodic doWatchdog call drops items that report themselves finished, and player
 * registration ties a playing stream to the item for its current id, moving it when that id
 * changes. All map access goes through the application instance's client read/write lock, and the
 * watchdog and shutdown calls on items run after that lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	
	private IApplicationInstance applicationInstance = null;
	/**
	 * Live items keyed by the id from MediaCasterItem.getIdString. An id maps to at most one item,
	 * and a replacement overwrites the old entry under the same key.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a player source key (see getStreamSrcKey) to the item id that player was last
	 * registered with. registerPlayer uses it to notice when a player's id has changed.
	 */
	private Map<Long, String> mediaCasterBySrc = new HashMap<Long, String>();
	/**
	 * Taken from the application instance's clients lock in the constructor, so map updates here
	 * serialize with any other code that holds that same lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented under the write lock for each new item, so every item this map creates carries a
	 * distinct unique id. doWatchdog uses that id to tell a replacement apart from the item it
	 * checked.
	 */
	private long uniqueIdCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance streamManager)
	{
		this.applicationInstance = streamManager;
		this.lock = streamManager.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	public int getMediaCasterCount()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			size = mediaCasterItems.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 952/181) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return size;
	}
	
	/**
	 * Works in two phases: it takes a snapshot of the items under the read lock, then runs each
	 * item's own doWatchdog with no lock held and collects those that return true. If the
	 * application has a validator, it is told when the pass starts and when it stops.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> items = null;
		lock.readLock().lock();
		try
		{
			// Copying the values lets the items be checked while other threads add or remove
			// entries, without holding the lock during item work.
			items = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(207/58, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> removeMediaCasters = new ArrayList<MediaCasterStreamItem>();
		if(items != null)
		{
			
			IMediaCasterValidateMediaCaster validator = applicationInstance.getMediaCasterValidator();
			if(validator != null)
			{
				validator.onValidateMediaCastersStart(applicationInstance);
			}
			
			for(MediaCasterStreamItem msi : items)
			{
				if(msi.doWatchdog())
				{
					removeMediaCasters.add(msi);
				}
			}
			
			if(validator != null)
			{
				validator.onValidateMediaCastersStop(applicationInstance);
			}
			
		}

		if(removeMediaCasters.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem msi : removeMediaCasters)
				{
					String mediaCasterId = msi.getMediaCasterId();
					MediaCasterStreamItem itemTest = mediaCasterItems.get(mediaCasterId);
					// An entry is dropped only if it is still the very item that was checked.
					// Example: the watchdog flags the item with unique id 3 under key K, but
					// meanwhile getOrCreateMediaCaster found it invalid and put item 4 under K;
					// since 3 != 4, item 4 stays.
					if(itemTest != null && itemTest.getUniqueId() == msi.getUniqueId())
					{
						mediaCasterItems.remove(mediaCasterId);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 41*29) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties both maps under the write lock so no caller can reach these items any more, then
	 * shuts each former item down outside the lock. A failing shutdown is logged and the loop goes
	 * on with the next item.
	 */
	public void shutdown(boolean force)
	{
		List<MediaCasterStreamItem> mediaCasters = null;
		lock.writeLock().lock();
		try
		{
			mediaCasters = new ArrayList<MediaCasterStreamItem>();
			mediaCasters.addAll(mediaCasterItems.values());
			mediaCasterItems.clear();
			mediaCasterBySrc.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 62+6) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (mediaCasters!= null)
		{
			for (MediaCasterStreamItem msi: mediaCasters)
			{
				try
				{
					msi.shutdown(force);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 122 - 51) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Id for a playing stream, built from its parent stream's name, packetizer and repeater
	 * through MediaCasterItem.getIdString.
	 */
	private final String getIdStringForPlay(IMediaStreamPlay iMediaStreamPlay, MediaCasterItem mediaCasterItem)
	{
		IMediaStream iMediaStream = iMediaStreamPlay.getParent();
		return MediaCasterItem.getIdString(iMediaStream.getName(), iMediaStream.getLiveStreamPacketizer(), iMediaStream.getLiveStreamRepeater()); 
	}
	
	private final String buildIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * Returns a copy of the current ids, so the caller can iterate it while the map keeps
	 * changing.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			list.addAll(mediaCasterItems.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 78 - 13) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}
	
	/**
	 * Reuses the entry for mediaCasterId only while it is valid. An absent or invalid entry is
	 * replaced by a new item that gets the next unique id, is initialised with this map as owner,
	 * and is stored under the same key. The whole check-and-create runs under the write lock, so
	 * two callers asking for the same id at once get one item.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, final String liveStreamPacketizer, final String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(mediaCasterId);
			if(mediaCasterStreamItem != null && !mediaCasterStreamItem.isValid())
				mediaCasterStreamItem = null;
			if(mediaCasterStreamItem == null)
			{
				uniqueIdCounter++;
				mediaCasterStreamItem = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCasterStreamItem.init(mediaCasterId, streamExt, mediaCasterItem, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasterItems.put(mediaCasterId, mediaCasterStreamItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 40 - -31) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mediaCasterStreamItem;
	}
	
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		return getMediaCaster(mediaCasterName, null, null);
	}

	/**
	 * Lookup only: it never creates an item, and it returns null when nothing is stored under the
	 * id built from the name, packetizer and repeater.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String mediaCasterId = MediaCasterItem.getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCasterStreamItem = null;
		lock.readLock().lock();
		try
		{
			mediaCasterStreamItem = mediaCasterItems.get(mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(19 * 57, "") + mediaCasterId + Base64.valueOf("", 82 - 81) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The String casts pick the stream-type overload; a bare null would be ambiguous with the
		// MediaCasterItem overload.
		return acquire(mediaCasterName, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String mediaCasterName)
	{
		// Also resolves to the stream-type overload with a null type, so the application's default
		// stream type is used.
		return acquire(mediaCasterName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String mediaCasterName, MediaCasterItem mediaCasterItem)
	{
		// Passes the definition straight through, with null packetizer and repeater.
		return acquire(mediaCasterName, null, null, mediaCasterItem);
	}
	
	/**
	 * Splits the extension off the requested name, gets or creates the item for the resulting id,
	 * and then calls the item's acquire, which callers undo through release.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String[] parts = ModuleUtils.decodeStreamExtension(mediaCasterName, Base64.valueOf("", 11*11));
		String streamNameBase = parts[0];
		String streamNameExt = parts[1];
		boolean hasSlash = streamNameBase.indexOf(FileChunk.copyValueOf(47 + 24, "")) >= 0;
		int pos = streamNameBase.indexOf("");
		if(!hasSlash && pos >= 0)
		{
			streamNameBase.substring(pos + 1);
			streamNameBase = streamNameBase.substring(0, pos);
		}
		mediaCasterStreamItem = getOrCreateMediaCaster(buildIdString(streamNameBase, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem), streamNameExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.acquire();
		}
		return mediaCasterStreamItem;
	}

	/**
	 * Same lookup and creation as acquire, but it ends with the item's acquireAndRelease instead
	 * of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String[] parts = ModuleUtils.decodeStreamExtension(mediaCasterName, FileChunk.copyValueOf(-44 - 5, ""));
		String streamNameBase = parts[0];
		String streamNameExt = parts[1];
		boolean hasSlash = streamNameBase.indexOf(Base64.valueOf("", 111 + 86)) >= 0;
		int pos = streamNameBase.indexOf("");
		if(!hasSlash && pos >= 0)
		{
			streamNameBase.substring(pos + 1);
			streamNameBase = streamNameBase.substring(0, pos);
		}
		mediaCasterStreamItem = getOrCreateMediaCaster(buildIdString(streamNameBase, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem), streamNameExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
		if(mediaCasterStreamItem != null)
		{
			mediaCasterStreamItem.acquireAndRelease();
		}
		return mediaCasterStreamItem;
	}

	public MediaCasterStreamItem acquire(String mediaCasterName, String streamType)
	{
		return acquire(mediaCasterName, null, null, streamType);
	}

	/**
	 * Resolves the caster definition in three steps, each of which logs and yields null on
	 * failure. First the stream type (the application default when null) must exist in the host's
	 * stream types; next its properties must name an output caster; last that name must exist in
	 * the host's media caster list. Only then is the item got or created and acquired.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCasterStreamItem = null;
		String[] parts = ModuleUtils.decodeStreamExtension(mediaCasterName, FileChunk.copyValueOf(43 * 7, ""));
		String streamNameBase = parts[0];
		String streamNameExt = parts[1];
		boolean hasSlash = streamNameBase.indexOf(Base64.valueOf("", 88 + 107)) >= 0;
		int pos = streamNameBase.indexOf("");
		if(!hasSlash && pos >= 0)
		{
			streamNameBase.substring(pos + 1);
			streamNameBase = streamNameBase.substring(0, pos);
		}
		IVHost vhost = applicationInstance.getVHost();
		if(streamType == null)
			streamType = applicationInstance.getStreamType();
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
		if(streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 228/33) + streamType);
		}
		else
		{
			String outputMediaCasterName = null;
			WMSProperties props = streamDef.getProperties();
			if(props != null)
				outputMediaCasterName = props.getPropertyStr(FileChunk.copyValueOf(7 * 27, ""), outputMediaCasterName);
			if(outputMediaCasterName == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(71 - 55, "") + streamType);
			}
			else
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(outputMediaCasterName);
				if(mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 1540/237) + outputMediaCasterName);
				}
				else
				{
					mediaCasterStreamItem = getOrCreateMediaCaster(buildIdString(streamNameBase, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem), streamNameExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
					if(mediaCasterStreamItem != null)
					{
						mediaCasterStreamItem.acquire();
					}
				}
			}
		}
		return mediaCasterStreamItem;
	}

	/**
	 * Only calls the item's own release, without taking the lock; the map entry is left in place.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem)
	{
		mediaCasterStreamItem.release();
	}

	/**
	 * With force, once the item's lock count reaches zero it is marked invalid and dropped from
	 * the map under the write lock, then shut down after the lock is released. Without force, or
	 * while holders remain, it only releases, though under the lock.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem, boolean force)
	{
		boolean delete = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem.release();
			if(force && mediaCasterStreamItem.getLockCount() == 0)
			{
				mediaCasterStreamItem.setValid(false);
				mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
				delete = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 86 + 88) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if(delete)
			mediaCasterStreamItem.shutdown(false);
	}

	/**
	 * Drops whatever item is currently stored under this item's id, without comparing unique ids,
	 * and does not shut that item down.
	 */
	public void remove(MediaCasterStreamItem mediaCasterStreamItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(mediaCasterStreamItem.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(1595 / 247, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Returns the id recorded for a player source key, or null when none is recorded.
	 */
	public String streamSrcToMediaCaster(final long srcId)
	{
		if (srcId<=0)	// non-positive ids are not tracked
			return null;
		String id = null;
		lock.readLock().lock();
		try
		{
			id = mediaCasterBySrc.get(new Long(srcId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(1152 / 228, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return id;
	}
	
	/**
	 * Records or overwrites the id for a source key; a null id is stored as given.
	 */
	public void addStreamSrcToMediaCaster(final long srcId, final String id)
	{
		if (srcId<=0)	// non-positive ids are not tracked
			return;
		lock.writeLock().lock();
		try
		{
			mediaCasterBySrc.put(new Long(srcId), id);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.valueOf("", 732/213) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(final long srcId)
	{
		if (srcId<=0)	// non-positive ids are not tracked
			return;
		lock.writeLock().lock();
		try
		{
			mediaCasterBySrc.remove(new Long(srcId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.copyValueOf(102 + 105, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	

	/**
	 * Puts the parent stream's source number in the low part and the client id shifted left by 32
	 * in the high part, so players of different clients get different keys. Example: source 5 with
	 * client 2 gives (2 << 32) + 5 = 8589934597. With no play or parent it returns -1, which the
	 * source-map methods ignore; with no client the key is just the source number.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay iMediaStreamPlay)
	{
		long id = -1;
		if (iMediaStreamPlay!= null)
		{
			IMediaStream iMediaStream = iMediaStreamPlay.getParent();
			if (iMediaStream != null)
			{
				id = iMediaStream.getSrc();
				IClient client = iMediaStream.getClient();
				if (client != null)
				{
					id += ((long)client.getClientId()) << 32;
				}
			}
		}
		return id;
	}

	/**
	 * A null on either side counts as different, so a player with no recorded id is always treated
	 * as changed.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		return id1.equals(id2);
	}
	

	/**
	 * Compares the id recorded for this player's source key with the id of its current stream.
	 * Only when they differ does it unregister the player from the old item, register it with the
	 * new one and record the new id, so repeat calls for an unchanged stream do nothing. Both
	 * items come from getOrCreateMediaCaster, so either may be created here.
	 */
	public void registerPlayer(IMediaStreamPlay iMediaStreamPlay, MediaCasterItem mediaCasterItem)
	{
		long oldSrcKey = getStreamSrcKey(iMediaStreamPlay);
		String oldSrcId = streamSrcToMediaCaster(oldSrcKey);
		String newSrcId = getIdStringForPlay(iMediaStreamPlay, mediaCasterItem);
		String streamNameExtension = iMediaStreamPlay.getParent().getExt();
		String liveStreamPacketizer = iMediaStreamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = iMediaStreamPlay.getParent().getLiveStreamRepeater();
		if (!isSameId(oldSrcId, newSrcId))
		{
			MediaCasterStreamItem msi = null;

			if (oldSrcId != null)
			{
				msi = getOrCreateMediaCaster(oldSrcId, streamNameExtension, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
				if(msi != null)
					msi.unregisterPlayer(iMediaStreamPlay);
			}
			msi = getOrCreateMediaCaster(newSrcId, streamNameExtension, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
			if(msi != null)
				msi.registerPlayer(iMediaStreamPlay);
			// A non-positive source key is not recorded, so for such a player every call registers
			// again.
			addStreamSrcToMediaCaster(oldSrcKey, newSrcId);
		}
	}

	/**
	 * Finds (or creates) the item to unregister from using the id of the player's current stream,
	 * not the recorded one. It then forgets the recorded id for the player's source key.
	 */
	public void unregisterPlayer(IMediaStreamPlay iMediaStreamPlay, MediaCasterItem mediaCasterItem)
	{
		long oldSrcKey = getStreamSrcKey(iMediaStreamPlay);
		String oldSrcId = getIdStringForPlay(iMediaStreamPlay, mediaCasterItem);
		String streamNameExtension = iMediaStreamPlay.getParent().getExt();
		String liveStreamPacketizer = iMediaStreamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = iMediaStreamPlay.getParent().getLiveStreamRepeater();
		MediaCasterStreamItem msi = null;
		msi = getOrCreateMediaCaster(oldSrcId, streamNameExtension, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
		if(msi != null)
			msi.unregisterPlayer(iMediaStreamPlay);
		clearStreamSrcToMediaCaster(oldSrcKey);
	}
	
}
