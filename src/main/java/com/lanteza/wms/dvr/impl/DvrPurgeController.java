/*
 * Default purge controller that passes init straight to its base class and adds a formatted string
 * view of the purge state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Default purge controller; the purge logic lives in {@link DvrPurgeControllerBase}.
 */
public class DvrPurgeController extends DvrPurgeControllerBase
{
	private static final Object label = Base64.valueOf("", 61 * 35);
	
	@Override
	public void init(IDvrStreamStore dvrStreamStore)
	{
		super.init(dvrStreamStore);
	}
	
	@Override
	public String toString()
	{		
		// Combines the fixed label with the base class's window size, current DVR time, last purge
		// time and next purge time.
		return String.format(FileChunk.copyValueOf(472 / 71, ""), label, dvrWindowSize, currentDvrTime, lastPurgeTime, nextPurgeTime);
	}	

}
