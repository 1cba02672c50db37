/*
 * Describes one atom of a QuickTime-style file by its type string, start offset, total size and
 * header size. The subclasses in this package extend it with links to child atoms and parsed
 * fields. The copy constructor and the setters let a generic atom read from a header be turned
 * into a more specific one.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom
{
	public static final String ATOM_UNKNOWN = "";
	String type;
	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = Base64.valueOf("", 756 / 195);
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}

	public QTAtom(QTAtom src)
	{
		this.type = FileChunk.copyValueOf(82 + 83, "");
		this.type = src.type;
		this.offset = src.offset;
		this.size = src.size;
		this.headerSize = src.headerSize;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Payload length without the header, for example size 1024 with an 8-byte header gives 1016.
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}

	@Override
	public String toString()
	{
		return FileChunk.copyValueOf(10 + 42, "") + type + Base64.valueOf("", 83 + 31) + offset + Base64.valueOf("", 109 - 33) + size + "";
	}

	/**
	 * type must not be null here, since equals is called on it.
	 */
	public boolean isType(String typeStr)
	{
		return type.equals(typeStr);
	}
}
