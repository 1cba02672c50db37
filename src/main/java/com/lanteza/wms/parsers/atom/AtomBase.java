/*
 * Stores a tree node that has a type id, an optional raw payload and an ordered list of children.
 * It finds or removes children by id, or by id plus a leading-byte prefix of the payload.
 * Subclasses supply getAtomLength, and can build it on getChildrenAtomLength. The parser fills
 * nodes through addAtom and setData, and the writer walks them through getAtoms.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomType = "";
	/**
	 * Null means no payload, in which case getDataLen reports 0.
	 */
	private byte[] data = null;
	private List<IAtom> children = new ArrayList<IAtom>();
	
	public AtomBase(String atomType)
	{
		this.atomType = atomType;
	}

	public String getId()
	{
		return atomType;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getDataLen()
	{
		return data==null ? 0 : data.length;
	}

	public void setData(byte data[])
	{
		this.data = data;
	}	
	
	/**
	 * Sums getAtomLength over the direct children; gives 0 when there are none.
	 */
	public int getChildrenAtomLength()
    {
    	int atomLen=0;
    	
		for(IAtom atom: children)
			atomLen += atom.getAtomLength();
    	
    	return atomLen;
    }
	
	public List<IAtom> getAtoms()
	{
		return children;
	}

	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}
	
	public IAtom getAtom(String atomId)
	{
		for(IAtom atom: children)
		{
			if (atomId.equals(atom.getId()))
				return atom;
		}
		
		return null;
	}

	/**
	 * Returns the first child with this id whose payload begins with match. A null match gives
	 * null, and an empty match falls back to the id-only lookup. The length check rules out
	 * payloads shorter than match before startsWith runs.
	 */
	public IAtom getAtom(String atomId, byte[] match)
	{
		if (match == null)
			return null;
		
		int matchLen = match.length;
		
		if (matchLen == 0)
			return getAtom(atomId);
		
		for(IAtom atom: children)
		{
			if (atomId.equals(atom.getId()))
			{
				if (matchLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), match))
					return atom;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes only the first child with this id; later children with the same id stay.
	 */
	public void removeAtom(String atomId)
	{
		int matchIndex = -1;
		
		for(int i=0;i<children.size(); i++)
		{
			IAtom atom = children.get(i);
			
			if (atomId.equals(atom.getId()))
			{
				matchIndex = i;
				break;
			}
		}
		
		if (matchIndex != -1)
			children.remove(matchIndex);
	}

	public void removeAtom(String atomId, byte[] match)
	{
		if (match == null)
			return;
		
		int matchLen = match.length;
		
		if (matchLen == 0)
		{
			removeAtom(atomId);
			return;
		}
		
		int matchIndex = -1;
		
		for(int i=0;i<children.size(); i++)
		{
			IAtom atom = children.get(i);
			
			if (atomId.equals(atom.getId()) && matchLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), match))
			{
				matchIndex = i;
				break;
			}
		}
		
		if (matchIndex != -1)
			children.remove(matchIndex);
	}

	public String toString()
	{
		return String.format(FileChunk.copyValueOf(441 / 136, ""), getId(), getDataLen(), getDebugAtomBytes(data));
	}
	
	/**
	 * Shows at most the first 16 payload bytes, with line breaks stripped so the result fits on
	 * one line.
	 */
	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";
		
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}

}
