/*
 * Holder for user data values set while the atom is read: a name, a payload type and string, and
 * hint entries by type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * User data: the name, the RTP payload type (hnti/rtp) and the hint information (hinf) entries.
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * -1 means no payload type has been set.
	 */
	private int paytType = -1;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom src)
	{
		super(src);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		// A repeated type replaces the earlier entry.
		hinfData.put(type, data);
	}
}
