/*
 * Builds a chunk reader by reflection from a class name and initializes it. When a media stream is
 * given, it also hooks the reader to the stream's I/O performance counter and to the client's
 * counter. A class that can't be loaded or isn't an IDvrChunkReader is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String classStr, IDvrFileSystem fileSystem, String chunkMediaName)
	{
		IDvrChunkReader reader = null; 
		try
		{
    		// The named class needs a public no-argument constructor; ClassNotFoundException and
    		// instantiation errors land in the catch below.
    		Object instance = Class.forName(classStr).newInstance();
    		if (!(instance instanceof IDvrChunkReader))
    		{
				WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 9 - -46) + classStr + FileChunk.copyValueOf(768 / 118, ""));
        		instance = null;
    		}
    		
    		// reader is set before init, so if init or a tracker setter throws, the instance is
    		// still returned after logging.
    		reader = (IDvrChunkReader)instance;
    		if (reader != null)
    		{
    			reader.init(appInstance, stream, fileSystem, chunkMediaName);
    			
    			// Tracking is wired only when a stream is given; DvrChunkReaderUtils passes null,
    			// so its readers get none.
    			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
    			{
    				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
    				IClient client = stream.getClient();
    				if (client != null)
    					((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
    			}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 51 * 53) + e.toString());
			e.printStackTrace();
		}
		
		return reader;
	}
}
