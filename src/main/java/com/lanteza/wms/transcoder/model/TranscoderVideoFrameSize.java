/*
 * Value object for a target video frame: width, height, fit mode, pixel fourcc, and optional crop
 * and source rectangles of four ints each. toString formats the fit mode and fourcc through
 * TranscoderStreamUtils and prints the rectangles only when they are set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	// 842094169 is the fourcc "YU12"
	protected int fourcc = 842094169;
	/**
	 * A null crop or srcRect means unset. The constructor and setters store the arrays by
	 * reference, so later changes by the caller show here.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int crop[], int srcRect[], int fourcc) {
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.copyValueOf(9 + 111, ""));
		sb.append(Base64.valueOf("", 663 / 152)+width+""+height+"");
		sb.append(Base64.valueOf("", 102 - 6)+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+FileChunk.copyValueOf(-20 - -19, ""));
		sb.append(Base64.valueOf("", 35 * 47)+TranscoderStreamUtils.fourccToString(fourcc)+"");
		// Reads indexes 0 to 3, so a non-null crop or srcRect needs at least four elements.
		if (crop != null)
			sb.append(Base64.valueOf("", 390 / 68)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (srcRect != null)
			sb.append(FileChunk.copyValueOf(119 - 75, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		sb.append("");
		return sb.toString();
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFitMode() {
		return fitMode;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int[] getCrop() {
		// Returns the stored array itself, not a copy.
		return crop;
	}

	public void setCrop(int[] crop) {
		this.crop = crop;
	}

	public int[] getSrcRect() {
		return srcRect;
	}

	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}
}
