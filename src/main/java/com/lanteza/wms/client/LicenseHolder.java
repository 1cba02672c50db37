/*
 * Tracks whether a license was counted once and whether that count was an accept. It uses the same
 * grab and release protocol as ConnectionHolder, and every method runs under the holder's lock.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/*
	 * Marks the holder as counted; returns false if it was counted before
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (this.grabbed)
			return false;
		this.grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/*
	 * Releases the holder; returns {was counted, was accepted}
	 */
	public synchronized boolean[] releaseConnection()
	{
		// The old state is captured before the reset, so a second release reports {false, false}.
		boolean[] ret = new boolean[]{this.grabbed, this.accepted};
		this.grabbed = false;
		this.accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		// True only between an accepted grab and the next release; a rejected grab leaves it
		// false.
		return this.grabbed && this.accepted;
	}
}
