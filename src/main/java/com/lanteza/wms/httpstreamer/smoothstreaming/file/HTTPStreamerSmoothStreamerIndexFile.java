/*
 * After the base open, one entry for the stream's file, carrying the requested play start and
 * duration, is registered under the same key for both the video and the audio track.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * On-demand presentation of one file: a single rendition that gives both the video and the audio track.
 */
public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	public static final String ENTRYKEY = "0";

	@Override
	public void open()
	{
		super.open();

		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamExt, streamName);
		entry.setPlayStart(playStart);
		entry.setPlayDuration(playDuration);

		addVideoEntry(ENTRYKEY, entry);
		addAudioEntry(ENTRYKEY, entry);
	}
}
