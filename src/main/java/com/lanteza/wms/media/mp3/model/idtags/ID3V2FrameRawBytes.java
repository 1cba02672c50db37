/*
 * Holds the body of any frame id that deserializeFrame does not recognise, as opaque bytes, and
 * writes them back unchanged, so unknown frames survive a read and write.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] rawData = null;
	
	public ID3V2FrameRawBytes(String id, int flags)
	{
		super(id,flags);
	}
	public ID3V2FrameRawBytes(String id)
	{
		super(id,0);
	}
	
	@Override
	public int serializeBody(byte[] buffer,int offset)
	{
		int end = 0;
		try
		{
			if (rawData != null)
			{
				System.arraycopy(rawData, 0, buffer, offset+end, rawData.length);
				end += rawData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(39 * 33, "") + e.toString());
		}
		return end;
	}
	
	@Override
	public void deserializeBody(byte[] buffer,int offset,int end)
	{
		// An empty or reversed range leaves rawData null, so getBodySize reports 0 and
		// serializeBody writes nothing.
		int privLen = end-offset;
		if (privLen > 0)
		{
			rawData = new byte[privLen];
			System.arraycopy(buffer, offset, rawData, 0, privLen);
		}
	}
	
	@Override
	public int getBodySize()
	{
		return (rawData == null?0:rawData.length);
	}
}
