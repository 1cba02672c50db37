/*
 * Carries the state of one recursive read: the current encoding, separate object tables for AMF0
 * and AMF3, and the AMF3 string and traits tables. Lookups out of range return null or an empty
 * string rather than throwing.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// reference tables and encoding state while reading one message
public class AMFDataContextDeserialize
{
	/**
	 * AMFData moves this to AMF3 when it meets marker 0x11.
	 */
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	/**
	 * There are two object tables because AMF0 and AMF3 reference indices count separately and
	 * must never mix.
	 */
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	/**
	 * Only AMF3 references strings and traits, so one table each is enough.
	 */
	private List<String> strings = new ArrayList<String>();
	private List<AMFDataTraits> traits = new ArrayList<AMFDataTraits>();
	private boolean intData = false;
	private int intDataValue = 0;

	public AMFDataContextDeserialize()
	{
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.OBJECT_ENCODING_AMF0;
	}

	public void addObject(AMFData data)
	{
		// The table is chosen by the encoding at the time of the call, so an object must be
		// registered while the context is still in the encoding it was read in.
		if (isAMF0())
			amf0Objects.add(data);
		else
			amf3Objects.add(data);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? amf0Objects : amf3Objects;
		if (index >= 0 && index < objects.size())
			return objects.get(index);
		return null;
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		if (index >= 0 && index < strings.size())
			return strings.get(index);
		// An unknown string index reads as an empty string rather than failing.
		return "";
	}

	public void addTraits(AMFDataTraits value)
	{
		traits.add(value);
	}

	public AMFDataTraits getTraits(int index)
	{
		if (index >= 0 && index < traits.size())
			return traits.get(index);
		return null;
	}

	// the header of an AMF3 array or object read ahead of its constructor
	public void setIntData(int value)
	{
		// This is a one-shot hand-off: the reader that parsed the header sets it, and the next
		// container constructor takes it with clearIntData, which also lowers the flag.
		intDataValue = value;
		intData = true;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public int clearIntData()
	{
		intData = false;
		return intDataValue;
	}
}
