/*
 * Turns a flat byte buffer into a tree of Atom nodes under an EmptyAtomHolder root. Each chunk
 * starts with a 4-byte length that counts its own 8-byte header, followed by a 4-byte id. Ids that
 * containsChildren accepts are parsed recursively as nested chunks; any other chunk keeps its
 * remaining bytes as payload.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	/**
	 * Read position shared by the recursive parseAtoms calls; bytesToAtoms resets it for each
	 * buffer.
	 */
	private int pos = 0;

	public AtomBytesToTree()
	{
	}

	public IAtom bytesToAtoms(byte[] atomBuf)
	{
		IAtom rootAtom = new EmptyAtomHolder();

		pos = 0;
		parseAtoms(rootAtom, atomBuf, atomBuf.length);

		return rootAtom;
	}

	private final void parseAtoms(IAtom atom, byte[] atomBuf, int len)
	{
		if (len > atomBuf.length)
			len = atomBuf.length;

		while (pos < len)
		{
			int chunkStart = pos;
			
			if (len - chunkStart < 8)
				break;
			
			int atomLen = BufferUtils.byteArrayToInt(atomBuf, pos, 4);
			// A 12-byte chunk at offset 0 of a 20-byte buffer passes this check and keeps 4
			// payload bytes; the next chunk then starts at 12.
			if (atomLen < 8 || atomLen > len - chunkStart)
				break;
			pos += 4;
			
			String atomId = BufferUtils.byteArrayToString(atomBuf, pos, 4);
			pos += 4;
			
			IAtom childAtom = new Atom(atomId);
			if (atom != null) atom.addAtom(childAtom);

			if (containsChildren(atomId))
			{
				parseAtoms(childAtom, atomBuf, chunkStart + atomLen);
			}
			else
			{
				int dataLen = atomLen - 8;
				if (dataLen > 0)
				{
					byte[] dataBuf = new byte[dataLen]; 
					System.arraycopy(atomBuf, pos, dataBuf, 0, dataLen);
					childAtom.setData(dataBuf);
				}
			}

			// Jumps to the end of the chunk whether or not the nested parse consumed all of it.
			pos = chunkStart + atomLen;
		}
	}

	public boolean containsChildren(String atomType)
	{
		if (Base64.valueOf("", -49 - 27).equals(atomType))
			return true;
		else if (FileChunk.copyValueOf(19 * 25, "/.<8").equals(atomType))
			return true;
		
		return false;
	}

}
