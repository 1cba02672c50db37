/*
 * Holds one scalar with its AMF0 type code, converts it between forms on demand, and writes it as
 * AMF0 or AMF3 depending on the context's current encoding. Numbers are stored as Double and
 * always written as doubles. Any type code the writers do not handle is sent as null.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.util.Date;

// a single value: number (kept as Double), boolean, string, date, XML, null or undefined
public class AMFDataItem extends AMFData
{
	/**
	 * This is null for null and undefined items; otherwise it is a Double, Boolean, String or
	 * Date, or whatever the two-argument constructor was given.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null string becomes a null item rather than a string with no value.
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	/**
	 * Takes any type code and value without checking them; the reader uses it for XML and
	 * undefined.
	 */
	public AMFDataItem(int type, Object value)
	{
		this.type = type;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Boolean true gives 1.0, a Date gives its epoch milliseconds, and a string gives its trimmed
	 * parse, so " 42 " yields 42.0 and unparsable text yields 0.0.
	 */
	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1.0 : 0.0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0.0;
			}
		}
		return 0.0;
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public long longValue()
	{
		// Java casts saturate: 1e20 gives Long.MAX_VALUE, and NaN gives 0.
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public short shortValue()
	{
		// Narrowing goes through int first, so 70000.0 becomes 70000 and then short 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		// In the same way, (byte)300.0 gives 44.
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		// Numbers are true when non-zero, strings only when they read "true" ignoring case, and
		// dates and null are false.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0.0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			// The context's current encoding, not its target, picks the form.
			if (context.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so output may stop partway through a value.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(DATA_TYPE_NUMBER);
				out.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(DATA_TYPE_BOOLEAN);
				out.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
			{
				// The length is the UTF-8 byte count, not the number of characters.
				byte[] bytes = AMF3Utils.toUTF8(value.toString());
				// More than 65535 bytes will not fit the 16-bit length, so the long string marker
				// with a 4-byte length is used.
				if (bytes.length > 0xFFFF)
				{
					out.write(DATA_TYPE_LONG_STRING);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(DATA_TYPE_STRING);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case DATA_TYPE_XML:
			{
				byte[] bytes = AMF3Utils.toUTF8(value.toString());
				out.write(DATA_TYPE_XML);
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(DATA_TYPE_DATE);
				// An AMF0 date is milliseconds as a double, followed by a 16-bit time zone written
				// as 0.
				out.writeDouble(((Date)value).getTime());
				out.writeShort(0);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(DATA_TYPE_UNDEFINED);
				break;
			default:
				// Null and any other type code come out as the AMF0 null marker.
				out.write(DATA_TYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				// Numbers are always written as doubles, never in the 29-bit integer form, so
				// whole numbers keep their full range.
				out.write(AMF3Utils.AMF3_DOUBLE);
				out.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(booleanValue() ? AMF3Utils.AMF3_TRUE : AMF3Utils.AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
			case DATA_TYPE_LONG_STRING:
				out.write(AMF3Utils.AMF3_STRING);
				// Text goes through the context's string table, so a repeated string costs only a
				// reference.
				context.writeString(out, value.toString());
				break;
			case DATA_TYPE_XML:
			{
				out.write(AMF3Utils.AMF3_XML);
				// XML and dates share the object table, so a repeat writes only the index.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					break;
				}
				byte[] bytes = AMF3Utils.toUTF8(value.toString());
				AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
			{
				out.write(AMF3Utils.AMF3_DATE);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					break;
				}
				// Header 1 means inline, with no length because a fixed-size double follows.
				AMF3Utils.serializeInt(out, 1);
				out.writeDouble(((Date)value).getTime());
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(AMF3Utils.AMF3_UNDEFINED);
				break;
			default:
				out.write(AMF3Utils.AMF3_NULL);
				break;
		}
	}

	public String toString()
	{
		if (type == DATA_TYPE_UNDEFINED)
			return "undefined";
		if (value == null)
			return "null";
		if (type == DATA_TYPE_NUMBER)
		{
			double d = doubleValue();
			// Whole numbers below 1e15 print without ".0", so 3.0 gives "3" and 2.5 gives "2.5";
			// NaN fails the equality and prints as NaN.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
