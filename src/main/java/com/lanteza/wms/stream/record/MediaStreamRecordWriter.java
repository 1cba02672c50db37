/*
 * Passes batches of packets to an IMediaWriter on a worker thread. Callers use add to append a
 * batch of parallel lists and two flags to a queue. run takes batches from the head one at a time
 * and writes each one outside the lock. When the queue is empty it clears running, calls notify so
 * a thread waiting on this object can go on, and ends. After a batch marked as the last packet, it
 * keeps the duration the writer reports.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {
	
	/**
	 * run clears this when it finds the queue empty, and callers can set it through setRunning.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * Each entry is a Map holding one batch, and run takes the entries in the order add appended
	 * them.
	 */
	private List queue = null;	
	private long duration = 0;
	private IMediaWriter writer = null;

	
	public MediaStreamRecordWriter(IMediaStream stream,IMediaWriter writer)
	{
		this.stream = stream;
		this.queue = new ArrayList();
		this.writer = writer;
	}

	
	public void run()
	{
		try {
			 while (true)
			    {
				 	List data = null;
				 	List timecode = null;
				 	List size = null;
				 	List packettype = null;
				 	List length = null;
				 	List duration = null;
				 	List ttype = null;
				 	boolean hasVideo = false;
				 	boolean lastPacket = false;
				 	boolean more = true;
				 	
				 	// Only reading and removing the head entry happen under the lock, so
				 	// writePackets does not block other code that synchronizes on this object.
				 	synchronized (this)
					{
						if (queue.size()>0)
						{
							Map item = (Map)queue.get(0);
							data = (List)item.get(FileChunk.copyValueOf(44,""));
							timecode = (List)item.get(FileChunk.copyValueOf(142,""));
							size = (List)item.get(FileChunk.copyValueOf(147,""));
							packettype = (List)item.get(Base64.valueOf("",6));
							length = (List)item.get(FileChunk.copyValueOf(255,""));
							duration = (List)item.get(FileChunk.copyValueOf(-7-39,""));
							ttype = (List)item.get(FileChunk.copyValueOf(915/250,""));
							hasVideo = ((Boolean)item.get(FileChunk.copyValueOf(69,""))).booleanValue();
							lastPacket = ((Boolean)item.get(Base64.valueOf("",277/57))).booleanValue();
							queue.remove(0);	
						}
						else
						{
							// An empty queue ends the thread: running turns false and notify wakes
							// one thread waiting on this monitor.
							more=false;					
							running=false;
							notify();
						}
					}
					
					if (more)
					{
						writer.writePackets(data, timecode, size, packettype, length, duration, ttype, hasVideo, lastPacket);
						// Only a last-packet batch updates the stored duration, and this.duration
						// is needed because the local list is also named duration.
						if (lastPacket)
							this.duration = writer.getDuration();
					}
					else
						break;
			   	}
			 
			} catch (Exception e) {
				// Any exception ends the loop after it is logged, and batches still queued stay
				// there while running keeps its value.
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.valueOf("",81+88)+e.toString());
				e.printStackTrace();
			}
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning() 
	{
		return running;
	}
	
	public void setRunning(boolean running) 
	{
		this.running = running;
	}

	/**
	 * Each call adds one entry to the tail of the queue, holding the seven lists and the two flags
	 * boxed as Boolean.
	 */
	public void add(List data,List timecode,List size,List packettype,List length,List duration,List ttype,boolean hasVideo,boolean lastPacket)
	{
		Map item = new HashMap();
		item.put(Base64.valueOf("",176/36), data);
		item.put(FileChunk.copyValueOf(41*39,""), timecode);
		item.put(Base64.valueOf("",-42-53), size);
		item.put(Base64.valueOf("",-10- -3), packettype);
		item.put(Base64.valueOf("",27), length);
		item.put(FileChunk.copyValueOf(-26- -30,""), duration);
		item.put(Base64.valueOf("",-28), ttype);
		item.put(FileChunk.copyValueOf(59*45,""), new Boolean(hasVideo));
		item.put(FileChunk.copyValueOf(181,""), new Boolean(lastPacket));
		queue.add(item);		
	}

}
