/*
 * Queues live-stream packets and control commands from any thread and replays them, in order, on a
 * pooled thread into a set of DVR recorders keyed by name. Each enqueue adds a PacketHolder under
 * lock and hands run to the thread pool unless a run is already scheduled, so one run drains the
 * queue at a time. run handles up to maxCycleCount entries per scheduling, then clears the
 * scheduled flag and reschedules itself if entries remain. A RecorderInfo per name tracks the
 * codecs seen and whether an AAC or AVC codec config packet must be injected before the next media
 * packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable 
{	
	private static final Class<LiveStreamDvrRunner> runnerClass = LiveStreamDvrRunner.class;
	
	/**
	 * Command codes carried by PacketHolder; COMMAND_PACKET entries carry a media packet, the
	 * others carry none.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	private ThreadPool threadPool = null;
	
	/**
	 * Recorder last started for each name; run overwrites an entry when the stream's current
	 * recorder differs, so the caller's map is changed on the worker thread.
	 */
	private Map<String,ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Per-name codec and config state, created lazily in run and touched only by the worker
	 * thread.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	/**
	 * FIFO of pending entries; every read and write happens while holding lock.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment run is handed to the pool until that run clears it on exit, which keeps
	 * a second run from being queued while one is pending.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Cap on loop passes per scheduling; the pass that exceeds it ends the run, so with 20, twenty
	 * entries are handled and the 21st pass breaks and reschedules.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the map's keys; run iterates this list rather than the map, so its puts into
	 * dvrRecorders during the loop do not disturb the iteration.
	 */
	private List<String> streamNames = new ArrayList<String>();
	  
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Keeps the map by reference and rebuilds the name list from its keys; run only consults names
	 * present at this call.
	 */
	public void setLiveStreamDvrs(Map<String,ILiveStreamDvrRecorder> dvrs)
	{
		this.dvrRecorders = dvrs;
		streamNames.clear();
		streamNames.addAll(dvrs.keySet());
	}
	
	/**
	 * Queues a reset behind any packets already waiting, so the worker resets each recorder and
	 * its codec state at that point in the packet order.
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
	
	/**
	 * Returns at once; the packet is delivered later on a pool thread, after every entry queued
	 * before it.
	 */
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
	 * Called at the end of run with lock already held (monitors are reentrant); it picks up
	 * entries whose enqueue saw scheduled still true and so did not schedule a run.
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
	 * Each pass removes one entry under lock and then processes it outside the lock, so producers
	 * are not blocked while recorders handle packets.
	 */
	public void run()
	{ 
	    PacketHolder packetHolder;
	    boolean doBreak = false;
	    int cycleCount = 0;
	    
		while(true)
		{
			try
			{
    	        doBreak = false;
    	        packetHolder = null;
    	        synchronized(lock)
    	        {
    	            cycleCount++;
    	            if (cycleCount > maxCycleCount)
    	            {
    	                doBreak = true;
    	            }
    	            else
    	            {
    	                if (packetQueue.size() > 0)
    	                    packetHolder = packetQueue.remove(0);
    	                else
    	                    doBreak = true;
    	            }
    	          }
		
                // The entry is applied to every named recorder before the next entry is taken.
                if (packetHolder != null)
		        {
                    for (String streamName : streamNames)
                    {
                        ILiveStreamDvrRecorder dvrRecorder1 = dvrRecorders.get(streamName);
                        ILiveStreamDvrRecorder dvrRecorder2 = stream.getDvrRecorder(streamName);
                        // Names with no current recorder on the stream are skipped and keep their
                        // RecorderInfo unchanged.
                        if (dvrRecorder2 == null)
                            continue;
    
                        RecorderInfo recorderInfo = recorderInfos.get(streamName);
                        if (recorderInfo == null)
                        {
                            recorderInfo = new RecorderInfo();
                            recorderInfos.put(streamName, recorderInfo);
                        }
                                                
                        // A new or replaced recorder is started on this stream and stored, and
                        // both config flags are raised so its first audio and video packets get
                        // codec config.
                        if (dvrRecorder2 != dvrRecorder1)
                        {
                            dvrRecorder2.startStream(stream);
                            dvrRecorders.put(streamName, dvrRecorder2);
        					recorderInfo.needAudioConfig = true;
        					recorderInfo.needVideoConfig = true;
                        }
                        else if (dvrRecorder2.getStream() != stream)
                        {
                            resetRecorder(dvrRecorder2, recorderInfo);
                        }
                       
                        if (packetHolder.command == COMMAND_PACKET)
                        {
                            boolean transcoderMismatch = false;
                            int type = packetHolder.packet.getType();
                            // The first non-empty packet of a type fixes the codec; a later
                            // different codec resets the recorder. After that reset the codec is
                            // -1, so the changed codec is only recorded by the next non-empty
                            // packet of that type.
                            if (type == 8) // audio packet
                            {
                                if (packetHolder.packet.getSize()>0)
                                {
                                    int ac = FLVUtils.getAudioCodec(packetHolder.packet);
                                    if (recorderInfo.audioCodec < 0)
    									recorderInfo.audioCodec = ac;
    								else
    								{
    									if (recorderInfo.audioCodec != ac)
    										transcoderMismatch = true;
    								}
                                }
                            }
                            else if (type == 9) // video packet
                            {
                                if (packetHolder.packet.getSize()>0)
                                {
                                    int vc = FLVUtils.getVideoCodec(packetHolder.packet);
                                    if (recorderInfo.videoCodec < 0)
    									recorderInfo.videoCodec = vc;
    								else
    								{
    									if (recorderInfo.videoCodec != vc)
    										transcoderMismatch = true;
    								}
                                }
                            }
    						
                            if (transcoderMismatch)
                            	resetRecorder(dvrRecorder2, recorderInfo);

                            // Only one config packet can be chosen per entry, because the audio
                            // and video branches depend on the packet type. A flag is cleared
                            // first and raised again when the packet is empty or no config is
                            // found, so the lookup is retried on the next packet of that type. A
                            // packet that is already a config packet, or is not AAC or AVC, just
                            // clears the flag.
                            AMFPacket configPacket = null;
                            if (recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
    						{
                                if (recorderInfo.needAudioConfig && type == 8)
    							{
    								recorderInfo.needAudioConfig = false;

                                    if (packetHolder.packet.getSize()<=0)
    									recorderInfo.needAudioConfig = true;
    								else
    								{
    									// codec 10 is AAC
    									if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
    	                                {
    										configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
    										if (configPacket == null)
    											recorderInfo.needAudioConfig = true;
    	                                }
    								}
    							}
                                else if (recorderInfo.needVideoConfig && type == 9)
    							{
    								recorderInfo.needVideoConfig = false;

                                    if (packetHolder.packet.getSize()<=0)
    									recorderInfo.needVideoConfig = true;
    								else
    								{
    									// codec 7 is AVC
    									if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
    	                                {
    										configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
    										if (configPacket == null)
    											recorderInfo.needVideoConfig = true;
    	                                }
    								}
    							}
    						}  			
    						
                            // Both the config packet and the media packet are delivered only when
                            // the recorder has a license holder that reports valid.
                            LicenseHolder licenseHolder = dvrRecorder2.getLicenseHolder();
                            
                            if (configPacket != null)
    						{
                                // The config data is copied into a new packet stamped with the
                                // current packet's timecode and delivered just before it.
                                AMFPacket amfPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
                                amfPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
                                amfPacket.addData(configPacket.getData(), 0, configPacket.getSize());
                                if (licenseHolder != null && licenseHolder.isValid())
                                    dvrRecorder2.handlePacket(stream, amfPacket);
    						}
    						
                            if (licenseHolder != null && licenseHolder.isValid())
                                dvrRecorder2.handlePacket(stream, packetHolder.packet);
                        }
                        else if (packetHolder.command == COMMAND_RESETSTREAM)
                        {
                            // Reset command: clears codec state and resets each recorder in turn.
                            resetRecorder(dvrRecorder2, recorderInfo);
                        }
                        else if (packetHolder.command == COMMAND_CLOSE)
                        {
                            // Close command: runs once per recorder name in the loop; a failure to
                            // remove the stream's DVR recorder is logged and the license handling
                            // below still runs.
                            try
                            {
                                stream.getStreams().removeDvrRecorder(stream.getName());
                            }
                            catch (Exception e) 
                            {
                                WMSLoggerFactory.getLogger(runnerClass).error(Base64.valueOf("", 424/111)+e.toString());
                            }
                            
                            LicenseHolder licenseHolder = dvrRecorder2.getLicenseHolder();
                            if (licenseHolder != null)
                            {
                                IApplicationInstance appInstance = stream.getStreams().getAppInstance();
                                int licenseType = 3;

                                // The key bytes come from BigIntegers held in
                                // MediaStreamBase.sinfo; a missing entry throws here and is logged
                                // by the outer catch.
                                BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(18+102, ""));
                                BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(1+50, ""));
                                byte[] keyBytes = b1.toByteArray();
                                byte[] dum = b2.toByteArray();
                                byte[] lc = null;
                                
                                lc = new byte[ModuleConnect.lc.length];
                                System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);      
                                
                                // Each byte i of the copied ModuleConnect.lc is XORed with
                                // keyBytes[(i + 11) % keyBytes.length] before being passed to the
                                // license counter.
                                for (int i = 0; i < lc.length; i++)
                               		lc[i] ^= keyBytes[(i + 11)%keyBytes.length];
                                	
                   
                                // The disconnect for license type 3 runs while holding the
                                // server's counter for that type as a monitor.
                                synchronized(Server.getInstance().getLicenseCounter(licenseType))
                                {
                                	((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(licenseHolder, lc);
                                }
                                

                                byte[] x = new byte[ModuleConnect.lc.length];
                                System.arraycopy(ModuleConnect.lc, 0, x, 0, ModuleConnect.lc.length);
                                
                                // Rebuilds each byte with the same key XOR plus an XOR with dum[(i
                                // + 8) % dum.length]; at the first byte that differs from lc it
                                // logs the values and ends the JVM with System.exit(1).
                                for (int i = 0; i < x.length; i++)
                                {
                                    byte t1 = x[i];
                                    x[i] ^=keyBytes[(i+11) %keyBytes.length];
                                    byte t2 = x[i];
                                    
                                    x[i] ^= dum[(i+8) % dum.length];
                                    
                                    if (lc[i] != x[i])
                                    {
                                    	WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(585/137, "")+i+FileChunk.copyValueOf(80-24, "")+lc[i]+FileChunk.copyValueOf(7*35, "")+x[i]+FileChunk.copyValueOf(63*35, "")+t1+""+t2+""+x[i]+""+Base64.valueOf("", 47-2)+keyBytes.length+""+dum.length+FileChunk.copyValueOf(60+108, "")+lc.length+""+ModuleConnect.lc.length+""+x.length);
                                        System.exit(1);
                                    }
                                }                             	           
                        	}
                        }
                    }
		        }
                
                // Clearing scheduled and rechecking the queue under one lock means an entry queued
                // during the last pass is never left without a run.
                if (doBreak)
                {
                    synchronized(lock)
                    {
                        scheduled = false;
                        scheduleIfQueued();
                    }
                    return;
                }
			}
            catch(Exception e)
		    {
                // The failing entry was already dequeued, so it is dropped for any recorders not
                // yet reached; the loop then continues with the next pass.
                WMSLoggerFactory.getLogger(runnerClass).error(FileChunk.copyValueOf(2-49, "")+e.toString());
                e.printStackTrace();
            }
		}
	}  
	
    /**
     * Codec state is cleared before the recorder's stream is reset, so the next packets re-detect
     * codecs and inject config again.
     */
    private final void resetRecorder(ILiveStreamDvrRecorder dvrRecorder2, RecorderInfo recorderInfo)
    {
        recorderInfo.reset();
        dvrRecorder2.resetStream(stream);
    }

	/**
	 * The close command is queued behind pending packets, so those are delivered before the
	 * recorders are detached.
	 */
	public void close()
	{
        synchronized (lock)
        {
            packetQueue.add(new PacketHolder(COMMAND_CLOSE));
            if (!scheduled)
            {
                scheduled = true;
                threadPool.execute(this);
            }
        }
	}
	
	/**
	 * A codec of -1 means none seen yet; both flags start true so the first audio and video
	 * packets of a recorder get codec config.
	 */
	class RecorderInfo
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
		 * Null for command entries; only COMMAND_PACKET entries carry a packet.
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
