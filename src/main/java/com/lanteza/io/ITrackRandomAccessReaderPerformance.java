/*
 * Readers that implement this receive IO counters for their stream and client;
 * RandomAccessReaderFactory hands these over right after init.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
