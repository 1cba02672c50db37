/*
 * Returns a media reader's first metadata buffer as a Base64 string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader reader) 
	{
		List metaData = reader.getMetadata();
		String onMetaDataBase64 = null;
		try
		{
			if(metaData.size() > 0)
			{
				// Encodes the whole backing array of the first entry, ignoring its position and
				// limit. An empty list gives null, and any failure, including a null list, is
				// logged and also gives null.
				onMetaDataBase64 = Base64.encodeBytes(((ByteBuffer) metaData.get(0)).array(), 8);
			}		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.copyValueOf(1164 / 180, "") + ex.toString());
		}
		
		return onMetaDataBase64;
	}
	
}
