/*
 * Serializes media commands for one live stream onto a thread-pool worker that feeds each of the
 * stream's named live transcoders. handlePacket, handleOnMetadata, resetTimecodes and close append
 * a PacketHolder to packetQueue under lock, and submit this runnable only when no run is active,
 * so at most one run drains the queue at a time. run takes commands in FIFO order and keeps, for
 * each transcoder, the codec ids it has seen and whether a codec config packet is still owed. It
 * forwards packets only to transcoders whose license holder is valid. A run ends after
 * maxCycleCount iterations or when the queue is empty, then resubmits itself if commands remain.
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
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command kinds stored in PacketHolder.kind; run dispatches on them.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	
 	/**
 	 * Queue entry holding a command kind and, for packet and metadata commands, the AMF packet;
 	 * timecode and metadataFlag are used only for COMMAND_ONMETADATA.
 	 */
 	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean metadataFlag = false;
		
		int kind = COMMAND_PACKET;
		
		public PacketHolder(int kind)
		{
			this.kind = kind;
		}
		
 		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.kind = COMMAND_PACKET;
		}

 		/**
 		 * This constructor always tags the entry COMMAND_ONMETADATA, so it builds metadata
 		 * commands, not media packets.
 		 */
 		public PacketHolder(AMFPacket packet,long timecode, boolean metadataFlag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.metadataFlag = metadataFlag;
			this.kind = COMMAND_ONMETADATA;
		}

	}
	
	/**
	 * Per-transcoder state keyed by transcoder name: the last seen codec ids (-1 means none seen
	 * yet), and whether the next audio or video packet may need a codec config packet sent first.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		/**
		 * Called on a codec change or a reset command; restores the start state so later packets
		 * re-learn the codecs and go through the config check again.
		 */
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;
		}
		
	}
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Filled lazily in run and touched only by the worker thread, so it is not guarded by lock.
	 */
	private Map<String,TranscoderInfo> transcoderInfos = new HashMap<String,TranscoderInfo>();
	/**
	 * Guarded by lock; producers append at the end and run removes from index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from submission until run exits; guarded by lock, which keeps a second run from being
	 * submitted while one is pending or active.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Upper bound on loop iterations per run; with 20, a run dispatches at most 20 commands before
	 * giving up the pool thread.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of transcoder names; run iterates it and looks each transcoder up on the stream.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Copies the map's current keys into the list, so keys added to the map later are not
	 * iterated; a null map throws at keySet.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}
	
	/**
	 * Queues a reset that run applies through resetTranscoder to each transcoder; the same
	 * enqueue-then-start pattern appears in the three methods below.
	 */
	public void resetTimecodes()
	{
		synchronized(lock)
		{
			this.packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void handleOnMetadata(AMFPacket packet, long maxLastTimecode, boolean metadataFlag)
	{
		synchronized(lock)
		{
			this.packetQueue.add(new PacketHolder(packet,maxLastTimecode,metadataFlag));
			
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			this.packetQueue.add(new PacketHolder(packet));
			
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Close is queued behind pending commands, so earlier packets are delivered before shutdown.
	 */
	public void close()
	{
		synchronized(lock)
		{
			this.packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * Called from run while lock is already held (Java monitors are reentrant), to pick up
	 * commands queued after the run decided to exit.
	 */
	private final void startIfPending()	
	{
		synchronized(lock)
		{
			if (!running && packetQueue.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * With 0 or less, every run exits on its first iteration without taking a command, and
	 * startIfPending resubmits it while the queue is non-empty.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
 		// Counts iterations, including the last one that finds the limit passed or the queue
 		// empty; with maxCycleCount 20 and 25 queued commands, iterations 1–20 dispatch, iteration
 		// 21 exits, and startIfPending resubmits for the other 5.
 		int cyclecount = 0;
 		boolean exit = false;
		int qSize = 0;
		
 		stream.getName();
 		stream.getStreams();
		
		while(true)
		{
			try
			{
    			PacketHolder packetHolder = null;
    			
    			// Only the dequeue holds lock; dispatch runs outside it, so producers are not
    			// blocked while transcoders work.
    			synchronized(lock)
    			{
    				cyclecount++;
	    			if (cyclecount > maxCycleCount)
	    			{
	    				exit = true;
	    			}
	    			else if (packetQueue.size() > 0)
	    			{
	    				qSize = packetQueue.size();
	    				packetHolder = packetQueue.remove(0);
	    			}
	    			else
	    			{
	    				exit = true;
	    			}
    			}
    			
    			// dispatch the queued command to every transcoder of the stream
        		if (packetHolder != null)
        		{
           			for(String transName:transcoderNames)
           			{
           				// Looked up on each command, so a name the stream no longer resolves is
           				// skipped rather than called.
           				ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transName);
           				if (liveStreamTranscoder == null)
           					continue;

           				TranscoderInfo info = transcoderInfos.get(transName);
           				if (info == null)
           				{
           					info = new TranscoderInfo();
           					transcoderInfos.put(transName, info);
           				}
				
        				if (packetHolder.kind == COMMAND_PACKET)
        				{
        					boolean resetStream = false;
        					// Type 8 is read as audio and type 9 as video through the FLVUtils
        					// codec readers; other types skip the codec and config checks and are
        					// forwarded unchanged.
        					int chunkType = packetHolder.packet.getType();
        			
        					if (chunkType == 8)
        					{
        						if (packetHolder.packet.getSize() > 0)
        						{
        							int currentCodecId = FLVUtils.getAudioCodec(packetHolder.packet);
        							
	        						// The first non-empty packet fixes the codec id. A later,
	        						// different id triggers resetTranscoder, which clears the id
	        						// so the next audio packet records the new one, and sets the
	        						// config flags so this packet goes through the config check.
	        						if (info.audioCodec < 0)
	        						{
	        							info.audioCodec = currentCodecId;
	        						}
	        						else if (info.audioCodec != currentCodecId)
	        						{
	        							resetStream = true;
	        						}
        						}
        					}
        					else if (chunkType == 9)
        					{
    							if (packetHolder.packet.getSize() > 0)
    							{
    								int currentCodecId = FLVUtils.getVideoCodec(packetHolder.packet);
    	  							if (info.videoCodec < 0)
    	  							{
    	  								info.videoCodec = currentCodecId;
    	  							}
    	  							else
    	  							{
    	  								if (info.videoCodec != currentCodecId)
    	  									resetStream = true;
    	  							}
    							}
        					}
        					
        					if (resetStream)
        					{
        						resetTranscoder(liveStreamTranscoder, info);
        					}
        					
        					AMFPacket restartPacket = null;
        					
        					// After start or reset, the first non-empty packet of each kind clears
        					// its flag. Only audio codec id 10 or video codec id 7 packets that
        					// are not themselves config packets fetch the stored config packet by
        					// the packet's absolute timecode, and the flag stays set if none is
        					// found, so the next packet retries.
        					if (info.needAudioConfig || info.needVideoConfig)
        					{
        						if (info.needAudioConfig && chunkType == 8)
        						{
        							info.needAudioConfig = false;

					            	// Empty packets carry no codec bytes, so the flag is restored
					            	// and the check waits for a packet with payload.
					            	if (packetHolder.packet.getSize() <= 0)
					            		info.needAudioConfig = true;
        							else			            	
        							{
            			            	if (FLVUtils.getAudioCodec(packetHolder.packet) == 10)
            			            	{
            			            		if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
            			            		{
    											restartPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
    											if (restartPacket == null)
    												info.needAudioConfig = true;
		            			            }
            			            	}
        							}
        						}
        						else if (info.needVideoConfig && chunkType == 9)
        						{
        							info.needVideoConfig = false;
					            	if (packetHolder.packet.getSize() <= 0)
					            		info.needVideoConfig = true;
				            		else
					            	{            		
    	    			            	if (FLVUtils.getVideoCodec(packetHolder.packet) == 7)
    	    			            	{
    	    								if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
    	    								{
    	    									restartPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
    										
    	    									if (restartPacket == null)
    	    										info.needVideoConfig = true;
    	    								}
		            			    }
            			        }
            			   }
            			}
        				
        				LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
        				
        				if (restartPacket != null)
        				{
    						// A new packet is built with the current packet's timecode, leaving
    						// the stored config packet's timecode as it was; it is sent just
    						// before the media packet.
    						AMFPacket restartPacketCopy = new AMFPacket(restartPacket.getType(), restartPacket.getSrc(), restartPacket.getSize());
    						restartPacketCopy.setAbsTimecode(packetHolder.packet.getAbsTimecode());
    						restartPacketCopy.addData(restartPacket.getData(), 0, restartPacket.getSize());
    						
    						if (licenseHolder != null && licenseHolder.isValid())
    							liveStreamTranscoder.handlePacket(stream,restartPacketCopy);
        				}
        				
						// Without a valid license holder the packet is dropped for this
						// transcoder, though the codec state above is still updated.
						if (licenseHolder != null && licenseHolder.isValid())
							liveStreamTranscoder.handlePacket(stream,packetHolder.packet);
						
        			}
        			else if (packetHolder.kind == COMMAND_ONMETADATA)
        			{
        				LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
						if (licenseHolder != null && licenseHolder.isValid())
							liveStreamTranscoder.handleOnMetadata(stream,packetHolder.packet,packetHolder.timecode,packetHolder.metadataFlag);
        			}
        			else if (packetHolder.kind == COMMAND_RESETSTREAM)
        			{
        				resetTranscoder(liveStreamTranscoder,info);
        			}
        			else if (packetHolder.kind == COMMAND_CLOSE)
					{
						// Shutdown failures are logged and do not stop the license release below
						// or the remaining transcoders.
						try
						{
							liveStreamTranscoder.shutdown(stream);
							stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder,stream);
						}
						catch(Exception e)
						{
		    				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.copyValueOf(78 - 73, "")+e.toString());
						}

						// Releases this transcoder's holder from the application's license counter
						// of type 1, passing bytes built as ModuleConnect.lc[i] XOR
						// primaryBytes[(i+11) mod its length]; the server-wide counter of the same
						// type serves as the lock.
						LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
						if (licenseHolder != null)
						{
							IApplicationInstance appInstance = stream.getStreams().getAppInstance();
							
		    				int licenseType = 1;
		    				
							BigInteger primaryValue = (BigInteger)(MediaStreamBase.sinfo.get(FileChunk.copyValueOf(34 - 47, "")));
							BigInteger secondaryValue = (BigInteger)(MediaStreamBase.sinfo.get(FileChunk.copyValueOf(507 / 151, "")));

							byte[] primaryBytes = primaryValue.toByteArray();
							byte[] secondaryBytes = secondaryValue.toByteArray();
							
							byte[] li = new byte[ModuleConnect.lc.length];
							
							System.arraycopy(ModuleConnect.lc, 0, li, 0, ModuleConnect.lc.length);
							for(int i = 0; i < li.length; i++)
							{
								li[i] ^= primaryBytes[(i+11) % primaryBytes.length];
							}
							
							synchronized (Server.getInstance().getLicenseCounter(licenseType))
							{
								((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(licenseHolder, li);
							}
							
							// verify the masked license bytes; terminate on mismatch
							byte[] checkBytes = new byte[ModuleConnect.lc.length];
							// For index i the expected byte is lc[i] XOR primaryBytes[(i+11) mod
							// its length] XOR secondaryBytes[(i+8) mod its length], compared with
							// li after disconnect has used it; exit(1) stops the whole JVM.
							System.arraycopy(ModuleConnect.lc, 0, checkBytes, 0, ModuleConnect.lc.length);
							
							for(int i = 0; i < ModuleConnect.lc.length; i++)
							{
								byte originalByte = checkBytes[i];
								byte afterFirstMask = checkBytes[i] ^= primaryBytes[(i+11) % primaryBytes.length];
								byte afterSecondMask = checkBytes[i] ^= secondaryBytes[(i+8) % secondaryBytes.length];
								
								if (li[i] != checkBytes[i])
								{
									WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 103 + 31)+i+FileChunk.copyValueOf(38 - 26, "")+li[i]+Base64.valueOf("", 85 + 104)+checkBytes[i]+FileChunk.copyValueOf(1285 / 240, "")+originalByte+""+afterFirstMask+""+afterSecondMask+""+Base64.valueOf("", 17 * 55)+primaryBytes.length+""+secondaryBytes.length+Base64.valueOf("", 49 * 5)+li.length+""+ModuleConnect.lc.length+""+checkBytes.length+"");
									System.exit(1);
								}
							}
						}						

					}
        		}
    			
        		}
    			// leave the loop when the queue is empty or the cycle limit is reached
    			if (exit)
    			{
   					// running is cleared first so startIfPending can resubmit for commands queued
   					// between the last dequeue and this point.
   					synchronized(lock)
        			{
	   					running = false;
   	   					startIfPending();   					
    				}
    				
           			return;
    			}
   			}
			catch(Exception exss)
			{
				// An exception skips the remaining transcoders for a command that has already been
				// dequeued; the loop then goes on to the next command.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.valueOf("", 67 + 11)+exss.toString());
 			}
		}
	}
	
	/**
	 * Clears the tracked state before resetting the transcoder, so following packets re-learn
	 * codecs and resend codec config.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder,TranscoderInfo info)
	{
		info.reset();

		liveStreamTranscoder.resetStream(stream);
	}
	
	
    
}
