/*
 * Records the audio and video codec settings that apply from a given time in a DVR manifest. The
 * constructor always sets type 999 and sets stop equal to start, so the entry has zero duration.
 * serialize writes a versioned record that the 999 path of DvrManifestEntryFactory reads back.
 * getManifestRepresentation emits both codecs as Base64 after the shared prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private final static Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	public DvrManifestCodecEntry(int index, long start, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// The factory maps type 999 back to this class; start is reused as stop.
		super(999, index, start, start);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	/**
	 * Stop is not written because it equals start. The layout is version, type, index and start,
	 * then a video block and an audio block, each an int length (zero when absent) followed by the
	 * codec's bytes. The factory reads video before audio, so this order must hold.
	 */
	@Override
	public void serialize(DataOutputStream os)
	{
		try
		{
			os.writeByte(1);
			os.writeInt(type);
			os.writeInt(index);
			os.writeLong(start);
			
			if (videoCodec == null)
				os.writeInt(0);
			else
			{
				// The buffer is sized by getSerializeSize before the codec writes into it at
				// offset 0.
				int size = videoCodec.getSerializeSize();
				byte[] data = new byte[size];
				videoCodec.serialize(data, 0);
				
				os.writeInt(size);
				os.write(data);
			}

			if (audioCodec == null)
				os.writeInt(0);
			else
			{
				int size = audioCodec.getSerializeSize();
				byte[] data = new byte[size];
				audioCodec.serialize(data, 0);
				
				os.writeInt(size);
				os.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(1201/212,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String codecFormat = FileChunk.copyValueOf(577/166,"");
		String audioLabel = Base64.valueOf("", 1120/233);
		// encodeBytes turns a null or empty array into an empty string, so a missing codec still
		// produces its label with an empty value.
		String audioData = encodeBytes(audioCodec == null ? null : audioCodec.serialize());
		
		String videoLabel = FileChunk.copyValueOf(35*53,"");
		String videoData = encodeBytes(videoCodec == null ? null : videoCodec.serialize());

		String codecText = String.format(codecFormat, audioLabel, audioData, videoLabel, videoData);
		
		String suffix = FileChunk.copyValueOf(330/67,"");
		
		return getCommonInitialTextRepString()+codecText+suffix;
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.copyValueOf(-18 - 19,""), Base64.valueOf("", 216/41), type, index, DebugUtils.formatMilliseconds(start), DebugUtils.formatMilliseconds(stop), videoCodec, audioCodec);
	}
}
