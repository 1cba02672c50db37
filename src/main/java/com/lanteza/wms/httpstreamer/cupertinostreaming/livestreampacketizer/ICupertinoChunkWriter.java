/*
 * Declares a chunk-writing contract. startChunk takes the stream mode, the codec ids and a start
 * timecode, addToChunk takes packet holders, and endChunk takes a closing timecode. The
 * isPacketize queries report which of audio, video and data the writer accepts.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long chunkPositionTimecode);

	public void endChunk(long chunkPositionTimecode);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
