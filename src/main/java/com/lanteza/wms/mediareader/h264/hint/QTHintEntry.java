/*
 * Holds one RTP packet of a hint sample: the header fields to emit and an ordered list of data
 * entries that supply the payload. fillPacket writes a 12-byte header, then lets each data entry
 * append its bytes. getPacketSize gives the total, so a caller can size the buffer first. Data
 * entry objects are reused and grown in the same way as the packet entries in QTHintEntries.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	/**
	 * Only the first dataCount elements are valid; the array can be longer.
	 */
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	
	public int relativeTransmissionTime = 0;
	/**
	 * Set from a TLV record during parsing, and 0 when none is present.
	 */
	public int timecodeOffset = 0;

	public byte headerInfo[] = new byte[2];
	public int seqNum = 0;
	public byte flags[] = new byte[2];
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	private final void growDataEntries()
	{
		if(dataCount > dataEntries.length)
		{
			QTHintDataEntry[] tmp = new QTHintDataEntry[dataCount];
			for(int i=0;i<tmp.length;i++)
			{
				if(i < dataEntries.length)
					tmp[i] = dataEntries[i];
				else
					tmp[i] = new QTHintDataEntry();
			}
			dataEntries = tmp;
		}
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		growDataEntries();
	}
	
	/**
	 * The result is 12 header bytes plus each entry's contribution; e.g. a 6-byte immediate entry
	 * and a 1000-byte sample entry give 1018.
	 */
	public int getPacketSize()
	{
		int packetSize = 12; // header
		for(int i=0;i<dataCount;i++)
		{
			packetSize += dataEntries[i].getPacketSize();
		}
		return packetSize;
	}
	
	
	/**
	 * Returns the first positive offset among the data entries. An offset of 0 cannot be told
	 * apart from having none.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for(int i=0;i<dataCount;i++)
		{
			int dataOffset = dataEntries[i].getPacketOffset();
			if(dataOffset > 0)
			{
				packetOffset = dataOffset;
				break;
			}
		}
		return packetOffset;
	}
	
	/**
	 * packet must have room for offset plus getPacketSize() bytes. The header holds two header
	 * bytes, a 16-bit sequence number, a 32-bit timestamp and a 32-bit source ID, all big-endian,
	 * and only the low 32 bits of timeCode are kept.
	 */
	public void fillPacket(byte[] packet,byte[] dataPacket,int offset,long timeCode,int sourceID,RandomAccessFile raf,QTMediaCursor cursor)
	{
		// Hint header
		System.arraycopy(headerInfo, 0, packet, offset, headerInfo.length);
		offset += headerInfo.length;
		
		// Seq number
		packet[(offset + 0)] = (byte) (0xFF & (seqNum >> 8));
		packet[(offset + 1)] = (byte) (0xFF & (seqNum));
		offset += 2;
		
		// write time code
		packet[(offset + 0)] = (byte) (0xFF & (timeCode >> 24));
		packet[(offset + 1)] = (byte) (0xFF & (timeCode >> 16));
		packet[(offset + 2)] = (byte) (0xFF & (timeCode >> 8));
		packet[(offset + 3)] = (byte) (0xFF & timeCode);
		offset += 4;

		// write source id
		packet[(offset + 0)] = (byte) (0xFF & (sourceID >> 24));
		packet[(offset + 1)] = (byte) (0xFF & (sourceID >> 16));
		packet[(offset + 2)] = (byte) (0xFF & (sourceID >> 8));
		packet[(offset + 3)] = (byte) (0xFF & (sourceID));
		offset += 4;
		
		// Entries append in order. Each returns how many bytes it wrote, which moves the write
		// position for the next one.
		for (int j = 0; j < dataCount; j++)
		{
			try
			{
				int size = dataEntries[j].fillPacket(packet, dataPacket, offset,raf,cursor);
				offset+=size;
			}
			catch (Exception e)
			{
				// A failing entry is printed and skipped, and the write position does not advance
				// for it.
				System.out.println(FileChunk.copyValueOf(79 - 58, "")+e.toString());
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.copyValueOf(49 * 25, "")+relativeTransmissionTime+"\n");
        out.append(Base64.valueOf("", 57 * 5)+DebugUtils.formatBytesShort(headerInfo)+"\n");
        out.append(FileChunk.copyValueOf(5 + 20, "")+seqNum+"\n");
        out.append(Base64.valueOf("", -20 - 32)+DebugUtils.formatBytesShort(flags)+"\n");
        out.append(Base64.valueOf("", 17 * 7)+hasTLV+"\n");
        out.append(FileChunk.copyValueOf(19 + 118, "")+isBFrame+"\n");
        out.append(Base64.valueOf("", 58 - -7)+isRFrame+"\n");
        out.append(Base64.valueOf("", 29 * 59)+timecodeOffset+"\n");
		out.append(Base64.valueOf("", 97 - 78)+dataCount+"\n");
        for(int i=0;i<dataCount;i++)
        {
			out.append(FileChunk.copyValueOf(9 - 5, "")+i+"\n");
	        out.append(this.dataEntries[i].toString());
        }
		return out.toString();
		
	}
}
