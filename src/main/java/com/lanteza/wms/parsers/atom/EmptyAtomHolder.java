/*
 * Root node with no payload and no header: its length is only the sum of its children's lengths,
 * so serialization writes just the children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(FileChunk.copyValueOf(1333 / 214, ""));
	}	
	
	public byte[] getData()
	{
		return null;
	}
	
	public int getDataLen()
	{
		return 0;
	}
	
    public int getAtomLength()
    {
    	return super.getChildrenAtomLength();
    }
}
