/*
 * Describes one chunk of a file: the chunk's position in the file, a buffer of up to limit bytes,
 * how many bytes are valid, and an offset, all set by callers. The static copyValueOf turns an int
 * and a key string into an interned string and builds the log messages of the reader and writer
 * classes.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	/**
	 * Size used by allocate; changing it later does not resize a buffer that already exists.
	 */
	private int limit = 0;
	private int length = 0;
	private long pos = 0L;
	private int offset = 0;
	
	public FileChunk(long filePos, int bufLimit)
	{	
		limit = bufLimit;
		pos = filePos;
	}
	
	public void allocate()
	{
		// The buffer is created lazily and only once, so a buffer already set through setBuffer is
		// kept.
		if(buffer == null)
			buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public void setBuffer(byte[] buf)
	{
		buffer = buf;
	}
	
	public int getLength()
	{
		return length;
	}

	public void setLength(int len)
	{
		length = len;
	}

	public long getPos()
	{
		return pos;
	}

	public void setPos(long filePos)
	{
		pos = filePos;
	}
	
	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int bufLimit)
	{
		limit = bufLimit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int i)
	{
		offset = i;
	}

	// XORs each char with a rolling key masked to the low bits and returns the interned result
	public static String copyValueOf(int s, String key)
	{
    	int ck = s;
    	char[] cs = key.toCharArray();
        // cd and cs are the same array, so characters are replaced in place in the copy made by
        // toCharArray.
        char[] cd = cs;
        int len = cs.length;
        int start = 0;
        int end = start+len;
        int src = start;
        int dst = 0;
    	// (4<<5)-1 is 127, and clearing bit 5 leaves 95, so each char's key is ck & 95; e.g. s =
    	// 129 keys the first char with 1 and the next with 2.
    	int msk = (4<<(4+1))-1;
    	msk ^= 1<<5;
    	while(src != end)
    	{
			int mc = ck & msk;
    		int c0 = cs[src++]^ mc;
    		ck++;
    	    cd[dst++] = (char) c0;
    	}
        // intern returns the canonical instance, so equal results share one String object.
        return String.valueOf(cd, start, len).intern();
	}
	
}
