/*
 * Tracks connection statistics under the object's own monitor: accepted and rejected totals, a
 * reject count per reason, how many connections are open now, and the date and millisecond stamp
 * of the latest accept, reject and disconnect. Callers report events through incrementAccept,
 * incrementReject and decrement, and synchronized getters read the values back. Two private
 * helpers turn the stored dates and stamps into display strings. A reason indexes two-element
 * arrays, so any reason other than 0 or 1 throws ArrayIndexOutOfBoundsException.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * Rises on every accept and every reject, so it always equals totalAccepted plus
	 * totalRejected.
	 */
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectCountByReason[] = null;
	/**
	 * Rises on each accept and falls only on disconnects flagged as accepted, so rejected attempts
	 * never change it.
	 */
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	/**
	 * Caller-supplied millisecond stamps; 0 means no such event yet, which formatStamp shows as a
	 * fixed string instead of an elapsed time.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date lastConnectRejectedByReasonTime[] = null;
	private long lastConnectRejectedByReasonStamp[] = null;
	
	public ConnectionCounterSimple()
	{
		// The three per-reason arrays must share one length, because resetArrays loops over
		// rejectCountByReason's length to clear all of them.
		this.rejectCountByReason = new long[2];
		this.lastConnectRejectedByReasonTime = new Date[2];
		this.lastConnectRejectedByReasonStamp = new long[2];
		resetArrays();
	}
	
	private final void resetArrays()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		// One lock covers the date, stamp and counters, so a synchronized getter never sees a
		// count that is out of step with its time.
		synchronized(this)
		{
			this.lastConnectAcceptedTime = date;
			this.lastConnectAcceptedStamp = stamp;
			this.total += 1;
			this.totalAccepted += 1;
			this.current += 1;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = date;
			this.lastConnectRejectedStamp = stamp;
			// The reason must be 0 or 1 to index these arrays.
			lastConnectRejectedByReasonTime[reason] = date;
			lastConnectRejectedByReasonStamp[reason] = stamp;
			rejectCountByReason[reason] += 1;
			this.total += 1;
			this.totalRejected += 1;
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = date;
			this.lastDisconnectStamp = stamp;
			// Only accepted connections were added to current, so a disconnect of a rejected
			// attempt records the time and nothing else.
			if (wasAccepted)
				this.current -= 1;
		}
	}
	
    public synchronized long getCurrent()
    {
        return current;
    }

    public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

    public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

    public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

    public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

    public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

    public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

    public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

    public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
    
    /**
     * Same 0-or-1 range for the reason as in incrementReject.
     */
    public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

    public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

    public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

    public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}
    
    public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

    public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

    public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

    public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

    public synchronized long getTotal()
    {
        return total;
    }

    public synchronized long getTotalAccepted()
    {
        return totalAccepted;
    }

    public synchronized long getTotalRejected()
    {
        return totalRejected;
    }
 
	/**
	 * A null date yields a fixed placeholder string; otherwise the date is formatted with
	 * FastDateFormat using the system default time zone and locale.
	 */
	private final String formatDate(Date date)
	{
		if (date == null)
			return (Base64.valueOf("", 827/199));
			
		return(FastDateFormat.getInstance(FileChunk.copyValueOf(47 + 71, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date));
	}
	
	/**
	 * Reports the age of the event rather than the stamp itself: a stamp 1500 ms old gives t =
	 * 1500, which StringUtils.stampToString renders.
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return (Base64.valueOf("", 15*47));
		
		long t = System.currentTimeMillis() - stamp;
		
		return(StringUtils.stampToString(t));
	}
}
