/*
 * Holds a text frame body made of one encoding byte followed by the string value, with an optional
 * trailing zero byte that subclasses can switch on through addTrailingZero. serializeBody encodes
 * the value with a charset named by a helper call, and getBodySize predicts the same length
 * through byteStringLen. deserializeBody takes every byte after the encoding byte up to maxPos as
 * the value, then passes it through trimTrailingZero. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	/**
	 * Null until set or deserialized; while null, serializeBody writes only the encoding byte and
	 * the optional zero.
	 */
	private String value = null;
	
	/**
	 * When true, serializeBody appends one zero byte and getBodySize adds 1, which keeps the two
	 * in step.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id,0);
	}

	
	@Override
	public int serializeBody(byte[] buf, int pos)
	{
		int size = 0;
		try
		{
			buf[pos+size] = (byte)(textEncoding & 0xFF);
			size+=1;
			
			if (value != null)
			{
				// byteStringLen in getBodySize must count the same bytes this encoding produces,
				// or the reported size will not match what is written.
				byte[] b = value.getBytes(Base64.valueOf("", 75));
				System.arraycopy(b, 0, buf, pos+size, b.length);
				size+=b.length;
			}

			if (addTrailingZero)
			{
				buf[pos+size] = 0;
				size+=1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(-8- -45, "")+e.toString());
		}
		return size;
	}

	@Override
	public void deserializeBody(byte[] buf, int pos, int maxPos)
	{
		try
		{
			// Needs at least two bytes before maxPos, so a body holding only the encoding byte
			// leaves both textEncoding and value unchanged.
			if (pos+1 < maxPos)
			{
				textEncoding = (buf[pos] & 0xFF);
				pos+=1;
				// The value runs to the end of the frame; with pos=10 and maxPos=16, the encoding
				// is read at 10 and five value bytes are read from 11.
				int len = (maxPos-pos);
				
				if (len > 0)
				{
					value = BufferUtils.byteArrayToString(buf, pos, len);	//may throw an exterior exception...
					pos+=len;
				
					value = trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.copyValueOf(11*35, "")+e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		return 1 + byteStringLen(value) + (addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value=value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding=textEncoding;
	}
	
}
