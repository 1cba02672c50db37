/*
 * Parses the packet table of an RTP hint sample from a byte buffer into QTHintEntry objects, each
 * holding QTHintDataEntry records. The arrays start with eight preallocated objects and only grow,
 * so objects are reused between parses. Because of that reuse, entryCount, not the array length,
 * marks how many entries are valid. For each packet the parser reads transmission time, two header
 * bytes, sequence number, flags and data count, then an optional TLV block, then the data records.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet entry.
	 */
	public static final int FLAG_ISRFRAME = 0x1;
	public static final int FLAG_ISBFRAME = 0x2;
	public static final int FLAG_HASTLV = 0x4;
	
	public int entryCount = 0;
	public QTHintEntry hintEntries[] = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows to exactly entryCount when the count exceeds the array length, keeping the existing
	 * objects; e.g. going from 8 to 11 copies 8 references and creates 3 new entries. A smaller
	 * count leaves the array as it is.
	 */
	private final void growHintEntries()
	{
		if(entryCount > hintEntries.length)
		{
			QTHintEntry[] tmp = new QTHintEntry[entryCount];
			for(int i=0;i<tmp.length;i++)
			{
				if(i < hintEntries.length)
					tmp[i] = hintEntries[i];
				else
					tmp[i] = new QTHintEntry();
			}
			hintEntries = tmp;
		}
	}

	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		growHintEntries();
	}
	
	public void parseEntry(byte[] packet,int packetOffset, int dataSize)
	{
		int offset = packetOffset;

		QTHintEntry hintEntry = null;

		int int8 = 0;
		
		// The packet count is read from the first two bytes of packet, while parsing moves on from
		// packetOffset past a four-byte table header.
		int entries = BufferUtils.byteArrayToInt(packet, 0, 2);

		offset+=4;

		// Each packet entry needs at least its 12-byte fixed part, so the count is checked against
		// the remaining bytes. Long arithmetic keeps count*12 from overflowing.
		if (entries < 0 || (long)entries * 12 > (long)packet.length - offset)
			throw new IllegalArgumentException();

		setEntryCount(entries);

		for(int i=0;i<entries;i++)
		{
			hintEntry = hintEntries[i];
			
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(packet, offset, 4);
			offset += 4;

			System.arraycopy(packet, offset, hintEntry.headerInfo, 0, 2);
			offset += 2;
			// Sets the top bit of the first RTP header byte, which is the high bit of the two-bit
			// version field.
			hintEntry.headerInfo[0] |= 0x80;

			hintEntry.seqNum = BufferUtils.byteArrayToInt(packet, offset, 2);
			offset += 2;
			
			System.arraycopy(packet, offset, hintEntry.flags, 0, 2);
			offset += 2;

			int dataCount = BufferUtils.byteArrayToInt(packet, offset, 2);
			offset += 2;

			// A coarse bound, since each data record takes at least one byte.
			if (dataCount < 0 || dataCount > packet.length - offset)
				throw new IllegalArgumentException();
			
			hintEntry.setDataCount(dataCount);
			
			hintEntry.hasTLV = (hintEntry.flags[1]&FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1]&FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1]&FLAG_ISRFRAME) == FLAG_ISRFRAME;
			hintEntry.timecodeOffset = 0;
			
			// The TLV block starts with its total length, which counts those 4 bytes. Records
			// follow, each with a 4-byte length, a 4-byte type and a body, where the length
			// includes the 8-byte header. The loop runs at least once and stops once the consumed
			// total reaches the block length; e.g. block length 20 with one record of length 16
			// consumes 4+4+4+8 = 20 and stops.
			if(hintEntry.hasTLV)
			{
				int hintValueLength = 0;
				int curHintDataLength = 0;
				byte tlvType[] = new byte[4];
				
				hintValueLength = BufferUtils.byteArrayToInt(packet, offset, 4);
				offset += 4;
				
				curHintDataLength+=4;
				
				do
				{
					int TLV_Len = BufferUtils.byteArrayToInt(packet, offset, 4);
					offset += 4;
					curHintDataLength+=4;

					if (TLV_Len < 8 || TLV_Len - 8 > packet.length - offset)
						throw new IllegalArgumentException();
					
					System.arraycopy(packet, offset, tlvType, 0, 4);
					offset += 4;
					curHintDataLength+=4;
					
					// Only a record of one fixed type sets timecodeOffset, taken from the first
					// four bytes of its body. offset is not moved here because the whole body is
					// skipped below.
					if(new String(tlvType).equals(Base64.valueOf("", 70 + 83)))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(packet, offset, 4);
					}
					
					curHintDataLength+=TLV_Len-8;
					offset+=TLV_Len-8;

				} while (curHintDataLength < hintValueLength);
			}

			for(int k=0;k<hintEntry.dataCount;k++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[k];
				
				dataEntry.dataSource = packet[offset++];
				switch(dataEntry.dataSource)
				{
				case QTHintEntry.DATAMODE_NOOP:
					break;
				case QTHintEntry.DATAMODE_IMMEDIATE:
					// Immediate records read a one-byte size and then always all 14 data bytes, so
					// they take 16 bytes, like the sample records.
					int8 = BufferUtils.byteArrayToShort(packet, offset, 1);
					offset++;
					dataEntry.dataSize = (int8);
					System.arraycopy(packet, offset, dataEntry.data, 0, dataEntry.data.length);
					offset += dataEntry.data.length;
					break;
				case QTHintEntry.DATAMODE_SAMPLE:
					dataEntry.trackRefIndex = packet[offset++];
					dataEntry.length = BufferUtils.byteArrayToInt(packet, offset, 2);offset+=2;
					dataEntry.sampleNumber = BufferUtils.byteArrayToInt(packet, offset, 4);offset+=4;
					// Stored sample numbers are converted to zero-based; 0 is left as it is.
					if(dataEntry.sampleNumber > 0)
					{
						dataEntry.sampleNumber--;
					}
					dataEntry.offset = BufferUtils.byteArrayToInt(packet, offset, 4);offset+=4;
					dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(packet, offset, 2);offset+=2;
					dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(packet, offset, 2);offset+=2;
					break;
				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					dataEntry.trackRefIndex = packet[offset++];
					dataEntry.length = BufferUtils.byteArrayToInt(packet, offset, 2);offset+=2;
					dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(packet, offset, 4);offset+=4;
					dataEntry.offset = BufferUtils.byteArrayToInt(packet, offset, 4);offset+=4;
					dataEntry.reserved = BufferUtils.byteArrayToInt(packet, offset, 4);offset+=4;
					break;
				}
			}
		}
		
	}
	
	/**
	 * Prints the entry count, then each valid entry with its index.
	 */
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.copyValueOf(-66 - -51, "")+entryCount+"\n");
		for(int i=0;i<entryCount;i++)
		{
			out.append(Base64.valueOf("", 659 / 173)+i+"\n");
			out.append(this.hintEntries[i].toString());
		}
		return out.toString();
		
	}
}
