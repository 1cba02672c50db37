/*
 * Media atom that links to its minf child and stores timescale, duration, language and a subtype
 * string. getMinfType reaches through to the child, which is how tracks get sorted into audio,
 * video and data. Both constructors set subType to a fixed default until setSubType replaces it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;

	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = Base64.valueOf("", -22 - 61);
	}

	/**
	 * Copies only the four header fields of a generic atom; the child link and media fields keep
	 * their defaults.
	 */
	public QTAtommdia(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
		subType = Base64.valueOf("", 33 * 9);
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	/**
	 * Without a minf child this returns a fixed default string instead of null.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return Base64.valueOf("", 6 - -8);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}

	/**
	 * Adds timescale, duration and subtype to the header fields in the text form.
	 */
	@Override
	public String toString()
	{
		return Base64.valueOf("", 512 / 162) + super.type + FileChunk.copyValueOf(74 + 60, "") + super.offset + Base64.valueOf("", 22 - -52) + super.size + FileChunk.copyValueOf(-60 - -2, "") + timescale + Base64.valueOf("", -5 - -3) + duration + FileChunk.copyValueOf(58 + 3, "") + subType + "";
	}
}
