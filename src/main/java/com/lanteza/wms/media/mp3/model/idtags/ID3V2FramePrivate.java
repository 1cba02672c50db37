/*
 * Handles the private frame body: a zero-terminated owner string followed by opaque bytes up to
 * the end of the frame, with no leading encoding byte. serializeBody writes the string and then
 * the bytes, and getBodySize counts the same two parts.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String idString = null;
	private byte[] privateData = null;
	
	public ID3V2FramePrivate(String id, int flags)
	{
		super(id,flags);
	}
	public ID3V2FramePrivate()
	{
		super(FileChunk.copyValueOf(115 + 75, ""),0);
	}
	
	@Override
	public int serializeBody(byte[] buffer,int offset)
	{
		int end = 0;
		try
		{
			end += serializeString(idString,buffer,offset+end);
			if (privateData != null)
			{
				System.arraycopy(privateData, 0, buffer, offset+end, privateData.length);
				end += privateData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(30 + 34, "") + e.toString());
		}
		return end;
	}
	
	@Override
	public void deserializeBody(byte[] buffer,int offset,int end)
	{
		try
		{
			// If no terminator is found before end, idString and privateData stay null, and
			// getBodySize then reports 1.
			String str = deserializeString(buffer, offset, end);
			if (str != null)
			{
				idString = str;
				offset += 1+str.length();
				int privLen = end-offset;
				if (privLen > 0)
				{
					// The data after the terminator is copied out of the caller's buffer.
					privateData = new byte[privLen];
					System.arraycopy(buffer, offset, privateData, 0, privLen);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 546 / 99) + e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// For example, owner "ab" with one byte per character and 5 data bytes give 3 + 5 = 8.
		return serializeStringLen(idString) // ID String - Null terminated
			+ ((privateData == null)?0:privateData.length);
	}
}
