/*
 * A Runnable that hands one captured native video frame to the grab result registered on a
 * TranscoderFrameGrabHolder, so the callback runs on whatever thread executes it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame frame = null;
	
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder,TranscoderNativeVideoFrame frame)
	{
		this.holder = holder;
		this.frame = frame;
	}
	
	public void run()
	{
		// holder.grabResult is read when run executes, not at construction. A null frame or no
		// registered result makes the run do nothing.
		if (frame != null && holder.grabResult != null)
		{
			try
			{
				// Exceptions from the callback are logged and not propagated to the executing
				// thread.
				holder.grabResult.onGrabFrame(frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(-60 - -11, "") + e.toString());
			}
		}
	}
}
