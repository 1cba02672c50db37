/*
 * Decides whether a stream with the given extension is to be transcoded.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String streamExt, IMediaStream stream);
}
