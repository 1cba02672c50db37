/*
 * Holds the parsed fields of a bootstrap box as public values with no behaviour. Strings default
 * to empty and the tables to null.
 */
package com.lanteza.wms.parsers.abst;

/**
 * A bootstrap info box (abst) with its first segment run table and fragment run table.
 */
public class AbstData
{
	public byte[] bytes = null;
	public int version = 0;
	public int flags = 0;
	public int bootstrapVersion = 0;
	public int profile = 0;
	public int timescale = 0;
	public long mediaTime = 0;
	public long timeCodeOffset = 0;
	public String movieId = "";
	public int serverEntryCount = 0;
	public int serverBaseURL = 0;
	public int qualityEntryCount = 0;
	public String qualitySegmentURLModifier = "";
	public String drmData = "";
	public String metadata = "";
	/**
	 * The count can exceed one, while only one asrt and one afrt are held.
	 */
	public int segmentRunTableCount = 0;
	public AsrtData asrt = null;
	public AfrtData afrt = null;
}
