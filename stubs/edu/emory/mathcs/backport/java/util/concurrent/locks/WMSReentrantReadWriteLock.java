/*
 * Stand-in for an addition to backport-util-concurrent that no registry serves: the reentrant
 * form of WMSReadWriteLock, over java.util.concurrent.locks.ReentrantReadWriteLock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
