package com.lanteza.wms.parsers.abst;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AbstParserTest
{
	// a bootstrap box with one segment run table and one fragment run table, none of which lists a server
	// or a quality entry; box sizes and types are left zero, the parser passes over them
	private static byte[] bootstrap(long fragmentTimestamp) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(0);
		out.writeInt(0);
		out.writeInt(7);
		out.writeByte(0x20);
		out.writeInt(1000);
		out.writeLong(60000);
		out.writeLong(0);
		out.writeBytes("m");
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(1);

		out.writeLong(0);
		out.writeInt(0);
		out.writeByte(0);
		out.writeInt(1);
		out.writeInt(1);
		out.writeInt(5);
		out.writeByte(1);

		out.writeLong(0);
		out.writeInt(0);
		out.writeInt(1000);
		out.writeByte(0);
		out.writeInt(1);
		out.writeInt(3);
		out.writeLong(fragmentTimestamp);
		out.writeInt(2000);
		return bytes.toByteArray();
	}

	@Test
	public void boxWithoutServerOrQualityEntriesIsReadAtTheRightPlaces() throws IOException
	{
		AbstData abst = new AbstParser().parseAbstBytes(bootstrap(4000));

		assertEquals("m", abst.movieId);
		assertEquals(0, abst.serverEntryCount);
		assertEquals(0, abst.qualityEntryCount);
		assertEquals(1, abst.segmentRunTableCount);
		assertEquals(1, abst.asrt.fragmentPair.length);
		assertEquals(1, abst.asrt.fragmentPair[0].firstSegment);
		assertEquals(5, abst.asrt.fragmentPair[0].fragmentsPerSegment);
		assertEquals(1, abst.asrt.fragmentRunTableCount);
		assertEquals(1000, abst.afrt.timescale);
		assertEquals(1, abst.afrt.fragmentEntries.length);
		assertEquals(3, abst.afrt.fragmentEntries[0].fragmentId);
		assertEquals(4000, abst.afrt.fragmentEntries[0].accruedDuration);
		assertEquals(2000, abst.afrt.fragmentEntries[0].duration);
	}

	// a fragment's timestamp is eight bytes: a value past 2^31 (about 25 days at 1000 a second) is read whole, not cut to an int
	@Test
	public void fragmentTimestampPastTheIntRangeIsReadWhole() throws IOException
	{
		AbstData abst = new AbstParser().parseAbstBytes(bootstrap(3000000000L));

		assertEquals(3000000000L, abst.afrt.fragmentEntries[0].accruedDuration);
	}

	// a fragment run entry with zero duration carries a one byte discontinuity indicator; the entries after it
	// are read from the right places
	@Test
	public void entryAfterADiscontinuityIsReadAtTheRightPlace() throws IOException
	{
		byte[] head = bootstrap(0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(head, 0, head.length - 20);
		out.writeInt(3);
		out.writeInt(3);
		out.writeLong(4000);
		out.writeInt(2000);
		out.writeInt(5);
		out.writeLong(8000);
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(6);
		out.writeLong(10000);
		out.writeInt(2000);

		AbstData abst = new AbstParser().parseAbstBytes(bytes.toByteArray());

		assertEquals(3, abst.afrt.fragmentEntries.length);
		assertEquals(0, abst.afrt.fragmentEntries[1].duration);
		assertEquals(6, abst.afrt.fragmentEntries[2].fragmentId);
		assertEquals(10000, abst.afrt.fragmentEntries[2].accruedDuration);
		assertEquals(2000, abst.afrt.fragmentEntries[2].duration);
	}
}
