/*
 * Wraps one media caster stream so that several players and lock holders can share a single caster
 * that is built on first demand. The caster is made by registerPlayer, acquire or
 * acquireAndRelease and announced to the application instance, while the other operations act only
 * if it already exists. A lock count, the player list and a last-activity time, all guarded by one
 * lock object, let doWatchdog shut the caster down once nothing holds or plays it for longer than
 * the keep-alive time. init must run first, since these calls read the caster item and stream map
 * it sets.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem {

	private String mediaCasterId = "";
	private String streamExt = Base64.valueOf("", -64 - 28);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Number of acquire calls not yet matched by release. The watchdog only times the stream out
	 * while this is zero.
	 */
	private int lockCount = 0;
	/**
	 * Stays zero until the first unregisterPlayer, release or acquireAndRelease, and the idle
	 * check skips the stream until then, so a stream never touched that way is never timed out
	 * here.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public boolean isValid() 
	{
		synchronized(lock) {
			return valid;
		}	
	}

	public void setValid(boolean valid) 
	{
		synchronized(lock) {
			this.valid = valid;	
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater) 
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster() 
	{
		synchronized(lock) {
			return mediaCaster;	
		}
	}
	
	/**
	 * Creation and the create notification both happen inside the lock, so concurrent first
	 * callers get one caster. With create false, it only returns the current caster, which may be
	 * null.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create) 
	{
		IMediaCaster mediaCaster = null;
		
		synchronized(lock)
		{
			if (this.mediaCaster == null && create)
			{
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
			}
			mediaCaster = this.mediaCaster;
		}
		
		return mediaCaster;
	
	}
	
	/**
	 * A player already in the list is not added twice, but the caster's registerPlayer and the
	 * notification still run on every call.
	 */
	public void registerPlayer(IMediaStreamPlay player) {
		
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		
		if (mediaCaster == null)
			return;
			
		synchronized(lock) {
			if (!players.contains(player))
				players.add(player);
		}
		
		mediaCaster.registerPlayer(player);		
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}


	/**
	 * Never creates a caster; if there is none, it returns without touching the list. It stamps
	 * the activity time, which starts the idle clock for the watchdog.
	 */
	public void unregisterPlayer(IMediaStreamPlay player) {

		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);

		if (mediaCaster == null)
			return; 

		synchronized (lock) {
			if (players.contains(player))
				players.remove(player);
			lastActivityTime = System.currentTimeMillis();
		}
			
		mediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	public boolean doWatchdog() 
	{	
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return false;
		
		boolean triggerShutdown = false;
		long currentTime = System.currentTimeMillis();
		int ttl = mediaCasterItem.getKeepAliveTime();

		synchronized(lock) {
			// The idle check works in milliseconds because it compares currentTimeMillis values.
			// For example, with a keep-alive of 10000 and last activity at 1000, a check at 11001
			// or later shuts down, provided no locks or players remain. A keep-alive of zero or
			// less turns the check off.
			if (lockCount == 0 && players.size() == 0 && ttl > 0 && lastActivityTime > 0)
			{
            	if (currentTime - lastActivityTime > ttl)
            	{
            		triggerShutdown = true;
            		this.valid = false;
            	}
			}		
		}
    
		// When the idle check fires, the item shuts itself down and returns true without asking
		// the caster. Otherwise the caster's own watchdog decides the result.
		if (triggerShutdown) {
			this.shutdown(false);
		}
		else {
			triggerShutdown = mediaCaster.doWatchdog();
		}
		
		return triggerShutdown;
	}

	public void reset() 
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;
		mediaCaster.forceReset();
	}

	/**
	 * Marks the item invalid and clears its players before stopping the caster. Failures from the
	 * caster shutdown and from the destroy notification are both swallowed, so one cannot block
	 * the other. The caster field is kept, so a later create request returns the same instance.
	 */
	public void shutdown(boolean isForce) 
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if (mediaCaster == null)
			return;

		synchronized(lock) {
			this.valid = false;
			players.clear();
		}

		try
		{
			mediaCaster.shutdown(isForce);
		}
		catch(Exception e)
		{}
		try
		{
			ApplicationInstance appInstance = (ApplicationInstance)streamMap.getApplicationInstance();
			appInstance.notifyMediaCasterDestroy(mediaCaster);
		}
		catch(Exception e)
		{}
	}

	public int getPlayerCount() 
	{
		synchronized(lock) {
			return players.size();	
		}
	}

	public int getLockCount() 
	{
		synchronized(lock) {
			return lockCount;	
		}
	}

	/**
	 * Updates the activity time and makes sure the caster exists without changing the lock count,
	 * so the idle clock restarts from now.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock) {
			lastActivityTime = System.currentTimeMillis();	
		}
		getOrCreateMediaCaster(true);
		
	}
	
	public void acquire()
	{
		synchronized(lock) {
			lockCount++;	
		}
		getOrCreateMediaCaster(true);
	}

	/**
	 * Pairs with acquire. The count has no floor, so an unmatched call drives it below zero, and
	 * then the watchdog's zero test never matches. Release does not shut anything down itself.
	 */
	public void release() 
	{
		synchronized(lock) {
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
 		
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease() {
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease) {
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPackager) {
		this.liveStreamPacketizer = liveStreamPackager;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
