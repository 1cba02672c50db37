/*
 * Describes a tree of atoms: each has an id, raw data and child atoms, which can be looked up or
 * removed by id, optionally also matching a byte pattern.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] match);

	public void removeAtom(String atomId, byte[] match);
}
