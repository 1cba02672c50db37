/*
 * Serializes the children of a root atom into the length-prefixed layout that the parser reads,
 * without writing a header for the root itself. The buffer is sized by the root's getAtomLength,
 * so that value must equal the bytes the children write.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom atom)
	{
		int len = atom.getAtomLength();
		
		byte[] atomBuf = new byte[len];
		int pos = 0;
		
		for(IAtom tempAtom: atom.getAtoms())
		{
			pos = writeAtom(tempAtom, atomBuf, pos);
		}
		
		return atomBuf;
	}
	
	/**
	 * Reserves 4 bytes, writes the first 4 bytes of the id, then the payload, then each child, and
	 * finally backfills the length, header included.
	 */
	private final int writeAtom(IAtom atom, byte[] dst, int pos)
    {
    	int startPos = pos;
    	
        pos += 4;
        
        System.arraycopy(atom.getId().getBytes(), 0, dst, pos, 4);
        pos += 4;
        
		int dataLen = atom.getDataLen();
        if (dataLen > 0)
        {
            System.arraycopy(atom.getData(), 0, dst, pos, dataLen);
            
            pos += dataLen;
        }
		
		for(IAtom tempAtom: atom.getAtoms())
		{
			pos = writeAtom(tempAtom, dst, pos);
		}

        int atomLen = pos - startPos;
        
        BufferUtils.intToByteArray(atomLen, dst, startPos, 4);
        return pos;
    }

}
