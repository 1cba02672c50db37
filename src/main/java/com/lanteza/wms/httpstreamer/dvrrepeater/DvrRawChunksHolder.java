/*
 * Packs a list of DvrRawChunkBlock objects into one byte array and unpacks them again. The layout
 * is a marker byte 1 and an int block count, then each block's bytes with an int length in front.
 * blockList is the state shared by the add, serialize and deserialize methods.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;
	
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();

	public void addChunk(DvrRawChunkBlock chunk)
	{
		blockList.add(chunk);
	}

	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}

	public int getNumberChunks()
	{
		// A null list counts as zero chunks.
		if (blockList == null)
			return 0;
		
		return blockList.size();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// An empty or null list writes nothing at all, not even the marker. Reading that empty
			// array later underflows and is only logged.
			if (blockList != null && !blockList.isEmpty())
			{
				dos.writeByte(1);
				
				dos.writeInt(blockList.size());
				
				for(DvrRawChunkBlock block : blockList)
				{
					byte[] b = block.serialize();
					if ( b!= null && b.length > 0)
					{
						dos.writeInt(b.length);
						dos.write(b);
					}
					else
					{
						// A block that serializes to nothing is written as length 0. deserialize
						// skips it, so a round trip can yield fewer blocks than numBlocks.
						dos.writeInt(0);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.copyValueOf(7 * 21,"")+blockList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("",3 * 61)+e.toString());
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
			
			int numBlocks = byteBuffer.getInt();
			if (numBlocks > 0)
			{
				// Decoded blocks are appended to the existing list, which is not cleared first.
				// Calling this twice therefore duplicates entries.
				for(int i = 0; i < numBlocks; ++i)
				{
					int count = byteBuffer.getInt();
					if (count > 0)
					{
						// A length larger than the remaining bytes aborts the loop. Blocks read
						// before it stay in the list.
						if (count > byteBuffer.remaining())
							throw new BufferUnderflowException();
						byte[] b = new byte[count];
						byteBuffer.get(b, 0, count);
						
						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						chunk.deserialize(b);
						
						addChunk(chunk);
					}	
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("",1044 / 200)+byteBuffer.capacity()+""+byteBuffer.position()+Base64.valueOf("",506 / 142)+e.toString());
			e.printStackTrace();
		}
	}

}
