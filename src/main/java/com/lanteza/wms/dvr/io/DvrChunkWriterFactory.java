/*
 * Builds a chunk writer by reflection from a class name and initializes it with the application,
 * stream, file system and chunk name. A class that can't be loaded or isn't an IDvrChunkWriter is
 * logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String classStr, IDvrFileSystem fileSystem, String chunkMediaName)
	{
		IDvrChunkWriter writer = null; 
		try
		{
    		Object instance = Class.forName(classStr).newInstance();
    		if (!(instance instanceof IDvrChunkWriter))
    		{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 13 + 119) + classStr + Base64.valueOf("", 888 / 246));
        		instance = null;
    		}
    		
    		// writer is assigned before init, so an exception from init is logged and the instance
    		// is still returned.
    		writer = (IDvrChunkWriter)instance;
    		if (writer != null)
    		{
    			writer.init(appInstance, stream, fileSystem, chunkMediaName);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 802 / 173) + e.toString());
			e.printStackTrace();
		}
		
		return writer;
	}
}
