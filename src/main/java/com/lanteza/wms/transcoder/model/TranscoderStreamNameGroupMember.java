/*
 * Tracks one named transcoder output as a member of a stream-name group and fills a
 * MediaListRendition with its stream name, audio and video bitrates, codec strings and display
 * size. checkRediness looks up the member's stream destination and session destination by name. It
 * takes each value from the source when the destination codec is -1, and otherwise from the
 * destination and its encoder, then reports every value it could not get into a readiness object
 * passed in by the caller. Once a call finds nothing missing, isAllReady is set and later calls
 * return at once. Name, rendition and the ready flag are read and written under lock, which a
 * container may replace with its own monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember {
	/**
	 * Monitor for name, mediaListRendition and isAllReady; setLock replaces it so that members and
	 * their container can share one monitor.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	protected boolean isAllReady = false;
	
	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	/**
	 * Returns -1 when audio is off, when either destination lookup by name fails, or when the
	 * destination has no audio settings. A destination codec of -1 is replaced by the session's
	 * source audio codec, which may itself still be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder transcoder, TranscoderStream stream) {
		int audioCodec = -1;
		if (isAudio)
		{
			TranscoderStreamDestination dst = stream.getDestination(name);
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination sessionDst = transcoderSession.getSessionDestination(name);
			
			if (dst != null && sessionDst != null)
			{
				TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
	
				if (dstAudio != null)
				{
					audioCodec = dstAudio.getCodec();
					if (audioCodec == -1)
						audioCodec = transcoderSession.getSourceAudioCodec();
				}
			}
		}

		return audioCodec;
	}

	/**
	 * Works the same way as getAudioCodec but for video: it returns -1 on any failed lookup, and a
	 * destination codec of -1 falls back to the session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder transcoder, TranscoderStream stream) {
		int videoCodec = -1;
		if (isVideo)
		{
			TranscoderStreamDestination dst = stream.getDestination(name);
			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
			TranscoderSessionDestination sessionDst = transcoderSession.getSessionDestination(name);

			if (dst != null && sessionDst != null)
			{
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();

				if (dstVideo != null)
				{
					videoCodec = dstVideo.getCodec();
					if (videoCodec == -1)
						videoCodec = transcoderSession.getSourceVideoCodec();
				}
			}
		}
		
		return videoCodec;
	}
	
	/**
	 * Flags are only ever set to true here and never cleared, so one readiness object can gather
	 * results from several members. If either destination lookup fails, the method returns without
	 * flagging anything and without marking the member ready.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder transcoder, TranscoderStream stream) {
		// Only the read of the flag is locked; the lookups and rendition updates below run outside
		// the lock.
		synchronized(lock) {
			if (isAllReady)
				return;
		}
		
		TranscoderStreamDestination dst = stream.getDestination(name);
		TranscoderSession transcoderSession = transcoder.getTranscodingSession();
		TranscoderSessionDestination sessionDst = transcoderSession.getSessionDestination(name);
	
		if (dst == null || sessionDst == null)
			return;
		
		// The rendition name is the destination stream extension followed directly by the
		// destination stream name, with nothing between them.
		String streamName = sessionDst.getDstStreamExt()+""+sessionDst.getDstStreamName();
		
		mediaListRendition.setName(streamName);
		
		boolean missingBitrate = false;
		boolean missingAudioCodecId = false;

		boolean missingVideoCodecId = false;
		boolean missingVideoSize = false;
		
		// When the destination is disabled, both sections are skipped, nothing is flagged, and the
		// member becomes ready at the end of this call.
		if (dst.isEnable())
		{
			if (isAudio)
			{
				int audioCodec;
				TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
	
				// a destination without audio settings is not treated as missing anything
				if (dstAudio != null)
				{
					audioCodec = dstAudio.getCodec();
					// With a destination codec of -1, both the bitrate and the codec come from the
					// transcoding session rather than from the destination.
					if (audioCodec == -1)
					{
						if (transcoderSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
						else
							missingBitrate = true;
	
						audioCodec = transcoderSession.getSourceAudioCodec();
	
						if (audioCodec != -1)
						{
							// for AAC ensure that we have the extra-codec data
							if (audioCodec == 10)
							{
								MediaCodecInfoAudio aacCodecInfo=null;
	
								TranscoderSessionAudio sessionAudio = transcoderSession.getSessionAudio();
								aacCodecInfo = sessionAudio.getCodecInfo();
								
								if (aacCodecInfo != null)
									mediaListRendition.setAudioCodecId(aacCodecInfo.toCodecsStr());
								else
									missingAudioCodecId = true;
							}
							else if (audioCodec == 2)
							{
								MediaCodecInfoAudio mp3CodecInfo=null;
	
								TranscoderSessionAudio sessionAudio = transcoderSession.getSessionAudio();
								mp3CodecInfo = sessionAudio.getCodecInfo();
								
								if (mp3CodecInfo != null)
									mediaListRendition.setAudioCodecId(mp3CodecInfo.toCodecsStr());
								else
									missingAudioCodecId = true;
							}
							else
							{
								// For any other source codec, a codec string built from the id
								// alone is enough, so no codec id can be missing on this path.
								MediaCodecInfoAudio aCodecInfo = new MediaCodecInfoAudio();
								aCodecInfo.setCodecId(audioCodec);
								mediaListRendition.setAudioCodecId(aCodecInfo.toCodecsStr());
							}
						}
						else
							missingAudioCodecId = true;
					}
					else if (audioCodec == 10 || audioCodec == 9)
					{
						int audioBitrate = dstAudio.getBitrate();
						// A bitrate of 0 or below counts as not yet known.
						if (audioBitrate > 0)
							mediaListRendition.setBitrateAudio(audioBitrate);
						else
							missingBitrate = true;
	
						MediaCodecInfoAudio audioCodecInfo = null;
						TranscoderSessionAudio sessionAudio = transcoderSession.getSessionAudio();
						TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(name);
						if (sessionAudioEncode != null)
							audioCodecInfo = sessionAudioEncode.getCodecInfo();
						
						if (audioCodecInfo != null)
							mediaListRendition.setAudioCodecId(audioCodecInfo.toCodecsStr());
						else
							missingAudioCodecId = true;
					}
					else
					{
						int audioBitrate = dstAudio.getBitrate();
						if (audioBitrate > 0)
							mediaListRendition.setBitrateAudio(audioBitrate);
						else
							missingBitrate = true;
						
						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(audioCodecInfo.toCodecsStr());
					}
				}
			}
			
			// Video follows the same three cases as audio. Only the codec-7 paths set a display
			// size; the other codec paths leave the size unset without flagging it.
			if (isVideo)
			{
				int videoCodec;
				TranscoderStreamDestinationVideo dstVideo = dst.getVideo();

				if (dstVideo != null)
				{
					videoCodec = dstVideo.getCodec();
					if (videoCodec == -1)
					{
						if (transcoderSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
						else
							missingBitrate = true;
	
						videoCodec = transcoderSession.getSourceVideoCodec();
	
						if (videoCodec != -1)
						{
							// for AVC ensure that we have the extra-codec data
							if (videoCodec == 7)
							{
								MediaCodecInfoVideo h264CodecInfo=null;
	
								TranscoderSessionVideo sessionVideo = transcoderSession.getSessionVideo();
								h264CodecInfo = sessionVideo.getCodecInfo();
								
								if (h264CodecInfo != null)
								{
									mediaListRendition.setVideoCodecId(h264CodecInfo.toCodecsStr());
									mediaListRendition.setSize(h264CodecInfo.getDisplayWidth(), h264CodecInfo.getDisplayHeight());
								}
								else
								{
									missingVideoCodecId = true;
									missingVideoSize = true;
								}
							}
							else
							{
								MediaCodecInfoVideo vCodecInfo = new MediaCodecInfoVideo();
								vCodecInfo.setCodecId(videoCodec);
								mediaListRendition.setVideoCodecId(vCodecInfo.toCodecsStr());
							}
						}
						else
						{
							missingVideoCodecId = true;
							missingVideoSize = true;
						}
					}
					else if (videoCodec == 7 || videoCodec == 8)
					{
						int videoBirrate = dstVideo.getBitrate();
						if (videoBirrate > 0)
							mediaListRendition.setBitrateVideo(videoBirrate);
						else
							missingBitrate = true;

						MediaCodecInfoVideo videoCodecInfo = null;
						TranscoderSessionVideo sessionVideo = transcoderSession.getSessionVideo();
						TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(name);
						if (sessionVideoEncode != null)
						{
							videoCodecInfo = sessionVideoEncode.getCodecInfo();
						}
						
						if (videoCodecInfo != null)
						{
							mediaListRendition.setVideoCodecId(videoCodecInfo.toCodecsStr());
							mediaListRendition.setSize(videoCodecInfo.getDisplayWidth(), videoCodecInfo.getDisplayHeight());
						}
						else
						{
							missingVideoCodecId = true;
							missingVideoSize = true;
						}
					}
					else
					{
						int videoBirrate = dstVideo.getBitrate();
						if (videoBirrate > 0)
							mediaListRendition.setBitrateVideo(videoBirrate);
						else
							missingBitrate = true;

						MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(videoCodecInfo.toCodecsStr());
					}
				}
				else
				{
					missingBitrate = true;
					missingVideoCodecId = true;
					missingVideoSize = true;
				}
			}
		}

		if (missingBitrate || missingBitrate)
			rediness.bitrateMissing = true;
		
		if (missingAudioCodecId)
			rediness.audioCodecIdMissing = true;

		if (missingVideoCodecId)
			rediness.videoCodecIdMissing = true;

		if (missingVideoSize)
			rediness.sizeMissing = true;

		synchronized(lock) {
			// Ready only when all four local flags are false; no shown code clears isAllReady
			// afterwards.
			if (missingBitrate == false && missingAudioCodecId == false && missingVideoCodecId == false && missingVideoSize == false)
			{
				isAllReady = true;
			}
		}
	}

	/**
	 * Returns the name with every occurrence of a fixed token replaced by replacementStr. When
	 * getName() returns null, a prefixed form of name is used instead.
	 */
	public String getName(String replacementStr)
	{
		String retStr = getName();
		if (retStr == null)
			retStr = Base64.valueOf("", 948 / 228) + name;
		return retStr.replace(FileChunk.copyValueOf(37 * 53, ""), replacementStr);
	}
	
	public String getName()
	{
		synchronized(lock) {
			return name;
		}
	}

	public void setName(String value)
	{
		synchronized(lock) {
			name = value;
		}
	}
	
	/**
	 * Returns the stored rendition object itself; the lock covers only the read of the reference.
	 */
	public MediaListRendition getMediaListRendition() {
		synchronized(lock) {
			return mediaListRendition;
		}
	}
}
