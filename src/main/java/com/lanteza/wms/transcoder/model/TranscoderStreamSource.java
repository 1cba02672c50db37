/*
 * Groups the audio, video and data source settings of a transcoder stream together with a property
 * set and a logStop flag. init passes the owning stream to each of the three parts.
 * TranscoderStreamSourceVideo.init reads its properties from the stream's source, so those
 * properties should be set before init.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
    private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
    private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
    private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
    private WMSProperties properties = new WMSProperties();
    private boolean logStop = false;

    /**
     * Initializes the parts in the order audio, video, data.
     */
    public void init(TranscoderStream trnascoderStream)
    {
    	audio.init(trnascoderStream);
    	video.init(trnascoderStream);
    	data.init(trnascoderStream);
    }

	public WMSProperties getProperties() {
		return properties;
	}

	public String toString()
    {
    	// Returns the same fixed string for every instance.
    	String retValue = Base64.valueOf("", -15 - 56);
    	return retValue;
    }

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean value)
	{
		logStop = value;
	}
}
