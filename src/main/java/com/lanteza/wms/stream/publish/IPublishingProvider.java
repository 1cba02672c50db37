/*
 * Declares how a provider is driven: play into a Publisher, seek by timecode with or without a
 * packet type, close, and set the duration, real-time start and onMetadata sending.
 */
package com.lanteza.wms.stream.publish;

/**
 * A source of packets (a file or a live stream) that a Stream plays into its Publisher.
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int packetType);
	public void close();
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
