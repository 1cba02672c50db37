/*
 * Writes and reads one DVR chunk tagged with an index and a type, in a big-endian binary layout.
 * The layout is a marker byte 1, then int index, int type, int byte length, and then the chunk's
 * own serialized bytes. Errors are logged and not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks a block that is not set. serialize refuses to write such a block.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
		
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// If this check fails, nothing is written, so serialize() returns an empty array.
			if (index >= 0 && type >= 0 && chunk != null)
			{
				dos.writeByte(1);
				dos.writeInt(index);
				dos.writeInt(type);
				
				byte[] b = chunk.serialize(false);
				
				if (b != null && b.length > 0)
				{
					dos.writeInt(b.length);
					dos.write(b);		
				}
				else
				{
					// A zero length is written when the chunk serializes to nothing. On reading,
					// that leaves chunk unset.
					dos.writeInt(0);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(70 + 21,"")+index+Base64.valueOf("",613 / 136)+type+Base64.valueOf("",13 * 43)+chunk);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(59 * 17,"")+e.toString());
			e.printStackTrace();
		}
		
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		serialize(dos);
		
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] b)
	{
		ByteBuffer byteBuffer = ByteBuffer.wrap(b);
		deserialize(byteBuffer);
	}

	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// The marker byte is skipped without being checked.
			byteBuffer.get();
			
			index = byteBuffer.getInt();
			type = byteBuffer.getInt();
			
			int count = byteBuffer.getInt();
			if (count > 0)
			{
				// The check stops a corrupt length from allocating or reading past the data. The
				// underflow is caught below, and index and type may already be set.
				if (count > byteBuffer.remaining())
					throw new BufferUnderflowException();
				byte[] b = new byte[count];
				byteBuffer.get(b, 0, count);
	
				chunk = new DvrChunk();
				chunk.deserialize(b);			
	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(898 / 219, "")+byteBuffer.capacity()+""+byteBuffer.position()+FileChunk.copyValueOf(63 * 31, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("",-41 - 23),index,type,chunk);
	}
}
