/*
 * Collects four missing-value flags that member checks set to true. isReady requires all four to
 * be clear, while isBitrateAvailable lets a caller accept a group once only its bitrate is known.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness {
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	/**
	 * Produces one string that lists each flag after its own label.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.valueOf("", 47 + 92)+bitrateMissing);
		sb.append(FileChunk.copyValueOf(33 * 23, "")+videoCodecIdMissing);
		sb.append(Base64.valueOf("", 793 / 203)+audioCodecIdMissing);
		sb.append(Base64.valueOf("", 7 * 19)+sizeMissing);
		return sb.toString();
	}

	final boolean isReady() {
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	final boolean isBitrateAvailable() {
		return !bitrateMissing;
	}
}
