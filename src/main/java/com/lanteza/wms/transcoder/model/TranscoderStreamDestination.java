/*
 * Holds the settings for one transcoder output: its name, an optional output stream name, optional
 * audio and video tracks, a data track and a property set. Audio and video start null and are
 * created on demand by addAudio and addVideo. The pass-through and disable checks compare those
 * tracks' codec values with the sentinels in TranscoderStream and answer false when a track is
 * absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination {
    /**
     * New destinations start enabled.
     */
    private boolean enabled = true;
    private String name = ""; //$NON-NLS-1$
    /**
     * Null means no explicit stream name; getStreamName then builds one from name.
     */
    private String streamName = null;
    private TranscoderStreamDestinationAudio audio = null;
    private TranscoderStreamDestinationVideo video = null;
    /**
     * Created eagerly, unlike audio and video, so getData stays non-null unless setData(null) is
     * called.
     */
    private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
    private WMSProperties properties = new WMSProperties();

    /**
     * A missing video track counts as neither pass-through nor disabled; the three other checks
     * treat a missing track the same way.
     */
    public boolean isVideoPassThru() {
        if (video == null)
            return false;
        if (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH)
            return true;
        return false;
    }

    public boolean isVideoDisable() {
        if (video == null)
            return false;
        if (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE)
            return true;
        return false;
    }

    public boolean isAudioPassThru() {
        if (audio == null)
            return false;
        if (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH)
            return true;
        return false;
    }

    public boolean isAudioDisable() {
        if (audio == null)
            return false;
        if (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE)
            return true;
        return false;
    }

    /**
     * Always true, whatever the data track holds.
     */
    public boolean isDataPassThru() {
        return true;
    }

    /**
     * Repeat calls return the existing track instead of replacing it, so settings made on the
     * first result are kept.
     */
    public TranscoderStreamDestinationAudio addAudio() {
        if (audio == null)
            audio = new TranscoderStreamDestinationAudio(this);
        return audio;
    }
    
    public TranscoderStreamDestinationVideo addVideo() {
        if (video == null)
            video = new TranscoderStreamDestinationVideo(this);
        return video;
    }

    public TranscoderStreamDestinationData addData() {
        // Only taken after setData(null), since the field starts non-null.
        if (data == null)
            data = new TranscoderStreamDestinationData(this);
        return data;
    }

    public TranscoderStreamDestinationAudio getAudio() {
        return audio;
    }

    public void setAudio(TranscoderStreamDestinationAudio audio) {
        this.audio = audio;
    }

    public TranscoderStreamDestinationVideo getVideo() {
        return video;
    }
    
    public void setVideo(TranscoderStreamDestinationVideo video) {
        this.video = video;
    }

    public TranscoderStreamDestinationData getData() {
        return data;
    }
    
    public void setData(TranscoderStreamDestinationData data) {
        this.data = data;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * String.replace swaps every occurrence, not just the first; a null sourceStreamName makes it
     * throw NullPointerException.
     */
    public String getStreamName(String sourceStreamName) {
        String streamName = getStreamName();
        if (streamName == null)
            streamName = Base64.valueOf("", 31 * 19) + name; //$NON-NLS-1$
        return streamName.replace(Base64.valueOf("", 114 - 105), sourceStreamName); //$NON-NLS-1$
    }

    /**
     * When no stream name was set, a fixed prefix is joined to name, so this never returns null.
     */
    public String getStreamName() {
        if (streamName == null)
            return FileChunk.copyValueOf(33 + 68, "") + name; //$NON-NLS-1$
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public String toString() {
        StringBuffer sbTranscoderStreamDestination = new StringBuffer();
        sbTranscoderStreamDestination.append(FileChunk.copyValueOf(9 * 23, "")); //$NON-NLS-1$
        sbTranscoderStreamDestination.append(FileChunk.copyValueOf(-30 - -52, "") + name + Base64.valueOf("", 122 + 24)); //$NON-NLS-1$ $NON-NLS-2$
        // Prints the raw streamName field, so an unset value shows as null rather than the derived
        // fallback.
        sbTranscoderStreamDestination.append(FileChunk.copyValueOf(1006 / 234, "") + streamName + FileChunk.copyValueOf(113 + 90, "")); //$NON-NLS-1$ $NON-NLS-2$
        sbTranscoderStreamDestination.append(FileChunk.copyValueOf(17 * 19, "") + (audio == null ? Base64.valueOf("", 1014 / 245) : audio.toString()) + FileChunk.copyValueOf(-41 - -3, "")); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
        sbTranscoderStreamDestination.append(FileChunk.copyValueOf(95 + 55, "") + (video == null ? FileChunk.copyValueOf(-2 - 12, "") : video.toString()) + Base64.valueOf("", 30 + 50)); //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
        sbTranscoderStreamDestination.append(Base64.valueOf("", 53 * 51) + (data == null ? Base64.valueOf("", 7 * 9) : data.toString())); //$NON-NLS-1$ $NON-NLS-2$
        sbTranscoderStreamDestination.append(""); //$NON-NLS-1$
        return sbTranscoderStreamDestination.toString();
    }

	public WMSProperties getProperties() {
		return properties;
	}

	public boolean isEnable() {
		return enabled;
	}

	public void setEnable(boolean enable) {
		this.enabled = enable;
	}

}
