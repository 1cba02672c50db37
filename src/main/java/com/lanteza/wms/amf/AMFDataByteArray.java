/*
 * Wraps a byte array, taking null as empty, and always writes it in AMF3 form. In an AMF0 stream
 * it first emits the 0x11 switch, then restores the context's encoding so that the values after it
 * stay AMF0.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

// an AMF3 byte array; an AMF0 stream carries it behind the switch to AMF3
public class AMFDataByteArray extends AMFData
{
	private byte[] value = null;

	public AMFDataByteArray(byte[] value)
	{
		this.type = DATA_TYPE_BYTE_ARRAY;
		this.value = value == null ? new byte[0] : value;
	}

	public Object getValue()
	{
		return value;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			// The encoding is saved so it can be restored once this value is written, keeping
			// sibling values in their own encoding.
			int objectEncoding = context.getObjectEncoding();
			if (context.isAMF0())
			{
				out.write(DATA_TYPE_AMF3_SWITCH);
				context.setObjectEncoding(OBJECT_ENCODING_AMF3);
			}

			out.write(AMF3Utils.AMF3_BYTE_ARRAY);
			// Byte arrays share the AMF3 object table with arrays, XML and dates, so one instance
			// written twice becomes a reference the second time.
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(out, ref << 1);
			}
			else
			{
				// For 5 bytes the header is (5 << 1) | 1 = 11.
				AMF3Utils.serializeInt(out, (value.length << 1) | 1);
				out.write(value);
			}
			context.setObjectEncoding(objectEncoding);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return "{ByteArray[" + value.length + "]}";
	}
}
