/*
 * Pulls a live audio stream over a socket connection, decodes it, and republishes it as a
 * clientless media stream in the application instance. init creates and publishes the stream, then
 * resolves the stream alias to a URL; that schedules a Reconnector task on the vhost thread pool,
 * which opens the session. The session handler feeds bytes into onData, which passes them to a
 * decoder that calls back into FrameReceiver to write AAC or MP3 audio and metadata packets into
 * the stream. The watchdog forces a reset when the last play packet's sequence number stops
 * advancing for longer than the stream timeout. The inherited lock guards connection and stream
 * state, while stateLock guards only the reconnecting and watchdogBusy flags.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	
	// Private
	private ShoutCastDecoder decoder = null;
	/**
	 * Reused by each new decoder until resetStream clears it, so timecodes run on across decoders
	 * made for the same receiver.
	 */
	private FrameReceiver frameReceiver = null;
	/**
	 * Set from the resolved stream alias and cleared by teardown; the Reconnector stops when it
	 * finds this null.
	 */
	private ShoutCastURL primaryUrl = null;
	/**
	 * When non-null, openConnection connects here instead of to primaryUrl.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Checked by sessionClosed, resetConnection and the Reconnector before any new connection;
	 * teardown clears it.
	 */
	private boolean shouldReconnect = false;
	/**
	 * True while a Reconnector task is queued or running; scheduleReconnect submits a task only
	 * when it is false, so one task runs at a time.
	 */
	private boolean reconnecting = false;
	/**
	 * Set for the length of a watchdog run; the Reconnector skips its attempt and sleeps again
	 * while this is true.
	 */
	private boolean watchdogBusy = false;
	private Object stateLock = new Object();
	/**
	 * Latest packet built from header data; atomic so MetaDataProvider can read it without taking
	 * lock.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * In-band metadata packets in arrival order, each stamped with an absolute timecode; guarded
	 * by lock, emptied on each connect and trimmed by MetaDataProvider.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	private String characterEncoding = FileChunk.copyValueOf(43 * 5, "");
	/**
	 * Number of MP3 frames packed into one audio packet; 1 or less sends each frame on its own.
	 */
	private int packetBufferCount = 4;
	private int queueDepth = 1;
	/**
	 * Guarded by synchronizing on the set itself; a duplicate listener is stored once.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, listeners are still notified but no metadata packets are built or written to the
	 * stream.
	 */
	private boolean sendOnMetaDataEvents = true;
	
    public ShoutCastReceiver()
    {
        super();
        mediaCasterType = 2;
        this.sessionHandler = new ShoutCastSessionHandler(this, this);
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.copyValueOf(50 + 44, ""));
    }
    
    @Override
    public void init(MediaCasterStreamItem streamCasterStreamItem, MediaCasterItem streamCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
    {
        super.init(streamCasterStreamItem, streamCasterItem, appInstance, streamName, streamExt);
        // Each property falls back to the field's current value, so the defaults above apply when
        // it is absent.
        streamTimeout = getProperties().getPropertyInt(FileChunk.copyValueOf(124 + 49, ""), streamTimeout);
        characterEncoding = getProperties().getPropertyStr(FileChunk.copyValueOf(31 * 23, ""), characterEncoding);
        packetBufferCount = getProperties().getPropertyInt(FileChunk.copyValueOf(-38 - -45, ""), packetBufferCount);
        queueDepth = getProperties().getPropertyInt(FileChunk.copyValueOf(-18 - 43, ""), queueDepth);
        
        // Create stream
        MediaStreamMap streams = appInstance.getStreams();
        // The stream takes the next free index in the map and has no client behind it; this
        // receiver feeds it directly.
        IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamCasterItem.getStreamType());
        
        WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.copyValueOf(-42 + 63, ""), "", 200, null);
        
        String fullStreamName = streamCasterItem.idStringToName(streamName);
        
        // The stream is published live and not recorded; append keeps the stream's own setting.
        boolean isRecord = false;
        boolean isAppend = stream.isAppend();

        stream.setOpen(true);
        stream.setPlay(false);
        stream.setRecord(isRecord);
        stream.setAppend(isAppend);

        stream.setName(streamName);
        stream.setExt(streamExt);

        stream.setQueryStr("");

        // Installed before publishing starts so that any player joining later gets the header and
        // latest metadata packets.
        stream.setMetaDataProvider(new MetaDataProvider());

        streams.notifyPlayPublish(stream);
        stream.startPublishing();

        // The vhost, application and instance names are placed in the global log values before the
        // publish log entry so it carries them.
        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-27 - -19, ""), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -6 - -32), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(22 + 88, ""), appInstance.getName());
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(891 / 169, ""), "", 200, streamName);
        stream.notifyActionPublish(streamName, isRecord, isAppend);
        
        // The stream must be stored before applyStreamAlias, since the Reconnector and
        // openConnection reach the vhost through getStream().
        setStream(stream);
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.valueOf("", -46 - -9) + String.valueOf(packetBufferCount));
        // The item's name form of streamName is what gets resolved to a URL and starts the first
        // connection.
        applyStreamAlias(fullStreamName);
        
    }
    
    /**
     * Picks redirectUrl over primaryUrl, clears the stored metadata of the previous session, drops
     * the decoder so the next onData builds a new one, and connects through the vhost's connection
     * with the caster definition's timeout. Returns the new session, or null when no primary URL
     * is set or the connect yields none; the Reconnector then reports a failure and tries again.
     */
    private final IoSession openConnection()
    {
        synchronized (lock)
        {
        	// Make sure we have at least a primary URL
        	if (primaryUrl == null)
        	{
        		return null;
        	}

			// Find out which URL should be used
        	ShoutCastURL scURL = null;

        	if (redirectUrl == null)
        	{
        		scURL = primaryUrl;
        	}
        	else
        	{
        		scURL = redirectUrl;
        	}
        	
        	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.valueOf("", 102 + 29) + scURL.toString());
        	
        	// Clean up
                headerMetaDataPacket.set(null);
                // Clearing here means players who join after a reconnect never get metadata from
                // the old session.
                metaDataPackets.clear();
                
                // Connect
                MediaCasterConnection mediaCasterConnection = ((VHost)this.getStream().getStreams().getVHost()).getMediaCasterConnection();
                // One handler serves every session, so its path is updated before each connect.
                this.sessionHandler.setPath(scURL.getPathWithQuery());
                decoder = null;
                IoSession session = mediaCasterConnection.connect(this.sessionHandler, scURL.getIp(), scURL.getPort(), this.getMediaCasterDef().getConnectionTimeout());
                return session;
            }
    }
          
    
    private final ShoutCastURL parseUrl(String streamURL)
    {
        String host = null;
        int port = -1;
        String path = null;
        String query = null;
        
        try
        {
        	URI uri = new URI(streamURL);
        	host = uri.getHost();
        	port = uri.getPort();
        	path = uri.getPath();
        	query = uri.getQuery();
        }
        catch (Exception e)
        {
        	host = null;
        	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.copyValueOf(53 * 21, "") + e.toString());
        }
        
        if (port == -1)
        	port = 80;
        
        if (path == null)
        	path = "";
        else if (path.length() == 0)
        	path = "";
        
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.valueOf("", -19 - 46) + streamURL + FileChunk.copyValueOf(69 + 25, "") + host + Base64.valueOf("", 290 / 47) + String.valueOf(port) + FileChunk.copyValueOf(123 - 80, "") + path);
        
        if (host != null)
        {
        	ShoutCastURL sc = new ShoutCastURL(host, port, path);
        	if (query != null)
        		sc.setQuery(query);
        	return sc;
        }
        return null;
    }
    
    /**
     * The check-and-set of reconnecting under stateLock lets just one caller submit a task; the
     * submit happens outside the lock. The Reconnector clears the flag on success, on leaving its
     * loop and on an exception.
     */
    private final void scheduleReconnect()
    {
    	boolean startThread = false;
        synchronized (stateLock)
        {
        	if (!reconnecting)
        	{
        		reconnecting = true;
        		startThread = true;
        	}
        }
        
        if (startThread)
        {
	        this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));        	
        }
    }
    
    
    /**
     * Resolves the name through the application instance while holding lock. A URL that parses
     * becomes primaryUrl, enables reconnect, schedules the first connection and returns true. A
     * URL that does not parse disables reconnect; an alias that does not resolve leaves
     * shouldReconnect true but connects nothing. Both return false.
     */
    private final boolean applyStreamAlias(String resolvedStreamName)
    {
    	boolean result = false;
        synchronized (lock)
        {
        	String streamAlias = resolvedStreamName;
        	
            // resolve the stream alias
        	ApplicationInstance applicationInstance = (ApplicationInstance)this.appInstance;
    		String streamURL = applicationInstance.internalResolveStreamAlias(streamAlias, this);
            if (streamURL != null)
            {
            	this.primaryUrl = parseUrl(streamURL);
        		if (this.primaryUrl != null)
        		{
        			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.valueOf("", 63 * 17) + streamURL + "" + this.primaryUrl.toString());
        			this.shouldReconnect = true;
        			result = true;
            		scheduleReconnect();
        		}
        		else
        		{
        			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.valueOf("", 17 + 98));
        			this.shouldReconnect = false;
        		}
            }
            else
            {
            	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.copyValueOf(11 * 55, "") + streamAlias);
            	this.shouldReconnect = true;
            }
        }
        return result;
    }
    
    private final void teardown()
    {
        synchronized (lock)
        {
            // Disable reconnecting
        	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.copyValueOf(-21 - -41, "") + this.primaryUrl);
        	// URLs and the reconnect flag are cleared first, so neither the close below nor a
        	// running Reconnector starts a new connection.
        	this.primaryUrl = null;
        	this.redirectUrl = null;
        	this.shouldReconnect = false;
        	
            // Close session
            IoSession session = this.getLastSession();
            if (session != null)
            {
            	// The session is removed from this caster before it is closed.
            	this.removeSession(session);
        		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.copyValueOf(7 * 23, ""));
                session.close();
            }
            
            // Shutdown stream
            IMediaStream stream = getStream();
            if (stream != null)
            {
                MediaStreamMap streams = this.getAppInstance().getStreams();
                // The id is read first because the stream is removed from the map by this id after
                // it is closed.
                int streamID = this.getStream().getSrc();
                
                // An error in the close and unpublish steps is only logged; the stream is still
                // removed and cleared below.
                try
                {
                    IApplicationInstance appInstance = this.getAppInstance();
                    if (appInstance != null)
                    {
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-65 - 35, ""), appInstance.getVHost().getName());
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(21 * 61, ""), appInstance.getApplication().getName());
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(748 / 178, ""), appInstance.getName());
                    }
                    
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.copyValueOf(-57 - 27, ""), "", 200, stream.getName());
                    stream.close();                
                    
                    stream.publish();
                    stream.stopPublishing();
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.valueOf("", -25 - 53) + e.toString());
                }
                
                // Remove from streams
                streams.removeStream(streamID);
                
                // Reset state
                setStream(null);
            }
        }
    }
    
    /**
     * Passes each received buffer to the decoder under lock. The backing array is used directly
     * with offset 0 and length limit(); only if array() throws are the bytes copied out. The byte
     * count is added to both the stream's and the application's input counters as one message.
     */
    public void onData(ByteBuffer in)
    {
        synchronized (lock)
        {
            if (decoder == null)
            {
            	if (frameReceiver == null)
            		frameReceiver = new FrameReceiver();
            	decoder = new ShoutCastDecoder(this, frameReceiver);    	
            }
            
        	byte[] encodedData = null;
        	int readable = in.limit();
        	try
        	{
        		encodedData = in.array();
        	}
        	catch (Exception e) {}
        	
        	if (encodedData == null)
        	{
        		encodedData = new byte[in.limit()];
        		in.get(encodedData);        		
        	}
        	
            decoder.addData(encodedData, 0, readable);
            
            IMediaStream stream = this.getStream();
            if (stream != null)
            	stream.getMediaIOPerformance().incrementMessagesIn(readable, 1);
            
            IApplicationInstance appInstance = this.getAppInstance();
            if (appInstance != null)
            	appInstance.getIOPerformanceCounter().incrementMessagesIn(readable, 1);
        }
    }
    
    public void sessionOpened(IoSession session)
    {
    }
    
    /**
     * Called by the Reconnector before reconnecting; streams that cannot reset timecodes only log
     * a warning.
     */
    public void resetStreamTimecodes()
    {
        IMediaStream stream = this.getStream();
        if (stream != null)
        {
            if (stream instanceof IMediaStreamTimecodeControl)
            {
            	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.valueOf("", 152 / 44));
            	((IMediaStreamTimecodeControl)stream).resetTimecodes();
            }
            else
            {
            	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.copyValueOf(82 + 22, ""));
            }
        }    	
    }
    
    /**
     * Dropping the frame receiver makes the next decoder start at firstFrame with timecode 0, and
     * clearing the missing time and last sequence restarts the watchdog's stall detection.
     */
    public void resetStream()
    {
    	if (decoder != null)
    	{
    		decoder.reset();
    	}
    	frameReceiver = null;

        streamMissingTime = -1;
        streamLastSeq = -1;

    }
    
    public void sessionClosed(IoSession session)
    {
    	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.copyValueOf(59 - -17, ""));
        synchronized (lock)
        {
        	// Read before removeSession, since removal would change the answer.
        	boolean currentSession = isCurrentSession(session);
        	
        	// Remove session
        	removeSession(session);
        	
        	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.copyValueOf(53 * 15, "") + currentSession + Base64.valueOf("", 49 * 57) + shouldReconnect);
        	
        	// Do we need to start a new session and reconnect?
        	if (currentSession && shouldReconnect)
        	{
        		scheduleReconnect();
        	}

        }        	
    }
    
    public void shutdown(boolean finalShutdown)
    {
    	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.valueOf("", 25 + 12) + this.primaryUrl);
    	teardown();
    }
    
    public void registerPlayer(IMediaStreamPlay player)
    {
    	// We do nothing
    }
    
    public void unregisterPlayer(IMediaStreamPlay player)
    {
    	// We do nothing    	
    }
    
    /**
     * Closes the last session and schedules a reconnect if enabled. If the close also reaches
     * sessionClosed and it schedules one, the reconnecting flag keeps it to a single task.
     */
    public void resetConnection()
    {
    	synchronized (lock)
    	{
            IoSession session = this.getLastSession();
            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.copyValueOf(728 / 184, "") + session);
            if (session != null)
            {
            	removeSession(session);
                session.close();
            }
            
            if (shouldReconnect)
            	scheduleReconnect();
    	}
    }
    
    @Override
    public void forceReset()
    {
    	resetConnection();
    }
    
	/**
	 * Only stores the URL for the next openConnection; a URL that fails to parse sets it to null,
	 * so the primary URL is used again.
	 */
	public void doRedirect(String streamURL)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(streamURL);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.copyValueOf(425 / 68, "") + redirectUrl);
	}
	
	/*
	 * Watchdog
	 */
	
    @Override
    public boolean doWatchdog()
    {
		// Prevent overlapping reconnects with the watchdog
		synchronized (stateLock)
		{
			// A run is skipped while a reconnect is in progress; otherwise watchdogBusy makes the
			// Reconnector wait until this check ends.
			if (reconnecting)
				return false;
			watchdogBusy = true;
		}
		// Any exception is logged and the busy flag is cleared in finally; the result is false in
		// every case.
		try
		{
			// Watch for stream timeouts
	    	return doWatchdogInternal();    			    	
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.valueOf("", 973 / 192) + e.toString());
		}
		finally
		{
			synchronized (stateLock)
			{
				watchdogBusy = false;
			}
		}
		return false;
    }
    
    /**
     * Classifies the caster with a reason code: 1 timeout disabled, 2 no session, 4 no stream, 100
     * running, 101 stalled. A stall is an empty play list or a last sequence number equal to the
     * one seen on the previous check. With streamTimeout 12000, a stall first seen at 1000 ms sets
     * streamMissingTime 1000; at 13001 ms 12001 > 12000, so a timeout is declared and, if
     * resetMediaCaster allows it, the connection is reset. The reason and time are recorded
     * whenever validateMediaCaster passes.
     */
    public boolean doWatchdogInternal()
    {
		// Watch that everything is flowing through smoothly
		if (validateMediaCaster())
		{
			long tsNow = System.currentTimeMillis();
			boolean bTimeout = false;
			int reason = 0;

			if (streamTimeout <= 0)
			{
				reason = 1; // Disabled
			}
			else
			{
				synchronized (lock)
				{
					if (this.getLastSession() == null)
					{
						reason = 2; // No session
					}
					else if (this.getStream() == null)
					{
						reason = 4; // No stream
					}
					else
					{
						reason = 100; // Running
		
						List<AMFPacket> playPackets = this.getStream().getPlayPackets();
						
						boolean packetsMissing = false;
						
						// Are there any packets in the play data?
						if (playPackets.size() == 0)
						{
							packetsMissing = true;
						}
						else
						{
							// Check the sequence number
							long newSeq = playPackets.get(playPackets.size()-1).getSeq();
							// The last sequence is kept only when it changes, so each check
							// compares with the newest value seen.
							if (newSeq != streamLastSeq)
							{
								streamLastSeq = newSeq;
							}
							else
							{
								packetsMissing = true;
							}
						}
		
						// Have packets been missing?
						if (packetsMissing)
						{
							reason = 101; // Stopped
		
							// The first stalled check only stamps the time; the timeout is
							// measured from that stamp.
							if (streamMissingTime == -1)
							{
								streamMissingTime = tsNow;
							}
							else
							{
								if (tsNow - streamMissingTime > streamTimeout)
								{
									bTimeout = true;
								}
							}
						}
						else
						{
							// Any fresh packet clears the stall timer.
							streamMissingTime = -1;					
						}
		
						
						// Is it time for a stream reset?
						if (bTimeout)
						{
							// Marked not running and stamped before forceReset, which closes the
							// session and schedules the reconnect.
							if (this.resetMediaCaster())
							{
								setStreamRunning(false);
								setStreamTimeoutLastReset(tsNow);
								
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.copyValueOf(47 - 21, "") + primaryUrl + Base64.valueOf("", 1344 / 250));							
								
								forceReset();
							}
						}
						else if (!packetsMissing)
						{
							setStreamRunning(true);
						}								
					}
				}
			}
			
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(tsNow);
		}
		return false;
    }


    /*
     * MetaData
     */

    public String getCharacterEncoding()
    {
    	return characterEncoding;
    }
    
    public void setCharacterEncoding(String characterEncoding)
    {
    	this.characterEncoding = characterEncoding;
    }
        
    /**
     * The set ignores a listener that is already added.
     */
    public void addMetaDataListener(IShoutCastMetaDataNotify listener)
    {
    	synchronized(metaDataListeners)
    	{
    		metaDataListeners.add(listener);
    	}
    }

    public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
    {
    	synchronized(metaDataListeners)
    	{
    		return metaDataListeners.remove(listener);
    	}
    }
    
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		// Listeners are copied under the set's lock and called outside it, so a listener may add
		// or remove listeners during its callback.
		List<IShoutCastMetaDataNotify> localListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			localListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : localListeners)
			listener.onHeaderData(this, headerData);
	}
    
	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> localListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			localListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : localListeners)
			listener.onMetaData(this, metaData);		
	}
	
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> localListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			localListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : localListeners)
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);				
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> localListeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			localListeners.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : localListeners)
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}         
    
	/**
	 * Packets must arrive in ascending absolute timecode order, since MetaDataProvider stops its
	 * search at the first later packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(this.lock)
		{
			this.headerMetaDataPacket.set(packet);			
		}
	}

    
	/*
	 * Reconnector thread
	 */
	
	class Reconnector implements Runnable
	{
		/**
		 * The same instance as the enclosing receiver.
		 */
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Resets decoder state and timecodes and marks the stream not running, then loops: sleep
		 * the reconnect delay, skip while the watchdog is busy, record the attempt, and under lock
		 * leave the loop if the primary URL is gone, reconnect is disabled or the stream item is
		 * no longer valid. A session is registered and ends the task; a failure is reported and
		 * the loop repeats.
		 */
		public void run()
		{
		    try
		    {
		    	resetStream();
		    	resetStreamTimecodes();
		        ShoutCastReceiver.this.setStreamRunning(false);
	
		        while (true)
		        {
		        	long now = System.currentTimeMillis();
		        	
		            int reconnectDelay = receiver.getReconnectDelay(now);
		            // A floor of 100 ms, so a delay of 0 becomes 100 and a failing connection is
		            // retried at most ten times a second.
		            reconnectDelay = Math.max(reconnectDelay, 100);
		            WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 17 + 82) + reconnectDelay);
		            
		            
		        	// Wait for the delay
			        if (reconnectDelay > 0)
			        {
			        	Thread.sleep(reconnectDelay);
			        }
	
			        synchronized (stateLock)
			        {
				        // Wait for media caster validation + watchdog to be done
				        if (watchdogBusy)
				        {
				        	// Goes back to sleeping, so the attempt waits at least one more delay.
				        	continue;
				        }
			        }
		        	
			        // Make sure the stream is still valid
			        boolean streamIsValid = getMediaCasterStreamItem().isValid();
			        
					// Register the connection attempt
		        	long tsAttempt = System.currentTimeMillis();
				    setConnectLastAttempt(tsAttempt);
				    resetStreamTimeout();
			    	
		            synchronized (lock)
		            {
		            	if (primaryUrl == null)
		            		break;
		            	
		            	if (!shouldReconnect)
		            		break;
		            	
		            	if (!streamIsValid)
		            		break;
		            	
		                ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
	                	
		                // Connect
		                IoSession session = openConnection();
		            	if (session != null)
		            	{
		            		setConnectLastSuccess(tsAttempt);
		            		addSession(session);
							synchronized (stateLock)
							{
								// Cleared before the success notice, so a session that closes from
								// here on can schedule a new reconnect.
								reconnecting = false;
							}
		            		((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
		            		return;
		            	}
		            	
		            	// Register the failure
		                ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
		        	}
		        }
				// Reached only by one of the breaks above.
				synchronized (stateLock)
				{
					reconnecting = false;
				}	       
		    }
		    catch (Exception e)
		    {
		        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.copyValueOf(1 + 115, "") + e.toString());
				synchronized (stateLock)
				{
					reconnecting = false;
				}
		    }
		}
	}	 
	
    /**
     * Turns decoded frames and metadata into stream packets, keeping one running millisecond
     * timecode per receiver. Audio timecodes are derived from the total samples since the last
     * format change, not from summing rounded per-frame times, so they do not drift.
     */
    class FrameReceiver implements IShoutCastFrameReceiver
    {
    	boolean firstFrame = true;
    	long timecodeBase = 0;
    	/**
    	 * Samples counted since the last format change or first frame, shared by the AAC and MP3
    	 * paths.
    	 */
    	long samplesSinceBase = 0;
    	/**
    	 * Last timecode written, in milliseconds; also stamps metadata packets.
    	 */
    	long timecode = 0;
    	int lastCount = 0;
    	int mp3Frequency = -1;
    	int mp3SamplesPerFrame = -1;
    	int mp3Channels = -1;
    	long mp3TimecodeBase = 0;
    	int aacSampleRate = -1;
    	int aacSamplesPerFrame = -1;
    	int aacChannels = -1;
    	long aacTimecodeBase = 0;
    	PacketInfo packetInfo = new PacketInfo();
    	/**
    	 * Created on the first packed MP3 frame and reused for the rest of this receiver.
    	 */
    	PacketBuffer packetBuffer = null;
    	    	
    	public FrameReceiver()
    	{
    	}
    	
    	/**
    	 * Integer division truncates: 1152 samples at 44100 Hz give 26 ms, but 11520 samples give
    	 * 261 ms, not 10 times 26. A frequency of zero throws ArithmeticException.
    	 */
    	private final long samplesToMillis(long samples, int frequency)
    	{
            return (samples * 1000) / frequency;
    	}
    	
    	/**
    	 * Builds a data list of the given name followed by a mixed array of every entry,
    	 * serialized into a packet of type 18 for the stream id. Four particular keys are stored
    	 * as numbers, all other values as strings.
    	 */
    	private final AMFPacket buildMetaDataPacket(Map<String, String> metaData, String streamName, int streamId)
        {
            AMFDataList list = new AMFDataList();
            AMFDataMixedArray array = new AMFDataMixedArray();
            WMSLogger debug = null;

            if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
            	debug = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

            if (debug != null)
            	debug.debug(Base64.valueOf("", 116 - 97));
            
            Iterator it = metaData.keySet().iterator();
        	while (it.hasNext())
        	{
        		String key = (String)it.next();
                String value = metaData.get(key);
                
                if (debug != null)
                	debug.debug(FileChunk.copyValueOf(1098 / 230, "") + key + FileChunk.copyValueOf(59 * 37, "") + value);
                
                if (key.equals(FileChunk.copyValueOf(61 - -16, "")))
                {
                    int parsedValue = 0;
                    try
                    {
                    	parsedValue = Integer.parseInt(value);
                    }
                    catch (Exception e)
                    {
                    };
                    // A value that is not a valid integer, such as "128k", is stored as 0.
                    array.put(key, new AMFDataItem((double)parsedValue));
                }
                else if (key.equals(Base64.valueOf("", 639 / 103)))
                {
                    int parsedValue = 0;
                    try
                    {
                    	parsedValue = Integer.parseInt(value);
                    }
                    catch (Exception e)
                    {
                    };
                    array.put(key, new AMFDataItem((double)parsedValue));
                }
                else if (key.equals(FileChunk.copyValueOf(11 + 126, "")))
                {
                    int parsedValue = 0;
                    try
                    {
                    	parsedValue = Integer.parseInt(value);
                    }
                    catch (Exception e)
                    {
                    };
                    array.put(key, new AMFDataItem((double)parsedValue));
                }
                else if (key.equals(Base64.valueOf("", 849 / 126)))
                {
                    int parsedValue = 0;
                    try
                    {
                    	parsedValue = Integer.parseInt(value);
                    }
                    catch (Exception e)
                    {
                    };
                    array.put(key, new AMFDataItem((double)parsedValue));
                }
                else
                {
                	array.put(key, new AMFDataItem(value));
                }
            }
        	
            list.add(new AMFDataItem(streamName));
            list.add(array);
            
            // Build packet
            byte data[] = list.serialize();
            AMFPacket packet = new AMFPacket(18, streamId, data.length);
            packet.addData(data, 0, data.length);
            return packet;
        }

    	/**
    	 * Listeners are called first and their exceptions caught, so a failing listener does not
    	 * stop the packets. Two packets are then built under different names: one is stamped with
    	 * the current timecode and kept for players who join later, the other is written into the
    	 * live stream as a data packet at the same timecode.
    	 */
    	public void onMetaData(Map<String, String> metaData)
    	{
            try
            {
            	ShoutCastReceiver.this.notifyMetaDataMetaData(metaData);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.valueOf("", 758 / 155) + e.toString());                
            }    		
            
            synchronized (lock)
            {
                IMediaStream stream = getStream();

                if (ShoutCastReceiver.this.sendOnMetaDataEvents && stream != null)
                {
                	AMFPacket packet = this.buildMetaDataPacket(metaData, Base64.valueOf("", 112 + 97), stream.getSrc());
                	packet.setAbsTimecode(this.timecode);
                	ShoutCastReceiver.this.metaDataPackets.add(packet);
                	
                    AMFPacket packet2 = this.buildMetaDataPacket(metaData, Base64.valueOf("", -22 + 99), stream.getSrc());
                    new AMFDataList(packet2.getData());

                    stream.setDataType(18);
                    stream.setDataTC(this.timecode, true);
                    stream.setDataSize(packet2.getSize());
                    stream.startDataPacket();
                    stream.addDataData(packet2.getData(), 0, packet2.getSize());                        	
                }
            }    		
    	}
    	
    	/**
    	 * Only one header packet is kept, so new header data replaces the old; MetaDataProvider
    	 * sends it first to each new player.
    	 */
    	public void onHeaderData(Map<String, String> headerData)
    	{
            try
            {
            	ShoutCastReceiver.this.notifyMetaDataHeaderData(headerData);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.valueOf("", 171 / 31) + e.toString());                
            }    		

            synchronized (lock)
            {
                IMediaStream stream = getStream();

                if (ShoutCastReceiver.this.sendOnMetaDataEvents && stream != null)
                {
                    ShoutCastReceiver.this.headerMetaDataPacket.set(this.buildMetaDataPacket(headerData, FileChunk.copyValueOf(-14 - 48, ""), stream.getSrc()));
                }    		
            }
    	}
    	
    	/**
    	 * Writes a 4-byte audio packet at timecode 0: the same two-byte prefix as frame packets
    	 * but with 0x00 as the second byte, followed by the codec config encoded at offset 2.
    	 */
    	public void onCodecConfigAAC(AACFrame codecConfig, byte[] frame, long timestamp)
    	{
    		synchronized (lock)
    		{
    			IMediaStream stream = getStream();
    			if (stream != null)
    			{
                    stream.setAudioTC(0, true);
                    
                    codecConfig.getRateIndex();
                    codecConfig.getChannelIndex();
                    
                    byte[] data = new byte[4];
                    data[0] = (byte)0xAF;
                    data[1] = (byte)0x00;
                    
                    AACUtils.encodeAACCodecConfig(codecConfig, data, 2);
                    
                    stream.setAudioSize(data.length);
                    stream.startAudioPacket();
                    stream.addAudioData(data, 0, data.length);
    			}
    		}    		
    	}
    	
    	public void onFrameAAC(AACFrame frameInfo, byte[] encodedData, long offset)
    	{
    		synchronized (lock)
    		{
    			IMediaStream stream = getStream();
    			if (stream != null)
    			{
    				// Get the detailed information
    				int samplesPerFrame = frameInfo.getSampleCount();
    				int sampleRate = frameInfo.getSampleRate();
    				int channels = frameInfo.getChannels();
    				
    				// Adjust timecodes
    				if (this.aacSampleRate == -1)
    				{
    					this.aacSampleRate = sampleRate;
    					this.aacChannels = channels;
    					this.aacSamplesPerFrame = samplesPerFrame;
    					
    					ShoutCastReceiver.this.notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
    				}
    				
    				// A change of rate, frame size or channels rebases timing on the current
    				// timecode and restarts the sample count, so later frames follow the new rate.
    				if (this.aacSampleRate != sampleRate || this.aacSamplesPerFrame != samplesPerFrame || this.aacChannels != channels)
    				{
    					this.aacSampleRate = sampleRate;
    					this.aacSamplesPerFrame = samplesPerFrame;
    					this.aacChannels = channels;
    					this.aacTimecodeBase = this.timecode;
    					this.samplesSinceBase = 0;
    					
    					ShoutCastReceiver.this.notifyAACEncodeInfo(sampleRate, channels, samplesPerFrame);
    				}
    				
    				// Bump timecode
    				long dTS = 0;
    				// Timing worked through for 1024 samples at 44100 Hz: the first frame gets 0,
    				// the second 1024000/44100 = 23 ms (dTS 23), the third 2048 samples give 46 ms
    				// (dTS 23).
    				if (this.firstFrame)
    				{
                        this.timecode = dTS = 0;
                        this.samplesSinceBase = 0;
                    }
                    else
                    {
                        this.samplesSinceBase += samplesPerFrame;
                        long desiredTC = this.aacTimecodeBase + samplesToMillis(this.samplesSinceBase, sampleRate);
                        dTS = desiredTC - this.timecode;
                        this.timecode += dTS;
                    }
    				
                    stream.setAudioTC(dTS, this.firstFrame);
                    
                    byte[] data = new byte[2];
                    data[0] = (byte)0xAF;
                    data[1] = (byte)0x01; // AAC
                    
                    // The first 7 bytes at the offset are skipped, so the payload is the frame
                    // size less 7, after the two-byte prefix.
                    stream.setAudioSize(data.length + frameInfo.getSize() - 7);
                    stream.startAudioPacket();
                    stream.addAudioData(data, 0, data.length);
                    stream.addAudioData(encodedData, (int)offset + 7, frameInfo.getSize() - 7);
                    // The frame state advances only when a stream exists, so frames arriving with
                    // no stream do not move the timecode.
                    this.firstFrame = false;
                }
    		}
    	}
    	
        /**
         * Tracks the MP3 format even when no stream is set, then derives the timecode as the AAC
         * path does. With packing on, frames go into the packet buffer, which is flushed early
         * when the format differs from the last packed frame and otherwise once packetBufferCount
         * frames are held; each packet begins with the stream header. Without packing, every frame
         * is written as stream header, frame header and data with its own timecode delta.
         */
        public void onFrameMP3(int samplesPerSecond, int samplesPerFrame, int channels, byte[] frameHeader, byte[] streamHeader, byte[] encodedData)
        {
        	synchronized (lock)
        	{       		
        		if (this.mp3Frequency == -1)
        		{
        			this.mp3Frequency = samplesPerSecond; 
        			this.mp3SamplesPerFrame = samplesPerFrame;
        			this.mp3Channels = channels;
        			
        			ShoutCastReceiver.this.notifyMP3EncodeInfo(samplesPerSecond, channels, samplesPerFrame);
        		}
        		
        		if (this.mp3Frequency != samplesPerSecond || this.mp3SamplesPerFrame != samplesPerFrame || this.mp3Channels != channels)
        		{
        			this.mp3Frequency = samplesPerSecond; 
        			this.mp3SamplesPerFrame = samplesPerFrame;
        			this.mp3Channels = channels;
        			this.mp3TimecodeBase = this.timecode;
        			this.samplesSinceBase = 0;
        			
        			ShoutCastReceiver.this.notifyMP3EncodeInfo(samplesPerSecond, channels, samplesPerFrame);
        		}
        		
	        	IMediaStream stream = getStream();
	        	if (stream != null)
	        	{
	                long dTS = 0;
	                if (this.firstFrame)
	                {
	                    this.timecode = dTS = 0;
	                    this.samplesSinceBase = 0;
	                }
	                else
	                {
	                    this.samplesSinceBase += samplesPerFrame;
	                    long desiredTC = this.mp3TimecodeBase + samplesToMillis(this.samplesSinceBase, samplesPerSecond);
	                    dTS = desiredTC - this.timecode;
	                    this.timecode += dTS;
	                }
	                
	                // Pack frames?
	                if (ShoutCastReceiver.this.packetBufferCount > 1)
	                {
	                	if (this.packetBuffer == null)
	                		this.packetBuffer = new PacketBuffer(ShoutCastReceiver.this.packetBufferCount);
	                	
	                	// Compares against the format of the previously packed frame, so frames of
	                	// two formats never share a packet.
	                	if (this.packetInfo.isSet() && !this.packetInfo.isEqualMP3(this.mp3Frequency, this.mp3SamplesPerFrame, this.mp3Channels))
	                	{
	                		this.packetBuffer.flush(stream, streamHeader);
	                	}
	                	
	                	// Only the first frame's timecode is kept for a packet, so a packet is
	                	// stamped with its first frame.
	                	this.packetBuffer.setTimecode(this.timecode);
	                	// Must come before add, since add does not grow the buffer.
	                	this.packetBuffer.setSize(frameHeader.length + encodedData.length);
	                	this.packetBuffer.add(frameHeader, 0, frameHeader.length);
	                	this.packetBuffer.add(encodedData, 0, encodedData.length);
	                	this.packetBuffer.inc();
	                	
	                	// With a count of 4, the fourth frame triggers a flush that holds the
	                	// stream header and four frames.
	                	if (this.packetBuffer.frameCount >= ShoutCastReceiver.this.packetBufferCount)
	                	{
	                		this.packetBuffer.flush(stream, streamHeader);
	                	}
	                	
	                	// Recorded after the flush checks, so the next frame is compared with this
	                	// one.
	                	this.packetInfo.setMP3channels(this.mp3Channels);
	                	this.packetInfo.setMP3frequency(this.mp3Frequency);
	                	this.packetInfo.setMP3samplesPerFrame(this.mp3SamplesPerFrame);
	                }
	                else
	                {
	                	stream.setAudioTC(dTS, this.firstFrame);
	                	stream.setAudioSize(frameHeader.length + streamHeader.length + encodedData.length);
	                	stream.startAudioPacket();
						stream.addAudioData(streamHeader, 0, streamHeader.length);
						stream.addAudioData(frameHeader, 0, frameHeader.length);
						stream.addAudioData(encodedData, 0, encodedData.length);
	                }
	                this.firstFrame = false;
	         }
        	}
         }
        
        public void onTrim()
        {
        	// The stream is read before the lock is taken; only the trim runs under it.
        	IMediaStream stream = getStream();
        	if (stream != null)
        	{
	    		synchronized (lock)
	    		{
	    			stream.trim();
	    		}
        	}
        }
        
    }
    
    class MetaDataProvider implements IMediaStreamMetaDataProvider
    {
	    /**
	     * Adds the header packet first, read atomically without lock, then the last in-band packet
	     * whose absolute timecode is at or before the requested one. With packets at 0, 5000 and
	     * 9000 and a request at 7000, the packet at 5000 is chosen. Older packets are then trimmed
	     * from the front of the list.
	     */
	    public void onStreamStart(List<AMFPacket> packets, long requestedTimecode)
		{
			// Grab the header packet
			AMFPacket headerPacket = (AMFPacket)ShoutCastReceiver.this.headerMetaDataPacket.get();
			if (headerPacket != null)
			{
				packets.add(headerPacket);
			}

			// Find the correct in-band metadata packet
			AMFPacket activePacket = null;
			synchronized (lock)
			{
				long activeTimecode = -1;
				Iterator it = ShoutCastReceiver.this.metaDataPackets.iterator();
				while (it.hasNext())
				{
					AMFPacket candidatePacket = (AMFPacket)it.next();
					// The list is in ascending timecode order, so the first later packet ends the
					// search.
					if (requestedTimecode < candidatePacket.getAbsTimecode())
						break;
					activePacket = candidatePacket;
					activeTimecode = candidatePacket.getAbsTimecode();
				}
				
				// Add the metadata packet?
				if (activePacket != null)
				{
					packets.add(activePacket);
					
					// Cleanup: keep metadata packets from the last 600000 ms
					it = ShoutCastReceiver.this.metaDataPackets.iterator();
					while (it.hasNext())
					{
						AMFPacket candidatePacket = (AMFPacket)it.next();
						// With packets at 0, 700000 and 900000 and a request at 1000000, the
						// packet at 0 (age 1000000) is removed and the scan stops at 700000 (age
						// 300000); the active packet is never removed.
						long age = requestedTimecode - candidatePacket.getAbsTimecode();
						if (candidatePacket.getAbsTimecode() == activeTimecode)
							break;
						else if (age <= 600000)
							break;
						it.remove();
					}
				}
			}
			
		}
    }

    /**
     * Gathers MP3 frames into one buffer. flush writes the stream header plus the buffered bytes
     * as one audio packet, timed as a delta from the previous flush, then resets the counts but
     * keeps the buffer for reuse.
     */
    class PacketBuffer
    {
    	byte[] buffer = null;
    	int bufferedBytes = 0;
    	int frameCount = 0;
    	long timecode = 0;
    	int sizeMultiplier = 0;
    	
    	long pendingTimecode = -1;
    	long lastFlushedTimecode = -1;
    	
    	public PacketBuffer(int sizeMultiplier)
    	{
    		this.sizeMultiplier = sizeMultiplier;
    	}
    	
    	public void flush(IMediaStream stream, byte[] streamHeader)
    	{
    		if (buffer != null && bufferedBytes > 0)
    		{
    			// The first packet goes out at timecode 0 as an absolute value; after that,
    			// pending 104 following a flush at 0 gives a delta of 104.
    			if (lastFlushedTimecode < 0)
    				stream.setAudioTC(0, true);
    			else
    				stream.setAudioTC(pendingTimecode-lastFlushedTimecode, false);

    			lastFlushedTimecode = pendingTimecode;
    			pendingTimecode = -1;
    			stream.setAudioSize(streamHeader.length + bufferedBytes);
    			stream.startAudioPacket();    			
				stream.addAudioData(streamHeader, 0, streamHeader.length);
				stream.addAudioData(buffer, 0, bufferedBytes);
    		}
    		
    		// Counts reset even when nothing was written; pendingTimecode is kept if no bytes were
    		// buffered.
    		bufferedBytes = 0;
			frameCount = 0;
    	}
    	
    	public void setTimecode(long timecode)
    	{
    		if (pendingTimecode < 0)
    			pendingTimecode = timecode;
    	}
    	
    	/**
    	 * Sizes the buffer for the next frame. The first buffer holds max(frameSize, 512) times
    	 * the multiplier, doubled: 418 bytes with multiplier 4 give 512*4<<1 = 4096. When a frame
    	 * would overflow, the buffer grows to twice the needed size: 4000 + 418 gives 8836.
    	 */
    	public void setSize(int frameSize)
    	{
    		if (buffer == null)
    			buffer = new byte[Math.max(frameSize, 512) * sizeMultiplier << 1];
    		else if (bufferedBytes + frameSize > buffer.length)
    			buffer = Arrays.copyOf(buffer, (bufferedBytes + frameSize) << 1);
    	}
    	
    	public void inc()
    	{
    		frameCount++;
    	}
    	/**
    	 * Relies on setSize having made room; a buffer too small here makes arraycopy throw.
    	 */
    	public void add(byte[] data, int offset, int length)
    	{
    		if (buffer == null)
    			buffer = new byte[Math.max(length, 512) * sizeMultiplier << 1];
    		System.arraycopy(data, offset, buffer, bufferedBytes, length);
    		bufferedBytes += length;
    	}
    }
    
    
    /**
     * Remembers the format of the last packed frame; -1 means unset, and isSet turns true once any
     * frequency is set.
     */
    class PacketInfo
    {
    	int mp3Frequency = -1;
    	int mp3SamplesPerFrame = -1;
    	int mp3Channels = -1;

    	int aacFrequency = -1;
    	int aacSamplesPerFrame = -1;
    	int aacChannels = -1;
    	
    	public PacketInfo()
    	{
    	}
    	
    	public boolean isSet()
    	{
    		return (this.mp3Frequency != -1 || this.aacFrequency != -1);
    	}
    	
    	public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
    	{
    		return (this.aacFrequency == frequency && this.aacSamplesPerFrame == samplesPerFrame && this.aacChannels == channels);
    	}

    	public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
    	{
    		return (this.mp3Frequency == frequency && this.mp3SamplesPerFrame == samplesPerFrame && this.mp3Channels == channels);
    	}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}

    }
}
