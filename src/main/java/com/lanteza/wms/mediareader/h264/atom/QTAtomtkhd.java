/*
 * Holds the values of a track header atom: track id, timestamps, duration, layer, group, volume,
 * dimensions and a flags word. Setting a creation or modification time also rebuilds the matching
 * Date, and the four flag tests each read one bit of the flags word.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * -1 means no id has been set.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	
	/**
	 * Holds the clock time at construction until setCreationTime replaces it, so it reflects the
	 * header only after that call.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String atomType, long value1, long value2, long value3)
	{
		super(atomType,value1,value2,value3);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	@Override
	public String toString()
	{
		// Joins fixed labels with type, offset, size, track id, duration, both dates, and track
		// width and height.
		return FileChunk.copyValueOf((15- -38), "DBVlvwowuz?;5;3!\177") + super.type + FileChunk.copyValueOf((3+63), "nc+# 4-=p") + super.offset + FileChunk.copyValueOf((47*39), "%*xewk5") + super.size + Base64.valueOf("v#*890\u00159d",(111-  25)) + trackId + FileChunk.copyValueOf((-22 - -15), "y>..<*6oo8") + duration + Base64.valueOf("%eumh~bccZf}t(",(1021/  182)) + creationDate + FileChunk.copyValueOf((11*21), "g%&.\"*$-.$8==\0<;2b") + modificationDate + Base64.valueOf("8mhz\177vIvduj9",(-1- -25)) + trackWidth + Base64.valueOf("%ruijaCidigd+",(23* 35)) + trackHeight + "}";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// Subtracts a fixed seconds offset and scales to milliseconds for Date. A creationTime of
		// 2082844800 gives Date(0), and smaller values give dates before the Java epoch.
		creationDate = new Date((creationTime - 2082844800L) * 1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Same conversion as setCreationTime.
		modificationDate = new Date((modificationTime - 2082844800L) * 1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Each flag test reads one bit on its own. For example, flags 0x03 makes this test and
	 * isTrackInMovie true, and the preview and poster tests false.
	 */
	public boolean isTrackEnabled()
	{
		return ((flags & 0x01) == 0x01);
	}

	public boolean isTrackInMovie()
	{
		return ((flags & 0x02) == 0x02);
	}

	public boolean isTrackInPreview()
	{
		return ((flags & 0x04) == 0x04);
	}

	public boolean isTrackInPoster()
	{
		return ((flags & 0x08) == 0x08);
	}
}
