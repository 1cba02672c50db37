/*
 * Handles the comment frame body: one encoding byte, a zero-terminated description, then a value
 * that runs to the end of the frame with no terminator. deserializeFrame creates it for three
 * different ids, and getBodySize adds up the same three parts that serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	private int textEncoding = 0x03; // TEXTENCODING_UTF8
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String id, int flags)
	{
		super(id,flags);
	}
	public ID3V2FrameComment(String id)
	{
		super(id,0);
	}

	public ID3V2FrameComment()
	{
		super(Base64.valueOf("", 28 - 10),0);
	}
	
	@Override
	public int serializeBody(byte[] buffer,int offset)
	{
		int end = 0;

		try
		{
			// Only the low 8 bits of textEncoding are written.
			buffer[offset+end] = (byte)(textEncoding & 0xff);
			end+=1;
			end += serializeString(description,buffer,offset+end);
			// The value is written without a terminator, so on reading, its length comes only from
			// the frame size in the header.
			if (value != null)
			{
				byte b[] = value.getBytes(FileChunk.copyValueOf(61 + 103, ""));
				System.arraycopy(b, 0, buffer, offset+end, b.length);
				end += b.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 88 + 111) + e.toString());
		}
		return end;
	}

	@Override
	public void deserializeBody(byte[] buffer,int offset,int end)
	{
		try
		{
			// At least two bytes are needed, the encoding byte and one more; otherwise the fields
			// keep their previous values.
			if (offset+1 < end)
			{
				textEncoding = buffer[offset] & 0xff;
				offset += 1;
				String str = deserializeString(buffer, offset, end);
				if (str != null)
				{
					description = str;
					// Skips the description and its zero byte; the value is whatever remains up to
					// end.
					offset += 1+str.length();
					int valueLen = end-offset;
					if (valueLen > 0)
					{
						value = BufferUtils.byteArrayToString(buffer,offset,valueLen);
						offset += valueLen;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.valueOf("", 36 + 43) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// For example, description "d" and value "xy" with one byte per character give 1 + 2 + 2 =
		// 5.
		return 1 // encoding
				+ serializeStringLen(description) // Null terminated
				+ byteStringLen(value);
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String str)
	{
		value = str;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
}
