/*
 * Collects one message's body across chunks. setSize sets the expected length and preallocates
 * room for it, addData appends, and isPartial tells whether more chunks are due. getMessage parses
 * lazily and caches the result, and addData clears that cache so a parse never covers stale bytes.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * One RTMP message received from the peer: its header values and its body, gathered chunk by chunk.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// The array only grows and the bytes already received are kept. Example: with 128 bytes
		// received, setSize(300) makes a 300-byte array and copies the 128.
		if (data.length < size)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		if (dataLen + len > data.length)
		{
			// Grows to at least double the array, so repeated appends take amortised linear time.
			// Example: a full 128-byte array plus 128 more bytes becomes 256 bytes.
			byte[] newData = new byte[Math.max(dataLen + len, data.length * 2)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		message = null;
	}

	public boolean isPartial()
	{
		// Also false once more than size bytes have arrived.
		return dataLen < size;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public byte[] getData()
	{
		// When the array is exactly full the internal array itself is returned, so the caller
		// shares it; otherwise it gets a trimmed copy.
		if (dataLen == data.length)
			return data;
		byte[] out = new byte[dataLen];
		System.arraycopy(data, 0, out, 0, dataLen);
		return out;
	}

	/**
	 * The body read as a list of AMF values; the AMF3 message types (0x0F, 0x10, 0x11) start with one
	 * format byte that is skipped.
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			try
			{
				// The skip applies only when dataLen is above zero, so an empty body never gives a
				// negative length.
				int offset = (type == 0x11 || type == 0x0F || type == 0x10) && dataLen > 0 ? 1 : 0;
				message = new AMFDataList(data, offset, dataLen - offset);
			}
			catch (Exception e)
			{
				// message stays null, so the next call tries to parse again.
				WMSLoggerFactory.getLogger(RequestFunction.class).error("RequestFunction.getMessage: " + e.toString());
			}
		}
		return message;
	}

	public String toString()
	{
		return "RequestFunction[type:" + type + " src:" + src + " size:" + size + " len:" + dataLen + " timecode:" + timecode + "]";
	}
}
