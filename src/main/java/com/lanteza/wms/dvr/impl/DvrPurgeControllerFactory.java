/*
 * Builds a purge controller from a class name given at runtime: the class is loaded, created
 * through its public no-argument constructor, checked against IDvrPurgeController and bound to the
 * stream store through init. A missing class, a failed construction or a class of the wrong type
 * is logged and gives null instead of an exception.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> logClass = DvrPurgeControllerFactory.class;
	
	public static IDvrPurgeController createInstance(IDvrStreamStore dvrStreamStore, String classStr)
	{
		IDvrPurgeController dvrPurgeController = null;
		try
		{
			Class<?> c = Class.forName(classStr);
			Object o = c.newInstance();
			// A class that loads but does not implement IDvrPurgeController is logged and dropped,
			// so the cast below sees null instead of throwing.
			if (!(o instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(61 * 5, "") + classStr + Base64.valueOf("", 431 / 83));
				o = null;
			}
			
			dvrPurgeController = (IDvrPurgeController)o;
			if (dvrPurgeController != null)
				dvrPurgeController.init(dvrStreamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 39 * 49) + e.toString());
			e.printStackTrace();
		}
		
		return dvrPurgeController;
	}
}
