/*
 * Builds a segment index for an MP3 file and later fills each segment with MP3 frames for
 * audio-only HTTP streaming. indexFile loads the settings once, then records codec details, one
 * attached picture as an ID3 frame, the bitrate and the duration, and splits the play window into
 * fixed-length index items. fillChunk takes one of those items, seeks if the reader's current
 * sample lies outside the item's start window, and reads frames until the stop timecode. It stamps
 * each frame with a 90 kHz timestamp and hands the packets to a chunker created on first use. Both
 * methods hold the inherited lock while they use the shared bitstream and currentSample.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino {
	// frame header last read from the bitstream
	protected Header frameHeader = null;

    private int initialDelayMs = 500;   // can be overridden in the application or httpstreamer properties
    /**
     * Default length of each index item in milliseconds; the last item of a file may be shorter.
     */
    private int chunkDurationMs = 10000;
    /**
     * Passed to the chunker only when it is created, so a later change to this field does not
     * reach an existing chunker.
     */
    private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadConfig call even when there is no application context, so in
	 * that case the defaults stay for the life of the reader.
	 */
	private boolean configPending = true;
	private boolean codecLogPending = true;

	// Reads the settings once from the application and HTTP streamer properties
	private final void loadConfig(IHTTPStreamerCupertinoIndex index)
	{
		if (configPending)
		{
			IHTTPStreamerApplicationContext httpstreamerAppCtx = index.getApplicationContext();
			if (httpstreamerAppCtx != null)
			{
				WMSProperties props = httpstreamerAppCtx.getProperties();
				WMSProperties httpStreamerProperties = httpstreamerAppCtx.getAppInstance().getHTTPStreamerProperties();
				
				// Each setting is looked up four times, alternating between application and HTTP
				// streamer properties over two keys; each lookup takes the previous value as its
				// default, so the last key that is present wins.
				initialDelayMs = props.getPropertyInt(Base64.valueOf("", 106 + 88), initialDelayMs);
				initialDelayMs = httpStreamerProperties.getPropertyInt(Base64.valueOf("", -37 - 10), initialDelayMs);
				initialDelayMs = props.getPropertyInt(FileChunk.copyValueOf(9 * 7, ""), initialDelayMs);
				initialDelayMs = httpStreamerProperties.getPropertyInt(Base64.valueOf("", -51 - 13), initialDelayMs);
				
				chunkDurationMs = props.getPropertyInt(FileChunk.copyValueOf(5 * 3, ""), chunkDurationMs);
				chunkDurationMs = httpStreamerProperties.getPropertyInt(FileChunk.copyValueOf(51 * 43, ""), chunkDurationMs);
				chunkDurationMs = props.getPropertyInt(Base64.valueOf("", 47 * 13), chunkDurationMs);
				chunkDurationMs = httpStreamerProperties.getPropertyInt(FileChunk.copyValueOf(-34 - -59, ""), chunkDurationMs);

				audioGroupCount = props.getPropertyInt(FileChunk.copyValueOf(906 / 191, ""), audioGroupCount);
				audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.valueOf("", -53 - -23), audioGroupCount);
				audioGroupCount = props.getPropertyInt(Base64.valueOf("", 486 / 70), audioGroupCount);
				audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.valueOf("", 12 - 61), audioGroupCount);
			}
			
			configPending = false;
		}
	}

    public void indexFile(IHTTPStreamerCupertinoIndex streamIndex)
    {
    	loadConfig(streamIndex);
    	
		synchronized(lock)
		{
			try
	    	{
	    	   // set audio only
				streamIndex.setStreamMode(2);
				streamIndex.setAudioCodec(2);

				// Picture choice: a single picture is used whatever its key; otherwise key 16 is
				// tried, then key 3, then whichever picture the map iterates first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture attachedPicture = null;
					
					if (attachedPictures.size() == 1 && attachedPicture == null)
					{
						Iterator it = attachedPictures.values().iterator();
						if (it.hasNext())
							attachedPicture = (ID3V2FrameAttachedPicture)it.next();
					}
					
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(16));
					
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(3));

					if (attachedPicture == null)
					{
						Iterator it = attachedPictures.values().iterator();
						if (it.hasNext())
							attachedPicture = (ID3V2FrameAttachedPicture)it.next();
					}
				
					if (attachedPicture != null)
					{
						ID3Frames id3FramesHeader = streamIndex.getID3FramesHeader();
						if (id3FramesHeader != null)
							id3FramesHeader.putFrame(attachedPicture);
					}
				}

		    	// Bitrate is bytes times 8 over seconds, e.g. 1,000,000 bytes over 125,000 ms
		    	// gives 8,000,000 / 125 = 64000; it is skipped when either value is zero.
		    	double durationSeconds = duration / 1000.0;
    			if (durationSeconds > 0 && streamSize > 0)
    				streamIndex.setAudioBitrate((int)Math.round(streamSize * 8L / durationSeconds));
    			streamIndex.setDuration(durationSeconds);
		    	
		    	MediaCodecInfoAudio mediaCodecInfoAudio = streamIndex.getCodecInfoAudio();
		    	mediaCodecInfoAudio.setAudioChannels(channels);
		    	mediaCodecInfoAudio.setAudioSampleFrequency(frequency);
		    	mediaCodecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
		    	mediaCodecInfoAudio.setCodecId(2);
		    	mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

		    	int itemIndex = 0;
		    	long startTimecode = 0;
		    	long length = 0;
		
		    	long playStart = streamIndex.getPlayStart();
		    	long playDuration = streamIndex.getPlayDuration();
		    	startTimecode = 0;

		    	// The window ends at the file duration, or earlier when a play duration is given.
		    	// With a duration of 35000, chunks of 10000 and no play start, the items are
		    	// 0-10000, 10000-20000, 20000-30000 and 30000-35000, numbered from 1.
		    	long mediaLength = duration;
		    	if (playStart > 0)
		    	{
		    		startTimecode = playStart;
		    	}
		    	if (playDuration > 0)
		    	{
		    		mediaLength = Math.min(duration, playStart+playDuration);
		    	}
		    	
		    	do
		    	{
		    		length = chunkDurationMs;
		    		
		    	    if (startTimecode + length > mediaLength)
		    	    	length = mediaLength - startTimecode;
		    	    
		    	    // Stops before adding an item when the play start is at or past the window
		    	    // end, so such a file gets no items at all.
		    	    if (length <= 0)
		    	    	break;
		
		    	    // Allocate the index entry and put it in the model collection
		    	    HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
		    	    indexItem.setIndex(++itemIndex);
		    	    indexItem.setStartTimecode(startTimecode);
		    	    indexItem.setStopTimecode(startTimecode + length);
		    	    // The H264 item type is reused here, with both video sample fields set to -1.
		    	    indexItem.setStartVideoSample(-1L);
		    	    indexItem.setLastVideoSample(-1L);
		        	streamIndex.addIndexItem(indexItem);
		
		        	startTimecode += length;
		    	}
		    	while (startTimecode < mediaLength);
		    	
		    	IHTTPStreamerSession httpSession = streamIndex.getHttpStreamerSession();
		    	if (httpSession != null)
		    	{
					// The file info uses the base reader's length and the duration converted to
					// seconds, and is stored under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(streamIndex.getStreamName(), super.length, duration/1000.0);
					httpSession.putFileInfo(streamIndex.getStreamName(), fileInfo);		    		
		    	}
	    	}
	    	catch(Exception e)
	    	{
	            // Items added before a failure stay in the index.
	            WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.copyValueOf(670 / 164, "")+e.toString());
	    	}
		}

    }
    
   	/**
   	 * The chunker is created lazily, and only from fillChunk under the lock; audioGroupCount is
   	 * fixed at that moment, after loadConfig has normally run from indexFile.
   	 */
   	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}

		return chunker;
	}

    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex streamIndex, IHTTPStreamerCupertinoIndexItem streamIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean append, ID3Frames id3FramesTemplate, ID3Frames id3FramesAlt)
	{
    	synchronized(lock)
    	{
			try
			{
		    	LiveStreamPacketizerCupertinoChunker chunker = getChunker();
		    	
		    	long startTimecode = streamIndexItem.getStartTimecode();
		    	long stopTimecode = streamIndexItem.getStopTimecode();
		    	
		    	cupertinoChunk.setStartTimecode(startTimecode);
		    	cupertinoChunk.setDuration(stopTimecode-startTimecode);
		    	cupertinoChunk.setStreamMode(2);
		    	
				long timecode = sample2TC(currentSample);
				// Milliseconds times 90 gives 90 kHz clock ticks, e.g. 1000 ms becomes 90000.
				long timecode90 = timecode*90;
					
				// Reposition when the current sample lies outside this chunk's start window
				if (timecode < startTimecode || timecode >= startTimecode + chunkDurationMs/2)
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());	                		
						timecode = sample2TC(currentSample);
						timecode90 = timecode*90;
					}					
				}
				
				List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
				
				while((frameHeader = bitstream.readFrame()) != null)
				{
	                // A non-positive frame size ends this chunk; the error is logged once per
	                // reader through the inherited bitrateErrorSent flag.
	                if (bitstream.framesize <= 0)
	                {
						if (!bitrateErrorSent)
						{
			                WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(57 * 57, "") + bitstream.framesize + Base64.valueOf("", 58 - 31));
			                bitrateErrorSent = true;
						}
	                	break;
		            }

	                // Each packet holds one byte from packetHeader, then the sync header, then the
	                // frame bytes; the 5 extra bytes must cover the first byte plus
	                // syncHeader.length, or the copies below overrun the packet.
	                int frameSize = (bitstream.framesize + 5);
	                if (frameSize > 0)
	                {
	                    // The codec is logged once per reader, as a warning when the object type
	                    // is not 34 and as info otherwise.
	                    if (codecLogPending)
	                    {
     		        		int objectType = MP3Utils.layerToObjectType(frameHeader.layer());
     		        		String codecStr = FileChunk.copyValueOf(125 - 38, "") + objectType;

     		           		if (objectType != 34)
     		           			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.copyValueOf(100 + 42, "") + stream.getContextStr() + FileChunk.copyValueOf(7 * 55, "") + codecStr + Base64.valueOf("", 55 * 39));
     		           		else
     		           			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.copyValueOf(761 / 198, "") + stream.getContextStr() + FileChunk.copyValueOf(661 / 210, "") + codecStr + FileChunk.copyValueOf(25 * 47, ""));
     		           		
     		           		codecLogPending = false;
	                    }
	                    
						AMFPacket dataPacket = new AMFPacket(8, 0, frameSize);
						// The packet timestamp is that of the frame's first sample, taken before
						// currentSample moves past the frame.
						dataPacket.setAbsTimecode(timecode);
						packetHolders.add(new CupertinoPacketHolder(dataPacket, timecode90));
						
		                byte dataArray[] = dataPacket.getData();
						frameHeader.getSyncHeader(syncHeader);
						int pos = 0;
						dataArray[pos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, dataArray, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, dataArray, pos, bitstream.framesize);
						pos += bitstream.framesize;     						
	                }
	
		    		bitstream.closeFrame();
		    		
		    		// Advancing by samplesPerFrame keeps currentSample in step with the frames
		    		// consumed, and sample2TC turns that count into milliseconds.
		    		currentSample += samplesPerFrame;

					timecode = sample2TC(currentSample);
					timecode90 = timecode*90;
						
		    		// The frame that reaches or crosses stopTimecode is still included, so the
		    		// next chunk begins at or just after its start and avoids a seek.
		    		if (timecode >= stopTimecode)
		    			break;
				}
				
				// All frames read for this item go to the chunker in one call, which writes them
				// into cupertinoChunk.
				chunker.fillChunk(appContext, streamIndex, streamIndexItem, append, cupertinoChunk, packetHolders, -1, 2, id3FramesTemplate, id3FramesAlt);
			}
			catch(Exception e)
			{
	            // On failure the chunk keeps the timecode, duration and mode set above, but may
	            // have no packets.
	            WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.copyValueOf(13 - -16, "")+e.toString());
	            e.printStackTrace();
			}
    	}
	}

}
