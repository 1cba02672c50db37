/*
 * Receiver for fragment output. startChunk and endChunk bracket a chunk by timecode, addToChunk
 * adds packets, codec info and metadata are passed alongside, and three flags tell which media
 * kinds to packetize.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int tagType, int flags, int encDuration, long startTimecode);

	public void endChunk(long endTimecode);

	public void addToChunk(SanJosePacketHolder holder);

	public void setMetaData(SanJosePacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
