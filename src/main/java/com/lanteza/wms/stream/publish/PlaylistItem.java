/*
 * Holds one playlist entry: a source name with a start and a length, fixed at construction, plus a
 * position index that setIndex can change later.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	/**
	 * The default of 0 is always overwritten, because the only constructor assigns index.
	 */
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getStart()
	{
		return start;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index=index;
	}
	
	/**
	 * Builds text from index, name, start and length, in that order, each joined to a label string
	 * that is produced at run time.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.copyValueOf(35 * 9, "") + "");
		sb.append(FileChunk.copyValueOf(49 * 57, "") + index+"");
		sb.append(FileChunk.copyValueOf(305/91, "") + name + Base64.valueOf("", 237/45));
		sb.append(FileChunk.copyValueOf(69 - 10, "") + start+"");
		sb.append(Base64.valueOf("", 14 + 69) + length+"");
		sb.append("");

		return sb.toString();
	}
}
