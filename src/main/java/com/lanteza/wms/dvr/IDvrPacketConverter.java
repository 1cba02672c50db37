/*
 * Converts a held packet, or a group of them, into an audio, video or data chunk at a given
 * timecode and duration; the onMetadata variant takes both DVR and packet timecodes and a raw
 * packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns held packets into DVR chunks.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long timecode, int duration, DvrPacketHolder holder);

	public DvrChunk createDvrVideoChunk(long timecode, int duration, DvrPacketHolder holder);

	public DvrChunk createDvrDataChunk(long timecode, int duration, DvrPacketHolder holder);

	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket onMetadata);
}
