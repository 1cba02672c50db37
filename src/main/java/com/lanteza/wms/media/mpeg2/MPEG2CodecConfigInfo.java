/*
 * Holds the video parameters that MPEG2Utils.decodeConfigBytes parses from an MPEG-2 sequence
 * header and sequence extension, writing straight into the public fields, and exposes them through
 * the video codec-config getters and a one-line text summary.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo {
	/**
	 * Raw 4-bit aspect code; aspect_num and aspect_den are filled from the aspect table only when
	 * this code indexes into it, otherwise both stay 0.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	public double frameRate = 0.0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Set after parsing from the frame size, with the width rescaled by aspect_num/aspect_den when
	 * both are positive.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	@Override
	public String toString() {
		// Each append adds labelled values and a separator; the labels come from the
		// FileChunk.copyValueOf and Base64.valueOf calls.
		StringBuffer buffer = new StringBuffer();
		buffer.append(FileChunk.copyValueOf(58, ""));
		buffer.append(FileChunk.copyValueOf(1195 / 188, "") + profile + Base64.valueOf("", -30 - -19));
		buffer.append(FileChunk.copyValueOf(55 * 37, "") + level + FileChunk.copyValueOf(53 - -28, ""));
		buffer.append(Base64.valueOf("", 87 + 72) + progressive + FileChunk.copyValueOf(27 * 49, ""));
		buffer.append(FileChunk.copyValueOf(433 / 82, "") + frameWidth + "" + frameHeight + FileChunk.copyValueOf(323 / 59, ""));
		buffer.append(FileChunk.copyValueOf(17 + 109, "") + displayWidth + "" + displayHeight + FileChunk.copyValueOf(17 + 39, ""));
		buffer.append(FileChunk.copyValueOf(33 + 19, "") + aspect_num + "" + aspect_den + Base64.valueOf("", -29 - 16));
		buffer.append(FileChunk.copyValueOf(54 - 4, "") + frameRate + FileChunk.copyValueOf(681 / 225, ""));
		// drop the trailing separator
		buffer.setLength(buffer.length() - 2);
		buffer.append("");
		return buffer.toString();
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public int getCodec() {
		return 11;
	}

}
