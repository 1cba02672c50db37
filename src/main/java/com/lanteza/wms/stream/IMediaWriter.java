/*
 * Contract for writing a stream's packets to media. Packets arrive in batches of parallel raw
 * lists for audio, video and data with their timecodes. The writer also takes metadata entries and
 * flags for file versioning and for waiting on a video key frame.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	@SuppressWarnings("rawtypes")
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean isStart, boolean isLast);
	public long getDuration();
	public void putMetaData(String key, AMFData value);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
}
