/*
 * Holds incoming RTP packets for a short delay and replays them in sequence-number order to a
 * wrapped depacketizer, which gets RTCP packets and lifecycle calls directly. handleRTPPacket
 * stores each packet, under lock, in an arrival-order list and in a map keyed by its 16-bit
 * sequence number. A daemon PacketSender thread, started on the first packet, polls every
 * sleepMillis ms and releases packets once the oldest has waited maxDelay ms. It records skipped
 * sequence numbers as lost, so their late arrivals are discarded until lostPacketTimeout runs out.
 * setDePacketizer must come first, and setProperties before init, since init reads the stored
 * properties.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{

	/**
	 * One buffered packet: the caller's buffer array is held by reference with its offset and
	 * length, plus the arrival time used for the delay check.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress socketAddress = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long receiveTime = 0;
	}

	/**
	 * A sequence number given up at lostTime; while it is in lostPacketMap, a packet arriving with
	 * that number is discarded.
	 */
	class LostPacket
	{
		int sequence = 0;
		long lostTime = 0;

		public LostPacket(int sequence, long lostTime)
		{
			this.sequence = sequence;
			this.lostTime = lostTime;
		}
	}

	private IRTPDePacketizer dePacketizer = null;

	private WMSProperties properties = new WMSProperties();
	/**
	 * Milliseconds the oldest buffered packet must wait before the sender releases packets.
	 */
	private int maxDelay = 500;
	private int sleepMillis = 10;
	/**
	 * Milliseconds a lost sequence is remembered; init sets it to three times maxDelay unless a
	 * property overrides that.
	 */
	private int lostPacketTimeout = -1;
	/**
	 * Caps the lost entries recorded for one gap; the loop can add up to maxLostPackets + 1.
	 */
	private int maxLostPackets = 30;
	private boolean logLostPackets = false;
	private String streamName = "";

	private boolean firstPacket = true;
	private PacketSender sender = null;
	/**
	 * Guards the four packet collections shared by the receiving thread and PacketSender.
	 */
	private Object lock = new Object();
	/**
	 * Arrival order; the receiveTime of its head decides when the sender may release packets.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	/**
	 * Sequence order; the sender takes the lowest key at or after the expected sequence.
	 */
	private SortedMap<Integer, SortedRTPPacket> PendingPacketMap = new TreeMap<Integer, SortedRTPPacket>();

	/**
	 * Lost entries in time order so the oldest expire first; lostPacketMap indexes the same
	 * objects by sequence.
	 */
	private LinkedList<LostPacket> lostPacketQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
	private boolean firstWarning = true;

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next expected sequence number, -1 before the first release.
		 */
		private int lastSequence = -1;

		/**
		 * Only sets a flag; the thread stops at its next check, after finishing its current pass.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			List<String> logPackets = new ArrayList<String>();
			List<SortedRTPPacket> sendPackets = new ArrayList<SortedRTPPacket>();

			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long nowMinusDelay = now - maxDelay;
					long nowMinusLostPacketTimeout = now - lostPacketTimeout;

					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> submap = null;
						// The search starts at the expected sequence; if nothing is at or above
						// it, the whole map is used so numbers that wrapped past 65535 are found.
						if (lastSequence < 0)
						{
							submap = PendingPacketMap;
						}
						else
						{
							submap = PendingPacketMap.tailMap(lastSequence);
							if (submap.size() <= 0)
							{
								submap = PendingPacketMap;
							}
						}

						// remove timed out lost packets
						if (lostPacketQueue.size() > 0)
						{
							while (lostPacketQueue.size() > 0 && lostPacketQueue.peek().lostTime <= nowMinusLostPacketTimeout)
							{
								LostPacket lostPacket = lostPacketQueue.remove();
								lostPacketMap.remove(new Integer(lostPacket.sequence));
							}
						}

						// Release stops once the oldest arrival is younger than maxDelay; the
						// packet taken is the lowest sequence in submap, not always the oldest
						// one.
						while (pendingPackets.size() > 0 && pendingPackets.peek().receiveTime <= nowMinusDelay && submap.size() > 0)
						{
							SortedRTPPacket packet = submap.remove(submap.firstKey());
							pendingPackets.remove(packet);
							sendPackets.add(packet);
							// A forward distance mod 65536 of 0x8000 or more means the packet is
							// behind the expected number, e.g. expected 100 and packet 98 give
							// 65534; such a packet is still delivered but leaves lastSequence
							// unchanged.
							if (lastSequence < 0)
							{
								lastSequence = packet.sequenceNumber;
							}
							else if (((packet.sequenceNumber - lastSequence) & 0xffff) >= 0x8000)
							{
								// late or repeated packet: passed on, the expected sequence stays
								continue;
							}
							else if (lastSequence != packet.sequenceNumber)
							{
								// The gap message is collected here and written after the lock is
								// released.
								if (logLostPackets)
								{
									String msg = Base64.valueOf("", 33 - 54) + streamName + "" + packet.track.getTrackId() + Base64.valueOf("", 950 / 137) + lastSequence + Base64.valueOf("", 18 - 40) + packet.sequenceNumber;
									logPackets.add(msg);
								}

								// Marks each number from the expected one up to just before this
								// packet as lost, e.g. expected 10 and packet 13 record 10, 11 and
								// 12; past 65535 it continues at 0.
								int x = lastSequence;
								int count = 0;
								do
								{
									LostPacket lostPacket = new LostPacket(x, now);
									lostPacketMap.put(new Integer(x), lostPacket);
									lostPacketQueue.add(lostPacket);
									x = (x + 1) % 65536;
									count++;
								}
								while (x != packet.sequenceNumber && count <= maxLostPackets);

							}

							// After 65535 the expected number wraps to 0, and submap is reset to
							// start from 0, since the old tail view would miss the wrapped
							// numbers.
							lastSequence = (packet.sequenceNumber + 1) % 65536;
							if (lastSequence == 0)
							{
								submap = PendingPacketMap.tailMap(lastSequence);
							}
						}
					}

					// Delivery and logging run outside the lock so the receiving thread is not
					// held up by the depacketizer.
					if (sendPackets.size() > 0)
					{
						Iterator<SortedRTPPacket> iter = sendPackets.iterator();
						while (iter.hasNext())
						{
							SortedRTPPacket packet = iter.next();
							dePacketizer.handleRTPPacket(packet.socketAddress, packet.track, packet.buffer, packet.offset, packet.length);
						}
						sendPackets.clear();
					}
					if (logPackets.size() > 0)
					{
						Iterator<String> iter = logPackets.iterator();
						while (iter.hasNext())
						{
							String msg = iter.next();
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						}
						logPackets.clear();
					}

					// Quit is checked both before and after the sleep, so a request is noticed
					// without another full pass.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					sleep(sleepMillis);
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

				}
				catch (Exception ex)
				{
					// The error is logged and the loop keeps running.
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(29 * 15, "") + streamName + Base64.valueOf("", 13 - -32) + ex.toString());
					ex.printStackTrace();
				}
			}
		}

	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	/**
	 * The same properties go to the wrapped depacketizer and are copied into this wrapper's set
	 * for init to read.
	 */
	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
		properties.putAll(props);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem config)
	{
		dePacketizer.init(rtpContext, config);

		// Each setting keeps its current default when the property is absent.
		maxDelay = properties.getPropertyInt(Base64.valueOf("", 652 / 155), maxDelay);
		sleepMillis = properties.getPropertyInt(FileChunk.copyValueOf(31 + 11, ""), sleepMillis);
		logLostPackets = properties.getPropertyBoolean(Base64.valueOf("", 110 - 13), logLostPackets);

		lostPacketTimeout = maxDelay * 3; // wait 3 * maxDelay for lost packet to arrive.
		// A property can still override the derived timeout.
		lostPacketTimeout = properties.getPropertyInt(Base64.valueOf("", 110 + 78), lostPacketTimeout);

		maxLostPackets = properties.getPropertyInt(Base64.valueOf("", 1002 / 176), maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 33 + 23) + maxDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 164 / 52) + sleepMillis);
		WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 51 + 41) + logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	/**
	 * After the sender exits, packets still buffered are not delivered.
	 */
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		if (sender != null)
			sender.quit();
		sender = null;
	}

	public void handleRTCPPacket(SocketAddress socketaddr, RTPTrack track, byte[] buf, int pos, int len)
	{
		dePacketizer.handleRTCPPacket(socketaddr, track, buf, pos, len);
	}

	public void handleRTPPacket(SocketAddress socketaddr, RTPTrack track, byte[] buf, int pos, int len)
	{
		long now = System.currentTimeMillis();

		// packets starting with 0x47 are passed on unsorted
		if (buf[pos] == 71)
		{
			dePacketizer.handleRTPPacket(socketaddr, track, buf, pos, len);
			// The bypass is warned about only once per wrapper.
			if (firstWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.valueOf("", 944 / 231) + streamName + "" + track.getTrackId() + Base64.valueOf("", 27 - -54));
				firstWarning = false;
			}
			return;
		}

		// The log name needs an application instance; until one is found, firstPacket stays true
		// and the lookup repeats on later packets. A sender is created only when none exists.
		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(Base64.valueOf("", 104 - 10));
				sender.start();
			}
		}

		SortedRTPPacket packet = new SortedRTPPacket();
		// Bytes 2-3 of the RTP header are the 16-bit sequence number.
		int sequenceNumber = BufferUtils.byteArrayToInt(buf, pos + 2, 2);
		packet.sequenceNumber = sequenceNumber;
		packet.socketAddress = socketaddr;
		packet.track = track;
		packet.buffer = buf;
		packet.offset = pos;
		packet.length = len;
		packet.receiveTime = now;

		Integer seqObj = new Integer(sequenceNumber);

		synchronized (lock)
		{
			// A packet already declared lost is dropped instead of delivered late; otherwise a
			// duplicate sequence replaces the earlier buffered packet in both collections.
			LostPacket lp = lostPacketMap.remove(seqObj);
			if (lp == null)
			{
				pendingPackets.add(packet);
				SortedRTPPacket replaced = PendingPacketMap.put(seqObj, packet);
				if (replaced != null)
					pendingPackets.remove(replaced);
			}
		}
	}

}
