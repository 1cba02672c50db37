/*
 * Describes one data-table entry of an RTP hint packet and copies that entry's bytes into an
 * outgoing packet. dataSource picks the mode: no-op, immediate bytes held in data, a byte range of
 * a media sample, or a sample description. Only the fields of the chosen mode carry meaning.
 * QTHintEntries.parseEntry fills the fields, and QTHintEntry sums getPacketSize and calls
 * fillPacket for its entries in order, passing the running write position.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0;
	public int dataSize = 0;
	/**
	 * Immediate bytes. parseEntry always fills all 14, but fillPacket copies only the first
	 * dataSize, which must not exceed 14.
	 */
	public byte data[] = new byte[14];
	
	/**
	 * This is a signed byte: in sample mode a negative value makes fillPacket take bytes from
	 * samplePacket instead of the file.
	 */
	public byte trackRefIndex = 0;
	public int length = 0;
	/**
	 * Zero-based sample index, since parseEntry subtracts one from any positive stored value.
	 */
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	/**
	 * Bytes this entry adds to the packet: dataSize when immediate, length for the two sample
	 * modes, and 0 for no-op or an unknown mode.
	 */
	public int getPacketSize()
	{
		int size = 0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			break;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			size = dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			size = length;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			size = length;
			break;
		}
		return size;
	}
	
	/**
	 * Unlike getPacketSize, immediate entries count 0 here, so only bytes taken from media data
	 * are summed.
	 */
	public int getDataSize()
	{
		int size = 0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
		case QTHintEntry.DATAMODE_IMMEDIATE:
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			size = length;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			size = length;
			break;
		}
		return size;
	}

	public int getPacketOffset()
	{
		int packetOffset = 0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
		case QTHintEntry.DATAMODE_IMMEDIATE:
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			packetOffset = offset;
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			packetOffset = offset;
			break;
		}
		return packetOffset;
	}
	
	
	/**
	 * The dataSize parameter is the write position in packet, not this.dataSize. The return value
	 * is how far to advance it; e.g. a 6-byte immediate entry written at position 12 fills
	 * packet[12..17] and returns 6.
	 */
	public int fillPacket(byte[] packet,byte[] samplePacket,int dataSize,RandomAccessFile raf,QTMediaCursor cursor) throws Exception
	{
		int packetSize = 0;
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			break;
		
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy(data, 0, packet, dataSize, this.dataSize);
			packetSize+=this.dataSize;
			break;
		
		case QTHintEntry.DATAMODE_SAMPLE:
			try
			{
				boolean foundSample = false;
				if(trackRefIndex < 0)
				{
					// write data from packet
					System.arraycopy(samplePacket, offset, packet, dataSize, length);
				}
				else
				{
					foundSample = cursor.moveToSample(sampleNumber);
				
					// The read starts at the sample's file location plus this entry's offset
					// within it. The found check comes after the seek, so a missing sample still
					// moves the file pointer before throwing.
					raf.seek(cursor.getFileLoc() + this.offset);
					int size = (int) cursor.getSize();
					
					if (!foundSample)
						throw (new Exception(FileChunk.copyValueOf(123 - 19, "")));
					else if (this.length > size)
						throw (new Exception(Base64.valueOf("", -63 - 11) + this.length + "" + size));
					else
					{
						raf.read(packet, dataSize, this.length);
					}
				}
			}
			catch (Exception e)
			{
				System.out.println(Base64.valueOf("", -30 - 19)+e.toString()); 
			}
		
			// length is counted even when the copy failed and was only printed, so the write
			// position stays in step with getPacketSize.
			packetSize+=this.length;
			break;
		
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			// Thrown for every sample-description entry; QTHintEntry.fillPacket catches it and
			// does not advance its write position.
			throw (new Exception(FileChunk.copyValueOf(72 - 40, "")));
		}
		
		return packetSize;
	}
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.valueOf("", 55 * 53)+dataSource+"\n");
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
			break;
		case QTHintEntry.DATAMODE_IMMEDIATE:
			out.append(Base64.valueOf("", 16 + 124)+dataSize+"\n");
			out.append(FileChunk.copyValueOf(9 + 68, "")+DebugUtils.formatBytesShort(data)+"\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
			out.append(Base64.valueOf("", 51 - 11)+trackRefIndex+"\n");
			out.append(FileChunk.copyValueOf(-29 - 59, "")+length+"\n");
			out.append(FileChunk.copyValueOf(-64 - 21, "")+sampleNumber+"\n");
			out.append(FileChunk.copyValueOf(-6 - -1, "")+offset+"\n");
			out.append(FileChunk.copyValueOf(20 - 60, "")+bytesPerCompressionBlock+"\n");
			out.append(Base64.valueOf("", 717 / 150)+samplesPerCompressionBlock+"\n");
			break;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			out.append(FileChunk.copyValueOf(8 - 42, "")+trackRefIndex+"\n");
			out.append(FileChunk.copyValueOf(12 + 11, "")+length+"\n");
			out.append(Base64.valueOf("", 11 * 49)+sampleDescriptionIndex+"\n");
			out.append(FileChunk.copyValueOf(496 / 74, "")+offset+"\n");
			out.append(FileChunk.copyValueOf(49 * 29, "")+reserved+"\n");
			break;
		}
		return out.toString();
	}
}
