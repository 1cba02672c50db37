package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData
{
	private List items = new ArrayList();
	
	public AMFDataList()
	{
		this.type = 10;
	}

	public AMFDataList(byte data[])
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte data[], int offset, int length)
	{
		this.type = 10;
		deserialize(ByteBuffer.wrap(data,offset,length));
	}

	public AMFDataList(ByteBuffer data)
	{
		this.type = 10;
		deserialize(data);
	}

	public AMFDataList(ByteBuffer data, AMFDataContextDeserialize context)
	{
		this.type = 10;
		deserialize(data, context);
	}

	public AMFData remove(int n)
	{
	    if (n < items.size())
		    return (AMFData)items.remove(n);
	    return null;
	}
	
	public int size()
	{
		return items.size();
	}
	
	public void add(AMFData data)
	{
		items.add(data);
	}
	
	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}
	
	public void add(int n,AMFData data)
	{
		items.add(n,data);
	}
	
	public void add(int n,String value)
	{
		items.add(n,new AMFDataItem(value));
	}
	
	public void add(int n,double value)
	{
		items.add(n,new AMFDataItem(value));
	}
	
	public void add(int n,int value)
	{
		items.add(n,new AMFDataItem(value));
	}

	public void add(int n,long value)
	{
		items.add(n,new AMFDataItem(value));
	}

	public void add(int n,Date value)
	{
		items.add(n,new AMFDataItem(value));
	}
	
	public void add(int n,boolean value)
	{
		items.add(n,new AMFDataItem(value));
	}

	public void set(int n,AMFData data)
	{
		items.set(n,data);
	}
	
	public void set(int n,String value)
	{
		items.set(n,new AMFDataItem(value));
	}
	
	public void set(int n,double value)
	{
		items.set(n,new AMFDataItem(value));
	}
	
	public void set(int n,int value)
	{
		items.set(n,new AMFDataItem(value));
	}

	public void set(int n,long value)
	{
		items.set(n,new AMFDataItem(value));
	}

	public void set(int n,Date value)
	{
		items.set(n,new AMFDataItem(value));
	}
	
	public void set(int n,boolean value)
	{
		items.set(n,new AMFDataItem(value));
	}

	public int getType(int n)
	{
		try
		{
			if (n >= items.size())
				return -1;
			
			AMFData data = (AMFData)items.get(n);
			if (data == null)
				return -1;
			return data.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.copyValueOf(56 + 90, "") + e.toString());
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Retrieve the value of a specific item in a list
	 * @param n position in list 
	 * @return given result item
	 */
	public AMFData get(int n)
	{
		try
		{
			if (n >= items.size())
				return null;
			return (AMFData)items.get(n);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.copyValueOf(399 / 69, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as a String
	 * @param n position in list 
	 * @return A String representation of the given result item
	 */
	public String getString(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.toString();
		return null;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as an Int (32bit)
	 * @param n position in list 
	 * @return A Int 32bit representation of the given result item
	 */
	public int getInt(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.intValue();
		return 0;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as a long (64bit)
	 * @param n position in list 
	 * @return A long 64bit representation of the given result item
	 */
	public long getLong(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.longValue();
		return 0;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as a double
	 * @param n position in list 
	 * @return A double representation of the given result item
	 */
	public double getDouble(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.doubleValue();
		return 0.0;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as a float
	 * @param n position in list 
	 * @return A float representation of the given result item
	 */
	public float getFloat(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.floatValue();
		return 0;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as a short
	 * @param n position in list 
	 * @return A short representation of the given result item
	 */
	public short getShort(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.shortValue();
		return 0;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as a byte
	 * @param n position in list 
	 * @return A byte value of the given result item
	 */
	public byte getByte(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.byteValue();
		return 0;
	}
	
	/**
	 * Retrieve the value of a specific item in a list as a boolean
	 * @param n position in list 
	 * @return A boolean representation of the given result item
	 */
	public boolean getBoolean(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			return data.booleanValue();
		return false;
	}

	/**
	 * Retrieve the value of a specific item in a list as a Date
	 * @param n position in list
	 * @return A Date representation of the given result item
	 */
	public Date getDate(int n)
	{
		AMFDataItem data = (AMFDataItem)get(n);
		if (data != null)
			if (data.getType() == AMFData.DATA_TYPE_DATE)
				return (Date)data.getValue();
		return null;
	}

	/**
	 * Retrieve the value of a specific item in a list as a AMFDataObj
	 * @param n position in list 
	 * @return A AMFDataObj representation of the given result item
	*/
	public AMFDataObj getObject(int n)
	{
		return (AMFDataObj)get(n);
	}

	/**
	 * Deserialize byte stream to {@link AMFData} object
	 * @param data
	 */
	public void deserialize(ByteBuffer data)
	{
		deserialize(data, AMFData.createContextDeserialize());
	}
	
	/**
	 * Deserialize byte stream to {@link AMFData} object with specific context
	 * @param data
	 * @param context
	 */
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			while (data.hasRemaining())
			{
				AMFData innerData = AMFData.deserializeInnerObject(data,context);
				if(innerData != null)
					items.add(innerData);
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.copyValueOf(3 - 41, ""));
				}
				
				context.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF0); // reset object encoding back to default
			}
            
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.copyValueOf(644 / 162, "") + data.position() + "" + data.limit() + Base64.valueOf("", 1028 / 171) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled()) {
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.valueOf("", -8 - -19)+DebugUtils.formatBytes(data.array())+Base64.valueOf("", 17 * 29));
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Serialized the byte stream of this object to a data output stream
	 * @param out DataOutpuStream to write to
	 */
	public void serialize(DataOutputStream out)
	{
		serialize(out,AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0),null);
	}
	
	public void serialize(DataOutputStream out,int objectEncoding)
	{
		serialize(out,AMFData.createContextSerialize(objectEncoding),null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out,context,null);
	}
	
	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte prefix[])
	{
		try
		{
			if(prefix != null)
				out.write(prefix);
			
			int targetObjectEncoding = context.getTargetEncoding();
			for(AMFData data : (List<AMFData>)items)
			{
				if (context.getObjectEncoding() < targetObjectEncoding && triggerAMF3Switch(data))
				{
					out.write(AMFData.DATA_TYPE_AMF3_SWITCH);
					context.setObjectEncoding(targetObjectEncoding);
				}
				
				data.serialize(out,context);
				context.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF0); //reset object encoding
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.copyValueOf(52 - -22, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the serialized binary representation of this {@link AMFData} object 
	 * @return Serialized object
	 */
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0));
	}
	
	public byte[] serialize(int objectEncoding)
	{
		return serialize(AMFData.createContextSerialize(objectEncoding));
	}
	
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context,null);
	}
	
	public byte[] serialize(AMFDataContextSerialize context, byte prefix[])
	{
		ByteArrayOutputStream byteData = new ByteArrayOutputStream();
		serialize(new DataOutputStream(byteData),context,prefix);
		return byteData.toByteArray();
	}

	public Object getValue()
	{
		return items;
	}
	
    public String toString()
    {
        StringBuffer result=new StringBuffer();
        result.append(FileChunk.copyValueOf(-39 - -49, "")); 
        int i = 0;
        for (AMFData item:(List<AMFData>)items)
        {
        	if( item.getType() == AMFData.DATA_TYPE_OBJECT )
        		result.append(""+i+FileChunk.copyValueOf(58 - 3, "")+item.toString()+"\n"); 
        	else
        		result.append(""+i+FileChunk.copyValueOf(62 - -14, "")+item.toString()+"\n"); 
            i++;
        }
        
        return result.toString();
    }

}
