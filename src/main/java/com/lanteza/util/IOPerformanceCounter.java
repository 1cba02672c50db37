/*
 * Keeps running totals of messages and bytes taken in, sent out and lost, plus file bytes in and
 * out, and derives per-second rates from them. The totals fall into three groups (in, out, loss),
 * each guarded by its own lock, so updates in one group never wait on another. Every increment,
 * getter and rate getter takes only the lock of its own group. Rates come from eight slots that
 * computeRate rewrites on each read, so reading a rate also changes state. clone, add,
 * addDifference and doSet move totals between instances one group at a time, each under its own
 * lock.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When true, the byte-based in and out increment methods print the added amount and the
	 * expected new total to standard output before taking their lock; the loss and file increments
	 * never print.
	 */
	private boolean debugLog = false;
	
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;

	/**
	 * Guards the in-side totals (message count, message bytes, file bytes) and rate slots 0, 3 and
	 * 6.
	 */
	private Object inLock = new Object();
	/**
	 * Guards the out-side totals and rate slots 1, 4 and 7.
	 */
	private Object outLock = new Object();
	/**
	 * Guards the loss totals and rate slots 2 and 5.
	 */
	private Object lossLock = new Object();

	/**
	 * Window length in milliseconds. When rates are read often, they cover roughly the last two to
	 * four seconds: a pending sample is taken once the baseline is over 2000 ms old, and it
	 * becomes the baseline once it is itself over 2000 ms old.
	 */
	private long rateWindowMillis = 2000;

	/**
	 * Slot layout: 0/1/2 are in/out/loss message counts, 3/4/5 are in/out/loss message bytes, and
	 * 6/7 are file in/out bytes. start* holds the baseline a rate is measured from, and sample*
	 * holds a newer candidate baseline; a sample time of -1 means no sample is pending.
	 */
	private long startValues[] = new long[8];
	private long sampleValues[] = new long[8];
	private long startTimes[] = new long[8];
	private long sampleTimes[] = new long[8];
	
	/**
	 * Every slot starts with a baseline of 0 at construction time and no pending sample, so the
	 * first rate read measures from construction.
	 */
	public IOPerformanceCounter()
	{
		long nowMillis = System.currentTimeMillis();
		for(int i=0;i<8;i++)
		{
			startValues[i] = 0;
			sampleValues[i] = 0;
			startTimes[i] = nowMillis;
			sampleTimes[i] = -1;
		}
	}
	
	/**
	 * Copies one slot's baseline and pending sample into copy; callers hold this instance's lock
	 * for the slot's group.
	 */
	private final void copySlot(int slot,IOPerformanceCounter copy)
	{
		copy.startValues[slot] = this.startValues[slot];
		copy.sampleValues[slot] = this.sampleValues[slot];
		copy.startTimes[slot] = this.startTimes[slot];
		copy.sampleTimes[slot] = this.sampleTimes[slot];		
	}
	
	/**
	 * Snapshots one group at a time, so each group is consistent in itself, but the three groups
	 * may come from different moments. Only rate slots 0 to 5 are copied; the copy's file slots 6
	 * and 7 keep the baselines set by its own constructor.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter copy = new IOPerformanceCounter();
		synchronized(this.inLock)
		{
			copy.messagesInCount = this.messagesInCount;
			copy.messagesInBytes = this.messagesInBytes;
			copy.fileInBytes = this.fileInBytes;
			copySlot(0,copy);	
			copySlot(3,copy);	
		}
		synchronized(this.outLock)
		{
			copy.messagesOutCount = this.messagesOutCount;
			copy.messagesOutBytes = this.messagesOutBytes;
			copy.fileOutBytes = this.fileOutBytes;
			copySlot(1,copy);	
			copySlot(4,copy);	
		}
		synchronized(this.lossLock)
		{
			copy.messagesLossCount = this.messagesLossCount;
			copy.messagesLossBytes = this.messagesLossBytes;
			copySlot(2,copy);	
			copySlot(5,copy);	
		}
		return copy;
	}
	
	/**
	 * For every total, adds copy's value minus orig's, which folds the change between two
	 * snapshots into this instance; for example, orig with 10 messages in and copy with 25 adds
	 * 15. A null orig counts as all zero, so copy's full values are added. copy and orig are read
	 * field by field without taking any of their locks, and the rate slots are not touched.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter copy,IOPerformanceCounter orig)
	{
		synchronized(this.inLock)
		{
			this.messagesInCount += (copy.messagesInCount - (orig==null?0:orig.messagesInCount));
			this.messagesInBytes += (copy.messagesInBytes - (orig==null?0:orig.messagesInBytes));
			this.fileInBytes += (copy.fileInBytes - (orig==null?0:orig.fileInBytes));
		}
		synchronized(this.outLock)
		{
			this.messagesOutCount += (copy.messagesOutCount - (orig==null?0:orig.messagesOutCount));
			this.messagesOutBytes += (copy.messagesOutBytes - (orig==null?0:orig.messagesOutBytes));
			this.fileOutBytes += (copy.fileOutBytes - (orig==null?0:orig.fileOutBytes));
		}
		synchronized(this.lossLock)
		{
			this.messagesLossCount += (copy.messagesLossCount - (orig==null?0:orig.messagesLossCount));
			this.messagesLossBytes += (copy.messagesLossBytes - (orig==null?0:orig.messagesLossBytes));
		}
	}

	/**
	 * Reads the other instance through its getters, each of which locks it separately, so the
	 * three values of one group are not taken as a single snapshot even though this instance's
	 * group lock is held throughout.
	 */
	@NoMBean
	public void add(IOPerformanceCounter oioPerfCount)
	{
		synchronized(this.inLock)
		{
			this.messagesInCount += oioPerfCount.getMessagesInCount();
			this.messagesInBytes += oioPerfCount.getMessagesInBytes();
			this.fileInBytes += oioPerfCount.getFileInBytes();
		}

		synchronized(this.outLock)
		{
			this.messagesOutCount += oioPerfCount.getMessagesOutCount();
			this.messagesOutBytes += oioPerfCount.getMessagesOutBytes();
			this.fileOutBytes += oioPerfCount.getFileOutBytes();
		}

		synchronized(this.lossLock)
		{
			this.messagesLossCount += oioPerfCount.getMessagesLossCount();
			this.messagesLossBytes += oioPerfCount.getMessagesLossBytes();
		}
	}
	
	/**
	 * Zeroes all eight totals group by group; the rate slots keep their baselines and pending
	 * samples.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(this.inLock)
		{
			this.messagesInCount = 0;
			this.messagesInBytes = 0;
			this.fileInBytes = 0;
		}

		synchronized(this.outLock)
		{
			this.messagesOutCount = 0;
			this.messagesOutBytes = 0;
			this.fileOutBytes = 0;
		}

		synchronized(this.lossLock)
		{
			this.messagesLossCount = 0;
			this.messagesLossBytes = 0;
		}
	}

	/**
	 * Overwrites the totals with the other instance's values, read through its getters; the rate
	 * slots are left as they are.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter oioPerfCount)
	{
		synchronized(this.inLock)
		{
			this.messagesInCount = oioPerfCount.getMessagesInCount();
			this.messagesInBytes = oioPerfCount.getMessagesInBytes();
			this.fileInBytes = oioPerfCount.getFileInBytes();
		}

		synchronized(this.outLock)
		{
			this.messagesOutCount = oioPerfCount.getMessagesOutCount();
			this.messagesOutBytes = oioPerfCount.getMessagesOutBytes();
			this.fileOutBytes = oioPerfCount.getFileOutBytes();
		}

		synchronized(this.lossLock)
		{
			this.messagesLossCount = oioPerfCount.getMessagesLossCount();
			this.messagesLossBytes = oioPerfCount.getMessagesLossBytes();
		}
	}	
	
	/**
	 * Counts one message of the given size and returns the new in byte total, not the count.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes)
	{
		// The printed total is computed before inLock is taken, as the current total plus bytes.
		if(debugLog)
			System.out.println(Base64.valueOf("", 817 / 214)+bytes+""+(messagesInBytes+bytes));
		
		synchronized(this.inLock)
		{
			messagesInCount++; messagesInBytes += bytes;
			return messagesInBytes;
		}
	}

	/**
	 * File bytes share inLock with the message totals but are kept as a separate total; returns
	 * the new file in total.
	 */
	@NoMBean
	public long incrementFileIn(long bytes)
	{
		synchronized(this.inLock)
		{
			fileInBytes += bytes;
			return fileInBytes;
		}
		
	}
	
	/**
	 * Adds a batch in one locked step, for example 3 messages totalling 1500 bytes; returns the
	 * new in byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytes,long messageIncr)
	{
		if(debugLog)
			System.out.println(FileChunk.copyValueOf(21 * 39, "")+bytes+""+(messagesInBytes+bytes));
		
		synchronized(this.inLock)
		{
			messagesInCount+=messageIncr; messagesInBytes+=bytes;
			return messagesInBytes;
		}
	}
		
	/**
	 * Adds bytes without changing the message count; returns the new in byte total.
	 */
	@NoMBean
	public long incrementBytesIn(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.valueOf("", 53 * 9)+bytes+""+(messagesInBytes+bytes));
		
		synchronized(this.inLock)
		{
			messagesInBytes+=bytes;
			return messagesInBytes;
		}
	}
	
	/**
	 * Unlike the byte variants, this returns the new message count.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(this.inLock)
		{
			messagesInCount++;
			return messagesInCount;
		}
	}
	
	/**
	 * Out-side counterpart of incrementMessagesIn(long), run under outLock; returns the new out
	 * byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long bytes)
	{
		if(debugLog)
			System.out.println(FileChunk.copyValueOf(-54 + 125, "")+bytes+""+(messagesOutBytes+bytes));
		
		synchronized(this.outLock)
		{
			messagesOutCount++; messagesOutBytes+=bytes;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long bytes)
	{
		synchronized(this.outLock)
		{
			fileOutBytes += bytes;
			return fileOutBytes;
		}
	}

	/**
	 * Counts one lost message of the given size and returns the new lost byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long bytes)
	{
		synchronized(this.lossLock)
		{
			messagesLossCount++; messagesLossBytes+=bytes;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes,long messageIncr)
	{
		if(debugLog)
			System.out.println(Base64.valueOf("", 1204 / 195)+bytes+""+(messagesOutBytes+bytes));
		
		synchronized(this.outLock)
		{
			messagesOutCount+=messageIncr; messagesOutBytes+=bytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long bytes,long messageIncr)
	{
		synchronized(this.lossLock)
		{
			messagesLossCount+=messageIncr; messagesLossBytes+=bytes;
			return messagesLossBytes;
		}
	}
		
	@NoMBean
	public long incrementBytesOut(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.valueOf("", 43 * 25)+bytes+""+(messagesOutBytes+bytes));
		
		synchronized(this.outLock)
		{
			messagesOutBytes+=bytes;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesLoss(long bytes)
	{
		synchronized(this.lossLock)
		{
			messagesLossBytes+=bytes;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(this.outLock)
		{
			messagesOutCount++;
			return messagesOutCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(this.lossLock)
		{
			messagesLossCount++;
			return messagesLossCount;
		}
	}
	
	/**
	 * Each getter takes its group's lock, so a 64-bit total is never read half-written and
	 * reflects the latest locked update from other threads.
	 */
	public long getMessagesInCount()
	{
		synchronized(this.inLock)
		{
			return messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized(this.outLock)
		{
			return messagesOutCount;
		}
	}
	
	public long getMessagesLossCount()
	{
		synchronized(this.lossLock)
		{
			return messagesLossCount;
		}
	}
	
	public long getMessagesInBytes()
	{
		synchronized(this.inLock)
		{
			return messagesInBytes;
		}
	}
	public long getFileInBytes()
	{
		synchronized(this.inLock)
		{
			return this.fileInBytes;
		}
	}

	
	public long getMessagesOutBytes()
	{
		synchronized(this.outLock)
		{
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(this.outLock)
		{
			return this.fileOutBytes;
		}
	}
	
	public long getMessagesLossBytes()
	{
		synchronized(this.lossLock)
		{
			return messagesLossBytes;
		}
	}
	
	// per-second rate since the slot's start sample; the start moves forward to a newer sample once that sample is older than rateWindowMillis
	private final long computeRate(int slot,long messageBytes)
	{
		// Callers must hold the lock of the slot's group, because every read can also move the
		// slot's baseline and sample.
		long value = 0;
		long now = System.currentTimeMillis();
		// A start time of -1 marks a missing baseline: the current value becomes the baseline, and
		// this call reports 0.
		if(startTimes[slot]==-1)
		{
			startTimes[slot] = now;
			startValues[slot] = messageBytes;
		}
		else
		{
			// Example for a slot starting at t=0 with value 0. At t=2500 with value 5000, the rate
			// is 5000*1000/2500 = 2000 per second, and since 2500 exceeds the window, that point
			// becomes the pending sample. At t=4600 with value 9000, the rate is
			// round(9000000/4600) = 1957; the sample, now 2100 ms old, then becomes the baseline.
			// At t=5000 with value 10000, the rate is 5000*1000/2500 = 2000.
			long elapsed = now - startTimes[slot];
			// Two reads in the same millisecond report 0 instead of dividing by zero.
			if(elapsed>0)
				value = Math.round(((double)(messageBytes-startValues[slot])*1000.0)/(double)(elapsed));
			// The rate above is measured against the old baseline; the window moves only
			// afterwards and affects the next read.
			if(sampleTimes[slot]==-1)
			{
				if(((now - startTimes[slot])>rateWindowMillis))
				{
					sampleTimes[slot] = now;
					sampleValues[slot] = messageBytes;
				}
			}
			else
			{
				if(((now - sampleTimes[slot])>rateWindowMillis))
				{
					startTimes[slot] = sampleTimes[slot];
					startValues[slot] = sampleValues[slot];
					sampleTimes[slot] = -1; sampleValues[slot] = 0;
				}
			}
		}
		return value;
	}
	
	/**
	 * Takes the group lock because computeRate rewrites the slot's baseline on every read.
	 */
	public long getMessagesInCountRate()
	{
		long value = 0;
		synchronized(this.inLock)
		{
			value = computeRate(0,this.messagesInCount);
		}
		return value;		
	}
	
	public long getMessagesOutCountRate()
	{
		long value = 0;
		synchronized(this.outLock)
		{
			value = computeRate(1,this.messagesOutCount);
		}
		return value;		
	}
	
	public long getMessagesLossCountRate()
	{
		long value = 0;
		synchronized(this.lossLock)
		{
			value = computeRate(2,this.messagesLossCount);
		}
		return value;		
	}
	
	/**
	 * computeRate rounds to a whole number, and the result is only widened to double here, so byte
	 * rates carry no fraction.
	 */
	public double getMessagesInBytesRate()
	{
		double value = 0;
		synchronized(this.inLock)
		{
			value = computeRate(3,this.messagesInBytes);
		}
		return value;		
	}

	/**
	 * Uses slot 6, which clone does not copy.
	 */
	public double getFileInBytesRate()
	{
		double value = 0;
		synchronized(this.inLock)
		{
			value = computeRate(6,this.fileInBytes);
		}
		return value;		
	}
	
	public double getMessagesOutBytesRate()
	{
		double value = 0;
		synchronized(this.outLock)
		{
			value = computeRate(4,this.messagesOutBytes);
		}
		return value;		
	}
	
	@NoMBean
	public double getFileOutBytesRate()
	{
		double value = 0;
		synchronized(this.outLock)
		{
			value = computeRate(7,this.fileOutBytes);
		}
		return value;		
	}
	
	public double getMessagesLossBytesRate()
	{
		double value = 0;
		synchronized(this.lossLock)
		{
			value = computeRate(5,this.messagesLossBytes);
		}
		return value;		
	}
	
	public void dummy()
	{
		
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}	
}
