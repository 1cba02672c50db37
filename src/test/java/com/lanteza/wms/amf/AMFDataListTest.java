/*
 * Round-trips AMF command lists through serialize and the byte-array constructor, in both AMF0 and
 * AMF3, and parses an AMF3 value built by hand. command and assertCommand are the shared fixture.
 * command builds a list holding a string, a number, an object, a null, an array and a date.
 * assertCommand checks those same values after they are read back.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	// a command as the RTMP code sends it: name, transaction id, command object, then arguments
	private AMFDataList command()
	{
		AMFDataObj commandObj = new AMFDataObj();
		commandObj.put("app", "live");
		commandObj.put("audioCodecs", 3575.0);
		commandObj.put("fpad", false);

		AMFDataArray array = new AMFDataArray();
		array.add("a");
		array.add(2.5);

		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(commandObj);
		// An AMFDataItem made without a value is written and read back as the null type, which
		// assertCommand checks at index 3.
		list.add(new AMFDataItem());
		list.add(array);
		list.add(new Date(1700000000000L));
		return list;
	}

	private void assertCommand(AMFDataList back)
	{
		assertEquals("connect", back.getString(0));
		// AMF numbers are doubles, so a delta of 0.0 demands an exact match.
		assertEquals(1.0, back.getDouble(1), 0.0);
		AMFDataObj commandObj = back.getObject(2);
		assertEquals("live", commandObj.getString("app"));
		// The value is stored as the double 3575.0, and getInt reads it back as an int.
		assertEquals(3575, commandObj.getInt("audioCodecs"));
		assertEquals(AMFData.DATA_TYPE_BOOLEAN, commandObj.get("fpad").getType());
		assertEquals(AMFData.DATA_TYPE_NULL, back.getType(3));
		AMFDataArray array = (AMFDataArray)back.get(4);
		assertEquals(2, array.size());
		assertEquals("a", array.get(0).getValue());
		assertEquals(1700000000000L, back.getDate(5).getTime());
	}

	private byte[] serialize(AMFDataList list, int objectEncoding)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.serialize(new DataOutputStream(bytes), objectEncoding);
		return bytes.toByteArray();
	}

	@Test
	public void amf0CommandRoundTrip()
	{
		byte[] bytes = serialize(command(), AMFData.OBJECT_ENCODING_AMF0);
		// The first byte is the AMF0 string marker of the leading command name.
		assertEquals(0x02, bytes[0]);
		AMFDataList back = new AMFDataList(bytes);
		assertEquals(6, back.size());
		assertCommand(back);
	}

	// an object holding a byte array can only go as AMF3: the list switches to AMF3 (0x11) for it
	@Test
	public void amf3ObjectRoundTrip()
	{
		AMFDataObj info = new AMFDataObj();
		info.put("code", "NetStream.Data");
		info.put("payload", new AMFDataByteArray(new byte[] {1, 2, 3}));
		AMFDataList list = command();
		list.add(info);
		// The same object is added twice, so the writer and reader must handle a repeated object;
		// both copies must come back whole.
		list.add(info);

		byte[] bytes = serialize(list, AMFData.OBJECT_ENCODING_AMF3);
		AMFDataList back = new AMFDataList(bytes);

		assertEquals(8, back.size());
		assertCommand(back);
		// Indexes 6 and 7 are the two info objects added after the six-entry command.
		for (int i = 6; i < 8; i++)
		{
			AMFDataObj backInfo = back.getObject(i);
			assertEquals("NetStream.Data", backInfo.getString("code"));
			assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[])backInfo.get("payload").getValue()));
		}
	}
	// what an AMF3 client sends and the server never writes itself: AMF3 integers (the sign in bit 28),
	// and references to strings, traits and objects read before in the same value
	@Test
	public void amf3ClientValueWithIntegersAndReferences()
	{
		byte[] bytes = {
			0x11, 0x09, 0x07, 0x01,
			0x0A, 0x23, 0x01, 0x03, 'a', 0x03, 'b', 0x04, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x06, 0x05, 'h', 'i',
			0x0A, 0x01, 0x04, (byte) 0xBF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x06, 0x04,
			0x0A, 0x02};

		AMFDataList list = new AMFDataList(bytes);

		// The whole buffer is read as one value: an array of three objects.
		assertEquals(1, list.size());
		AMFDataArray array = (AMFDataArray)list.get(0);
		assertEquals(3, array.size());
		AMFDataObj first = (AMFDataObj)array.get(0);
		assertEquals(-1, first.getInt("a"));
		assertEquals("hi", first.getString("b"));
		AMFDataObj second = (AMFDataObj)array.get(1);
		assertEquals(0x0FFFFFFF, second.getInt("a"));
		// Values repeated across the three objects arrive as the references described in the
		// comment above, so each must resolve to what was read the first time.
		assertEquals("hi", second.getString("b"));
		assertEquals(-1, ((AMFDataObj)array.get(2)).getInt("a"));
	}
}
