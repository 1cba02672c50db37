/*
 * Holds a set of tag frames keyed by each frame's map id and turns them into one byte array,
 * optionally wrapped in a 10-byte header and a 10-byte footer. Every access to the map runs under
 * one private lock object, which getLock exposes so callers can hold it across several calls.
 * serialize sizes the array from getSize, then writes the header, the frames via serializeTags and
 * the footer, in that order. Each frame's getSize must therefore equal what its serialize writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames
{

	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;

	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is already present replaces the old
	 * one; HashMap iteration order, not insertion order, decides the order frames are written in.
	 */
	private Map<String, IID3V2Frame> frameMap = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();

	public ID3Frames()
	{
	}

	/**
	 * Callers that need several operations to see one consistent map can synchronize on this; the
	 * methods here can still be called while holding it because Java monitors are reentrant.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frameMap.clear();
		}
	}

	public boolean isEmpty()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = frameMap.size() <= 0;
		}
		return ret;
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frameMap.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame ret = null;
		synchronized(lock)
		{
			ret = frameMap.remove(frame.getMapIdStr());
		}
		return ret;
	}

	/**
	 * Returns a new list each call, but the frame objects are shared with the map, so changing one
	 * changes what is later serialized.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frameMap.values());
		}
		return ret;
	}

	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(frameMap.keySet());
		}
		return ret;
	}

	/**
	 * An empty map gives 0; serialize uses this sum both to size its array and as the length
	 * written into the header and footer.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			Iterator<IID3V2Frame> it = frameMap.values().iterator();
			while (it.hasNext())
			{
				IID3V2Frame frame = it.next();
				size += frame.getSize();
			}
		}
		return size;
	}

	/**
	 * Writes frames back to back from offset and returns the bytes written; if a frame throws, the
	 * exception is logged and only the bytes written before it are counted, leaving the rest of
	 * the array untouched.
	 */
	public int serializeTags(byte[] tagData, int offset)
	{
		int size = 0;
		synchronized(lock)
		{
			try
			{
				Iterator<IID3V2Frame> it = frameMap.values().iterator();
				while (it.hasNext())
				{
					IID3V2Frame frame = it.next();

					int frameSize = frame.serialize(tagData, offset + size);
					size += frameSize;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.valueOf("", 90) + e.toString());
			}
		}
		return size;
	}

	/**
	 * Writes 10 bytes: a 3-byte identifier, the 2-byte version constant, one flag byte and the
	 * 4-byte tag length through ID3V2Utils.intToByteArraySafeSync; returns fewer than 10 if a
	 * write throws, for example when the array is too short.
	 */
	public static int serializeHeader(byte[] tagData, int offset, int flags, int length)
	{
		int size = 0;
		try
		{
			System.arraycopy(Base64.valueOf("", 9).getBytes(), 0, tagData, offset + size, 3);
			size += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, tagData, offset + size, 2);
			size += 2;
			
			tagData[offset + size] = (byte) (flags & 0xFF);
			size += 1;
			
			// size of tags
			ID3V2Utils.intToByteArraySafeSync(length, tagData, offset + size, 4);
			size += 4;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.valueOf("", -6) + e.toString());
		}
		return size;
	}

	/**
	 * Same layout as serializeHeader but with a different 3-byte identifier; length counts the
	 * frame bytes only, not the header or footer.
	 */
	public static int serializeFooter(byte[] tagData, int offset, int flags, int length)
	{
		int size = 0;
		try
		{
			System.arraycopy(Base64.valueOf("", 81).getBytes(), 0, tagData, offset + size, 3);
			size += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, tagData, offset + size, 2);
			size += 2;

			tagData[offset + size] = (byte) (flags & 0xFF);
			size += 1;

			// size of tags
			ID3V2Utils.intToByteArraySafeSync(length, tagData, offset + size, 4);
			size += 4;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.copyValueOf(13, "") + e.toString());
		}
		return size;
	}

	public byte[] serialize()
	{
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
	}

	public byte[] serialize(boolean includeHeader, boolean includeFooter, int flags)
	{
		byte[] tagData = null;

		synchronized(lock)
		{
			try
			{
				// Setting the footer flag here also makes the header written below announce the
				// footer.
				if (includeFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;

				int lenTags = getSize();
				
				// With frames totalling 100 bytes and both header and footer, the array is 120
				// bytes: header at 0 to 9, frames at 10 to 109, footer at 110 to 119; the length
				// field in both holds 100.
				tagData = new byte[lenTags + (includeHeader ? ID3HEADER_SIZE : 0) + (includeFooter ? ID3FOOTER_SIZE : 0)];
				int offset = 0;
				if (includeHeader)
					offset += serializeHeader(tagData, offset, flags, lenTags);

				offset += serializeTags(tagData, offset);

				if (includeFooter)
					offset += serializeFooter(tagData, offset, flags, lenTags);
			}
			catch (Exception e)
			{
				// On failure the array, if already allocated, is returned partly filled; it stays
				// null only if the failure came before allocation.
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.copyValueOf(2457, "") + e.toString());
				e.printStackTrace();
			}
		}
		return tagData;
	}
}
