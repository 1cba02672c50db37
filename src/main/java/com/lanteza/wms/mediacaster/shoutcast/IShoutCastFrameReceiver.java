/*
 * Callbacks for the parts of a SHOUTcast stream: header and metadata maps, AAC codec config and
 * frames, MP3 frames with their sample rate, samples per frame and channels, and a trim signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaData);

	public void onHeaderData(Map<String, String> headerData);

	public void onCodecConfigAAC(AACFrame codecConfig, byte[] frame, long timestamp);

	public void onFrameAAC(AACFrame frameInfo, byte[] encodedData, long offset);

	public void onFrameMP3(int samplesPerSecond, int samplesPerFrame, int channels, byte[] frameHeader, byte[] streamHeader, byte[] encodedData);

	public void onTrim();
}
