/*
 * Callbacks for a recording's start, pause, resume, reset and stop, each given the manager and the
 * affected store. A further time-reset callback carries the timecodes from before and after the
 * change.
 */
package com.lanteza.wms.dvr;

/**
 * Told about the recording state changes of a DVR stream manager.
 */
public interface IDvrRecordingListener
{
	public void recordingStarted(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void recordingPaused(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void recordingResumed(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void recordingReset(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void recordingStopped(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);

	public void timeReset(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore, long fromTimecode, long firstTimecode, long toTimecode, long newTimecode);
}
