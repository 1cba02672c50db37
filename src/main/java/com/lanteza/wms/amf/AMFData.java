/*
 * Defines the common contract of the AMF value types and the reader that builds them from a
 * ByteBuffer. deserializeInnerObject reads one marker, then either builds a leaf AMFDataItem
 * itself or passes the buffer to a container constructor, which calls back here for each nested
 * value. One AMFDataContextDeserialize carries the reference tables and the current encoding
 * through that recursion. Writing runs the other way, through each subclass's serialize, with an
 * AMFDataContextSerialize shared in the same manner. Meeting marker 0x11 moves the reading context
 * to AMF3 for everything that follows.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

// base of the AMF values; the type constants are the AMF0 markers
public abstract class AMFData
{
	/**
	 * These are the AMF0 marker bytes; getType reports them, and the first byte of each AMF0 value
	 * is matched against them.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3_SWITCH = 17;
	/**
	 * 32 + 12 = 44 lies outside the AMF0 range 0 to 17, so a byte array's type never equals an
	 * AMF0 marker.
	 */
	public static final int DATA_TYPE_BYTE_ARRAY = 32 + AMF3Utils.AMF3_BYTE_ARRAY;

	/**
	 * These are the values objectEncoding takes in both contexts.
	 */
	public static final int OBJECT_ENCODING_AMF0 = 0;
	public static final int OBJECT_ENCODING_AMF3 = 3;

	/**
	 * Subclass constructors overwrite this; one that did not would report undefined.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	/**
	 * The context starts in AMF0; a byte array inside still writes its 0x11 switch and its AMF3
	 * body.
	 */
	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(OBJECT_ENCODING_AMF0));
	}

	/**
	 * The shown subclasses log write errors and swallow them, so a failure gives a shorter array
	 * rather than an exception.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bytes), createContextSerialize(OBJECT_ENCODING_AMF0));
		return bytes.toByteArray();
	}

	/**
	 * Each call returns empty reference tables, so one context must span exactly one message for
	 * its indices to match the reader's.
	 */
	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// true where the value holds something that only AMF3 can carry, so that an AMF0 stream must switch to AMF3 for it
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Walks nested values depth first and stops at the first byte array it finds; a null value
		// counts as false.
		if (data == null)
			return false;
		if (data instanceof AMFDataByteArray)
			return true;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)data;
			// Checks the value stored under each key of the object.
			for (String key : obj.getKeys())
			{
				if (triggerAMF3Switch(obj.get(key)))
					return true;
			}
		}
		else if (data instanceof AMFDataArray)
		{
			AMFDataArray array = (AMFDataArray)data;
			for (int i = 0; i < array.size(); i++)
			{
				if (triggerAMF3Switch(array.get(i)))
					return true;
			}
		}
		else if (data instanceof AMFDataList)
		{
			// The list's getValue is cast to List<AMFData>, and each element is checked the same
			// way.
			for (AMFData item : (List<AMFData>)((AMFDataList)data).getValue())
			{
				if (triggerAMF3Switch(item))
					return true;
			}
		}
		return false;
	}

	// reads the next value of the given encoding; null where it cannot be read
	public static AMFData deserializeInnerObject(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// Once the context is in AMF3, every value, nested ones included, is read with AMF3
		// markers.
		if (!context.isAMF0())
			return deserializeInnerObjectAMF3(data, context);

		// The marker is consumed here, so the container constructors below start at the value's
		// body.
		int marker = data.get() & 0xFF;
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(data.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(data.get() != 0);
			case DATA_TYPE_STRING:
				// The 16-bit length is read as unsigned, which allows up to 65535 bytes.
				return new AMFDataItem(AMF3Utils.readUTF8(data, data.getShort() & 0xFFFF));
			case DATA_TYPE_LONG_STRING:
				// Long strings and XML carry a 32-bit length.
				return new AMFDataItem(AMF3Utils.readUTF8(data, data.getInt()));
			case DATA_TYPE_XML:
				return new AMFDataItem(DATA_TYPE_XML, AMF3Utils.readUTF8(data, data.getInt()));
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(data, context);
			case DATA_TYPE_TYPED_OBJECT:
				AMF3Utils.readUTF8(data, data.getShort() & 0xFFFF); // class name, not kept
				return new AMFDataObj(data, context);
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(data, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(data, context);
			case DATA_TYPE_DATE:
			{
				// The double holds milliseconds since 1970, and the cast to long drops any
				// fraction.
				double millis = data.getDouble();
				data.getShort(); // time zone, not used
				return new AMFDataItem(new java.util.Date((long)millis));
			}
			case DATA_TYPE_NULL:
				return new AMFDataItem();
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_UNSUPPORTED:
				// Unsupported is read as undefined, so it is written back out as undefined.
				return new AMFDataItem(DATA_TYPE_UNDEFINED, null);
			case DATA_TYPE_REFERENCE:
				// AMF0 references index the AMF0 object table; an index out of range yields null.
				return context.getObject(data.getShort() & 0xFFFF);
			case DATA_TYPE_AMF3_SWITCH:
				// The switch changes the shared context, so values read through it after this one
				// are AMF3 as well.
				context.setObjectEncoding(OBJECT_ENCODING_AMF3);
				return deserializeInnerObjectAMF3(data, context);
			default:
				// An unknown marker is only logged; the caller gets null, and the buffer is left
				// just past the marker.
				WMSLoggerFactory.getLogger(AMFData.class).warn("AMFData.deserializeInnerObject: unknown AMF0 marker: " + marker);
		}
		return null;
	}

	/**
	 * Follows the same contract as the AMF0 reader, but with AMF3 markers, references and the
	 * string table.
	 */
	private static AMFData deserializeInnerObjectAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int marker = data.get() & 0xFF;
		switch (marker)
		{
			case AMF3Utils.AMF3_UNDEFINED:
				return new AMFDataItem(DATA_TYPE_UNDEFINED, null);
			case AMF3Utils.AMF3_NULL:
				return new AMFDataItem();
			case AMF3Utils.AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3Utils.AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3Utils.AMF3_INTEGER:
			{
				int value = AMF3Utils.deserializeInt(data);
				// U29 0x1FFFFFFF has bit 28 set, so OR-ing in 0xE0000000 gives 0xFFFFFFFF, which
				// is -1.
				if ((value & 0x10000000) != 0)
					value |= 0xE0000000; // sign extend the 29 bits
				return new AMFDataItem(value);
			}
			case AMF3Utils.AMF3_DOUBLE:
				return new AMFDataItem(data.getDouble());
			case AMF3Utils.AMF3_STRING:
				return new AMFDataItem(AMF3Utils.deserializeString(data, context));
			case AMF3Utils.AMF3_XML_DOC:
			case AMF3Utils.AMF3_XML:
			{
				// For XML, date, array, object and byte array, a header low bit of 0 means a
				// reference into the AMF3 object table, and a low bit of 1 means an inline value
				// follows.
				int header = AMF3Utils.deserializeInt(data);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// header >> 1 is the byte length of the XML text.
				AMFDataItem item = new AMFDataItem(DATA_TYPE_XML, AMF3Utils.readUTF8(data, header >> 1));
				// Inline values are registered in read order, so a later reference finds them at
				// the same index the writer assigned.
				context.addObject(item);
				return item;
			}
			case AMF3Utils.AMF3_DATE:
			{
				int header = AMF3Utils.deserializeInt(data);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// A date header carries no length; the double of milliseconds follows directly.
				AMFDataItem item = new AMFDataItem(new java.util.Date((long)data.getDouble()));
				context.addObject(item);
				return item;
			}
			case AMF3Utils.AMF3_ARRAY:
			{
				int header = AMF3Utils.deserializeInt(data);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// The header has already been read, so it is parked in the context; AMFDataArray
				// takes it through clearIntData rather than reading the buffer again.
				context.setIntData(header);
				// an empty first key means the array has no associative part
				if (data.hasRemaining() && data.get(data.position()) == 0x01)
					return new AMFDataArray(data, context);
				return new AMFDataMixedArray(data, context);
			}
			case AMF3Utils.AMF3_OBJECT:
			{
				int header = AMF3Utils.deserializeInt(data);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				context.setIntData(header);
				return new AMFDataObj(data, context);
			}
			case AMF3Utils.AMF3_BYTE_ARRAY:
			{
				int header = AMF3Utils.deserializeInt(data);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// header >> 1 is the byte count, so 5 bytes are announced as header 11.
				byte[] bytes = new byte[header >> 1];
				data.get(bytes);
				AMFDataByteArray item = new AMFDataByteArray(bytes);
				context.addObject(item);
				return item;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).warn("AMFData.deserializeInnerObject: unknown AMF3 marker: " + marker);
		}
		return null;
	}
}
