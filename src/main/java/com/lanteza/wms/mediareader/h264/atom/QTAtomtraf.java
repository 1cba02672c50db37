/*
 * QTAtom subtype for traf atoms, built from an existing QTAtom passed to the base constructor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom src)
	{
		super(src);
	}
}
