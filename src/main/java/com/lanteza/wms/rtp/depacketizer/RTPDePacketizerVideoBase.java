/*
 * Holds the write step shared by video depacketizers: sendPacket converts a finished packet's RTP
 * timecode through RTCP time sync and writes the packet to the track. A codec 7 packet is written
 * only once codec configuration exists, either reported by isCodecConfig or derived from the
 * packet's own parameter sets and stored on the track. Subclasses may override isCodecConfig and
 * getCodecConfig, whose defaults report none.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase {
	
	/**
	 * Cleared after the first packet is written, so configuration from getCodecConfig is written
	 * at most once, ahead of that packet.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{		
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isKeyframe)
	{
		try
		{
			int timeScale = track.getTimescale();
			boolean hasCodecConfig = isCodecConfig(track);
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			
			// codec 7: H.264
			if (packet.getCodec() == 7 && !hasCodecConfig)
			{
	            // Derives configuration from the sps and ppss the packet carries and stores it on
	            // the track.
	            RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = packet.getH264CodecConfigInfo(track);
	            if (rtpPacketCodecConfigInfo != null)
	            {
				    byte[] profileLevelIDBytes = track.getProfileLevelIdBytes();
				    track.setCodecConfig(RTPUtils.formatH264CodecConfig(rtpPacketCodecConfigInfo.sps, rtpPacketCodecConfigInfo.ppss, profileLevelIDBytes));
				    hasCodecConfig = true;
	            }
			}
			
			// Before time sync, packets are dropped after the missing-RTCP check.
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
	                this.checkRTCPMissingWarning();
			}
			else if (!(packet.getCodec() == 7 && !hasCodecConfig))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				if (isFirstPacket)
				{
					if (packet.getCodec() == 7)
					{
						byte[] codecConfigBuffer = getCodecConfig(track);
						
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.copyValueOf(-12 - 44, "")+(codecConfigBuffer == null ? Base64.valueOf("", 19 * 33) : DebugUtils.formatBytes(codecConfigBuffer)));
						
						// With the default getCodecConfig returning null nothing extra is written,
						// but isFirstPacket is still cleared.
						if (codecConfigBuffer != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfigBuffer);
					}
					isFirstPacket = false;
				}
				
				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, adjTimecode, isKeyframe);
			}
		}
        catch(Exception e)
        {
            // Failures are logged and the packet is not written.
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.copyValueOf(1 - -41, "") + e.toString());
            e.printStackTrace();
        }
	}

}
