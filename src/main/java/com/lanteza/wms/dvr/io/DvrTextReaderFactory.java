/*
 * Builds an IDvrTextReader by reflection from a class name and initializes it; a class that can't
 * be loaded or is of the wrong type is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String classStr, IDvrFileSystem fileSystem, String streamName, IMediaStream mediaStream)
	{
		IDvrTextReader textWriter = null; 
		try
		{
    		Object instance = Class.forName(classStr).newInstance();
    		if (!(instance instanceof IDvrTextReader))
    		{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 55 * 25) + classStr + Base64.valueOf("", -49 - -21));
        		instance = null;
    		}
    		
    		textWriter = (IDvrTextReader)instance;
    		if (textWriter != null)
    		{
    			// init takes the stream before the file system, while this method's parameters put
    			// the stream last.
    			textWriter.init(appInstance, mediaStream, fileSystem, streamName);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", -43 - 43) + e.toString());
			e.printStackTrace();
		}
		
		return textWriter;
	}
}
