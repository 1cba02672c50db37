/*
 * Estimates the audio and video bitrates of a live stream from its packets during an initial
 * wall-clock window. init reads the window length and the per-kind duration limits from the
 * transcoder's properties into the two CalculatorValues. handlePacket routes each audio (type 8)
 * or video (type 9) packet that is not codec config to its CalculatorValues, and clears
 * calculating once more than bitrateCalculatorDuration ms have passed since the first packet. The
 * getters turn the accumulated sizes and durations into bits per second.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator 
{
	protected boolean calculating = true; 
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	
	/**
	 * Accumulates byte counts and elapsed timecode for one media kind; each packet's size is
	 * credited only when the next packet arrives, with the gap between the two as its duration.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1L;
		long lastTimecode = -1L;
		int lastSize = -1;
		long totalSize = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String name = "";
		
		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long packetTimecode = packet.getAbsTimecode(); 
			int packetSize = packet.getSize();
			if (firstTimecode < 0)
			{
				firstTimecode = packetTimecode;
			}
			else
			{
				// Gaps that go backwards or exceed maxDuration count as defaultDuration: with the
				// defaults 30 and 1000, a jump from 1000 to 3500 adds 30 ms rather than 2500.
				long duration = packetTimecode-lastTimecode;
				if (duration < 0)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;
				totalDuration += duration;
				// Adds the previous packet's size, the one whose duration was just measured.
				totalSize += lastSize;
			}
			lastTimecode = packetTimecode;
			lastSize = packetSize;
		}
		
		public long getBitrate()
		{
			long bitrate = 0;
			if (totalDuration > 0)
			{
				// Converts bytes per ms to bits per second: 5000 bytes over 1000 ms gives
				// 5000*8*1000/1000 = 40000. The result stays 0 until a positive duration has built
				// up.
				bitrate = (totalSize * 8 * 1000)/totalDuration;
			}
			return bitrate;
		}

	}

	/**
	 * Each property falls back to the current field value when it is absent; call this before
	 * handlePacket so the per-kind limits reach audioValues and videoValues.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		this.bitrateCalculatorDuration = props.getPropertyInt(Base64.valueOf("", 25 * 47), this.bitrateCalculatorDuration);
		this.bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(FileChunk.copyValueOf(100 - 63, ""), this.bitrateCalculatorDefaultAudioDuration);
		this.bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.valueOf("", 94 + 89), this.bitrateCalculatorDefaultVideoDuration);
		this.bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.copyValueOf(978 / 188, ""), this.bitrateCalculatorMaxAudioDuration);
		this.bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.valueOf("", 52 - 51), this.bitrateCalculatorMaxVideoDuration);

		String name = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
		this.audioValues.defaultDuration = this.bitrateCalculatorDefaultAudioDuration;
		this.audioValues.maxDuration = this.bitrateCalculatorMaxAudioDuration;
		this.audioValues.name = name+Base64.valueOf("", 13 - 55);
		this.videoValues.defaultDuration = this.bitrateCalculatorDefaultVideoDuration;
		this.videoValues.maxDuration = this.bitrateCalculatorMaxVideoDuration;
		this.videoValues.name = name+Base64.valueOf("", 22 + 50);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long nowMs = System.currentTimeMillis();
		// The window starts at the wall-clock time of the first packet, not at that packet's
		// timecode.
		if (this.startTimecode < 0)
			this.startTimecode = nowMs;
		
		switch(packet.getType())
		{
			case 8: // audio
				if (!FLVUtils.isAudioCodecConfig(packet))
					this.audioValues.handlePacket(stream, packet);
				break;
			case 9: // video
				if (!FLVUtils.isVideoCodecConfig(packet))
					this.videoValues.handlePacket(stream, packet);
				break;
		}
		
		// Only clears calculating; later packets are still accumulated if callers keep passing
		// them in.
		if (nowMs-startTimecode > this.bitrateCalculatorDuration)
			this.calculating = false;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public long getVideoBitrate()
	{
		return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		return audioValues.getBitrate();
	}

}
