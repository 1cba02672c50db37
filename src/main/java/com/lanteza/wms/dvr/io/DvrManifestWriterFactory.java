/*
 * Builds an IDvrManifestPersister by reflection from a class name and initializes it with the
 * application, file system and stream store.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String classStr, IDvrFileSystem fileSystem, IDvrStreamStore dvrStore)
	{
		IDvrManifestPersister manifestWriter = null; 
		try
		{
    		// Needs a public no-argument constructor; ClassNotFoundException, instantiation and
    		// access errors are caught, logged and give null.
    		Object instance = Class.forName(classStr).newInstance();
    		if (!(instance instanceof IDvrManifestPersister))
    		{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-57 - -39, "") + classStr + Base64.valueOf("", 168 / 42));
        		instance = null;
    		}
    		
    		// The persister is assigned before init, so an exception from init still returns this
    		// instance after logging.
    		manifestWriter = (IDvrManifestPersister)instance;
    		if (manifestWriter != null)
    		{
    			manifestWriter.init(appInstance, fileSystem, dvrStore);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(41 * 49, "") + e.toString());
			e.printStackTrace();
		}
		
		return manifestWriter;
	}
}
