/*
 * Audio track settings for one destination, extending the shared destination base with a map of
 * named encoding parameters and a flag for logging them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase {
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	
	/**
	 * The log flag is read from the owning destination's properties with its current value (false
	 * by default) as fallback; the constructor does not call this, so the flag stays false until
	 * init runs.
	 */
	@Override
	public void init(TranscoderStreamDestination transcodeStreamDestination) {
		super.init(transcodeStreamDestination);
		
		logEncodingParameters = transcodeStreamDestination.getProperties().getPropertyBoolean(Base64.valueOf("", 309 / 78), logEncodingParameters); //$NON-NLS-1$
	}
	
	/**
	 * A repeated name overwrites the earlier value.
	 */
	public void addEncodingParameter(String name, String value) {
		encodingParameters.put(name, value);
	}
	
	/**
	 * Returns the map itself, so changes made by a caller affect this track.
	 */
	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}
	
	/**
	 * Sets only the inherited destination link; property-driven settings wait for init.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination transcoderStreamDestination) {
		destination = transcoderStreamDestination;
	}
	
	public String toString() {
        StringBuffer sbAudioMediaEncoding = new StringBuffer();
        sbAudioMediaEncoding.append(Base64.valueOf("", 964 / 160)); //$NON-NLS-1$
        // A pass-through codec gets a fixed label instead of going through
        // FLVUtils.audioCodecToString.
        sbAudioMediaEncoding.append(Base64.valueOf("", 23 * 7) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.valueOf("", -95 + 114) : FLVUtils.audioCodecToString(codec)) + FileChunk.copyValueOf(48 + 10, "")); //$NON-NLS-1$ $NON-NLS-2$
        sbAudioMediaEncoding.append(FileChunk.copyValueOf(122 + 37, "") + implementation + Base64.valueOf("", 38 - 51)); //$NON-NLS-1$ $NON-NLS-2$
        sbAudioMediaEncoding.append(Base64.valueOf("", 7 + 74) + bitrate + ""); //$NON-NLS-1$
        sbAudioMediaEncoding.append(""); //$NON-NLS-1$
        return sbAudioMediaEncoding.toString();
    }

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}
	
}
