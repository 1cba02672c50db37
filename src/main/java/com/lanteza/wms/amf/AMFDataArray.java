/*
 * Holds an ordered list of values and reads or writes it as an AMF0 strict array or as an AMF3
 * array with no keyed part. Reading fills the list through AMFData.deserializeInnerObject and
 * shares the caller's context, so references inside it resolve. Writing calls each item's
 * serialize with that same context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// a dense array of values
public class AMFDataArray extends AMFData
{
	/**
	 * The list never holds null through add, which replaces null with a null item, so toString and
	 * serialize can call every item.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	/**
	 * The standalone constructors start a fresh AMF0 context and expect the data to begin with the
	 * 4-byte count, with no marker in front.
	 */
	public AMFDataArray(byte data[])
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataArray(ByteBuffer data)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(data);
	}

	public AMFDataArray(ByteBuffer data, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_ARRAY;
		deserialize(data, context);
	}

	/**
	 * Returns the live list, so changes made through it bypass add's null replacement.
	 */
	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		items.add(data == null ? new AMFDataItem() : data);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * An index out of range gives null rather than an exception.
	 */
	public AMFData get(int n)
	{
		if (n >= 0 && n < items.size())
			return items.get(n);
		return null;
	}

	public AMFData remove(int n)
	{
		if (n >= 0 && n < items.size())
			return items.remove(n);
		return null;
	}

	public void deserialize(ByteBuffer data)
	{
		deserialize(data, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (!context.isAMF0())
			{
				// Takes the header parked by the AMF3 reader where there is one, else reads it;
				// clearIntData also lowers the flag so a nested array reads its own header.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
				// Header 7 gives a count of 3 once the low inline bit is shifted off.
				count = header >> 1;
				// The array is registered before its items, so a nested reference back to it
				// resolves to this instance.
				context.addObject(this);
				// associative part: key/value pairs up to an empty key
				while (true)
				{
					// Keys and their values are read only to move past them; the values are not
					// kept.
					String key = AMF3Utils.deserializeString(data, context);
					if (key.length() == 0)
						break;
					AMFData.deserializeInnerObject(data, context);
				}
			}
			else
			{
				context.addObject(this);
				count = data.getInt();
			}

			// An unknown marker yields null, which add stores as a null item, so the count still
			// matches.
			for (int i = 0; i < count; i++)
				add(AMFData.deserializeInnerObject(data, context));
		}
		catch (Exception e)
		{
			// On failure the position is logged and the items read so far are kept.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + data.position() + "/" + data.limit() + ": " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3Utils.AMF3_ARRAY);
				// A repeated array is written as a reference: at table index 2 the header is 4.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// For 3 items the header is (3 << 1) | 1 = 7, followed by 0x01 for the empty keyed
				// part.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			else
			{
				// AMF0 output here uses no references, so every occurrence is written in full.
				out.write(DATA_TYPE_ARRAY);
				out.writeInt(items.size());
			}

			for (AMFData item : items)
				item.serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("{Array[" + items.size() + "]: ");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				result.append(", ");
			result.append(i + ": " + items.get(i).toString());
		}
		result.append("}");
		return result.toString();
	}
}
