/*
 * Holds a fragment run table as public fields; its entries stay null until set.
 */
package com.lanteza.wms.parsers.abst;

/**
 * A fragment run table box (afrt).
 */
public class AfrtData
{
	public int version = 0;
	public int flags = 0;
	public int timescale = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = "";
	public AfrtFragmentEntry[] fragmentEntries = null;
}
