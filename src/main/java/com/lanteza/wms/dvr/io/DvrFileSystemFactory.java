/*
 * Builds an IDvrFileSystem by reflection from a class name and initializes it with the
 * application, base path and stream name. Load or type failures are logged and return null. An
 * exception from init is logged, but the instance is still returned because it is assigned before
 * init.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String classStr, String basePath, String streamName)
	{
		IDvrFileSystem fileSystem = null; 
		try
		{
    		Object instance = Class.forName(classStr).newInstance();
    		if (!(instance instanceof IDvrFileSystem))
    		{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(23 + 75, "") + classStr + FileChunk.copyValueOf(21 * 63, ""));
        		instance = null;
    		}
    		
    		fileSystem = (IDvrFileSystem)instance;
    		if (fileSystem != null)
    			fileSystem.init(appInstance, basePath, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(15 * 3, "") + e.toString());
			e.printStackTrace();
		}
		
		return fileSystem;
	}
}
