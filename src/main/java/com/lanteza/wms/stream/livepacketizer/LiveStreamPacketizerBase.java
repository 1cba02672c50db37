/*
 * Serves as the base for live packetizers and turns packet, start and reset calls into queued
 * events. Queued events are drained in order by one task on the virtual host's handler pool, which
 * calls the subclass's internal hooks. init must run first: it merges the configuration, reads the
 * timeout settings and registers with the idle workers. On each idle tick, onIdle may call
 * checkTimeout, which removes the packetizer from the application's streams when touch has not
 * been called recently enough. shutdown clears the active flag and unregisters from the idle
 * workers.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	
	protected int streamTimeout = 12000;
	/**
	 * Starts at twice streamTimeout, so 24000 with the defaults; init may replace either value
	 * from properties.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN; 
	
	/**
	 * A value of -1 means touch has never been called, so checkTimeout applies the startup timeout
	 * instead.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * Guarded by runnerLock. isRunning is true from the moment a run task is submitted until that
	 * task finds the queue empty or yields.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	protected IMediaStream startStream = null;
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	// Public
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizer)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;

		this.liveStreamPacketizerItem = liveStreamPacketizer;
		
		this.isRepeater = liveStreamPacketizer.isRepeater();
		
		// The application instance's properties are added second, so they override the item's own
		// values for the same key.
		properties.putAll(liveStreamPacketizer.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each lookup falls back to the field's current value, so a missing key keeps the default.
		streamTimeout = this.properties.getPropertyInt(Base64.valueOf("", -25 - 32), streamTimeout);
		streamStartupTimeout = this.properties.getPropertyInt(FileChunk.copyValueOf(41 - -38,""), streamStartupTimeout);

		checkTimeoutInterval = this.properties.getPropertyInt(FileChunk.copyValueOf(15 * 19,""), checkTimeoutInterval);
		maxEventsPerRun = this.properties.getPropertyInt(Base64.valueOf("",211), maxEventsPerRun);
		
		// register for idle events
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run()
	{
		// restart is set when this task gives up the thread after handling its event quota, so
		// that it can resubmit itself.
		boolean restart = false;
		int httpEventCount = 0;
		PacketizerEventHolder event = null;
		
		while(true)
		{
			// process event
			if(event!=null)
			{
				// An unknown type is ignored but still counts toward the per-run quota.
				switch(event.type)
				{
				case EVENT_PACKET:
					this.internalHandlePacket(event.stream, event.packet);
					break;
				case EVENT_STARTSTREAM:
					this.internalStartStream(event.stream);
					break;
				case EVENT_RESETSTREAM:
					this.internalResetStream(event.stream);
					break;
				}
				
				httpEventCount++;
				event = null;
			}
			
			// safely get next event
			synchronized(this.runnerLock)
			{
				// handle repeats up to MAXEVENTSPERRUN
				if(httpEventCount > this.maxEventsPerRun)
				{
					this.isRunning = false;
					restart = true;
					break;
				}
				else if (this.events.size()>0)
				{
					event = this.events.remove(0);
				}
				else
				{
					// Clearing isRunning inside the lock means an event added after this point
					// schedules a fresh task instead of being stranded.
					this.isRunning = false;
					break;
				}
			}
		}
		
		if(restart)
		{
			// Between the break and this block another thread may already have scheduled a task,
			// so isRunning is checked again to avoid a second concurrent runner.
			synchronized(this.runnerLock)
			{
				if(!this.isRunning)
				{
					this.isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);					
				}
			}
		}
	}

	/**
	 * Adds the event and schedules run only if no runner is active; doing both under one lock
	 * keeps a single task draining the queue in order.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		synchronized(this.runnerLock)
		{
			this.events.add(event);
			
			if(!this.isRunning)
			{
				this.isRunning = true;
				this.appInstance.getVHost().getHandlerThreadPool().execute(this);					
			}			
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		this.addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, amfPacket));
	}	

	public IMediaStream getStartStream()
	{
		return this.startStream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream is recorded right away, while internalStartStream runs later on a pool
		// thread.
		this.startStream = stream;
		this.addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.startStream = stream;
		this.addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}

	public String getContextStr()
	{
		// With an application instance, the application name, instance name and stream name are
		// joined with no separator.
		String contextStr = this.streamName == null?"":this.streamName;
		if (this.appInstance != null)
			contextStr = this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamName;
		
		return contextStr;
	}

	// Get/Set Methods
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void onIdle(long timeNow)
	{
		// The first call always checks, and later calls check at most once per interval; with 250,
		// ticks at 1000, 1100 and 1250 check only at 1000 and 1250.
		if (this.lastCheckTime == -1 || timeNow-this.lastCheckTime >= checkTimeoutInterval)
		{
			this.lastCheckTime = timeNow;
			this.checkTimeout(timeNow);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			this.isActive = false;
		}
		
		this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		boolean isActive = false;
		synchronized(timeoutLock)
		{
			isActive = this.isActive;
		}
		return isActive;
	}
	
	public void touch(long timeNow)
	{
		synchronized(timeoutLock)
		{
			this.lastStreamUpdate = timeNow;
		}
	}

	protected void checkTimeout(long timeNow)
	{
		// Repeater and repeater-edge packetizers never time out here.
		if (this.isRepeater)
			return;
		
		if (this.isRepeaterEdge)
			return;

		boolean doRemove = false;
		
		synchronized(timeoutLock)
		{
			if (this.lastStreamUpdate == -1)
			{
				// allow a longer startup timeout
				if (this.lastStreamStartTime == -1)
					this.lastStreamStartTime = timeNow;
				else
				{
					if (timeNow - this.lastStreamStartTime > this.streamStartupTimeout)
						doRemove = true;
				}
			}
			else if (timeNow - this.lastStreamUpdate > this.streamTimeout)
				doRemove = true;
		}
		
		// Removal happens after timeoutLock is released, so the call into the stream list runs
		// without holding it.
		if (doRemove)
		{
			this.appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		}
	}
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return this.streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return this.streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The repeater methods are no-ops here, and getRepeaterLastSeqence returns -1, so subclasses
	 * without repeater support need not override them.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> holderList, long timecode)
	{
		
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> holderList, long timecode)
	{
		
	}
	
	public long getRepeaterLastSeqence()
	{
		return -1;
	}
	
	public int getLiveStreamPacketizerId()
	{
		return this.id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean enable)
	{
		packetizeAudio = enable;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean enable)
	{
		packetizeVideo = enable;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean enable)
	{
		packetizeData = enable;
	}
	
	/**
	 * An event for the run queue. The two-argument constructor leaves packet null and is used for
	 * the start and reset events.
	 */
	class PacketizerEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		
		public PacketizerEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}
}
