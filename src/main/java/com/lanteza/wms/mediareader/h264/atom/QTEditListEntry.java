/*
 * Holds one edit-list entry for a track, namely a track duration, a media start time and a
 * playback rate, each starting at zero, with getters, setters and a one-line text form.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0.0;
	
	public long getTrackDuration()
	{
		return trackDuration;
	}
	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	public String toString()
	{
		// Joins the three fields in the order duration, media time, rate, each after a label
		// string.
		return Base64.valueOf("", 158 / 38) +
			trackDuration + FileChunk.copyValueOf(4 + 120, "") + 
			mediaTime + FileChunk.copyValueOf(1224 / 194, "") + 
			mediaRate + "";
	}
	public int getMediaTime()
	{
		return mediaTime;
	}
	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}
	public double getMediaRate()
	{
		return mediaRate;
	}
	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
