/*
 * Tracks one decoded frame's decoder and encoder slot counters (-1 until assigned), timecode and
 * frame type.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
