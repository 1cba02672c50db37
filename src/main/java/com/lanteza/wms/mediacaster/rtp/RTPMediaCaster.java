/*
 * Pulls an RTP stream into the server by fetching a session description from a provider class
 * loaded by name, opening an RTP session from it, and reconnecting when the stream stops. init
 * loads the provider and calls connect, which queues a single Reconnector on the virtual host's
 * thread pool; that Reconnector retries with a delay until openRTPSession leaves a non-null
 * rtpSession or connecting is disabled. Two monitors are shared: lock guards rtpSession,
 * dataProvider and connectEnabled, while stateLock guards only reconnectPending and
 * watchdogRunning, so the watchdog and Reconnector can see each other's state without holding
 * lock. doWatchdog compares the last played packet's sequence number between passes and, after no
 * new packet for longer than streamTimeout, calls forceReset, which closes the session and queues
 * another Reconnector.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * True from scheduleReconnect until a Reconnector run ends by success, stop or exception; this
	 * keeps at most one run queued and makes doWatchdog skip its pass while reconnecting.
	 */
	private boolean reconnectPending = false;
    /**
     * Set for the whole of a doWatchdog pass; while it is set the Reconnector skips its attempt
     * and sleeps again.
     */
    private boolean watchdogRunning = false;
    /**
     * Separate monitor for the two flags above, so they can be read while another thread holds
     * lock during a connect attempt.
     */
    private Object stateLock = new Object();
    private String streamName = null;
    /**
     * Set by connect and cleared by disconnect; the Reconnector stops when it is false, and
     * onDisconnect resets only when it is true.
     */
    private boolean connectEnabled = false;
    /**
     * Non-null only after openRTPSession has started recording; the Reconnector and
     * doWatchdogInternal treat non-null as connected.
     */
    private RTPSession rtpSession = null;
    
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    /**
     * Passed to the provider with every request so the provider can report a lost connection
     * through onDisconnect.
     */
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class name; init replaces it with the property value when one is set.
	 */
	private String dataProviderClassName = Base64.valueOf("", -50 + 51);
    /**
     * Cleared after a failed port check so repeated attempts do not repeat the warnings; set again
     * after a successful connect.
     */
    private boolean logPortWarnings = true;
    /**
     * Counts Reconnector runs for the log lines only; incremented under lock.
     */
    private int reconnectCount = 0;

	
	public RTPMediaCaster()
	{
		mediaCasterType = 3;
        
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 92 - 53)+hashCode()+"");
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 90 + 99)+hashCode()+"");

		// Each property lookup gets the current value as its fallback.
		streamTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(72 + 2, ""), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.valueOf("", 23 - 53), dataProviderClassName);
		
		// The provider must exist before connect queues the first attempt; if loading fails,
		// dataProvider stays null, getStreamInfo returns null, and every attempt fails.
		loadDataProvider();
		
		// Stored before connect because the Reconnector and openRTPSession read streamName.
		this.streamName = streamName;
		connect();
	}
	
	/**
	 * Creates the provider through its no-argument constructor and passes it this caster in init;
	 * any failure, such as an unknown class or a failed cast, is only logged and leaves
	 * dataProvider null.
	 */
	private final void loadDataProvider()
	{
		try
		{
			Class<?> dataProviderClass = Class.forName(dataProviderClassName);
			if (dataProviderClass != null)
			{
				synchronized(lock)
				{
					// Assigned under lock because closeRTPSession and doWatchdogInternal read
					// dataProvider under the same monitor.
					dataProvider = (IRTPSessionDescriptionDataProvider)dataProviderClass.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.valueOf("", 45 + 64)+dataProviderClassName+Base64.valueOf("", 1352 / 236)+e.toString());
		}
	}
	
    /**
     * Because it checks connectEnabled first, a disconnect the provider reports after disconnect()
     * has been called does not queue a new reconnect.
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
    {
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (RTPMediaCaster.this.connectEnabled)
				{
					RTPMediaCaster.this.forceReset();
				}				
			}
		}
    }
    
	/**
	 * The attempt number restarts at 0 for each Reconnector run and rises by one per attempt.
	 */
	public RTPSessionDescriptionData getStreamInfo(String uri, int requestAttempt)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), uri, requestAttempt, sessionHandler, this);
		return null;
	}
	
	/**
	 * Called from openRTPSession only after a stream exists and rtpSession has been set.
	 */
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}
	
	/**
	 * One reconnect cycle run on a pool thread: sleep, try to open a session, repeat until it
	 * succeeds, connecting is disabled, the item turns invalid, or an exception ends it.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
	
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		public void run()
		{
			// A local copy taken under lock, so the start and end log lines show the same number
			// even if another run increments the field.
			int reconnectCount = 0;
			synchronized(lock)
			{
				RTPMediaCaster.this.reconnectCount++;
				reconnectCount = RTPMediaCaster.this.reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(43 * 47, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.valueOf("", 20 - -41)+reconnectCount);
			
			try
			{
				int requestAttempt = 0;
		
				// Timecodes are reset and the stream marked not running before any attempt.
				resetStreamTimecodes();
				setStreamRunning(false);
				
				long lastConnectAttempt = 0;
				while(true)
				{
					// determine how long to wait before reconnecting
					lastConnectAttempt = System.currentTimeMillis();
					// The delay is never below 100 ms, so a returned 0 still gives a 100 ms sleep
					// and the loop cannot spin.
					int delayms = Math.max(getReconnectDelay(lastConnectAttempt), 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(111 - 36, "")+delayms);
					if (delayms > 0)
						Thread.sleep(delayms);
					
					boolean watchdogRunning = false;
					synchronized(stateLock)
					{
						watchdogRunning = RTPMediaCaster.this.watchdogRunning;
					}
					// Skipping here keeps a connect attempt from overlapping a watchdog pass; the
					// loop sleeps and checks again.
					if (watchdogRunning)
					{
						continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					long timerStart = System.currentTimeMillis();
					setConnectLastAttempt(timerStart);
					RTPMediaCaster.this.resetStreamTimeout();
					
					synchronized(lock)
					{
						// Clearing reconnectPending before leaving lets a later scheduleReconnect
						// queue a fresh run.
						if (mediaCaster == null || !connectEnabled || !isValid)
						{
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
							break;
						}
						
						(((ApplicationInstance)appInstance)).notifyMediaCasterConnectStart(mediaCaster);
						
						RTPSessionDescriptionData rtpSDPData = getStreamInfo(streamName, requestAttempt);
						// A null or empty-description result skips the open, so rtpSession stays
						// as it was and the attempt counts as a failure below.
						if (rtpSDPData != null && rtpSDPData.isValid())
						{		
							openRTPSession(rtpSDPData);
						}	
						// Incremented even when no data came back, so the provider sees a rising
						// count across failed attempts.
						requestAttempt++;
						
						if (rtpSession != null)
						{
							setConnectLastSuccess(timerStart);
							synchronized(stateLock)
							{
								reconnectPending = false;
							}
							(((ApplicationInstance)appInstance)).notifyMediaCasterConnectSuccess(mediaCaster);
							// Re-enabled so the first port failure after this success is logged
							// again.
							logPortWarnings = true;
							break;
						}
						else
						{
							(((ApplicationInstance)appInstance)).notifyMediaCasterConnectFailure(mediaCaster);
						}	
					}
				}
			}
			catch(Exception e)
			{
				// An exception, including an interrupt during the sleep, ends the run;
				// reconnectPending is cleared so a later forceReset or connect can still queue a
				// new run.
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.copyValueOf(1556 / 252, "")+e.toString());
				e.printStackTrace();
				synchronized(stateLock)
				{
					reconnectPending = false;
				}
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(123 + 126, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(279 / 45, "")+reconnectCount);
		}		
	}	

	/**
	 * Only the caller that moves reconnectPending from false to true submits a Reconnector, so
	 * repeated resets while one is pending add no second run; submission happens outside
	 * stateLock.
	 */
	private void scheduleReconnect()
	{
		boolean doSchedule = false;
		synchronized(stateLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				doSchedule = true;
			}
		}
		if (doSchedule)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Any open session is closed first, so after this call rtpSession is either the new session or
	 * null. On each failure path the reserved session id is removed again.
	 */
	public void openRTPSession(RTPSessionDescriptionData rtpSDPData)
	{
		synchronized(lock)
		{
			if (rtpSession != null)
				closeRTPSession();
			
			String sdp = rtpSDPData.getSessionDescriptionData();

			IApplicationInstance appInstance = this.getAppInstance();
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        RTPSessions rtpSessions = rtpContext.getSessions();
	        // This id is reserved now and must be released on every path that does not end with an
	        // open session.
	        String sessionID = rtpSessions.getNextSessionId();
	        String uri = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	        RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, uri, sdp);

	    	// When the provider reports ports already negotiated, both the port checks and the
	    	// port reservation below are skipped.
	    	if (!rtpSDPData.isPortsNegotiated())
	    	{
		        boolean portsValid = true;
		        List<String> tracks = rtpStream.getTrackNames();	
		        for(String trackID : tracks)
		        {
		        	RTPTrack track = rtpStream.getTrack(trackID);
		        	if (track == null)
		        		continue;
		        
			        int dataPort = track.getRTPInPortNum();
			        int controlPort = track.getRTCPInPortNum();
			        
			        boolean dataPortValid = true;
			        boolean controlPortValid = true;
	
			        // Ports of 0 or less are not checked; the control port is checked only for
			        // tracks that use RTCP.
			        if (dataPort > 0)
				        dataPortValid = appInstance.isRTPIncomingDatagramPortValid(dataPort);
			        if (track.isRTCP() && controlPort > 0)
				        controlPortValid = appInstance.isRTPIncomingDatagramPortValid(controlPort);
			        
			        if (!dataPortValid)
			        {
			        	if (logPortWarnings)
			        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.copyValueOf(680 / 116, "") + uri + Base64.valueOf("", 86 + 79) + dataPort);
			        	portsValid = false;
			        }
			        if (!controlPortValid)
			        {
			        	if (logPortWarnings)
			        		WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.copyValueOf(247 / 56, "") + uri + Base64.valueOf("", -19 - -46) + controlPort);
			        	portsValid = false;
			        }
		        }
		        if (!portsValid)
		        {
		        	// The loop checks every track before this return, so each bad port gets its
		        	// own warning before warnings are turned off.
		        	logPortWarnings = false;
		        	// no session was opened, release the session id
		        	rtpSessions.removeSession(sessionID);
		        	return;
		        }
	    	
		        // reserve the incoming data ports
		        for(String trackID : tracks)
		        {
		        	RTPTrack track = rtpStream.getTrack(trackID);
		        	if (track == null)
		        		continue;
		        	
			        int dataPort = track.getRTPInPortNum();
			        if (dataPort > 0)
			        	rtpContext.acquireUDPPortPair(dataPort);
		        }
	    	}
	        
	        RTPSession rtpSession = new RTPSession(sessionID);
	        rtpSessions.addSession(rtpSession);
	        
			// set stream settings
	        rtpStream.setMode(2);
	        rtpSession.addRTSPStream(rtpStream);
	        rtpSession.setAppInstance(appInstance);
	        rtpStream.setAppName(appInstance.getApplication().getName());
	        rtpStream.setAppInstanceName(appInstance.getName());
	        
	        // Splits the configured name into name and extension, with the item's extension as the
	        // default.
	        String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
	        String newStreamName = streamNameExt[0];
	        String newStreamExt = streamNameExt[1];
	        rtpStream.setStreamName(newStreamName);
	        rtpStream.setStreamNameLogging(newStreamName);
	        rtpStream.setStreamExt(newStreamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
	        rtpStream.setCheckSSRC(false);
	        rtpStream.setCheckIpAddr(true);
	
	        rtpSessions.notifySessionCreate(appInstance, rtpSession);
	        
			// setup and record stream
	        RTPRequestStatus reqStatus = new RTPRequestStatus();
	        // createStream runs only if announce did not already create the stream; if neither
	        // did, rtpSession stays null.
	        rtpStream.announce(reqStatus);
			if (!rtpStream.streamExists())
				rtpStream.createStream(reqStatus);
	        
			if (rtpStream.streamExists())
			{
				setStream(rtpStream.getStream());
				List<String> sdpTracks = rtpStream.getTrackNames();
				for(String trackID : sdpTracks)
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackID);
					if (rtpTrack != null)
					{
						rtpTrack.setup(reqStatus, null);
						rtpTrack.play(reqStatus, false);
					}
				}
				
				rtpStream.record(reqStatus);
				
		        rtpStream.getMetadataPacket();
		        
		        // Set only after recording has started, so other threads never see a session whose
		        // stream is not yet set up.
		        this.rtpSession = rtpSession;
		        
		        onSessionStart(rtpSession);
			}

			// The field was null on entry or cleared by closeRTPSession, so null here means no
			// stream could be created.
			if (this.rtpSession == null)
			{
				// need to remove session
				rtpSessions.removeSession(sessionID);
			}
		}
	}
	
	/**
	 * Tells the provider to stop even when no session is open, then shuts the session down in the
	 * RTP context, removes the stream's live packetizer and clears the stream.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 44 - -58)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		

        synchronized(lock)
        {
        	if (dataProvider != null)
        		dataProvider.sessionStop(rtpSession);
        	
           	RTPSession ms = rtpSession;
        	if (ms != null)
        	{
	    		IApplicationInstance appInstance = getAppInstance();
	    		RTPContext ric = appInstance.getVHost().getRTPContext();
	    		ric.shutdownRTPSession(ms);
	    		
	        	IMediaStream stream = getStream();
	    		if (stream != null)
	    		{
	    			appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
	    		}  		
	    		setStream(null);
        	}
        	rtpSession = null;
        	
        	// make sure we don't trigger timeout on the next watchdog.
        	streamMissingTime = -1;
        	// With -1, the first packet seen after a reconnect always counts as new, since its
        	// sequence cannot match.
        	streamLastSeq = -1;
        }
	}

	/**
	 * Always returns true; it takes lock and then, inside scheduleReconnect, stateLock, the same
	 * order the Reconnector uses.
	 */
	public boolean connect()
	{
		boolean ret = false;
		
        synchronized(lock)
        {
        	connectEnabled = true;
       	 	ret = true;

       	 	scheduleReconnect();
        }
        
        return ret;
	}
	
	/**
	 * Player registration and removal are ignored by this caster.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{    	
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 118 - 87));
	}
	
	public void sessionClosed(IoSession session)
	{    	
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 12 - -37));
	}
	
	public void disconnect()
	{
        synchronized(lock)
        {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", -49 - -25)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");	
			
			// Cleared under the same lock as the close, so a running Reconnector stops at its next
			// check and onDisconnect no longer resets.
			connectEnabled = false;
			
			closeRTPSession();
        }
	}
	
    @Override
    public void forceReset()
    {
        synchronized(lock)
        {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", 652 / 133)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(51 * 7, ""));
			
            // If a Reconnector is already pending, only the close takes effect and no second run
            // is queued.
            closeRTPSession();
            scheduleReconnect();
        }
    }
	
	/**
	 * Does nothing when there is no stream; streams without timecode control are left unchanged
	 * and only logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
        if (stream == null)
        	return;
        
        if (stream instanceof IMediaStreamTimecodeControl)
        {
        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.valueOf("", 59 * 23));
        	((IMediaStreamTimecodeControl)stream).resetTimecodes();
        }
        else
        {
        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.copyValueOf(19 * 53, ""));
        }

	}
	
    /**
     * doAfterCurrentFinishes is not read; the caster always disconnects at once.
     */
    public void shutdown(boolean doAfterCurrentFinishes)
    {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.valueOf("", -36 - 16)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.copyValueOf(51 * 33, "")+streamName);
		disconnect();
    }
    
    @Override
    public boolean doWatchdog()
	{
    	synchronized(stateLock)
    	{
    		// While a reconnect is pending the pass is skipped and returns false, so timeouts are
    		// not counted during reconnection.
    		if (reconnectPending)
    			return false;
    		watchdogRunning = true;
    	}
    	
    	// If there was any error during the watchdog we need to make sure watchdogRunning flag is reset and the reconnect will not be blocked.
    	boolean ret = false;
    	try	{
    		ret = doWatchdogInternal();
    	}
    	catch (Exception e) {
    		WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.valueOf("", 102 - 22)+e.toString());
    	}
    	
    	synchronized(stateLock)
    	{
    		watchdogRunning = false;
    	}
    	
    	return ret;
    }

    /**
     * If the provider's doIdle returns true, the timeout checks are skipped and reason 0 is
     * recorded. Example with streamTimeout 10000: a pass at t=0 sees sequence 50, the same as last
     * time, so streamMissingTime becomes 0; a pass at t=12000 still sees 50, 12000 exceeds 10000,
     * and forceReset runs.
     */
    public boolean doWatchdogInternal()
	{
    	boolean isIdle = false;

    	synchronized(lock)
        {
	    	if (dataProvider != null)
	    		isIdle = dataProvider.doIdle(this);
        }
    	
    	if (!validateMediaCaster())
    		return false;
    	
		boolean streamTimedOut = false;
		int timeoutReason = 0;
		long streamTimeoutMS = 0;
		long currentTimeMs = System.currentTimeMillis();
        
		if (!isIdle)
		{			
	        // A timeout of 0 or less turns the no-data check off.
	        if (streamTimeout <= 0)
	        {
	        	timeoutReason = 1;
	        }
	        else
	        {
	        	synchronized(lock)
	            {
			        if (rtpSession == null)
			        {
			        	// reconnecting
			        	timeoutReason = 6;
			        }
			        else
			        {
			        	IMediaStream s = getStream();
			        	if (s == null)
			        	{
			        		// no stream available
			        		timeoutReason = 4;
			        	}
			        	else
			        	{
							timeoutReason = 100;
			
							boolean newPackets = true;
							List<AMFPacket> playPackets = s.getPlayPackets();
							if (playPackets.size() == 0)
							{
								// no played packets recorded
								newPackets = false;
							}
							else
							{
								// Only the sequence of the last play packet is compared with the
								// previous pass.
								AMFPacket playPacket = playPackets.get(playPackets.size()-1);
								if (playPacket.getSeq() != streamLastSeq)
								{
									streamLastSeq = playPacket.getSeq();
								}
								else
								{
									// no new packets since the last watchdog
									newPackets = false;
								}
							}
		
							if (!newPackets)
							{
								timeoutReason = 101;
								if (streamMissingTime == -1)
								{
									streamMissingTime = currentTimeMs;
								}
								else
								{
									// check to see if timeout reached
									streamTimeoutMS = currentTimeMs - streamMissingTime;
									if (streamTimeoutMS > streamTimeout)
									{
										// waiting timeout threshold reached
										streamTimedOut = true;
									}
								}
							}
							else
							{
								streamMissingTime = -1;
							}
		
							//check if stream is timing out
							if (streamTimedOut)
							{					
								// forceReset runs only when resetMediaCaster returns true;
								// otherwise streamMissingTime keeps its value and the next pass
								// checks again.
								if (resetMediaCaster())
								{
									//reconnect media source
									WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.copyValueOf(45 * 9, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.valueOf("", 41 * 45)+streamTimeout+FileChunk.copyValueOf(121 - 65, "")+streamTimeoutMS+Base64.valueOf("", 1448 / 238)+timeoutReason);
									setStreamRunning(false);
									setStreamTimeoutLastReset(currentTimeMs);
									
						            forceReset();
								}
							}
							else if (newPackets)
							{
								setStreamRunning(true);
							}
			        	}
			        }
	            }
	        }
		}
        
        // Recorded on every pass that gets past validateMediaCaster, idle passes included.
        setStreamTimeoutReason(timeoutReason);
        setStreamTimeoutLastTime(currentTimeMs);
		
		// false is returned on every path, so doWatchdog also returns false.
		return false;
	}
}
