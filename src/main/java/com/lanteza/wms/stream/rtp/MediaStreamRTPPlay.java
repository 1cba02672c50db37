/*
 * Makes the live player an RTPPlayer and forwards target audio and video packet sequences to it.
 * Each setter does nothing when the held player is not an RTPPlayer, because getInternalPlayer
 * then returns null.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

/**
 * The player of a stream played over RTSP/RTP.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlay
{
	protected ILivePlayer createLivePlayer()
	{
		return new RTPPlayer();
	}

	public RTPPlayer getInternalPlayer()
	{
		if (livePlayer instanceof RTPPlayer)
			return (RTPPlayer)livePlayer;
		return null;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		RTPPlayer rtpPlayer = getInternalPlayer();
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		RTPPlayer rtpPlayer = getInternalPlayer();
		if (rtpPlayer != null)
			rtpPlayer.setRTPTargetVideoPacketSeq(seq);
	}
}
