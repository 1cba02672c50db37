/*
 * Reads and writes an array that holds both string-keyed and index-keyed values, storing them in
 * the inherited members map with key order kept in the order list. Both deserialize and serialize
 * branch on the context: the AMF3 path uses a header whose low bit marks an inline array and whose
 * upper bits give the dense length, with associative pairs first and dense values after; the AMF0
 * path uses a 32-bit count followed by length-prefixed keys up to an end marker. Both paths log
 * and swallow any exception rather than throwing it.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// AMF3 Ready

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
	}
	
	public AMFDataMixedArray(byte data[])
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}
	
	public AMFDataMixedArray(byte data[], int offset, int length)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data,offset,length));
	}
	
	public AMFDataMixedArray(ByteBuffer data)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(data);
	}
	
	public AMFDataMixedArray(ByteBuffer data, AMFDataContextDeserialize context)
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
		deserialize(data, context);
	}
	
	public void deserialize(ByteBuffer data)
	{
		deserialize(data, AMFData.createContextDeserialize());
	}
	
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		
		try
		{
			if( !context.isAMF0() )
			{
				// The header comes from the context when it already holds it as int data
				// (clearIntData hands it over), otherwise from the buffer. For example, 7 means an
				// inline array with 3 dense items.
				int size = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
				if( (size&1) == 0 )
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.valueOf("", -8 - -41));
				}
				size = size >> 1;
				String key;
				
				AMFData innerData;
				
				// The array is added to the context's object table before its children are read,
				// so it comes ahead of any nested value in that table.
				context.addObject(this);
				
				while( true )
				{
					key = AMF3Utils.deserializeString(data,context);
    										
					// an empty key ends the associative part
					if( key.length() == 0 )
						break;
					
					innerData = AMFData.deserializeInnerObject(data, context);
					// A value that fails to read is skipped, and its key is never stored.
					if (innerData == null)
						continue;
					
					members.put(key, innerData);
					// Removing the key and then appending it moves a repeated key to the end, so
					// each key appears in order only once.
					order.remove(key);
					order.add(key);
				}
									
				for( int i=0; i < size; i++ )
				{
					innerData = AMFData.deserializeInnerObject(data, context);
					if (innerData == null)
						continue;
					
					key = new String(i+"");
					
					members.put(key, innerData);
					order.remove(key);
					// Inserting at index i puts the dense keys "0" to "size-1" in front of the
					// associative keys in order.
					order.add(i, key);
				}
    			
				return;
			}

			context.addObject(this);
			
			data.getInt(); // element count, not used

			// Every entry needs a 2-byte key length plus at least one type byte, so fewer than 3
			// remaining bytes ends the loop.
			while(data.remaining() >= 3)
			{
				int keyLength = BufferUtils.getUnsignedShort(data);
				
				String key = null;
				if( keyLength == 0 )
				{
					// A zero-length key is either the end marker or an entry with an empty key;
					// isObjEnd decides which.
					if (isObjEnd(data, context))
					{
						break;
					}
				}
				
				if( keyLength > 0 )
				{
					byte b[] = new byte[keyLength];
					data.get(b);
					key = new String(b,Base64.valueOf("", -65 - 36));
				}
				else
				{
					key = new String();
				}
				
				AMFData innerData = AMFData.deserializeInnerObject(data, context);
				if (innerData == null)
				{
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.copyValueOf(125 + 33, ""));
					continue;
				}
				
				members.put(key, innerData);
				order.add(key);

			}		
			
		}
		catch (Exception e)
		{
			// Reading stops at the first exception, and the members read so far are kept.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.copyValueOf(425 / 132, "") + data.capacity() + "" + data.position() + Base64.valueOf("", 9 - -14) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void serialize(DataOutputStream out)
	{
		serialize(out,AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0));
	}
	
	public void serialize(DataOutputStream out,int objectEncoding)
	{
		serialize(out,AMFData.createContextSerialize(objectEncoding));
	}
	
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if( !context.isAMF0() )
			{
				out.write(9);
				
				int ref = context.getObjectReference(this);
				if( ref < 0 )
				{
					// Working on a copy keeps the stored order intact while the dense keys are
					// removed.
					List newOrder = new ArrayList(order);
					
					// leading keys "0", "1", ... form the dense part
					int arrSize = 0;
					int objSize = newOrder.size();
					// This counts consecutive keys starting at "0". For example, order
					// ["0","1","x","3"] gives arrSize 2, and "3" is written with the associative
					// keys.
					for( int i=0; i < objSize; i++ )
					{
						String key = ""+i;
						if( !newOrder.contains(key) )
							break;

						newOrder.remove(key);
						arrSize++;
					}
					
					// Low bit 1 marks an inline array; the reference branch writes ref<<1 with low
					// bit 0.
					AMF3Utils.serializeInt(out,(arrSize<<1)|0x01);
					
					Iterator i = newOrder.iterator();
					while( i.hasNext() )
					{
						String key = (String)i.next();
						context.writeString(out,key);
						members.get(key).serialize(out,context);
					}
					
					// The empty string ends the associative part, which matches the break in
					// deserialize.
					AMF3Utils.serializeZeroLengthString(out);

					for( int n=0; n < arrSize; n++ )
					{
						String key = ""+n;
						members.get(key).serialize(out,context);
					}
					
				}
				else
					AMF3Utils.serializeInt(out,ref<<1);
				
				return;
			}
			
			out.write(AMFData.DATA_TYPE_MIXED_ARRAY);
			
			// The AMF0 count is the highest integer key plus one, or 0 if there is none. For
			// example, keys "2" and "a" give 3.
			int maxKey = 0;
			boolean arrayIntegerKeys = false;
			for(String key: order) 
			{ 
				// determines highest key index
				try{
					int integerKey = Integer.parseInt(key);
					if (integerKey > maxKey)
						maxKey = integerKey;				
					arrayIntegerKeys = true; // at least one integer key 
				} catch (Exception e) {
					// Not an integer
				}
				
			}
			
			if( arrayIntegerKeys ) // count is highest integer key plus one
				maxKey++;
			
			out.writeInt(maxKey);
			
			for(String key: order) 
			{ 
				out.writeUTF(key); 
				members.get(key).serialize(out,context); 
			}
			// A zero-length key followed by byte 9 closes the entry list.
			out.writeShort(0x00);
			out.write(9);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.copyValueOf(359 / 97, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
    {
        StringBuffer result=new StringBuffer();
        result.append(Base64.valueOf("", 835 / 152)); 
        String key;
        AMFData data;
    	boolean first = true;
        Iterator i = order.iterator();
        while( i.hasNext() )
        {
        	key = (String)i.next();
        	data = members.get(key);
        	if( first ) first = false; else result.append(FileChunk.copyValueOf(-31 - -55, "")); 
        	// Values of type 2, 11, 15 or 34 are printed with a different separator from all other
        	// types.
        	switch(data.getType())
        	{
	        	case 2:
	        	case 11:
	        	case 15:
	        	case 34:
	        		result.append(key+Base64.valueOf("", 267 / 82)+data.toString()+""); 
	        		break;
	        	default:
	        		result.append(key+FileChunk.copyValueOf(491 / 131, "")+data.toString()); 
        	}
        }
        result.append("");
        
        return result.toString();
    }
}
