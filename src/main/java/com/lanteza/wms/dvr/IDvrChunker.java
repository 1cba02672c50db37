/*
 * Maps a chunk's UTC start time to the identifier and start time of its group, given a group
 * duration that can be read and changed.
 */
package com.lanteza.wms.dvr;

/**
 * Groups the chunks of a store into containers that each span a fixed number of seconds.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long utcStart);

	public long calculateChunkGroupTime(long utcStart);

	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);
}
