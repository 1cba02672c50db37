/*
 * Value built by H264Cursor.getCurrentPosition and read back by setCurrentPosition; its fields and
 * constructor are package private, so only this package fills it, and -1 marks a track without a
 * cursor.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * A snapshot of an H264Cursor: the sample of each track and whether the track is at its end.
 */
public class H264CursorPosition
{
	long audioSample = -1;
	long videoSample = -1;
	long dataSample = -1;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;

	H264CursorPosition(long audioSample, boolean audioAtEnd, long videoSample, boolean videoAtEnd, long dataSample, boolean dataAtEnd)
	{
		this.audioSample = audioSample;
		this.audioAtEnd = audioAtEnd;
		this.videoSample = videoSample;
		this.videoAtEnd = videoAtEnd;
		this.dataSample = dataSample;
		this.dataAtEnd = dataAtEnd;
	}
}
