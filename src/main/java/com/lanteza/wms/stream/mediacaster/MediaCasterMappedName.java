/*
 * A plain holder with public fields and no logic; playStart defaults to 0.0, playLen to -1.0 and
 * playTransition to 0.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to the name of its media caster stream.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	public double playLen = -1.0;
	public int playTransition = 0;
}
