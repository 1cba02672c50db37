/*
 * Merges up to three QTMediaCursor tracks into one sample stream. Each move steps only the current
 * track, refreshes the at-end flags, then picks as current the earliest (or, going back, the
 * latest) sample among the tracks not at end. Getters read the current sample and return -1 or 0
 * once all tracks are done. getCurrentPosition and setCurrentPosition save and restore a place;
 * the per track setters and reset methods pick the current sample again themselves. Static helpers
 * convert milliseconds, timecodes and sample numbers per track.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the audio, video and data tracks of an MP4 file together, sample by sample in play order:
 * the current sample is the one of the track whose next sample plays first (mode 1: lies first in
 * the file). Types: 8 audio, 9 video, 18 data.
 */
public class H264Cursor
{
	public static final int MODE_FILEORDER = 1;
	public static final int MODE_TIMEORDER = 2;

	private QTMediaCursor audio = null;
	private QTMediaCursor video = null;
	private QTMediaCursor data = null;
	/**
	 * True when the track is absent or its cursor has passed its last sample; such a track is
	 * never made current.
	 */
	private boolean audioAtEnd = true;
	private boolean videoAtEnd = true;
	private boolean dataAtEnd = true;
	private int mode = MODE_TIMEORDER;

	/**
	 * Null means every track is at end, which is what isAtEnd reports.
	 */
	private QTMediaCursor current = null;
	/**
	 * 8, 9 or 18 for the current track, or 0 when there is none.
	 */
	private int currentType = 0;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, MODE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int mode)
	{
		this.mode = mode;
		video = createCursor(videoTrak);
		audio = createCursor(audioTrak);
		data = createCursor(dataTrak);
		videoAtEnd = video == null || !video.isValid();
		audioAtEnd = audio == null || !audio.isValid();
		dataAtEnd = data == null || !data.isValid();
		pickCurrent();
	}

	private static QTMediaCursor createCursor(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null || trak.getMdiaAtom().getMinfAtom().getStblAtom() == null)
			return null;
		QTMediaCursor cursor = new QTMediaCursor(trak);
		// A track with no samples counts as absent, so the matching contains method returns false.
		return cursor.getSampleCount() > 0 ? cursor : null;
	}

	public void close()
	{
		audio = null;
		video = null;
		data = null;
		current = null;
		currentType = 0;
		audioAtEnd = true;
		videoAtEnd = true;
		dataAtEnd = true;
	}

	private static double seconds(QTMediaCursor cursor)
	{
		// Comparing in seconds lets tracks with different timescales be ordered: 44100 at 44100
		// gives 1.0.
		return (double)cursor.getTimecode() / (double)cursor.getTimescale();
	}

	// true when a plays before b (reverse: after b)
	private boolean before(QTMediaCursor a, QTMediaCursor b, boolean reverse)
	{
		// Any track comes before the lack of a candidate.
		if (b == null)
			return true;
		if (mode == MODE_FILEORDER)
			return reverse ? a.getFileLoc() > b.getFileLoc() : a.getFileLoc() < b.getFileLoc();
		double ta = seconds(a);
		double tb = seconds(b);
		// Equal times fall back to file position; a full tie returns false, so the candidate
		// already chosen stays.
		if (ta != tb)
			return reverse ? ta > tb : ta < tb;
		return reverse ? a.getFileLoc() > b.getFileLoc() : a.getFileLoc() < b.getFileLoc();
	}

	private void pick(boolean reverse)
	{
		QTMediaCursor best = null;
		int bestType = 0;
		// Tracks are checked data, audio, video, and on a full tie the first one checked wins.
		// Audio at 44100/44100 = 1.0 s and video at 2970/3000 = 0.99 s makes video current.
		if (!dataAtEnd && before(data, best, reverse))
		{
			best = data;
			bestType = 18;
		}
		if (!audioAtEnd && before(audio, best, reverse))
		{
			best = audio;
			bestType = 8;
		}
		if (!videoAtEnd && before(video, best, reverse))
		{
			best = video;
			bestType = 9;
		}
		current = best;
		currentType = bestType;
	}

	private void pickCurrent()
	{
		pick(false);
	}

	private void updateAtEnd()
	{
		videoAtEnd = video == null || !video.isValid();
		audioAtEnd = audio == null || !audio.isValid();
		dataAtEnd = data == null || !data.isValid();
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public void moveNextSample()
	{
		if (current == null)
			return;
		// Only the current track steps; the others keep their samples.
		current.next();
		updateAtEnd();
		pick(false);
	}

	public void movePrevSample()
	{
		if (current == null)
			return;
		current.prev();
		updateAtEnd();
		// In reverse the track whose sample plays latest becomes current.
		pick(true);
	}

	public long getSample()
	{
		return current == null ? -1 : current.getSample();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public long getFileLoc()
	{
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		if (current == null)
			return false;
		// Audio and data samples always count as key frames.
		return current != video || video.isKeyFrame();
	}

	public long getTimeMillis()
	{
		if (current == null)
			return 0;
		// 180000 at timescale 90000 gives 2000 ms; the division truncates.
		return current.getTimecode() * 1000L / current.getTimescale();
	}

	public long getTimeScaled(int scale)
	{
		if (current == null)
			return 0;
		// A scale of 1000 gives the same result as getTimeMillis.
		return current.getTimecode() * scale / current.getTimescale();
	}

	/**
	 * Composition offset of the current sample in milliseconds.
	 */
	public int getCTTSMillis()
	{
		if (current == null)
			return 0;
		// The long cast keeps the product from overflowing an int.
		return (int)((long)current.getCTTS() * 1000L / current.getTimescale());
	}

	public H264CursorPosition getCurrentPosition()
	{
		return new H264CursorPosition(getAudioSample(), audioAtEnd, getVideoSample(), videoAtEnd, getDataSample(), dataAtEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (audio != null)
			audio.setSample(position.audioSample);
		if (video != null)
			video.setSample(position.videoSample);
		if (data != null)
			data.setSample(position.dataSample);
		updateAtEnd();
		// OR keeps a track at end if the snapshot had it at end, even when its cursor is valid
		// again.
		audioAtEnd |= position.audioAtEnd;
		videoAtEnd |= position.videoAtEnd;
		dataAtEnd |= position.dataAtEnd;
		pickCurrent();
	}

	public boolean containsAudio()
	{
		return audio != null;
	}

	public boolean containsVideo()
	{
		return video != null;
	}

	public boolean containsData()
	{
		return data != null;
	}

	public long getAudioSample()
	{
		return audio == null ? -1 : audio.getSample();
	}

	public long getVideoSample()
	{
		return video == null ? -1 : video.getSample();
	}

	public long getDataSample()
	{
		return data == null ? -1 : data.getSample();
	}

	public long getAudioSampleCount()
	{
		return audio == null ? 0 : audio.getSampleCount();
	}

	public long getVideoSampleCount()
	{
		return video == null ? 0 : video.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return data == null ? 0 : data.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return audio != null && audio.isValid(sample);
	}

	public void setAudioSample(long sample)
	{
		if (audio == null)
			return;
		audio.setSample(sample);
		updateAtEnd();
		pickCurrent();
	}

	public void setVideoSample(long sample)
	{
		if (video == null)
			return;
		video.setSample(sample);
		updateAtEnd();
		pickCurrent();
	}

	public void setDataSample(long sample)
	{
		if (data == null)
			return;
		data.setSample(sample);
		updateAtEnd();
		pickCurrent();
	}

	public void resetAudioAtEnd()
	{
		// Recomputed from the cursor alone, this clears an at-end flag forced by
		// setCurrentPosition.
		audioAtEnd = audio == null || !audio.isValid();
		pickCurrent();
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = video == null || !video.isValid();
		pickCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = data == null || !data.isValid();
		pickCurrent();
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	private static long timeMillisToTimecode(QTMediaCursor cursor, long timeMillis)
	{
		if (cursor == null)
			return -1;
		// 1500 ms at timescale 90000 gives 135000.
		return timeMillis * cursor.getTimescale() / 1000L;
	}

	private static long timecodeToTimeMillis(QTMediaCursor cursor, long timecode)
	{
		// With no track the timecode is returned unchanged, unlike the -1 of the other helpers.
		if (cursor == null)
			return timecode;
		return timecode * 1000L / cursor.getTimescale();
	}

	private static long timecodeToSample(QTMediaCursor cursor, long timecode)
	{
		// A negative timecode gives -1 without asking the cursor.
		if (cursor == null || timecode < 0)
			return -1;
		return cursor.timecodeToSample(timecode);
	}

	private static long sampleToTimecode(QTMediaCursor cursor, long sample)
	{
		if (cursor == null || sample < 0)
			return -1;
		return cursor.sampleToTimecode(sample);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(audio, timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(audio, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(audio, timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(audio, sample);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(video, timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(video, timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(video, timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(video, sample);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(data, timeMillis);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(data, timecode);
	}

	/**
	 * The video sync sample to start at for a sample: mode 1 at or before it, 2 at or after it, 3 the nearer one.
	 */
	public long videoFindKeySample(long sample, int mode)
	{
		return video == null ? -1 : video.findKeySample(sample, mode);
	}

	public long getVideoKeyFrameCount()
	{
		return video == null ? 0 : video.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return video == null ? -1 : video.getKeyFrameSample(index);
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalSize();
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalSize();
	}
}
