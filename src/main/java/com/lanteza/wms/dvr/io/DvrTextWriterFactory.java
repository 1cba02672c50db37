/*
 * Builds an IDvrTextWriter by reflection from a class name and initializes it with the
 * application, media stream, file system and stream name. A class that can't be loaded or isn't an
 * IDvrTextWriter is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream mediaStream, String classStr, IDvrFileSystem fileSystem, String streamName)
	{
		IDvrTextWriter textWriter = null; 
		try
		{
    		Object instance = Class.forName(classStr).newInstance();
    		if (!(instance instanceof IDvrTextWriter))
    		{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 62 - 54) + classStr + FileChunk.copyValueOf(49 * 35, ""));
        		instance = null;
    		}
    		
    		// The text writer is assigned before init, so an exception thrown by init is logged
    		// and the instance is still returned.
    		textWriter = (IDvrTextWriter)instance;
    		if (textWriter != null)
    		{
    			textWriter.init(appInstance, mediaStream, fileSystem, streamName);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(1 + 54, "") + e.toString());
			e.printStackTrace();
		}
		
		return textWriter;
	}
}
