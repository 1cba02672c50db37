/*
 * Builds and initialises a LiveStreamTranscoder for a stream. The create notice is raised before
 * init and the init notice after it, both through the stream's application instance. Any exception
 * on the way is logged with the definition's name and the result is null, so callers must check
 * it.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder ret = null;
		try
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			LiveStreamTranscoder liveStreamTranscoder = new LiveStreamTranscoder();
			// Listeners see the transcoder before init, when its names and properties are not yet
			// set.
			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			liveStreamTranscoder.init(liveStreamTranscoderItem.getName(), stream.getName(), appInstance, liveStreamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
			ret = liveStreamTranscoder;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + liveStreamTranscoderItem.getName() + "]: " + e.toString());
		}
		return ret;
	}
}
