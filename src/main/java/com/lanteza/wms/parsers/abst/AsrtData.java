/*
 * Holds a segment run table as public fields; its pairs stay null until set.
 */
package com.lanteza.wms.parsers.abst;

/**
 * A segment run table box (asrt).
 */
public class AsrtData
{
	public int version = 0;
	public int flags = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = "";
	public AsrtFragmentPair[] fragmentPair = null;
	public int fragmentRunTableCount = 0;
}
