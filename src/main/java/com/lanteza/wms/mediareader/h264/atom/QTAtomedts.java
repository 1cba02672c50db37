/*
 * Typed QTAtom built from an already read atom, with no fields or behavior of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom src)
	{
		super(src);
	}
}
