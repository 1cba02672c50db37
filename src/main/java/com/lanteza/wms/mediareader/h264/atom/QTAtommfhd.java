/*
 * Typed QTAtom built from an already read atom, with no fields or behavior of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom src)
	{
		super(src);
	}
}
