/*
 * Gives an atom length as 8 plus data and children; for example, 10 data bytes and one 20-byte
 * child give 38.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String atomType)
	{
		super(atomType);
	}

	/**
	 * Whole length of the atom: 8 byte header, data and children.
	 */
	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
