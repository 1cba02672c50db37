/*
 * Holds one fragment run entry as three public fields.
 */
package com.lanteza.wms.parsers.abst;

/**
 * A fragment run entry: first fragment, its timestamp and the fragment duration.
 */
public class AfrtFragmentEntry
{
	public int fragmentId = 0;
	public long accruedDuration = 0;
	public int duration = 0;
}
