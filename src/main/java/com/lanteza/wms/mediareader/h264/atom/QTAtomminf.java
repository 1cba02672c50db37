/*
 * Media-information atom holding a type string and a link to its stbl sample-table child.
 * QTAtommdia.getMinfType returns this type, and QTAtommoov compares it to sort tracks by kind.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom = null;

	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = Base64.valueOf("", 93 + 48);
	}

	public QTAtomminf(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
		minfType = Base64.valueOf("", 357 / 104);
	}

	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
}
