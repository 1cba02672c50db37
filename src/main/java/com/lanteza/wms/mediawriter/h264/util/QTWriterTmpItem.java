/*
 * Describes one stored item by type string, file offset and size, with a header size that defaults
 * to 8 bytes and can be changed.
 */
package com.lanteza.wms.mediawriter.h264.util;

public class QTWriterTmpItem {
	public static final int HEADERSIZE = 8;
	
	/**
	 * The constructor always replaces this initial value.
	 */
	private String typeStr = com.lanteza.io.FileChunk.copyValueOf(375/73, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		// Joins the type, offset and size into one line with fixed text between them.
		return com.lanteza.util.Base64.valueOf("", 1084/250)+typeStr+com.lanteza.io.FileChunk.copyValueOf(59*43, "")+offset+com.lanteza.io.FileChunk.copyValueOf(59*19, "")+size+"";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
