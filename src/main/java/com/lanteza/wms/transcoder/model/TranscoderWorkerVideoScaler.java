/*
 * Fed by addDecodedFrame on the decoder side and markEncoderFrameDone from encoders, both under
 * the session video lock. run takes pending frames only while fewer than encoderTotalFrames buffer
 * sets are in use, and numbers each frame from encoderSentFrames. scaleFrame maps the decoder and
 * encoder counters to ring slots by modulo. A buffer set is released when its per-frame counter
 * reaches zero, or at once when no encoder took it, and that release lets the next frame in.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// Moves each decoded frame into the next free buffer set of the encoders (scaled to each encoder frame size),
// frees the decoder's frame slot, and hands the buffer set to every encoding video encoder. A buffer set is free
// again once every encoder that got it is done with it.
public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private List<TranscoderDecodedFrame> pendingFrames = new LinkedList<TranscoderDecodedFrame>();
	/**
	 * Maps an encoder frame counter to the number of encoders still holding that buffer set.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	/**
	 * encoderSentFrames minus encoderCurrentFrame is the number of buffer sets in use.
	 */
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			pendingFrames.add(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrameIndex)
	{
		synchronized (lock)
		{
			Integer count = encoderFrameCounters.get(new Long(encoderFrameIndex));
			// Example with 3 encoders: the first two calls count down from 3 to 2 to 1, and the
			// third removes the entry and frees the set; an unknown index is ignored.
			if (count != null && count.intValue() > 1)
				encoderFrameCounters.put(new Long(encoderFrameIndex), new Integer(count.intValue() - 1));
			else if (count != null)
			{
				encoderFrameCounters.remove(new Long(encoderFrameIndex));
				encoderCurrentFrame++;
			}
			// Freeing a set can unblock a waiting frame, so a run is started if one is now
			// possible.
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// Example with encoderTotalFrames 2: sent 4 and current 2 means both sets are busy, so
			// pending frames wait until an encoder finishes one.
			return active && pendingFrames.size() > 0 && (encoderSentFrames - encoderCurrentFrame) < sessionVideo.getEncoderTotalFrames();
		}
	}

	public void run()
	{
		int count = 0;
		while (true)
		{
			TranscoderDecodedFrame decodedFrame = null;
			synchronized (lock)
			{
				// The count check lets one run handle up to maxCycleCount + 1 frames before it
				// resubmits itself.
				if (count > maxCycleCount || !isWorkWaiting())
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				decodedFrame = pendingFrames.remove(0);
				// Numbered under the lock, so frames get consecutive counters in queue order.
				decodedFrame.encoderNextFrame = encoderSentFrames++;
				count++;
			}

			try
			{
				scaleFrame(decodedFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error("TranscoderWorkerVideoScaler.run: " + e.toString());
			}
		}
	}

	private void scaleFrame(TranscoderDecodedFrame decodedFrame)
	{
		// Counters become slots by modulo, e.g. decoder counter 7 with 3 slots is slot 1, and
		// encoder counter 5 with 2 sets is set 1.
		long decoderFrameIndex = decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames();
		long encoderFrameIndex = decodedFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();

		// overlays and frame grabs asked of the source act on the decoded frame
		if (streamSource.isOverlayAvailable())
		{
			// Maps overlay index to overlay; a null value clears that index in native code.
			Map<Integer, TranscoderVideoOverlayFrame> overlays = streamSource.getAndClearPendingOverlays();
			for (Integer overlayIndex : overlays.keySet())
			{
				TranscoderVideoOverlayFrame overlay = overlays.get(overlayIndex);
				if (overlay == null)
					nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex.intValue(), null);
				else if (overlay.isEnabled())
				{
					overlay.loadImage(liveStreamTranscoder.getAppInstance());
					TranscoderNativeVideoFrame videoFrame = overlay.getVideoFrame();
					// An overlay whose image has no path or failed to load has no whole image and
					// is skipped, leaving the native overlay at that index as it was.
					if (videoFrame != null && videoFrame.hasWholeImage())
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex.intValue(), videoFrame);
				}
			}
			doNativeLogging();
		}

		if (streamSource.isFrameGrabAvailable())
		{
			// Each grab reads the decoder slot before the transfer below, at the requested size
			// (-1 when none was given), stamped with this frame's timecode.
			for (TranscoderFrameGrabHolder frameGrab : streamSource.getAndClearPendingFrameGrabs())
			{
				TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
				videoFrame.setWidth(frameGrab.width);
				videoFrame.setHeight(frameGrab.height);
				videoFrame.timecode = decodedFrame.timecode;
				nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decoderFrameIndex, videoFrame);
				doNativeLogging();
				// A grab whose native read left the bytes null is dropped; the others are handed
				// to TranscoderFrameGrabRunner on the handler thread pool rather than run here.
				if (videoFrame.bytes != null)
					liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(new TranscoderFrameGrabRunner(frameGrab, videoFrame));
			}
		}

		// copies the frame from the decoder's slot into the encoders' buffer set, scaled to each encoder frame size
		nativeSession.videoDecoderTransferFrame(nativeObj, decoderFrameIndex, encoderFrameIndex);
		doNativeLogging();

		// the decoder's slot is free now that the frame is in the encoders' buffer set
		transcodingSession.getVideoDecoderWorker().incDecoderCurrentFrame();

		int encoderCount = 0;
		synchronized (lock)
		{
			for (TranscoderWorkerVideoEncoder videoEncoder : transcodingSession.getVideoEncoderWorkers())
			{
				// Pass-through encoders are skipped and not counted.
				if (videoEncoder.isPassThrough())
					continue;
				encoderCount++;
				// Frames are handed out and the counter is stored within one lock hold; an encoder
				// finishing on another thread waits for this lock, so it finds the counter already
				// stored.
				videoEncoder.addEncoderFrame(decodedFrame);
			}
			if (encoderCount > 0)
				encoderFrameCounters.put(new Long(decodedFrame.encoderNextFrame), new Integer(encoderCount));
			else
				encoderCurrentFrame++;
		}
	}
}
