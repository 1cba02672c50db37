/*
 * Tracks what one write has emitted: the encoding in force, an encoding a caller may switch to,
 * and the AMF3 reference tables for objects and strings. The indices it hands out count up from
 * zero in write order, which is the order in which a reader's context appends them.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

// encoding state and AMF3 reference tables while writing one message
public class AMFDataContextSerialize
{
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	private int targetEncoding = AMFData.OBJECT_ENCODING_AMF0;
	/**
	 * Keyed by identity, so two distinct but equal objects are each written in full; only the same
	 * instance becomes a reference.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	/**
	 * Keyed by equals, so any given string text is written inline once and referenced after that.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	// values start in AMF0; objectEncoding is the encoding a list may switch them to (0x11)
	public AMFDataContextSerialize(int objectEncoding)
	{
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * A value that switches to AMF3 for itself must set the old encoding back afterwards, as
	 * AMFDataByteArray does.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == AMFData.OBJECT_ENCODING_AMF0;
	}

	// the index of an AMF3 object written before, else -1 after entering it in the table
	public int getObjectReference(AMFData data)
	{
		Integer ref = objects.get(data);
		if (ref != null)
			return ref.intValue();
		// The object is entered on the first call, so a result of -1 obliges the caller to write
		// it inline straight away; the third new object gets index 2.
		objects.put(data, Integer.valueOf(objects.size()));
		return -1;
	}

	// an AMF3 string, as a reference where it was written before
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Empty strings are never entered, which matches the reader, since it does not add them
		// either.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}

		Integer ref = strings.get(value);
		if (ref != null)
		{
			// For a reference, index 2 is written as 4, with the low bit clear.
			AMF3Utils.serializeInt(out, ref.intValue() << 1);
			return;
		}

		strings.put(value, Integer.valueOf(strings.size()));
		byte[] bytes = AMF3Utils.toUTF8(value);
		// The inline header is the UTF-8 byte length shifted left with the low bit set: "abc"
		// gives 7.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
