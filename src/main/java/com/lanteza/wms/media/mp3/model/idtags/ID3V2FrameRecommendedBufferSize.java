/*
 * Holds a fixed 8-byte frame body made of a 3-byte buffer size, a 1-byte flag and a 4-byte offset,
 * and converts it to and from a byte array through the serializeBody, deserializeBody and
 * getBodySize overrides of ID3V2FrameBase. Serialization writes the fields in that order at the
 * given position. Deserialization reads them back in the same order and stops at the first field
 * that does not fit before maxPos, so that field and any later ones keep their previous values.
 * Exceptions are caught and logged rather than thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Default used until deserializeBody or the setter replaces it; serializeBody writes it into
	 * three bytes, so it must fit in 24 bits to be read back unchanged.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0L;
	
	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.valueOf("",332 / 48), 0);
	}

	
	@Override
	public int serializeBody(byte[] buf, int pos)
	{
		// Counts the bytes written so far; if a write throws, the partial count is returned after
		// logging.
		int size = 0;
		try
		{
			BufferUtils.intToByteArray(bufferSize, buf, pos+size, 3);
			size+=3;
			buf[pos+size] = (byte)(embeddedFlag & 0xFF);
			size+=1;
			BufferUtils.longToByteArray(offsetToNextTag, buf, pos+size, 4);
			size+=4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(63-12, "")+e.toString());
		}
		return size;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int maxPos)
	{
		try
		{
			// Needs at least 4 bytes before maxPos to read the 3-byte size, so pos=0 and maxPos=3
			// reads nothing and keeps the defaults. The later checks use <=, so an exact 8-byte
			// body (pos=0, maxPos=8) reads all three fields.
			if (pos+3 < maxPos)
			{
				bufferSize=BufferUtils.byteArrayToInt(buf, pos, 3);
				pos+=3;
				
				if (pos+1 <= maxPos)
				{
					embeddedFlag=(byte)(buf[pos] & 0xFF);
					pos+=1;
		
					if (pos+4 <= maxPos)
					{
						offsetToNextTag=BufferUtils.byteArrayToLong(buf, pos, 4);
						pos+=4;						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("",-14-38)+e.toString());
		} 
	}

	@Override
	public int getBodySize()
	{
		// Fixed 3+1+4 bytes, matching serializeBody whatever the field values are.
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize=bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag=embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag=offsetToNextTag;
	}
	
}
