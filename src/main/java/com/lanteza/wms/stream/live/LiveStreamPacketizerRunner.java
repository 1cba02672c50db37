/*
 * Queues live-stream packets and reset commands from any thread and replays them, in order, on a
 * pooled thread into live stream packetizers keyed by transcoder name. Enqueue methods add a
 * PacketHolder under lock and hand run to the thread pool unless a run is already scheduled; run
 * drains up to maxCycleCount entries, then clears the flag and reschedules if work remains.
 * Entries are applied only while this stream is the one the stream map holds under its name;
 * otherwise they are dequeued and dropped. A TranscoderInfo per name tracks codecs and pending AAC
 * or AVC config injection.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable 
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	private ThreadPool threadPool = null;
	
	/**
	 * Packetizer last started for each transcoder name; run overwrites entries in the caller's map
	 * when the current packetizer changes.
	 */
	private Map<String,ILiveStreamPacketizer> packetizers = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO of pending entries, read and written only while holding lock.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * With the default of 20, twenty entries are handled per run; the 21st pass ends it and
	 * reschedules if entries remain.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Key snapshot iterated by run, so puts into packetizers during the loop do not disturb the
	 * iteration.
	 */
	private List<String> streamNames = new ArrayList<String>();
	  
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Keeps the map by reference; only keys present at this call are processed.
	 */
	public void setLiveStreamPacketizers(Map<String,ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		streamNames.clear();
		streamNames.addAll(packetizers.keySet());
	}
	
	/**
	 * The reset is ordered behind queued packets and resets each current packetizer when reached.
	 */
	public void resetTimecodes()
	{
        synchronized (lock)
        {
            packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
            if (!scheduled)
            {
                scheduled = true;
                threadPool.execute(this);
            }
        }
	}
	
	public void handlePacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
		    packetQueue.add(new PacketHolder(amfPacket));
		    if (!scheduled)
		    {
	            scheduled = true;
	            threadPool.execute(this);
	        }
		}
	}
	
	/**
	 * Invoked from the end of run with lock held, so entries queued while scheduled was still true
	 * get a new run.
	 */
	private final void scheduleIfQueued()
	{
        synchronized(lock)
        {
            if (!scheduled && packetQueue.size() > 0)
            {
                scheduled = true;
                threadPool.execute(this);
            }
        }
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
		
	/**
	 * The stream map lookup happens once per run; if the map holds another stream under this name,
	 * every entry taken in this run is discarded.
	 */
	public void run()
	{     
		int cycleCount = 0;
		
		String streamName = stream.getName();
		MediaStreamMap sm = stream.getStreams();
		IMediaStream ns = sm.getStream(streamName);
		PacketHolder packetHolder;
	    boolean doBreak = false;
		
		while(true)
		{
			try
			{
    	        packetHolder = null;
    	        doBreak = false;
    	        synchronized(lock)
                {
    	            cycleCount++;
                    if (cycleCount > maxCycleCount)
                        doBreak = true;
                    else
                    {
                        if (packetQueue.size() > 0)
                            packetHolder = packetQueue.remove(0);
                        else
                            doBreak = true;
                    }
                }
                	
    			// The equality check compares object identity, so a re-published stream with the
    			// same name does not match.
    			if (stream == ns)
    			{
    				if (packetHolder != null)
    		        {
                        for (String transcoderName : streamNames)
                        {
                            ILiveStreamPacketizer lastPacketizer = packetizers.get(transcoderName);
                            // Packetizers are looked up per entry, so one created or replaced
                            // between entries is started on the next entry.
                            ILiveStreamPacketizer packetizer = sm.getLiveStreamPacketizer(streamName, transcoderName, true);
                            if (packetizer == null)
                                continue;
                            
                            TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
                            if (transcoderInfo == null)
                            {
                                transcoderInfo = new TranscoderInfo();
                                transcoderInfos.put(transcoderName, transcoderInfo);
                            }
                            
        					// A changed packetizer is started on this stream and stored, and both
        					// config flags are raised for it.
        					if (packetizer != lastPacketizer)
        					{
								packetizer.startStream(stream);
								packetizers.put(transcoderName, packetizer);
        						transcoderInfo.needAudioConfig = true;
        						transcoderInfo.needVideoConfig = true;
        					}
        					else if (packetizer.getStartStream() != stream)
        					{
                                resetPacketizer(packetizer, transcoderInfo);
        					}
        				
    						if (packetHolder.command == COMMAND_PACKET)
    						{
    							boolean transcoderMismatch = false;
                                int type = packetHolder.packet.getType();
                                // The first non-empty packet fixes the codec; a later change
                                // resets the packetizer, leaving the codec at -1 until the next
                                // non-empty packet of that type.
                                if (type == 8) // audio packet
                                {
                                    if (packetHolder.packet.getSize()>0)
                                    {
                                        int ac = FLVUtils.getAudioCodec(packetHolder.packet);
                                        if (transcoderInfo.audioCodec < 0)
            								transcoderInfo.audioCodec = ac;
            							else
            							{
            								if (transcoderInfo.audioCodec != ac)
            									transcoderMismatch = true;
            							}
                                    }
                                }
                                else if (type == 9) // video packet
                                {
                                    if (packetHolder.packet.getSize()>0)
                                    {
                                        int vc = FLVUtils.getVideoCodec(packetHolder.packet);
                                        if (transcoderInfo.videoCodec < 0)
            								transcoderInfo.videoCodec = vc;
            							else
            							{
            								if (transcoderInfo.videoCodec != vc)
            									transcoderMismatch = true;
            							}
                                    }
                                }
        						
                                if (transcoderMismatch)
                                	resetPacketizer(packetizer, transcoderInfo);

                                // The flag for the packet's type is cleared, then raised again if
                                // the packet is empty or no config is found, so the next packet of
                                // that type retries.
                                AMFPacket configPacket = null;
                                if (transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
        						{
                                    if (transcoderInfo.needAudioConfig && type == 8)
        							{
        								transcoderInfo.needAudioConfig = false;
        								
										if (packetHolder.packet.getSize()<=0)
        									transcoderInfo.needAudioConfig = true;
        								else
        								{
        									// codec 10 is AAC
        									if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
        	                                {
        										configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
        										if (configPacket == null)
        											transcoderInfo.needAudioConfig = true;
        	                                }
        								}
        							}
                                    else if (transcoderInfo.needVideoConfig && type == 9)
        							{
        								transcoderInfo.needVideoConfig = false;
        								
                                        if (packetHolder.packet.getSize()<=0)
        									transcoderInfo.needVideoConfig = true;
        								else
        								{
        									// codec 7 is AVC
        									if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
        	                                {
                                                configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
        										if (configPacket == null)
        											transcoderInfo.needVideoConfig = true;
        	                                }
        								}
        							}
        						}  			
        						
                                if (configPacket != null)
        						{
                                    // The config copy is stamped with the media packet's timecode
                                    // and delivered immediately before it.
                                    AMFPacket amfPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
                                    amfPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
                                    amfPacket.addData(configPacket.getData(), 0, configPacket.getSize());
                                    packetizer.handlePacket(stream, amfPacket);
        						}
        						              		
                                packetizer.handlePacket(stream, packetHolder.packet);
    						}
    						else if (packetHolder.command == COMMAND_RESETSTREAM)
    						{
                                resetPacketizer(packetizer, transcoderInfo);
    						}
                        }
    		        }
    			}
    			
    			if (doBreak)
    			{
    			    synchronized(lock)
    			    {
    			        this.scheduled = false;
    			        scheduleIfQueued();
    			    }
    			    return;
    			}
    		}
			catch(Exception e)
			{
			    // Only logs; the dequeued entry is lost for packetizers not yet reached and the
			    // loop continues.
			    WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.copyValueOf(7*59, "")+e.toString());
			}
		}
	}   
	
    /**
     * Clears codec state first so config is injected again after the packetizer's stream reset.
     */
    private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo transcoderInfo)
    {
        transcoderInfo.reset();
        packetizer.resetStream(stream);
    }

	/**
	 * A codec of -1 means none seen; flags start true so the first audio and video packets get
	 * config.
	 */
	class TranscoderInfo
    {
        boolean needAudioConfig = true;
        boolean needVideoConfig = true;
        int videoCodec = -1;
        int audioCodec = -1;
        
        final void reset()
        {
            needAudioConfig = true;
            needVideoConfig = true;
            audioCodec = -1;
            videoCodec = -1;
        }
    };
	
	class PacketHolder
	{
		/**
		 * Null for reset entries; only COMMAND_PACKET entries carry a packet.
		 */
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}
}
