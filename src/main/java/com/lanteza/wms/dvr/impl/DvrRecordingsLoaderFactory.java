/*
 * Builds a recordings loader from a class name given at runtime: the class is loaded, created
 * through its public no-argument constructor, checked against IDvrRecordingsLoader and bound to
 * the stream manager through init. A missing class, a failed construction or a class of the wrong
 * type is logged and gives null instead of an exception.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String classStr)
	{
		IDvrRecordingsLoader dvrRecordingsLoader = null;
		try
		{
			Class<?> c = Class.forName(classStr);
			Object o = c.newInstance();
			// A class of the wrong type is logged and set to null, so the cast below cannot throw
			// and init is skipped.
			if (!(o instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(81 - 27, "") + classStr + FileChunk.copyValueOf(27 - 8, ""));
				o = null;
			}
			
			dvrRecordingsLoader = (IDvrRecordingsLoader)o;
			if (dvrRecordingsLoader != null)
				dvrRecordingsLoader.init(dvrStreamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(29 - 11, "") + e.toString());
			e.printStackTrace();
		}
		
		return dvrRecordingsLoader;
	}
}
