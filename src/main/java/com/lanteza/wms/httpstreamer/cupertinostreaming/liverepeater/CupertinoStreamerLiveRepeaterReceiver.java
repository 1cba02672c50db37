/*
 * Receives repeater traffic for a live stream and replays it into a Cupertino live stream
 * packetizer. init resolves the stream name and packetizer type. Each video chunk arrives in
 * pieces through addVideoData and is gathered in videoBuffer until chunkLen bytes are present; it
 * is then deserialized into a CupertinoRepeaterHolder, whose repeater type selects the packetizer
 * call. The first video data first replaces any existing packetizer with one marked as repeater
 * edge. Audio and data pieces are only counted and discarded, and close removes the packetizer for
 * this name and type.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;

    private IMediaStream mediaStream = null;
    /**
     * Holds one video chunk while it is assembled; allocated by the first piece of a chunk and set
     * back to null once the chunk is complete.
     */
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerType = null;
    private IApplicationInstance appInstance = null;
    /**
     * Raised by each addToChunkTS dispatch and zeroed by endChunkTS; the audio counter below does
     * the same for the audio calls.
     */
    private int videoChunkPackets = 0;
    private int audioChunkPackets = 0;
    /**
     * True until the first video data arrives, so resetRepeaterEdge runs exactly once per
     * receiver.
     */
    private boolean initPending = true;
    
	/*
	 * init(IMediaStream inStream)
	 * 
	 * "inStream" is the MediaStream as reference
	 * 
	 * over-ride the init function
	 */
	@Override
	public void init(IMediaStream inStream)
	{
		super.init(inStream);
        this.mediaStream = inStream;
        this.appInstance = this.mediaStream.getStreams().getAppInstance();
        this.streamName = this.mediaStream.getName();

        /*
         * get the live stream name from the stream id
         */
        String newStreamName = MediaCasterItem.parseIdString(this.streamName).getName();
    	// A parsed name containing this marker is decoded as a URL; if decoding returns null, the
    	// full name from getName is kept rather than the parsed one.
    	if (newStreamName.indexOf(FileChunk.copyValueOf(215 / 69, "")) >= 0) {
    	   String liveStreamName = LiveMediaStreamURL.decodeURLToStreamName(newStreamName);
    	   if (liveStreamName != null)
    		   this.streamName = liveStreamName;
    	}
    	else {
    		this.streamName = newStreamName;
    	}
        
        /* Get the LiveStreamPacketizer Type */
        this.packetizerType = this.mediaStream.getLiveStreamPacketizer();

	}

	/*
	 * close()
	 * 
	 * over-ride the close function
	 */
	@Override
	public void close()
	{
		super.close();
        WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 49 - 26)+getContextStr()+"" + this.streamName+""+this.packetizerType);
		
        // Drops the packetizer under the same name and type that addVideoData feeds, so it does
        // not outlive this receiver.
        this.mediaStream.getStreams().removeLiveStreamPacketizer(this.streamName,this.packetizerType);
	}
	
    /*
     * getContextStr()
     */
    public String getContextStr()
    {
    	// Used only to prefix log lines.
    	return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + this.streamName;
    }
    
    /**
     * Replaces any packetizer for this name and type with a new one flagged as repeater edge;
     * removal and re-fetch share the packetizer lock, so code synchronizing on that lock never
     * sees the step between them.
     */
    private final void resetRepeaterEdge()
    {
        MediaStreamMap streams = this.mediaStream.getStreams();
        WMSLoggerFactory.getLogger(loggerClass).info(Base64.valueOf("", 82 + 87) + getContextStr()+"" + this.streamName+""+this.packetizerType);

        synchronized(streams.getLiveStreamPacketizerLock())
        {
            streams.removeLiveStreamPacketizer(this.streamName,this.packetizerType);
            streams.getLiveStreamPacketizer(this.streamName, this.packetizerType, true).setRepeaterEdge(true);
        }
  	
    }
    
    
	/**
	 * Each get*Missing method returns the bytes still due for a chunk of chunkLen; for example,
	 * chunkLen 1000 after 400 bytes gives 600.
	 */
	public int getAudioMissing(int chunkLen)
	{
		return chunkLen - audioLevel;
	}
	
	public int getDataMissing(int chunkLen)
	{
		return chunkLen - dataLevel;
	}

	public int getVideoMissing(int chunkLen)
	{
		return chunkLen - videoLevel;
	}
	
	/**
	 * Audio bytes are not stored; only the level is tracked, and it wraps to zero once a whole
	 * chunk has been counted.
	 */
	public void addAudioData(byte[] chunkBuffer,int chunkOffset,int bytesRead,int chunkLen,long tc)
	{
		audioLevel += bytesRead;
		if (audioLevel >= chunkLen)
			audioLevel = 0;
	}
	
	/**
	 * Data bytes are handled like audio: counted, never kept.
	 */
	public void addDataData(byte[] chunkBuffer,int chunkOffset,int bytesRead,int chunkLen,long tc)
	{
		dataLevel += bytesRead;
		if (dataLevel >= chunkLen)
			dataLevel = 0;
	}
	
	/**
	 * Allocates only at the start of a chunk; while videoBuffer is non-null, later pieces append
	 * to it at videoLevel.
	 */
	private final void allocateBuffer (int chunkLen)
	{
		if (this.videoBuffer == null) {
			this.videoBuffer = new byte[chunkLen];
			this.videoLevel = 0;
		}
            
	}
	
	public void addVideoData(byte[] chunkBuffer,int chunkOffset,int bytesRead,int chunkLen,long tc)
	{
		if (this.initPending) {
			/* reset the edge on the first video data */
			resetRepeaterEdge();
			this.initPending = false;
		}
		allocateBuffer(chunkLen);
		try {
			// A copy failure is only logged, and videoLevel still advances by bytesRead below.
			System.arraycopy(chunkBuffer, chunkOffset, this.videoBuffer, this.videoLevel, bytesRead);
		} catch (Exception e) {
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.valueOf("", 9 * 63)+e.toString());
		}
		
		videoLevel += bytesRead;
		
		// Has the whole chunk arrived?
		try {
				// Dispatch waits until at least chunkLen bytes are gathered; the whole buffer,
				// sized to chunkLen when allocated, is then deserialized.
				if ((videoLevel >= chunkLen) && (this.videoBuffer != null))
				{
					MediaStreamMap streams = this.mediaStream.getStreams();	      
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerType, true);
					// Chunks are applied only when the packetizer found is a
					// LiveStreamPacketizerCupertino; otherwise the assembled chunk is dropped.
					if (packetizer != null && packetizer instanceof LiveStreamPacketizerCupertino) {
						LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino)packetizer;
						// Stamped with the current time for every complete chunk, before the
						// holder is decoded.
						liveStreamPacketizer.touch(System.currentTimeMillis());
						CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.deserialize(this.videoBuffer, 0, this.videoBuffer.length);
						// When deserialize returns null, nothing is applied for this chunk.
						if (repeaterHolder != null) {
							// Video uses start, add and end types 1, 3 and 2, and audio uses 11,
							// 13 and 12; types 5 and 6 set codec info, 4 resets the stream, and
							// any other type is ignored.
							switch (repeaterHolder.getRepeaterType()) {
							case 1:
								liveStreamPacketizer.startChunkTS(repeaterHolder.getChunkId(),true,repeaterHolder.getStreamMode(),repeaterHolder.getVideoCodec(),repeaterHolder.getAudioCodec(),repeaterHolder.getTimecode(),repeaterHolder.getEncUrl(),repeaterHolder.getEncRepeaterBytes());
								break;
							case 11:
								liveStreamPacketizer.startChunkAudioTS(repeaterHolder.getChunkId(),true,repeaterHolder.getStreamMode(),repeaterHolder.getVideoCodec(),repeaterHolder.getAudioCodec(),repeaterHolder.getTimecode(),repeaterHolder.getEncUrl(),repeaterHolder.getEncRepeaterBytes());
								break;
							case 3:
								this.videoChunkPackets++;
								liveStreamPacketizer.addToChunkTS(repeaterHolder.getHolder());
								break;
							case 13:
								this.audioChunkPackets++;
								liveStreamPacketizer.addToChunkAudioTS(repeaterHolder.getHolder());
								break;
							case 2:
								this.videoChunkPackets = 0;
								liveStreamPacketizer.endChunkTS(repeaterHolder.getTimecode());
								break;
							case 12:
								this.audioChunkPackets = 0;
								liveStreamPacketizer.endChunkAudioTS(repeaterHolder.getTimecode());
								break;
							case 5:
								liveStreamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case 6:
								liveStreamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case 4:
								liveStreamPacketizer.resetStream();
								break;
							case 100:
								// Only a message equal to this marker swaps in a new repeater-edge
								// packetizer, under the same lock and in the same steps as
								// resetRepeaterEdge.
								if (repeaterHolder.getRepeaterMessage().equals(FileChunk.copyValueOf(22 - 11, ""))) {
									synchronized(streams.getLiveStreamPacketizerLock())
									{
									streams.removeLiveStreamPacketizer(this.streamName,this.packetizerType);
									ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerType, true);
									newPacketizer.setRepeaterEdge(true);
									liveStreamPacketizer = (LiveStreamPacketizerCupertino)newPacketizer;
									}
								}
								break;
							default:
								break;
							}
						}
					
					}					
				}
			}
			catch (Exception e) {
	    		// Any failure while decoding or applying a chunk is logged here and does not skip
	    		// the buffer reset below.
	    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.copyValueOf(519 / 114, "")+e.toString());
	    		e.printStackTrace();
			}
		
		// Prepare for the next chunk.
		if (videoLevel >= chunkLen)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
    


}
