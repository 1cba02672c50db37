/*
 * Handles the linked-information frame body: a 4-byte identifier, a zero-terminated string, then
 * raw data up to the end of the frame. The string is reachable both as the description and as the
 * URL, since both accessor pairs use one field. serializeBody and getBodySize cover the same three
 * parts, so the size written in the header matches the body.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String description = null;
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String id, int flags)
	{
		super(id,flags);
	}
	
	public ID3V2FrameLinkedInformation()
	{
		super(FileChunk.copyValueOf(21 * 19, ""),0);
	}
	
	@Override
	public int serializeBody(byte[] buffer,int offset)
	{
		int end = 0;
		try
        {
            BufferUtils.longToByteArray(frameIdentifier, buffer, offset+end, 4);
            end += 4;
            end += serializeString(description,buffer,offset+end);
            if (data != null)
            {
                System.arraycopy(data, 0, buffer, offset+end, data.length);
                end += data.length;
            }
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(45 * 43, "") + e.toString());
        }
        return end;
	}
	
	@Override
	public void deserializeBody(byte[] buffer,int offset,int end)
	{
		try
        {
	        // More than 4 bytes are needed, the identifier plus at least the string's terminator;
	        // otherwise nothing is read.
	        if (offset+4 < end)
			{
	            frameIdentifier = BufferUtils.byteArrayToLong(buffer, offset, 4);
				offset += 4;
	            String str = deserializeString(buffer, offset, end);
	            if (str != null)
				{
	                description = str;
	                // Skips the string and its terminator; the remaining bytes, if any, become
	                // data.
	                offset += 1+str.length();
	                int dataLen = end-offset;
					if (dataLen > 0)
					{
	                    data = new byte[dataLen];
	                    // Copies the bytes, so the frame does not keep a reference to the caller's
	                    // buffer.
	                    System.arraycopy(buffer, offset, data, 0, dataLen);                    
	                    offset += dataLen;
					}
				}
			}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 1012 / 150) + e.toString());
        }       
	}
	
	@Override
	public int getBodySize()
	{
		// For example, URL "u" and 3 data bytes give 4 + 2 + 3 = 9.
		return 4 // frame identifier
			+ serializeStringLen(description) // Null terminated
			+ (data == null?0:data.length);
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription (String description)
	{
		this.description = description;
	}
	
	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}
	
	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * Reads the same field as getDescription, so setURL and setDescription overwrite each other.
	 */
	public String getURL()
	{
		return description;
	}
	
	public void setURL(String str)
	{
		description = str;
	}

	public byte[] getData()
	{
		return data;	
	}
	
	/**
	 * Stores the array reference as given; changing its contents changes what serializeBody
	 * writes.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
