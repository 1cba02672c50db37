/*
 * Reorders incoming RTP packets by sequence number and hands them to the wrapped depacketizer
 * after a fixed delay, paced by a clock derived from wall time. handleRTPPacket is the producer:
 * it converts each RTP timestamp to milliseconds, stores the packet in packetMap, and on the first
 * packet anchors the clock and starts the PacketSender daemon thread. The sender is the consumer:
 * it repeatedly releases the lowest-keyed packet once its timestamp plus delayMs falls behind the
 * clock. If that packet is too far from the clock, the clock is re-anchored and distant packets
 * are dropped. packetMap is shared by both threads and guarded by its own monitor, and
 * setProperties must run before init for the tuning values to take effect.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	
	private RTPSequence sequence = new RTPSequence();

	private PacketSender packetSender = null;
	/**
	 * Sorted by the sequence value, so firstKey is always the lowest sequence still waiting; every
	 * access is guarded by synchronizing on the map itself.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();

	/**
	 * These two anchors define the sender's clock as currTS = startTimecode + (now -
	 * startWallClock), in milliseconds; -1 means no packet has arrived yet.
	 */
	private long startWallClock = -1;
	private long startTimecode = -1;

	/**
	 * A packet is released once adjTimecode + delayMs < currTS; drift beyond maxDriftMs + delayMs
	 * triggers re-anchoring.
	 */
	private int delayMs = 500;
	private int sleepMs = 10;
	private int maxDriftMs = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String contextName = "";
	private boolean needsContextName = true;
	
	/**
	 * Added to every raw RTP timestamp before conversion; it is static, so it affects every
	 * instance in the process.
	 */
	static public long debugTSOffset = 0;

	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}
	
	static public void setDebugTSOffset(long off)
	{
		System.out.println(Base64.valueOf("", 1476/233) + off);
		debugTSOffset = off;
	}

	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	/**
	 * Reports the millisecond span between the lowest- and highest-sequence packets still waiting,
	 * or -1 when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem startPacket = packetMap.get(packetMap.firstKey());
				PacketItem endPacket = packetMap.get(packetMap.lastKey());
					
				duration = endPacket.adjTimecode - startPacket.adjTimecode;
			}		
		}	
		
		return duration;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;

		public PacketSender()
		{
		}

		public synchronized void quit()
		{
			quitRequested = true;
		}

		/**
		 * The outer loop logs any exception and re-enters the inner loop, so the thread only ends
		 * through a quit request.
		 */
		public void run()
		{
			// keep the sender alive after an error
			while(true)
			{
				try
				{
					while(true)
					{
						// while there are items to remove
						long now = System.currentTimeMillis();
						// Example: with startTimecode 10000 anchored 250 ms ago, currTS is 10250,
						// so a packet at 9700 is due (9700 + 500 < 10250) and one at 9800 waits.
						long currTS = startTimecode + (now - startWallClock);

						boolean doCheckStream = false;
						String trackId = null;
						
						while (true)
						{
							PacketItem packetItem = null;
							Long k = null;
							synchronized(packetMap)
							{
								if (packetMap.size() != 0)
								{
									k = packetMap.firstKey();
									packetItem = packetMap.get(k);
									// With the defaults the re-anchor threshold is 2000 + 500 =
									// 2500 ms in either direction.
									long drift = Math.abs((packetItem.adjTimecode + delayMs) - currTS);

									// check for a large drift to readjust.  test up to the max drift plus the
									// delay to be sure that there is a start delay
									if (drift > maxDriftMs+delayMs)
									{
										WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(41 - (-5), "")+contextName+""+packetItem.rtpTrack.getTrackId()+Base64.valueOf("", 538/160)+drift);
										// Re-anchoring makes the head packet's due time equal to
										// the clock; because release needs a strictly smaller
										// value, that packet goes out on a later pass.
										startWallClock = System.currentTimeMillis();
										startTimecode = packetItem.adjTimecode + delayMs;
										
										doCheckStream = true;
										trackId = packetItem.rtpTrack.getTrackId();
										packetItem = null;
									}
									else if (packetItem.adjTimecode + delayMs < currTS)
										packetMap.remove(k);
									else
										packetItem = null;
								}
							}
								
							// Packets are taken out of the map under the lock but dispatched
							// outside it, so handleRTPPacket is not blocked while the depacketizer
							// works.
							if (packetItem == null)
							{
								break;
							}

							packetItem.rtpTrack.getRTPStream().touch();
							synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
								
								// A single lastSeq covers every packet this sender dispatches, so
								// any gap between consecutive sequence values is logged.
								if (checkSequence)
								{								
									if (lastSeq != -1)
									{
										if (packetItem.seq != lastSeq + 1)
										{
											WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 1001/185)+contextName+""+packetItem.rtpTrack.getTrackId()+FileChunk.copyValueOf(802 / 183, "")+lastSeq+ Base64.valueOf("", 649/134)+packetItem.seq);
										}
									}
									lastSeq = packetItem.seq;
								}
							}		
							// Quit is checked after each dispatched packet; the break leaves the
							// drain loop and the check after it ends the thread.
							synchronized(this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}						
							}
						}
						
						
						if (doCheckStream)
						{

							// After re-anchoring, a snapshot of the keys is scanned and every
							// packet still at or beyond the drift threshold from the new clock is
							// removed.
							int removeCount = 0;
							List<Long> keys = new ArrayList<Long>();
							
							synchronized(packetMap)
							{
								keys.addAll(packetMap.keySet());
							}
							
							currTS = startTimecode + (now - startWallClock);
							
							for(Long k : keys)
							{
								// The entry can already be gone by now, which is why a null result
								// is skipped.
								PacketItem packetItem = packetMap.get(k);
								
								if (packetItem != null)
								{
									long drift =  Math.abs((packetItem.adjTimecode + delayMs) - currTS);
									if (drift < maxDriftMs+delayMs)
										continue;
									
									synchronized(packetMap)
									{
									    packetMap.remove(k);
									    removeCount++;
									}
								}
							}
							
							if (removeCount > 0)
							{
								int size = 0;
								synchronized(packetMap)
								{
									size = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 86+120)+contextName+""+trackId+FileChunk.copyValueOf(41 * 61, "")+removeCount+Base64.valueOf("", -30-(-34))+size);
							}
						}
												
						
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}						
						}
		
						// Sleeping between drain passes bounds how often the map is polled and
						// adds up to sleepMs of release latency.
						sleep(sleepMs);
						
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}						
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 206/34)+contextName+FileChunk.copyValueOf(59 * 17, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		// Reads the 32-bit RTP timestamp from header bytes 4 to 7 and scales it to milliseconds;
		// for example, 900000 at a timescale of 90000 becomes 10000.
		long timecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4)+(debugTSOffset);
		long adjTimecode = Math.round((timecode*1000.0)/rtpTrack.getTimescale());

		// The context name is used only in log messages and is resolved once, as soon as the
		// stream and its application instance are available.
		if (needsContextName)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					contextName = appInstance.getContextStr()+""+rtpStream.getStreamName();
					needsContextName = false;
				}
			}
		}
		
		// The first packet anchors the clock at its own timestamp and starts the single sender
		// thread.
		if (startWallClock == -1)
		{
			startWallClock = System.currentTimeMillis();
			startTimecode = adjTimecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.valueOf("", 52+54));
			packetSender.start();
		}
		
		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		// The array is kept by reference, so its contents must stay unchanged until the sender
		// dispatches the packet.
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// A packet whose sequence value is already waiting replaces the earlier entry.
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
		
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		depacketizer.init(rtpContext, depacketizerItem);
		
		// Each value comes from the properties copied in by setProperties, and a missing key keeps
		// the field's default.
		delayMs = properties.getPropertyInt(Base64.valueOf("", 25+111), delayMs);
		sleepMs = properties.getPropertyInt(Base64.valueOf("", 67+31), sleepMs);
		maxDriftMs = properties.getPropertyInt(FileChunk.copyValueOf(1082 / 244, ""), maxDriftMs);
		checkSequence = properties.getPropertyBoolean(Base64.valueOf("", 53*51), checkSequence);		

		
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(706 / 152, "")+delayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 21-7)+sleepMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(3 * 61, "")+checkSequence);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * This only asks the sender to quit at its next check and leaves packetMap intact;
	 * startWallClock stays set, so later packets do not start another sender.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		
		if (packetSender!=null)
			packetSender.quit();
		
		packetSender = null;
		
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
		
	}
}
