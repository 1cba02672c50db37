/*
 * Holds one segment run entry as two public fields.
 */
package com.lanteza.wms.parsers.abst;

/**
 * A segment run entry: its first segment and the fragments per segment.
 */
public class AsrtFragmentPair
{
	public int firstSegment = 0;
	public int fragmentsPerSegment = 0;
}
