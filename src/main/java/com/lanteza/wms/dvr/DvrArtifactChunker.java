/*
 * Puts chunks into fixed-length time groups. A UTC start time in milliseconds is turned into
 * seconds, rounded down to a multiple of chunkGroupDuration, and the group start is formatted as
 * hours, minutes and seconds to name the group.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {
	protected DvrStreamStoreBase streamStore = null;

	/**
	 * Group length in seconds; the default is 600.
	 */
	private int chunkGroupDuration = 10 * 60;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration) {
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		
		// Constructor values of 5 or less are replaced by 600 with a warning.
		// setChunkGroupDuration skips this check, and calculateChunkGroupTime divides by the
		// value, so it must stay positive.
		if (chunkGroupDuration <= 5) {
			this.chunkGroupDuration = 10 * 60;
			String msg = String.format(Base64.valueOf("", -25 - -22), 
					chunkGroupDuration,
					this.chunkGroupDuration);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
		}
	}

	public String determineChunkGroupIdentifier(long utcStart) {
		long chunkGroupTime = this.calculateChunkGroupTime(utcStart);
		// The hour count runs from the epoch and does not wrap at 24. For utcStart 3723500 with a
		// duration of 600: 3723 s becomes 3600, giving hour 1, min 0, sec 0.
		long hour = chunkGroupTime / 3600;
		long min = (chunkGroupTime % 3600) / 60;
		long sec = (chunkGroupTime % 3600) % 60;
		return String.format(Base64.valueOf("", -37 - -16), hour, min, sec);
	}
	
	public long calculateChunkGroupTime(long utcStart) {
		long now = utcStart / 1000;
		// Integer division drops the remainder, which rounds non-negative times down to the start
		// of their group.
		long chunkGroupTime = (now / chunkGroupDuration) * chunkGroupDuration;
		return chunkGroupTime;
	}

	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunckGroupDuration) {
		this.chunkGroupDuration = chunckGroupDuration;
	}
}
