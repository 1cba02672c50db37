/*
 * Tracks the health of one media stream by polling it. Each monitor() call reads the stream's list
 * of play packets and scans only the packets whose sequence numbers are newer than the last one
 * seen. It compares each packet's timecode with the previous packet of the same kind, and compares
 * the latest audio and video timecodes with each other. It then runs startup, timeout and
 * tolerance checks in a fixed order and stores one health state code, which getHealthState()
 * returns. init() or setStream() must supply the stream before monitor() has packets to scan, and
 * reset() returns all tracking to the not-started state.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set to true by init() when the class logger has debug enabled, and then monitor() writes a
	 * summary line on every call; init() never sets it back to false.
	 */
	public boolean debugLog = false;
	
	/**
	 * Health state codes held in healthState. The comment beside each problem code names the
	 * setting that must be positive or enabled before monitor() can produce that code.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;				// streamMonitorStreamStartTimeout > 0
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;						// streamMonitorStreamTimeout > 0

	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;			// streamMonitorVideoTCToleranceEnable == true
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;			// streamMonitorVideoTCToleranceEnable == true
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;			// streamMonitorAudioTCToleranceEnable == true
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;			// streamMonitorAudioTCToleranceEnable == true
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;			// streamMonitorDataTCToleranceEnable == true	
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;			// streamMonitorDataTCToleranceEnable == true
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;			// streamMonitorAVSyncToleranceEnable == true

	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;				// streamMonitorVideoStartTimeout > 0
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;						// streamMonitorVideoTimeout > 0
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;				// streamMonitorAudioStartTimeout > 0
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;						// streamMonitorAudioTimeout > 0

	/**
	 * Guards settings, counters, packet history and health state; getLock() hands it out so
	 * callers can synchronize with monitor().
	 */
	protected Object lock = new Object();
	
	protected IMediaStream stream = null;
	/**
	 * Starts as NOTSTARTED. monitor() moves it to HEALTHY only from NOTSTARTED, so a stored
	 * problem code stays until another problem replaces it or reset() runs.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	
	/**
	 * Sequence number of the newest packet already scanned; -1 means none, so the next scan starts
	 * at the head of the list.
	 */
	protected long lastSeq = -1;
	/**
	 * Each TC field holds the absolute timecode of the last packet of that kind, and each RT field
	 * holds the wall-clock millis of the monitor() call that saw it; -1 means that kind has not
	 * been seen yet.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	
	/**
	 * Wall-clock millis of the last monitor() call that found new packets; the stream timeout is
	 * measured from it.
	 */
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Wall-clock millis of the first and latest monitor() calls; every startup timeout is measured
	 * from the first.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	/**
	 * Becomes true the first time the packet list is non-empty, and only reset() clears it.
	 */
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals since reset(), counted once per offending packet, whether or not the matching
	 * check is enabled.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	// Timeouts/tolerances
	protected int streamMonitorStreamStartTimeout = 20000; 	// Stream start timeout in milliseconds. 0 disables startup timeout checks. 
	protected int streamMonitorStreamTimeout = 12000; 		// Stream timeout waiting for new packets in milliseconds. 0 disables timeout checks.
	protected int streamMonitorVideoStartTimeout = 0; 		// Video start timeout in milliseconds. 0 disables video start timeout checks.
	protected int streamMonitorVideoTimeout = 0; 			// Video timeout in milliseconds. 0 disables video timeout checks
	protected int streamMonitorAudioStartTimeout = 0;		// Audio start timeout in milliseconds. 0 disables audio start timeout checks.
	protected int streamMonitorAudioTimeout = 0; 			// Audio timeout in milliseconds. 0 disables audio timeout checks.
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;	// Video tolerance checks enable/disable
	protected int streamMonitorVideoTCPosTolerance = 3000; 			// Positive video tolerance in milliseconds.
	protected int streamMonitorVideoTCNegTolerance = -500; 			// Negative video tolerance in milliseconds.
	protected boolean streamMonitorAudioTCToleranceEnable = false; 	// Audio tolerance checks enable/disable
	protected int streamMonitorAudioTCPosTolerance = 3000;			// Positive audio tolerance in milliseconds.
	protected int streamMonitorAudioTCNegTolerance = -500;			// Negative audio tolerance in milliseconds.
	protected boolean streamMonitorDataTCToleranceEnable = false;	// Data tolerance checks enable/disable
	protected int streamMonitorDataTCPosTolerance = 3000;			// Positive data tolerance in milliseconds.
	protected int streamMonitorDataTCNegTolerance = -500;			// Negative data tolerance in milliseconds.
	protected boolean streamMonitorAVSyncToleranceEnable = false; 	// AV Sync tolerance checks enable/disable
	protected int streamMonitorAVSyncTolerance = 1500;				// AV Sync tolerance in milliseconds. How far apart the audio and video timestamps can be before signalling a tolerance problem
	
	/**
	 * Attaches the stream to watch and enables debug summaries if the logger allows them; it does
	 * not reset any tracking state.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Drops the stream reference, after which monitor() finds no packets and getStreamContext()
	 * returns its fallback text.
	 */
	public void close()
	{
		this.stream = null;
	}
	
	/**
	 * Forgets the per-packet history but keeps the counters, the start flag and the monitor times.
	 * reset() calls it, and so does monitor() when it can no longer match the sequence.
	 */
	private final void clearLastPacketState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;

		lastNewPacketsRT = -1;
	}
	
	public void reset()
	{
		// Logs the reset with the stream context before taking the lock.
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.valueOf("", 969 / 237)+getStreamContext()+"");
		
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			
			clearLastPacketState();
	
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
			
		}
	}
	
	/**
	 * Context text for log lines, with fixed fallback text when no stream is attached.
	 */
	private final String getStreamContext()
	{
		return stream ==  null ? FileChunk.copyValueOf(2475, "") : stream.getContextStr();
	}
	
	/**
	 * Meant to be called periodically. The wall-clock time of each call becomes the receive time
	 * of every packet that call scans, so timeouts can only be detected to the nearest call
	 * interval.
	 */
	public void monitor()
	{
		long monitorTC = System.currentTimeMillis();
		long monitorInterval = 0;
		
		// monitorInterval stays 0 on the first call and feeds only the debug line.
		if (lastMonitorTC > 0)
			monitorInterval = monitorTC - lastMonitorTC;
		
		lastMonitorTC = monitorTC;
		if (firstMonitorTC < 0)
			firstMonitorTC = monitorTC;
	
		long firstSeq = -1;
		long curLastSeq = -1;
		
		try
		{
	
			boolean hasPackets = false;
			boolean hasNewPackets = false;
			boolean videoTCPosOut = false;
			boolean audioTCPosOut = false;
			boolean dataTCPosOut = false;
			boolean videoTCNegOut = false;
			boolean audioTCNegOut = false;
			boolean dataTCNegOut = false;
			boolean avSyncOut = false;
			
			int newPackets = 0;
			int videoPackets = 0;
			int dataPackets = 0;
			int audioPackets = 0;
			long newAudioDrift = 0;
			long newVideoDrift = 0;
			long newDataDrift = 0;
	
			// Look at packets received since last monitor() call, check for signs of a problem
			synchronized(lock)
			{
	
				// Retrieve a list of media packets from client
				if (stream != null)
				{
					List<AMFPacket> packets = stream.getPlayPackets();
					if (packets != null)
					{
						int count = packets.size();
						
						if (count > 0)
						{
							
							hasPackets = true;
							
							// find the first packet not seen by the previous call
							AMFPacket lastPacket = packets.get(count-1);
							int i = 0;
							// Assumes consecutive sequence numbers. For example, with count 10,
							// the last packet at seq 105 and lastSeq 100, i = 10 - 5 = 5, so
							// indexes 5 to 9 are new. If i reaches count, nothing is new and the
							// loop does not run.
							if (lastSeq >= 0)
								i = (int)(count - (lastPacket.getSeq() - lastSeq));
							
							// A negative index means more packets arrived than the list holds, so
							// the old history cannot be matched; it is cleared and the whole list
							// is scanned. For example, lastSeq 90, count 10 and last seq 105 give
							// i = -5.
							if (i < 0)
							{
								clearLastPacketState();
								i = 0;
							}
								
							
							// Every packet advances lastSeq and counts toward newPackets,
							// including types the switch ignores.
							for(; i < count; i++)
							{
								AMFPacket packet = packets.get(i);
								lastSeq = packet.getSeq();
								newPackets++;
								
								int type = packet.getType();
								long tc = packet.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = lastSeq;
								curLastSeq = lastSeq;
	
								switch (type)
								{
									// The step from the previous audio timecode must lie within
									// the negative and positive tolerances. With the defaults and
									// a previous timecode of 1000, tc 4500 gives a step of 3500 >
									// 3000 (positive), and tc 400 gives -600 < -500 (negative).
									// Only the last offending drift in a call is kept for the log.
									case 8: // audio
										audioPackets++;  
										if (lastAudioTC >= 0)
										{
											if ((tc - lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												audioTCPosOut = true;
												newAudioDrift = tc - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((tc - lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												audioTCNegOut = true;
												newAudioDrift = tc - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = tc;
										lastAudioRT = monitorTC;
										break;
									// Same checks as for audio, using the video tolerances and
									// history.
									case 9: // video
										videoPackets++;  
										if (lastVideoTC >= 0)
										{
											if ((tc - lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												videoTCPosOut = true;
												newVideoDrift = tc - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((tc - lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												videoTCNegOut = true;
												newVideoDrift = tc - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = tc;
										lastVideoRT = monitorTC;
										break;
									// Types 15 and 18 share one data history and one set of
									// tolerances.
									case 15: // data
									case 18: // data
										dataPackets++;  
										if (lastDataTC >= 0)
										{
											if ((tc - lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												dataTCPosOut = true;
												newDataDrift = tc - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((tc - lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												dataTCNegOut = true;
												newDataDrift = tc - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = tc;
										lastDataRT = monitorTC;
										break;
								}
								
								//av sync
								if (lastVideoTC >= 0 && lastAudioTC >= 0 && (type==9 || type==8))
								{
									if (Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avSyncOut = true;
										avSyncOutOfToleranceCount++;
									}
								}
							}
	
							if (newPackets > 0)
								hasNewPackets = true;
	
						}
					}
				}
	
				// Evaluate health for the new set of packets
				int newHealthState = -1;
				
				// check stream startup
				if (!isStreamStarted)
				{
					if (hasPackets)
						isStreamStarted = true;
					else
					{
						if ((monitorTC - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
							newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				// check timeouts and tolerances
				if (isStreamStarted && newHealthState < 0)
				{
					// Check for stream time out
					if (hasNewPackets)
						lastNewPacketsRT = monitorTC;
					else if ((monitorTC - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT;

					if (newHealthState < 0)
					{	
						// Check for video timeout
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (monitorTC - firstMonitorTC) > streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (videoPackets <= 0 && streamMonitorVideoTimeout > 0)
						{
							if ((monitorTC - lastVideoRT) > streamMonitorVideoTimeout)
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
						}
						
						if (newHealthState < 0)
						{
							// Check for audio timeout
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (monitorTC - firstMonitorTC) > streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (audioPackets <= 0 && streamMonitorAudioTimeout > 0)
							{
								if ((monitorTC - lastAudioRT) > streamMonitorAudioTimeout)
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
							}
	
							// The tolerance checks do not stop one another, so when several fire
							// the later one wins: AV sync beats data, data beats audio, and audio
							// beats video. Within one kind, a negative result beats a positive
							// one.
							if (newHealthState < 0)
							{
								// Check for tolerance problems
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoTCNegOut)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoTCPosOut)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioTCNegOut)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioTCPosOut)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
	
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataTCNegOut)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataTCPosOut)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOut)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
	
				// A problem found in this call replaces the stored state; if there is none, only
				// NOTSTARTED changes, becoming HEALTHY once the stream has started.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;
				
				
				// One line with the interval, the scanned sequence range, the state, per-type
				// packet counts, and per-kind totals, enable flags and last drift.
				if (debugLog)
				{
					 
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.copyValueOf(133, "")+getStreamContext()+Base64.valueOf("", -16 - 61));
					sb.append(FileChunk.copyValueOf(559 / 82, "")+monitorInterval);
					sb.append(FileChunk.copyValueOf(525, "")+firstSeq+""+curLastSeq+""+lastSeq);
					sb.append(FileChunk.copyValueOf(4, "")+healthState);
					sb.append(Base64.valueOf("", -31 - 38)+newPackets+""+audioPackets+""+videoPackets+""+dataPackets);
					sb.append(Base64.valueOf("", 55 - -32)+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+newAudioDrift);
					sb.append(Base64.valueOf("", 35 * 35)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+newVideoDrift);
					sb.append(Base64.valueOf("", 163 / 40)+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+newDataDrift);
					sb.append(Base64.valueOf("", 50 - -56)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
				 	 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.valueOf("", 39 * 9)+e.toString());
		}
	}

	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * Maps a state code to a display label; any value outside the constants keeps the default
	 * label assigned first.
	 */
	public static String healthStateToName(int state)
	{
		String name = Base64.valueOf("", 41 * 7);
		switch(state)
		{
			case MediaStreamMonitor.MONITORSTATE_HEALTHY:
				name = Base64.valueOf("", 47 * 41);
				break;
			case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
				name = FileChunk.copyValueOf(858 / 226, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
				name = FileChunk.copyValueOf(74 - 25, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
				name = FileChunk.copyValueOf(29 * 39, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				name = Base64.valueOf("", 8 - -32);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				name = Base64.valueOf("", 586 / 142 );
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				name = Base64.valueOf("", -4 - -21 );
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				name = FileChunk.copyValueOf(59 * 31, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				name = FileChunk.copyValueOf(112 + 24, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				name = Base64.valueOf("", -1 - 17);
				break;
			case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				name = FileChunk.copyValueOf(68, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				name = FileChunk.copyValueOf(73, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
				name = Base64.valueOf("", -1 + 43);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				name = FileChunk.copyValueOf(33, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
				name = FileChunk.copyValueOf(35 * 45, "");
				break;
		}
		return name;
	}

	/**
	 * The settings accessors use the shared lock, and monitor() holds that lock through its whole
	 * scan, so a change takes effect at the next call rather than partway through one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	public void setStreamMonitorStreamStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = timeout;
		}
	}
	
	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}

	public void setStreamMonitorStreamTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = timeout;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * A timecode step larger than this value counts as positive drift.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int tolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = tolerance;
		}
	}
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Compared as a signed value: a step smaller than this, such as -600 against -500, counts as
	 * negative drift.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int tolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = tolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int tolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = tolerance;
		}
	}
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int tolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = tolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int tolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = tolerance;
		}
	}
	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int tolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = tolerance;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Compared with the absolute difference between the latest audio and video timecodes.
	 */
	public void setStreamMonitorAVSyncTolerance(int tolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = tolerance;
		}
	}
	
	/**
	 * -1 until the first monitor() call after construction or reset().
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * These totals keep growing across calls and are cleared only by reset().
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Replaces the watched stream without clearing the packet history or counters.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Any value of 0 or less disables the video start check.
	 */
	public void setStreamMonitorVideoStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = timeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * Any value of 0 or less disables the video timeout check.
	 */
	public void setStreamMonitorVideoTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = timeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Any value of 0 or less disables the audio start check.
	 */
	public void setStreamMonitorAudioStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = timeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * Any value of 0 or less disables the audio timeout check.
	 */
	public void setStreamMonitorAudioTimeout(int timeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = timeout;
		}
	}
}
