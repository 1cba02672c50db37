/*
 * Holds an AMF object whose keys keep the order they were first put, and reads or writes it as
 * AMF0 or AMF3, as the context says. Values live in members and the key order lives in order. Put
 * and remove change both, and serialize and toString walk the list. Read and write errors are
 * logged, not thrown, so a bad stream leaves a partly filled object.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// an object: named members in the order they were put
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Each key appears once, in first-put order. Replacing a value keeps its place, because put
	 * appends only keys that members lacks.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte data[])
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(byte data[], int offset, int length)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataObj(ByteBuffer data)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(data);
	}

	public AMFDataObj(ByteBuffer data, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_OBJECT;
		deserialize(data, context);
	}

	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	// a copy of the keys in their order
	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getKey(int n)
	{
		if (n >= 0 && n < order.size())
			return order.get(n);
		return null;
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int n)
	{
		String key = getKey(n);
		return key == null ? null : members.get(key);
	}

	public void put(String key, AMFData value)
	{
		if (!members.containsKey(key))
			order.add(key);
		// A null value becomes an empty AMFDataItem, so members never holds null and serialize and
		// toString call each value without checks.
		members.put(key, value == null ? new AMFDataItem() : value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public String getString(String key)
	{
		AMFData data = members.get(key);
		if (data == null)
			return null;
		if (data instanceof AMFDataItem && ((AMFDataItem)data).getValue() == null)
			return null;
		return data.toString();
	}

	public int getInt(String key)
	{
		// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Missing keys and non-item
		// values give 0.
		return (int)getDouble(key);
	}

	public double getDouble(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataItem)
			return ((AMFDataItem)data).doubleValue();
		// Missing keys and non-item values give 0.0, the same as a stored zero; containsKey tells
		// them apart.
		return 0.0;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataObj)
			return (AMFDataObj)data;
		return null;
	}

	// after a zero length key: true and the end marker read where the object ends here
	public boolean isObjEnd(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// The absolute get peeks without moving the position; only a matching marker is consumed.
		if (data.hasRemaining() && data.get(data.position()) == DATA_TYPE_OBJECT_END)
		{
			data.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer data)
	{
		deserialize(data, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				deserializeAMF3(data, context);
				return;
			}

			context.addObject(this);
			// Fewer than three bytes cannot hold a two-byte key length plus a value marker, so the
			// loop stops there even without an end marker.
			while (data.remaining() >= 3)
			{
				// The length is read unsigned, so a stored 0xFFFF is 65535, not -1.
				int keyLength = data.getShort() & 0xFFFF;
				// A zero length that is not followed by the end marker is read on as an empty key.
				if (keyLength == 0 && isObjEnd(data, context))
					break;

				String key = AMF3Utils.readUTF8(data, keyLength);
				AMFData innerData = AMFData.deserializeInnerObject(data, context);
				if (innerData == null)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: no value for key: " + key);
					// A value that cannot be read is skipped, and reading goes on with the next
					// key.
					continue;
				}
				put(key, innerData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + data.position() + "/" + data.limit() + ": " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// The caller may already have read the header and left it in the context; it is then taken
		// from there and cleared.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
		// Bit 0 clear marks a reference to an earlier object, which is not resolved here, so the
		// object stays empty.
		if ((header & 1) == 0)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: object reference where an object was expected");
			return;
		}

		AMFDataTraits traits = null;
		// Bit 1 clear means the traits were sent before, and header >> 2 is their index in the
		// context.
		if ((header & 2) == 0)
		{
			traits = context.getTraits(header >> 2);
			if (traits == null)
			{
				WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: unknown traits reference: " + (header >> 2));
				return;
			}
		}
		else
		{
			// In inline traits, bit 2 marks externalizable, bit 3 marks dynamic, and header >> 4
			// is the count of sealed names. For example, 0x0B is dynamic with no sealed names, and
			// 0x23 has two sealed names and is not dynamic.
			traits = new AMFDataTraits();
			traits.externalizable = (header & 4) != 0;
			traits.dynamic = (header & 8) != 0;
			traits.className = AMF3Utils.deserializeString(data, context);
			int count = header >> 4;
			for (int i = 0; i < count; i++)
				traits.members.add(AMF3Utils.deserializeString(data, context));
			context.addTraits(traits);
		}

		context.addObject(this);

		if (traits.externalizable)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: externalizable class cannot be read: " + traits.className);
			return;
		}

		// Sealed values follow in the order of the trait names, and a value that comes back null
		// is left out without a log.
		for (String key : traits.members)
		{
			AMFData innerData = AMFData.deserializeInnerObject(data, context);
			if (innerData != null)
				put(key, innerData);
		}

		if (traits.dynamic)
		{
			// Dynamic members are name and value pairs, closed by an empty name.
			while (true)
			{
				String key = AMF3Utils.deserializeString(data, context);
				if (key.length() == 0)
					break;
				AMFData innerData = AMFData.deserializeInnerObject(data, context);
				if (innerData != null)
					put(key, innerData);
			}
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0));
	}

	public void serialize(DataOutputStream out, int objectEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objectEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(AMF3Utils.AMF3_OBJECT);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					// Shifting the index leaves bit 0 clear to mark a reference, so index 3 is
					// written as 6.
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}

				// inline object, inline traits, dynamic, no sealed members, anonymous class
				AMF3Utils.serializeInt(out, 0x0B);
				AMF3Utils.serializeZeroLengthString(out);
				for (String key : order)
				{
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
				return;
			}

			out.write(DATA_TYPE_OBJECT);
			for (String key : order)
			{
				byte[] keyBytes = AMF3Utils.toUTF8(key);
				out.writeShort(keyBytes.length);
				out.write(keyBytes);
				members.get(key).serialize(out, context);
			}
			// An empty key followed by the end marker closes the object, which is what deserialize
			// looks for.
			out.writeShort(0);
			out.write(DATA_TYPE_OBJECT_END);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("{Obj[]: ");
		boolean first = true;
		for (String key : order)
		{
			AMFData data = members.get(key);
			if (first)
				first = false;
			else
				result.append(", ");
			// String, date and XML values are shown in quotes.
			if (data.getType() == DATA_TYPE_STRING || data.getType() == DATA_TYPE_DATE || data.getType() == DATA_TYPE_XML)
				result.append(key + ": \"" + data.toString() + "\"");
			else
				result.append(key + ": " + data.toString());
		}
		result.append("}");
		return result.toString();
	}
}
