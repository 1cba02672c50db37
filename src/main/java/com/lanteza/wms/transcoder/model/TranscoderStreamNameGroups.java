/*
 * Holds stream-name groups keyed by name and sends each group once its metadata is complete. init
 * initializes every group and checks its readiness: ready groups are sent at once, and groups that
 * have members but are not yet ready go to a daemon DelayStart thread. That thread polls them
 * until each is ready, the timeout passes, or shutdown clears running. The map is guarded by lock,
 * which addNameGroup also hands to each group so that they share one monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups {
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream) {
		// The values are copied under the lock so that group init and the readiness checks run
		// without holding it.
		List<TranscoderStreamNameGroup> values = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock) {
			values.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> pending = new ArrayList<TranscoderStreamNameGroup>();
		
		for(TranscoderStreamNameGroup group : values)
		{
			group.init(transcoder, stream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);

			// A group with no members is neither sent nor kept pending.
			if (group.getMemberCount() > 0)
			{
				if (rediness.isReady())
					group.send(transcoder);
				else
					pending.add(group);
			}
		}

		if (pending.size() > 0)
		{
			// Every field is set before start so that run sees them; the thread is a daemon, so it
			// does not keep the JVM alive.
			delayStart = new DelayStart();
			delayStart.setName(Base64.valueOf("", 90 + 106)+transcoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups = pending;
			delayStart.timeoutMs = transcoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoder;
			delayStart.start();
		}
	}
	
	/**
	 * Stopping only clears running, and the thread exits at its next check of that flag, which can
	 * come after a send or a sleep of up to pollIntervalMs. Each group is then shut down.
	 */
	public void shutdown(LiveStreamTranscoder transcoder) {
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
		List<TranscoderStreamNameGroup> values = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock) {
			values.addAll(members.values());
		}
		
		for(TranscoderStreamNameGroup group : values)
		{
			group.shutdown(transcoder);
		}
	}
	
	/**
	 * The key is the entry's name at insertion time, and an entry with the same name replaces the
	 * earlier one. The entry's lock is swapped for this collection's lock.
	 */
	public void addNameGroup(TranscoderStreamNameGroup entry)
	{
		synchronized(lock) {
			members.put(entry.getName(), entry);
			entry.setLock(lock);
		}
	}
	
	/**
	 * Removes by the entry's current name and returns whatever group was stored under it, or null
	 * if there was none.
	 */
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup entry)
	{
		TranscoderStreamNameGroup nameGroup = null;
		synchronized(lock) {
			nameGroup = members.remove(entry.getName());
		}
		return nameGroup;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup nameGroup = null;
		synchronized(lock) {
			nameGroup = members.remove(name);
		}
		return nameGroup;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup nameGroup = null;
		synchronized(lock) {
			nameGroup = members.get(name);
		}
		return nameGroup;
	}
	
	public Set<String> getNameGroupNames()
	{
		// Returns a copy, so callers can iterate over it without holding the lock.
		Set<String> keys = new HashSet<String>();
		synchronized(lock) {
			keys.addAll(members.keySet());
		}
		return keys;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> values = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock) {
			values.addAll(members.values());
		}
		return values;
	}

	/**
	 * Polling thread for the groups that were not ready at init; its fields are filled by init
	 * before start.
	 */
	class DelayStart extends Thread {
		List<TranscoderStreamNameGroup> groups = null;
		int pollIntervalMs = 75;
		long timeoutMs = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;

		public void run() {
			long startTime = System.currentTimeMillis();
			while(true)
			{
				long curTime = System.currentTimeMillis();
				
				List<TranscoderStreamNameGroup> values = new ArrayList<TranscoderStreamNameGroup>();
				// Iterates over a copy so that sent groups can be removed from groups during the
				// pass.
				values.addAll(groups);

				for(TranscoderStreamNameGroup group : values)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(rediness);
					// A group is sent when it is fully ready, or after timeoutMs if at least its
					// bitrate is known. With the defaults of 5000 ms and 75 ms sleeps, that
					// fallback comes after about 67 passes.
					if (rediness.isReady() || ((curTime - startTime) > timeoutMs && rediness.isBitrateAvailable()))
					{
						group.send(transcoder);
						groups.remove(group);
					}
		    		if (running == false)
		    			break;
				}

				// After the timeout, each group still pending is checked once more and logged with
				// its readiness, and the thread then ends without sending those groups.
				if (curTime - startTime > timeoutMs)
				{
					for(TranscoderStreamNameGroup group : groups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(739 / 223, "")+transcoder.getContextStr()+FileChunk.copyValueOf(-53 - -18, "")+group.getName()+Base64.valueOf("", 7 * 5)+rediness+"");
					}
					
					break; 
				}
				
				if (groups.size() <= 0)
					break;
				
				if (running == false)
					break;
				
		        try {
		        	Thread.currentThread().sleep(pollIntervalMs);
		        } catch (Exception e) {
		        }
	    		
	    		if (running == false)
	    			break;
			}
			
			// Clears the outer reference once the loop ends.
			delayStart = null;
		}
	}
}
