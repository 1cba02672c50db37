/*
 * Stand-in for an addition to backport-util-concurrent that no registry serves: a read/write
 * lock pair as this project calls it, over java.util.concurrent.locks.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

public interface WMSReadWriteLock
{
	public Lock readLock();

	public Lock writeLock();
}
