/*
 * Writes a DvrChunk's bytes to storage through a chunk writer whose class comes from the stream
 * store's properties. persistChunk returns the chunk it was given whether or not the write
 * succeeded, so failures show only in the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * Falls back to a default writer class when the property is unset; passing a null stream
	 * builds the writer without a media stream.
	 */
	private static void writeChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkMediaName, DvrChunk chunk)
	{
		try
		{
			String appInstanceStr = appInstance.getContextStr();
			
			String chunkWriterNameDef = Base64.valueOf("", 4 + 40);
			String chunkWriterPropName = FileChunk.copyValueOf(78 + 10, "");
			String chunkWriterName = dvrStore.getProperties().getPropertyStr(chunkWriterPropName, chunkWriterNameDef);

			IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterName, dvrStore.getFileSystem(), chunkMediaName);
			if (writer == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(FileChunk.copyValueOf(-47 - 52, ""), FileChunk.copyValueOf(1054 / 155, ""), appInstanceStr, chunkWriterName));
				return;
			}
			
			writer.open();
			
			byte[] bytes = chunk.getBytes();
			// The whole array goes out in one write; null bytes throw, and the catch below logs
			// that.
			writer.write(bytes, 0, bytes.length);
			
			// A failed close is ignored once the write call has returned.
			try
			{
				writer.close();
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.copyValueOf(568 / 103, ""), Base64.valueOf("", 63 * 43), chunkMediaName), e);
			e.printStackTrace();
		}
	}
	
	public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		try
		{
			writeChunk(dvrStore, appInstance, chunkName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.valueOf("", 109 - 91), FileChunk.copyValueOf(-61 - -48, ""), chunkName), e);
			e.printStackTrace();
		}
		
		return chunk;
	}
}
