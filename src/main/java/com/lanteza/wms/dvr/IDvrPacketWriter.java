package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	/**
	 * Called whenever a metadata object is received (either automatic or detached). The metadata value should be placed into the current stream context.
	 * 
	 * @param packetTime
	 *        the packet time for the metadata object.
	 * @param packet
	 *        the metadata object to process and record.
	 */
	void sendOnMetadata(long packetTime, AMFPacket packet);
	
	/**
	 * Each time a new chunk is created, this method is called with the initial values of the chunk.
	 * 
	 * @param instanceCounter
	 *         the current internal index of the instance writer within this session.
	 * @param mediaFlags
	 *         the media flags of the current chunk.
	 * @param startIndex
	 *         the index of the newly created chunk.
	 * @param startPacketTime
	 *         the time to start reading the packets from.
	 */
	void startChunk(int instanceCounter, int mediaFlags, int startIndex, long startPacketTime);
	
	/**
	 * This method is called whenever a {@code DvrPacketHolder} is to be added to the current chunk.
	 * 
	 * @param holder
	 *        the holder representing the packet in question.
	 */
	void addToChunk(DvrPacketHolder holder);
	
	/**
	 * This method is called after all the packets have been added to the chunk.
	 * 
	 * @param startChunkTime
	 *        the starting time for the new chunk.
	 * @param endChunkTime
	 *        the ending time for the new chunk.
	 */
	void endChunk(final long startChunkTime, final long endChunkTime);
	
	/**
	 * Sets the current audio codec info that is currently configured for this stream session.
	 * 
	 * @param codecInfo
	 *        the {@code MediaCodecInfoAudio} representing the current audio codec configuration.
	 */
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	
	/**
	 * Sets the current video codec info that is currently configured for this stream session.
	 * 
	 * @param codecInfo
	 *        the {@code MediaCodecInfoVideo} representing the current video codec configuration.
	 */
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	
	/**
	 * Resets the whole stream context so that any results compiled prior to this call will not be included in the future. Removes
	 * meta data, codec objects, codec info, etc. 
	 */
	void resetStream();
	
	/**
	 * @return
	 *        true if this writer should make recordings for video
	 */
	boolean canRecordVideo();
	
	/**
	 * @return
	 *        true if this writer should make recordings for audio.
	 */
	boolean canRecordAudio();
	
	/**
	 * @return
	 *        true if this writer should make recordings for any data that is sent into the engine.
	 */
	boolean canRecordData();
}
