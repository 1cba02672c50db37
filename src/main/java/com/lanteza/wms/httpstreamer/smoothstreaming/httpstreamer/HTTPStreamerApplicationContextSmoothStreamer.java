/*
 * Holds three smooth-streaming settings for an application context: a minimum playlist start
 * duration, a key-frame alignment tolerance and a flag for using SMIL bitrates. The fields start
 * at fixed defaults. init first runs the base initialisation, then overrides each field from the
 * context properties. A value set through a setter before init is kept only when the matching
 * property is absent.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Serves as the initial value of minPlaylistStartDuration and, through it, as the fallback
	 * when init finds no property.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;


	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		super.init(appInstance, config);
		WMSProperties props = getProperties();
		// Each read passes the field's current value as the fallback, so an absent property leaves
		// the default (or an earlier setter value) unchanged.
		minPlaylistStartDuration = props.getPropertyInt(Base64.valueOf("", 687 / 138),minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.valueOf("", 72 - 7),keyFrameAlignmentTolerance);
		// The boolean flag follows the same fallback rule as the two integer settings.
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.copyValueOf(39 * 11, ""),smoothStreamingUseSMILBitrates);
	}

	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}

	/**
	 * Setters store the value as given, with no range check, and a later init call can overwrite
	 * it.
	 */
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(
			boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	
}
