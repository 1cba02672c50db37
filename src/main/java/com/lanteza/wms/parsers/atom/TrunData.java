/*
 * Holds the duration, size and ctts records decoded by parseTrunAtom and renders them one after
 * another.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(List<TrunDataRecord> records)
	{
		// Copies the records into its own list, so later changes to the caller's list don't appear
		// here.
		this.records.addAll(records);
	}
	
	public String toString()
	{
		String ret = Base64.valueOf("", 66 + 89);
		for(int i=0;i<records.size();i++)
		{
			ret += records.get(i).toString() + FileChunk.copyValueOf(49 + 61, "");
		}
		return ret;
	}
}
