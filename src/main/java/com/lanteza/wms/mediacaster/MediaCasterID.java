/*
 * Returns the current value, then advances it; synchronized so concurrent callers never get the
 * same id.
 */
package com.lanteza.wms.mediacaster;

/**
 * Counter of the media caster ids of a virtual host.
 */
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterId = start;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
