/*
 * Reorders audio, video and data packets from named streams by packetTimecode on a background
 * thread, then sends them. Producers call the add*SubmitTimecode methods to record the wall-clock
 * time at which each packet timecode was submitted. They call the add*Packet methods to queue
 * packets per stream and kind, and each queued packet takes the recorded wall-clock time nearest
 * its timecode. The run loop calls flush every flushInterval ms, and flush releases packets once
 * some queue head is older than bufferSize ms, taking them in packetTimecode order across all
 * queues. The stream map and every packet list are guarded by lock, while send is called outside
 * it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Upper bound on the entries each SorterTimecodeMap keeps; the maps read it through the outer
	 * timcodeMapCount field, so changing that field affects all three maps.
	 */
	public  final static int  TIMECODEMAPCOUNT = 500;
	/**
	 * Default age in ms that a queued packet's submit time must exceed before flush starts
	 * releasing packets.
	 */
	public  final static int  DEFAULTBUFFERSIZE = 750;
	public  final static int  DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Keyed by stream name; an entry is created on the first packet for that name and is never
	 * removed in this class.
	 */
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	/**
	 * Guards sorterStreams, the packet lists inside them, running and addIndex; the timecode maps
	 * use their own locks.
	 */
	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Flush generation counter: each packet is stamped with the value current when it is added,
	 * and each flush call increments it.
	 */
	protected long addIndex = 0L;
	
	public TranscoderPacketSorterSession()
	{
		videoTimecodeMap.debug = false;
	}

	
	/**
	 * Only clears the flag; the run loop sees it after its current flush or sleep and exits,
	 * leaving packets that were not yet due in their lists.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	/**
	 * Each add*SubmitTimecode method records the current wall-clock time against the given packet
	 * timecode in the map for that kind; later add*Packet calls look it up there.
	 */
	public void addVideoSubmitTimecode(long submitTimecode)
	{
		videoTimecodeMap.addSubmitTimecode(submitTimecode);
	}	
	
	public void addAudioSubmitTimecode(long submitTimecode)
	{
		audioTimecodeMap.addSubmitTimecode(submitTimecode);
	}

	public void addDataSubmitTimecode(long submitTimecode)
	{
		dataTimecodeMap.addSubmitTimecode(submitTimecode);
	}

	
	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder item)
	{
		// A negative result means the video map is empty, and item then keeps the submitTimecode
		// the caller set.
		long nearestTimecode = videoTimecodeMap.findNearestTimecode(item.packetTimecode);
		if (nearestTimecode >= 0)
			item.submitTimecode =  nearestTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.videoPackets == null)
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			// Keeps submit times within one list from going down: if the last queued video packet
			// has 1000 and this one maps to 990, it is stored as 1000, so the list head is always
			// the oldest entry for flush's age test.
			if (sorterStream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastItem = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				if (item.submitTimecode < lastItem.submitTimecode)
					item.submitTimecode = lastItem.submitTimecode;
			}
			// Stamps the packet but does not increment the counter; only flush advances addIndex.
			item.addIndex = this.addIndex;
			
			sorterStream.videoPackets.add(item);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, using the audio map and the stream's audio list.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder item)
	{
		long nearestTimecode = audioTimecodeMap.findNearestTimecode(item.packetTimecode);
		if (nearestTimecode >= 0)
			item.submitTimecode =  nearestTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.audioPackets == null)
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastItem = sorterStream.audioPackets.get(sorterStream.audioPackets.size()-1);
				if (item.submitTimecode < lastItem.submitTimecode)
					item.submitTimecode = lastItem.submitTimecode;
			}
			item.addIndex = this.addIndex;
			
			sorterStream.audioPackets.add(item);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, using the data map and the stream's data list.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder item)
	{
		long nearestTimecode = dataTimecodeMap.findNearestTimecode(item.packetTimecode);
		if (nearestTimecode >= 0)
			item.submitTimecode =  nearestTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.dataPackets == null)
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastItem = sorterStream.dataPackets.get(sorterStream.dataPackets.size()-1);
				if (item.submitTimecode < lastItem.submitTimecode)
					item.submitTimecode = lastItem.submitTimecode;
			}
			item.addIndex = this.addIndex;
			
			sorterStream.dataPackets.add(item);
		}
	}
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	/**
	 * Takes effect on the next addSubmitTimecode call, which trims a map down to this size.
	 */
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void flush()
	{
		// Cutoff in wall-clock ms: with bufferSize 750 and now at 10000, heads with a
		// submitTimecode below 9250 count as due.
		long flushTimecode = System.currentTimeMillis()-bufferSize;
		
		long startAddIndex = -1;
		// The holders reference the live lists, so packets that other threads add during this
		// flush are seen by later loop passes.
		LinkedList<SorterListHolder> listHolders = new LinkedList<SorterListHolder>();
		synchronized(lock)
		{
			for(SorterStream sorterStream : sorterStreams.values())
			{
				// 8 = audio, 9 = video, 18 = data
				if (sorterStream.audioPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				if (sorterStream.videoPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
				if (sorterStream.dataPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
			}
			startAddIndex = this.addIndex;
			this.addIndex++;
		}
		
		// No stream has any list yet, so there is nothing to scan.
		if (listHolders.size() <= 0)
			return;
		
		LinkedList<SorterItemHolder> itemHolders = new LinkedList<SorterItemHolder>();
		
		while(true)
		{
			boolean hasAnything = false;
			synchronized(lock)
			{
				for (SorterListHolder listHolder : listHolders)
				{
					if (listHolder.list.size() <= 0)
						continue;
					TranscoderPacketSorterHolder packetItem = listHolder.list.peek();
					// Testing only the heads is enough because add*Packet keeps each list's submit
					// times non-decreasing.
					if (packetItem.submitTimecode < flushTimecode)
					{
						hasAnything = true;
						break;
					}
				}
			}
			if (!hasAnything)
				break;
			
			// Once any head is due, the smallest packetTimecode among all non-empty heads is
			// taken, whether or not that head is due itself, so the kinds stay interleaved by
			// timecode.
			long bestTimecode = -1L;
			LinkedList<SorterListHolder> bestListHolders = new LinkedList<SorterListHolder>(); 

			synchronized(lock)
			{
				for (SorterListHolder listHolder : listHolders)
				{
					if (listHolder.list.size() <= 0)
						continue;
					TranscoderPacketSorterHolder packetItem = listHolder.list.peek();
					// A smaller timecode clears the collected holders, and every head equal to the
					// current minimum joins them; heads 40, 20 and 20 give two holders.
					if (bestTimecode < 0 || packetItem.packetTimecode < bestTimecode)
					{
						bestTimecode = packetItem.packetTimecode;
						bestListHolders.clear();
					}
					if (packetItem.packetTimecode == bestTimecode)
					{
						bestListHolders.add(listHolder);
					}
				}
			}
			
			if (bestListHolders.size() <= 0)
				break;
			
			synchronized(lock)
			{
				for (SorterListHolder bestListHolder : bestListHolders)
				{
					// remove takes the head of each tied list, and all of them go out in the same
					// pass.
					TranscoderPacketSorterHolder packet = bestListHolder.list.remove();
					SorterItemHolder itemHolder = new SorterItemHolder(bestListHolder, packet);
					itemHolders.add(itemHolder);
				}
				bestListHolders.clear();
			}
		}
		
		if (itemHolders.size() > 0)
		{
			// Sending happens after the lock is released, so a slow send does not block threads
			// adding packets.
			for(SorterItemHolder itemHolder : itemHolders)
				itemHolder.packet.send();
		}
		
		return;
	}

	/**
	 * Loops until shutdown: flush, pause flushInterval ms, and repeat.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch (Exception e)
			{
				// A failed flush is logged with the sorter name and the exception text, and the
				// loop carries on.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.valueOf("", 90 - 26)+sorterName+FileChunk.copyValueOf(7 * 53, "")+e.toString());
			}
			
			// running is checked both before and after the sleep, so a shutdown during the sleep
			// exits without another flush.
			synchronized(lock)
			{
				if (!running)
					break;
			}
			
			try
			{
				// An interrupt only cuts the sleep short; the exception is ignored and running
				// decides whether the loop continues.
				Thread.currentThread().sleep(flushInterval);
			}
			catch(Exception e)
			{}

			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}
	
	/**
	 * Holds the three packet lists for one stream name; each list stays null until the first
	 * packet of that kind arrives for the stream.
	 */
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder>  audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder>  videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder>  dataPackets = null;
		String name = null;
		
		SorterStream(String name)
		{
			this.name = name;
		}
		
		
		@Override
		public SorterStream clone()
		{
			SorterStream clone = new SorterStream(this.name);
			if (this.audioPackets != null)
			{
				clone.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				clone.audioPackets.addAll(this.audioPackets);
			}
			if (this.videoPackets != null)
			{
				clone.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				clone.videoPackets.addAll(this.videoPackets);
			}
			if (this.dataPackets != null)
			{
				clone.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				clone.dataPackets.addAll(this.dataPackets);
			}
			return clone;
		}
	}
	
	/**
	 * Pairs one live packet list with its stream and packet type for flush; list is the same
	 * object that is stored in the SorterStream.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> list = null;
		SorterStream stream = null;
		int type = 0;
		
		public SorterListHolder(SorterStream stream, int type, LinkedList<TranscoderPacketSorterHolder> list)
		{
			this.stream = stream;
			this.type = type;
			this.list = list;
		}
	}
	
	/**
	 * One packet taken out by flush, kept with the list it came from and in send order.
	 */
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packet = null;
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packet)
		{
			this.listHolder = listHolder;
			this.packet = packet;
		}
	}
	
	/**
	 * Maps packet timecode to the wall-clock ms at which it was submitted; timecodes records
	 * insertion order so the earliest added keys are evicted first.
	 */
	class SorterTimecodeMap
	{
		List<Long>  timecodes = new ArrayList<Long>();
		SortedMap<Long, Long>  timecodeMap = new TreeMap<Long, Long>();
		Object  lock = new Object();
		boolean debug = false;
		
		final void addSubmitTimecode(long packetTimecode)
		{
			long submitTimecode = System.currentTimeMillis();
			
			Long value = new Long(submitTimecode);
			Long key = new Long(packetTimecode);
			
			if (debug)
				System.out.println(FileChunk.copyValueOf(1146 / 243, "")+key.longValue()+Base64.valueOf("", 19 * 51)+value.longValue());

			synchronized (lock)
			{
				timecodes.add(key);
				timecodeMap.put(key,  value);
				// Trims to timcodeMapCount by evicting keys in insertion order, not by timecode
				// value.
				while(timecodeMap.size() > timcodeMapCount)
				{
					Long oldkey = timecodes.remove(0);
					timecodeMap.remove(oldkey);
				}
			}
		}
		
		/**
		 * Returns the submit time stored for packetTimecode, otherwise the one for the closest
		 * stored key, or -1 if the map is empty.
		 */
		final long findNearestTimecode(long packetTimecode)
		{
			long submitTimecode = -1;
			Long item = null;
			Long key = new Long(packetTimecode);
			synchronized(lock)
			{
				item = timecodeMap.get(key);
				if (item == null)
				{
					if (timecodeMap.size() > 0)
					{
						SortedMap<Long, Long> headMap = timecodeMap.headMap(key);
						SortedMap<Long, Long> tailMap = timecodeMap.tailMap(key);
						if (headMap.size() <= 0)
						{
							item = tailMap.get(tailMap.firstKey());
						}
						else if (tailMap.size() <= 0)
						{
							item = headMap.get(headMap.lastKey());
						}
						else
						{
							Long min = tailMap.firstKey();
							Long max = headMap.lastKey();
							// Equal distances go to the lower key: with keys 100 and 200, a query
							// of 150 gives 50 against 50 and uses 100's value, while 180 gives 20
							// against 80 and uses 200's.
							if (Math.abs(packetTimecode - min) < Math.abs(packetTimecode - max))
								item = timecodeMap.get(min);
							else
								item = timecodeMap.get(max);
						}
					}
				}
			}
			if (item != null)
				submitTimecode = item.longValue();
			
			return submitTimecode;
		}
		
	}
}
