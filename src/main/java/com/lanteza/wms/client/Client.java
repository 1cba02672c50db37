/*
 * Holds the per-connection state for one client on a virtual host and ties the request, response
 * and stream machinery together. Incoming buffers are queued by addRequestData, which starts the
 * ClientWorker on the vhost thread pool, and are drained in order through getNextRequestData;
 * outgoing messages are queued as ResponseFunction objects on respFunctions by call, ping and
 * shutdownClient. Response channels live in respAMFObjs, with slots 0 to 4 fixed and one group of
 * three slots handed to each play stream. The clientWorker monitor guards the request queue, the
 * playStreams monitor guards channel allocation, and fcSubscribeLock is never held while the media
 * caster map's write lock is taken. shutdownClientInternal tears state down in a fixed order,
 * starting with the worker.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Only some state is guarded: the request queue, play streams, registered streams, shared objects,
 * touch time, send flag, immediate-idle flag and subscriptions each have a lock, while the
 * remaining fields are read and written without one.
 */
public class Client implements IClient
{
	/**
	 * Step size for the byte-received confirmation threshold; nextConfirmBytesReceived starts here
	 * and incrementNextConfirmBytesReceived adds it each time, giving 625500, 1251000, 1876500 and
	 * so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback returned by getValidationFrequency only when neither an application instance nor a
	 * vhost is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Fallback for getMaximumPendingWriteBytes when no application instance or vhost can supply a
	 * value.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * Fallback for getMaximumSetBufferTime under the same condition as the pending-write limit
	 * above.
	 */
	public static final int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Starting value of sendChunkSize; receiveChunkSize starts separately at 128.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	// vHost info ////////////
    private IVHost vHost = null;
    
    /**
     * Parsed by testFlashVersion and isFlashMediaLiveEncoder, which split it on a space and read
     * the second token or test its prefix.
     */
    private String flashVer = FileChunk.copyValueOf(53 - 5, "");	// info from publisher
    /**
     * updateLoggingValues picks a different set of connection labels when this is 3 than for any
     * other value.
     */
    private int protocol = 1;						// protocol
    private boolean ssl = false;					// secure ssl
    /**
     * Combined with ssl in isSecure, so either flag alone makes the connection count as secure.
     */
    private boolean encrypted = false;				// secure rtmpe
    private HostPort serverHostPort = null;			// info from publisher

    // client ////////////////
    private int clientId = -1;						// id of the client
    /**
     * Written into the global log values by updateLoggingValues.
     */
    private String ip = FileChunk.copyValueOf(2 - 3, "");	// ip of publisher
    private WMSProperties properties = new WMSProperties();
    /**
     * Created with a back reference to this client; the constructor sets its connection type to 0.
     */
    private ConnectionHolder connectionHolder = new ConnectionHolder(this);
    
    // netconnection info ////
	private int lastRequestType = 0;
	/**
	 * Last stream id seen on this connection, kept for getLastStreamId.
	 */
	private int lastStreamId = 0;
	
	// streams ///////////////
	private int responseIndex = 0;
	/**
	 * Guarded by its own monitor in addPlayStreams, removePlayStreams and getPlayResponse;
	 * response channel groups are allocated and released while that monitor is held.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();			// mark and sweep
	/**
	 * Iterated under its own monitor by getStreamSendDirectMessages.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();		// mark and sweep
	
	/**
	 * Returns the first slot of the stream's three-slot channel group in respAMFObjs, or -1 when
	 * the stream has no group; the first stream to get a group receives 5.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		try
		{
			Integer obj = this.streamRespIndexes.get(stream);
			if (obj != null)
				return obj;
		} 
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(750 / 122, "") + err.toString());
		}
		
		return -1;
	}

	/**
	 * The audio channel is the group base plus one, so a stream whose group starts at 5 sends
	 * audio on slot 6; returns null when the stream has no group or the lookup throws.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj respAFMObj = null;
		try
		{
			int respAFMIndex = getRespAFMIndex(stream);
			if (respAFMIndex >= 0)
				respAFMObj = this.respAMFObjs.get(respAFMIndex + 1);
		} 
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(21 * 37, "") + err.toString());
		}
		return respAFMObj;
	}

	/**
	 * The video channel is the group base plus two, so a group starting at 8 gives slot 10; null
	 * when no group is allocated.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj respAFMObj = null;
		try
		{
			int respAFMIndex = getRespAFMIndex(stream);
			if (respAFMIndex >= 0)
				respAFMObj = this.respAMFObjs.get(respAFMIndex + 2);
		} 
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf( -71 + 104, "") + err.toString());
		}
		return respAFMObj;
	}

	/**
	 * The data channel is the group base itself; any exception is logged and null returned
	 * instead.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj respAFMObj = null;
		try
		{
			int respAFMIndex = getRespAFMIndex(stream);
			if (respAFMIndex >= 0)
				respAFMObj = this.respAMFObjs.get(respAFMIndex + 0);
		} catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", 11 - 26) + err.toString());
		}
		return respAFMObj;
	}

	// debug  /////////////
	private int debugDumpData = 0;


	 /**************************************************
	 * Client()
	 **************************************************/
	public Client(IVHost vHost, int clientId)
    {
		// Fields with initializers are already set before these lines run, so objectEncoding is
		// still 0 when the default channels below are created.
		this.vHost = vHost;
		this.clientId = clientId;
		
		// The field initializer leaves the queue null, so it is always created here.
		if (requestDataList == null)
			requestDataList = new ArrayList<RequestData>();
        
		// Base time for ping ids and for checkPingTimeout, both measured as milliseconds since
		// this point.
		connectTime = System.currentTimeMillis();
		// Copied once from the vhost; reparentClient re-reads it after a move.
		idleFrequency = vHost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		
	    // add AMFObjs
	    for(int i=0;i<=4;i++)
    	{
    		// Slots 0 to 4 are reserved in both channel lists; per-stream groups begin at 5, so
    		// allocateRespAMFObjs never hands these out.
    		respAMFObjs.add(null);
    		reqAMFObjs.add(null);
    	}
	    
		// default response channels
	    this.respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));
	    // Only channels 3 and 4 get a default AMFObj; callInternal sends its messages on channel
	    // 4.
	    this.respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));		
    }
	
	/**
	 * Moves the client to another vhost and re-reads the idle frequency; the thread pool is
	 * fetched from vHost on each addRequestData call, so it follows the move without further work.
	 */
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		idleFrequency = vHost.getClientIdleFrequency();
	}
	
	/**************************************************
	 * init()
	 **************************************************/
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		// Stored before initClient runs, so the instance is already reachable through this client
		// during that call.
		this.appInstance = appInstance;
        ((ApplicationInstance) appInstance).initClient(this);
	}
	
    /**************************************************
     * getClientId()
     **************************************************/
	public int getClientId()
	{
		return clientId;
	}
	
    /**************************************************
     * stopClientWorker()
     **************************************************/
	private final void stopClientWorker()
	{
		// Waits for the worker to stop, for a bounded time, before the rest of teardown proceeds.
		if (clientWorker == null)
			return;
		
        // The running flag and thread are read together under the worker's monitor so they
        // describe the same moment.
        Thread thread = null;
		synchronized(clientWorker)
		{
			boolean running = clientWorker.isRunning();
			thread = clientWorker.getThread();
			// When the flag is set but no thread is attached there is no thread to wait on, so the
			// flag is simply cleared and the method returns.
			if (running && thread == null)
			{
				// running but no thread?
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.valueOf("", 41 * 17) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		// Polls every 100 ms; once contWait passes 100, about 10 seconds, the worker's stack is
		// written to the debug log and its thread interrupted.
		int contWait = 0;
    	while(clientWorker.isRunning())
    	{
    		try
    		{
    			// An interrupt here is logged and polling continues.
    			Thread.currentThread().sleep(100);
    		}
    		catch(Exception err)
    		{
    			WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", 809 / 227) + err.toString());
    		}
   			// Counted after each sleep whether or not it was interrupted.
   			contWait++;
    		if (contWait > 100)
    		{
    			thread = clientWorker.getThread();
    			if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.copyValueOf(17 * 59, "") + getClientId());
					StackTraceElement stack[] = thread.getStackTrace();
					if (stack != null)
					{
						// One debug line per stack frame, with class, method and line number.
						for (int i = 0; i < stack.length; i++)
							WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.copyValueOf(661 / 184, "") + stack[i].getClassName() + "" + stack[i].getMethodName() + FileChunk.copyValueOf(14 + 72, "") + stack[i].getLineNumber());
					}
					try
					{
						thread.interrupt();
					}
					catch(Exception err)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", 1341 / 212) + err.toString());
					}
    			}
    			else
    				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.copyValueOf(15 * 39, "") + getClientId());
    			// Waiting ends after the timeout even if the worker still reports running.
    			break;
    		}
    	}
	}

	/**
	 * Locks on clientWorker because that object is the monitor shared by every method touching
	 * requestDataList.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		int size = 0;
		synchronized (this.clientWorker)
		{
			size = requestDataList.size();
		}
		return size;
	}

	/**
	 * Enqueues the buffer and, if the worker is idle, marks it running and submits it to the vhost
	 * pool; setting the flag under the same lock keeps two concurrent calls from submitting the
	 * worker twice.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer data, int src, int port, List chunks)
	{
		synchronized (this.clientWorker)
		{			
			requestDataList.add(new RequestData(data, src, port, chunks));
			if (!this.clientWorker.isRunning())
			{
				ThreadPool threadPool = this.vHost.getThreadPool();
				this.clientWorker.setRunning(true);
				threadPool.execute(this.clientWorker);
			}
		}
	}

	/**
	 * Removes from the head, so requests leave in arrival order; returns null on an empty queue.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestData = null;
		synchronized (this.clientWorker)
		{
			if (requestDataList.size() > 0)
			{
				requestData = requestDataList.remove(0);
			}
		}
		return requestData;
	}	

    /**************************************************
     * res/req - AMF sets
     **************************************************/
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Indexed by channel number: slots 0 to 4 are fixed and later slots come in groups of three
	 * per play stream, with freed groups left as nulls so indexes never shift.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each play stream to the first slot of its channel group.
	 */
	private Map<IMediaStream, Integer> streamRespIndexes = new HashMap<IMediaStream, Integer>();
	
	/**
	 * Returns the live list, so callers see later allocations and releases.
	 */
	@NoMBean 
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**************************************************
	 * flashVer
	 **************************************************/
	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	/**************************************************
	 * handshake
	 **************************************************/
	private int handshake;
	private byte lastHandshakeByte = 0;

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	/**************************************************
	 * respFunctions
	 **************************************************/
	private ResponseFunctions respFunctions = new ResponseFunctions();

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	/**************************************************
	 * responseIndex
	 **************************************************/
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: returns the value before the step, so from 0 the call returns 0 and leaves
	 * responseIndex at 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int index = responseIndex;
		responseIndex++;
		return index;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	/**************************************************
	 * lastRequestType
	 **************************************************/
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**************************************************
	 * io performance
	 **************************************************/
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();	
	/**
	 * Snapshot of the totals taken by the previous addIOPerformance call; null until the first
	 * call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;	
	/**
	 * Separate snapshot for addIOPerformance2, so two consumers can each take their own deltas
	 * from the same totals.
	 */
	private IOPerformanceCounter lastIOPerformanceAlt = null;	

	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();	

	/**
	 * Starts at one step of CONFIRM_BYTESRECEIVED.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	// adds the change in totals since the last call to the given counter
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		// Clones the running totals, adds the change since the last snapshot into counter, then
		// keeps the clone as the new snapshot; if totals read 1000 then 1500 on two calls, the
		// second call adds 500.
		IOPerformanceCounter current = totalIOPerformance.clone();
		counter.addDifference(current, lastIOPerformance);
		lastIOPerformance = current;
		return totalIOPerformance;
	}

	/**
	 * Same delta logic as addIOPerformance but against its own snapshot, so calls to one method do
	 * not shrink the deltas seen by the other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter counter)
	{
		IOPerformanceCounter current = totalIOPerformance.clone();
		counter.addDifference(current, lastIOPerformanceAlt);
		lastIOPerformanceAlt = current;
		return totalIOPerformance;
	}

	/**
	 * Reads the incoming message bytes from the running totals.
	 */
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	@NoMBean
	public long incrementMediaOutBytes(long bytes, long count)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, count);
	}

	@NoMBean
	public long incrementMediaLossBytes(long bytes, long count)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, count);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long count)
	{
		return totalIOPerformance.incrementMessagesLoss(bytes, count);
	}

	@NoMBean
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Advances the threshold by one step and returns it: 625500 becomes 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	/**************************************************
	 * appInstance
	 **************************************************/
	private IApplicationInstance appInstance = null;

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Requires init or setAppInstance to have run; with a null appInstance this throws
	 * NullPointerException.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream a three-slot channel group, reusing the first freed group or appending a new
	 * one; a stream already mapped keeps its group.
	 */
	private final void allocateRespAMFObjs(IMediaStream sid)
	{
		if (streamRespIndexes.containsKey(sid))
			return;
		
		boolean found = false;
		int idx = 5;
		// Checks group starts 5, 8, 11 and so on; the bound size-3 keeps idx+2 inside the list,
		// and a group counts as free when its first slot is null.
		for (; idx <= respAMFObjs.size() - 3; idx = idx + 3)
		{
			if (respAMFObjs.get(idx) == null)
			{
				found = true;
				break;
			}
		}

		// With no free group, idx has run to the list size: starting at size 5 the loop never
		// runs, idx is 5 and slots 5 to 7 are appended; the next stream scans 5, finds it taken,
		// and gets 8 to 10.
		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		streamRespIndexes.put(sid, new Integer(idx));
		
		// Each slot gets a fresh AMFObj numbered with its own channel index and the current object
		// encoding.
		this.respAMFObjs.set(idx, new AMFObj(idx, objectEncoding));
		this.respAMFObjs.set(idx + 1, new AMFObj(idx + 1, objectEncoding));
		this.respAMFObjs.set(idx + 2, new AMFObj(idx + 2, objectEncoding));
	}

	/**
	 * Nulls the three slots so allocateRespAMFObjs can reuse the group; the list never shrinks,
	 * and a stream with no group only has its map entry removed.
	 */
	private final void releaseRespAMFObjs(IMediaStream sid)
	{
		// release
		try
		{
			int respAMFObjIndex = getRespAFMIndex(sid);
			if (respAMFObjIndex >= 0)
			{
				this.respAMFObjs.set(respAMFObjIndex, null);
				this.respAMFObjs.set(respAMFObjIndex + 1, null);
				this.respAMFObjs.set(respAMFObjIndex + 2, null);
			}
			streamRespIndexes.remove(sid);
		} 
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(62 - 42, "") + err.toString());
		}
	}
	
    /**************************************************
     * streams
     **************************************************/
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		// A stream added twice is listed twice but keeps the group it already had, since
		// allocation is skipped for mapped streams.
		synchronized (playStreams)
		{
			playStreams.add(stream);
			allocateRespAMFObjs(stream); // allocated on new or existing
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages() 
	{
		// Each entry is cast to MediaStream, so every publish stream added here must be that
		// class.
		synchronized (this.publishStreams)
		{
			int size = publishStreams.size();
			if (size > 0)
			{
				IMediaStream stream;
				for(int play=0;play<size;play++)
				{
					stream = this.publishStreams.get(play);

					((MediaStream)stream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Calls play on each play stream's player and queues a stream response for each stream whose
	 * play returns true; streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int contUpdates = 0;
		synchronized (this.playStreams)
		{
			int size = playStreams.size();
			if (size > 0)
			{
				IMediaStream stream = null;
				IMediaStreamPlay mediaStreamPlay = null;
				for(int play=0;play<size;play++)
				{
					stream = this.playStreams.get(play);
					mediaStreamPlay = stream.getPlayer();
					boolean wasPlayed = false;
					
					if (mediaStreamPlay != null)
						wasPlayed = mediaStreamPlay.play();
					if (wasPlayed)
					{
						respStreams.addStreamResponse(stream);
					}
				}
			}
		}
		return contUpdates;
	}
    
	/**
	 * The channel group is released even when the stream was not in the list; an exception is
	 * logged rather than thrown.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (this.playStreams)
			{
				int idx = playStreams.indexOf(stream);
				if (idx >= 0)
				{
					playStreams.remove(idx);
				}
				// must release old play
				releaseRespAMFObjs(stream);
			}
		} 
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", -43 - 55) + err.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}
	
	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			// Removes the first matching entry; absence is not an error.
			publishStreams.remove(stream);
		} catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("", 1633 / 237) + err.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	////////////////////////////////////////////////////
    private ResponseStreams respStreams = new ResponseStreams();

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
    
    /**************************************************
     * partialFunctions
     **************************************************/
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
   
	/**
	 * Returns the live map of partially received request functions keyed by Integer.
	 */
	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}
	
	/**
	 * Merges rather than replaces: keys present in the argument overwrite existing ones and all
	 * other entries stay.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(Integer key, RequestFunction fnc)
	{
		partialFunctions.put(key, fnc);
	}
	
	/**************************************************
	 * shutdownRTPStream()
	 **************************************************/
	private final void shutdownRTPStream()
	{
		// The stream is read once from the atomic reference, shut down while its stream lock is
		// held, and the reference cleared afterward.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
		    	RTPRequestStatus reqStatus = new RTPRequestStatus();
		    	rtpStream.shutdown(reqStatus);
			}
			setRTPStream(null);
		}
	}
	
	/**************************************************
	 * shutdownClientInternal()
	 **************************************************/
	public void shutdownClientInternal()
	{
		// The worker is stopped first so no queued request is processed while the later steps take
		// the client apart.
		stopClientWorker();
		// Subscriptions, the RTP stream and open streams are released before shared objects and
		// the application instance are told the client is leaving.
		fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.copyValueOf(11 * 27, ""), "", 200, getClientId() + "");
		removeSharedObjects();
    	// Skipped when init never ran.
    	if (appInstance != null)
    		appInstance.shutdownClient(this);

    	connected = false;
    	
    	// Pending response functions are dropped once the client is marked disconnected.
    	respFunctions.clear();
    	
    	// Write listeners are cleared before the session reference is dropped, so later calls such
    	// as doIdle and checkPingTimeout find no session.
    	if (ioSession != null)
    		ioSession.clearWriteListeners();
    	ioSession = null;
	}
	
	 /**************************************************
	 * shutdownClient()
	 **************************************************/
	public void shutdownClient()
	{
		// Nothing is torn down here; only a response function built from an empty byte array is
		// queued on respFunctions.
		byte[] data = {};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(data);
		this.getRespFunctions().add(respFunction);
	}
	
    /**************************************************
     * clientWorker
     **************************************************/
	private List<RequestData> requestDataList = null;
	/**
	 * Also serves as the monitor for requestDataList in addRequestData, getNextRequestData and
	 * getRequestDataSize.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);
	
    /**************************************************
     * touch
     **************************************************/
	private long touchTime = 0;
	/**
	 * Dedicated lock so touch and getTouch see a consistent long value across threads.
	 */
	private Object touchLock = new Object();
	
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		synchronized(touchLock)
		{
			return touchTime;
		}
	}

    /************************************************
     * isConnected
     ************************************************/
	private boolean connected = false;

	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.connected = isConnected;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	/**************************************************
     * send data
     **************************************************/
	private Object sendLock = new Object();
	/**
	 * Set by canSendData and cleared by doneSendData, making sending a single-owner section.
	 */
	private boolean sendingData = false;
	
	public void doneSendData()
	{
		synchronized(this.sendLock)
		{
			sendingData = false;
		}
	}
	
	/**
	 * Test-and-set under sendLock: the first caller gets true and every later caller gets false
	 * until doneSendData runs, so a caller that gets true must call doneSendData.
	 */
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized(this.sendLock)
		{
			if (!sendingData)
			{
				canSend = true;
				sendingData = true;
			}
		}
		return canSend;
	}
	
    /**************************************************
     * leftover
     **************************************************/
	private byte[] leftOverData = null;
	/**
	 * Non-zero when the saved fragment is known to be short by this many bytes; zero for a plain
	 * leftover.
	 */
	private int leftOverMissing = 0;			// if left over is missing bytes
	
	// leftovers - direct (missing is zero)
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}
	
	// leftovers - missing
	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	// leftovers - direct (missing is zero)
	@NoMBean
	public void setLeftOverData(byte[] data, int start, int size)
	{
		setLeftOverData(data, start, size, 0);
	}
	
	// leftovers - missing
	@NoMBean
	public void setLeftOverData(byte[] data, int start, int size, int missing)
	{
		// Copies the slice so the caller may reuse its buffer: data of length 200 with start 150
		// and size 50 keeps bytes 150 to 199; a negative size throws NegativeArraySizeException
		// and an out-of-range slice throws from arraycopy.
		leftOverData = new byte[size];
		leftOverMissing = missing;
		System.arraycopy(data, start, leftOverData, 0, size);
	}
	
	@NoMBean
	public void clearLeftOverData()
	{
		// Resets both fields so isLeftOverData returns false and the missing count goes back to
		// zero.
		leftOverData = null;
		leftOverMissing = 0;
	}
	
	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}
	
	// AMFChannels
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}
	
	/**************************************************
	 * receive / send chunk size
	 **************************************************/
	private int receiveChunkSize = 128;
	/**
	 * Outgoing chunks start at 512 bytes while incoming chunks start at 128.
	 */
	private int sendChunkSize = SMALLCHUNKSIZE;

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
    /**************************************************
     * properties
     **************************************************/
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	

    /**************************************************
     * stream type
     **************************************************/
	private String streamType = Base64.valueOf("", 55 * 31);
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

    /**************************************************
     * acceptConnection
     **************************************************/
	private boolean acceptingConnections = true;

	/**
	 * Read back after a connect handler has called acceptConnection, rejectConnection or
	 * redirectConnection.
	 */
	public boolean isAcceptConnection()
	{
		return acceptingConnections;
	}

	@NoMBean
	public void setAcceptConnection(boolean accept)
	{
		acceptingConnections = accept;
	}
	
    /**************************************************
     * acceptConnection response
     **************************************************/
	private AMFData acceptConnectionObj = null;
	/**
	 * Created lazily by redirectConnection and filled with the target URL and the literal 302.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionRedirect = false;
	private String acceptConnectionDescription = null;
	/**
	 * Extra entries added by addAcceptConnectionAttribute, each key holding one AMF value.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}
	
	@NoMBean
	public void acceptConnection(String connectMessage)
	{
		acceptConnection(new AMFDataItem(connectMessage));
	}

	/**
	 * Always replaces the stored message, so the no-argument form clears any earlier one to null.
	 */
	@NoMBean
	public void acceptConnection(AMFData connectMessage)
	{
		this.acceptingConnections = true;
		acceptConnectionObj = connectMessage;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}

	@NoMBean
	public void rejectConnection(String description)
	{
		rejectConnection((String)null, new AMFDataItem(description));
	}
	
	@NoMBean
	public void rejectConnection(AMFData connectMessage)
	{
		rejectConnection((String)null, connectMessage);
	}
	
	@NoMBean
	public void rejectConnection(String description, String connectMessage)
	{
		rejectConnection(description, new AMFDataItem(connectMessage));
	}
	
	/**
	 * Null arguments leave the previously stored message or description unchanged, so a rejection
	 * can add to what an earlier call set.
	 */
	@NoMBean
	public void rejectConnection(String description, AMFData connectMessage)
	{
		this.acceptingConnections = false;
		if (connectMessage != null)
			this.acceptConnectionObj = connectMessage;
		if (description != null)
			this.acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url, null, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String url, String description)
	{
		redirectConnection(url, description, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String url, String description, String connectMessage)
	{
		redirectConnection(url, description, new AMFDataItem(connectMessage));
	}

	/**
	 * Marks the connection as not accepted like a rejection, then records the target URL and the
	 * value 302 in the extended object and sets the redirect flag that
	 * isAcceptConnectionExIsRedirect reports.
	 */
	@NoMBean
	public void redirectConnection(String url, String description, AMFData connectMessage)
	{
		this.acceptingConnections = false;
		if (connectMessage != null)
			this.acceptConnectionObj = connectMessage;
		if (description != null)
			this.acceptConnectionDescription = description;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(Base64.valueOf("", 773 / 119), new AMFDataItem(url));
		acceptConnectionExObj.put(FileChunk.copyValueOf( -58 - -17, ""), new AMFDataItem(302));
		acceptConnectionRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionRedirect;
	}
	
    /**************************************************
     * vhost
     **************************************************/
	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}
	
    /**************************************************
     * lastStreamId
     **************************************************/
	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int streamId)
	{
		lastStreamId = streamId;
	}
	
	/**
	 * Converts plain Java arguments to AMF values before delegating.
	 */
	@NoMBean
	public void call(String function, IModuleCallResult callback, Object... params)
	{
		AMFData[] data = AMFUtils.convertParams(params);
		callInternal(function, callback, data);
		return;
	}
	
	public void call(String function)
	{
		callInternal(function, null, (AMFData[])null);
		return;
	}
	
	/**
	 * A call without callback gets id 0; with one, callResults assigns a new id so the reply can
	 * be matched later. The message goes out on channel 4 with source 0 and timecode 0, its
	 * parameters appended in the given order.
	 */
	@NoMBean
	public void callInternal(String function, IModuleCallResult callback, AMFData[] params)
	{
		double callId = 0;
		if (callback != null)
			callId = callResults.add(callback);	// allocates new callid and returns
		
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(function, callId);
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);
		
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				respFunction.addBody(params[i]);
			}
		}
		this.getRespFunctions().add(respFunction);
	}
	
	/**
	 * Tracks outstanding callbacks for calls made through callInternal; setCallResultsStartIndex
	 * sets where its ids begin.
	 */
	private ClientCallResults callResults = new ClientCallResults();

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	
    /**************************************************
     * registerStream
     **************************************************/
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	
	/**
	 * Registers a stream so any streams open at the time of the client disconnect may be closed.
	 */
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		// Adding the same stream twice lists it twice, so removeOpenStreams would process it
		// twice.
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	
	/**
	 * Unregisters a stream so that it will not be closed on disconnect. 
	 */	
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Closes a stream if it is still open and sends its end events; does nothing for a null stream
	 * or one with no stream map. The stream's monitor is held throughout, so concurrent closes of
	 * one stream run one after the other.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;
		
		synchronized(stream)
		{
	 		if (stream.isOpen())
	 		{	
				// Closed before any notices go out; the isOpen check above means a second call
				// finds it closed and does nothing.
				stream.close();
				if (!stream.isPlay())
				{
					Object info = null;
					
					double clientId = getClientId();
					
					ResponseFunctions respFuncs = getRespFunctions();
					
					// close recording
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.valueOf("", 62 + 122), 0);
						respFunction.setSrc(stream.getSrc());
			    		
			    		AMFDataObj amfObj = new AMFDataObj();
			    		amfObj.put(Base64.valueOf("", 436 / 140), new AMFDataItem(Base64.valueOf("",39*43)));
			    		amfObj.put(Base64.valueOf("", 49 - 45), new AMFDataItem(Base64.valueOf("",34-35)));
			    		amfObj.put(Base64.valueOf("", 1391 / 231), new AMFDataItem(FileChunk.copyValueOf(33*21,"") + stream.getName() + ""));
			    		amfObj.put(Base64.valueOf("", -52 - 44), new AMFDataItem(clientId));
			    		respFunction.addBody(amfObj);
			    		
			    		respFuncs.add(respFunction);
		    		
			    		// Cleared so the notice is sent at most once per recording.
			    		stream.setSendRecordStopLogEvent(false);
					}
					
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(FileChunk.copyValueOf(15 * 21, ""), 0);
						respFunction.setSrc(stream.getSrc());
			    		
			    		AMFDataObj amfObj = new AMFDataObj();
			    		amfObj.put(Base64.valueOf("", 29 + 65), new AMFDataItem(Base64.valueOf("", 36 - -12)));
			    		amfObj.put(Base64.valueOf("", 621 / 130), new AMFDataItem(FileChunk.copyValueOf(184 / 53,"")));
			    		amfObj.put(Base64.valueOf("", 32 - 9), new AMFDataItem(stream.getName()+Base64.valueOf("",1022/186)));
			    		amfObj.put(FileChunk.copyValueOf(323 / 71, ""), new AMFDataItem(clientId));
			    		respFunction.addBody(amfObj);
			    		
			    		respFuncs.add(respFunction);
	    		
			    		// Players of this stream are told it stopped publishing after the notice
			    		// is queued.
			    		streams.notifyPlayUnpublish(stream);

		    			stream.setSendPublishStopLogEvent(false);
					}
					
					// Both calls run after the notices and only for a publishing stream.
					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					// A playing stream is instead taken out of the application instance's by-name
					// lookup, skipped when no instance is set.
					IApplicationInstance appInst = getAppInstance();
					if (appInst != null)
						appInst.removePlayStreamByName(stream);
				}
				
				if (stream.isPlay())
				{
					// The play-stop log event, action notification and play-stop message happen
					// only once, guarded by the flag that is cleared first.
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 118 - 17), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
			    	// clear name
			    	streams.clearStreamName(stream.getName(), stream);
					// A recorded stream logs an extra event before the unpublish event that every
					// publishing stream logs.
					if (stream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 98 + 4), "", 200, stream.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.valueOf("", 1135 / 165), "", 200, stream.getName());
				    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}
	
	/**
	 * Snapshots the registered streams under their lock, then closes each without holding it, so
	 * closeOpenStream's callbacks never run under registeredStreams.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> closedStreams = new ArrayList<IMediaStream>();
		
		synchronized(registeredStreams)
		{
			closedStreams.addAll(registeredStreams);
		}
		
		for(IMediaStream stream: closedStreams)
		{
			if (stream == null)
				continue;
			
			// close if open
			closeOpenStream(stream);

 			// Every registered stream is removed from the instance's stream table by its source
 			// id, whether or not it was still open.
 			if (appInstance != null)
 				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}
	
    /**************************************************
     * registerSharedObject
     **************************************************/
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	
	/**
	 * Duplicates are ignored, so each shared object appears at most once.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}
	
	/**
	 * Works on a copy so removeClient can call back into unregisterSharedObject without changing
	 * the list being walked.
	 */
	private final void removeSharedObjects()
	{
		List<ISharedObject> sharedObjectsList = new ArrayList<ISharedObject>();
		
		synchronized(this.sharedObjects)
		{
			sharedObjectsList.addAll(this.sharedObjects);
		}
		
		Iterator<ISharedObject> iter = sharedObjectsList.iterator();
		while(iter.hasNext())
		{
			iter.next().removeClient(this);
		}
	}
	
	/**
	 * Unlike removal, this walks the live list under its lock and casts each entry to
	 * SharedObject, so every registered object must be of that class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			List l = sharedObjects;
			int size = l.size();
			if (size > 0)
			{
				SharedObject so;
				for(int play=0;play<size;play++)
				{
					so = (SharedObject) l.get(play);
					so.getClientUpdates(this);
				}
			}
		}
	}

	/**************************************************
	 * ip
	 **************************************************/
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	/**************************************************
	 * fastPlaySettings
	 **************************************************/
	private FastPlaySettings fastPlaySettings = null;

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	/**************************************************
	 * logging values
	 **************************************************/
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-26 - -27, ""), new Double(elapsedTime.getTime() / 1000.0));
	}

	/**
	 * Removes twelve global log keys in one pass.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(28 - -32, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(-11 + 111, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(63 * 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 7 * 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 110 - 90));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 1409 / 220));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 5 - -61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 39 - 26));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(258 / 38, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.copyValueOf(3 * 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 21 + 106));
		WMSLoggerFactory.removeGlobalLogValue(Base64.valueOf("", 105 + 92));
	}

	/**
	 * Copies connection details into the global log values; application and instance names are
	 * written only when an instance is set.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 91 - 39), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", -68 + 109), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(37 * 57, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 720 / 173), getIp());
		// The label is picked with ssl first, then encrypted, then a default, from a different set
		// of labels when protocol is 3.
		if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 902 / 196), ssl ? FileChunk.copyValueOf(39 + 37, "") : (encrypted ? FileChunk.copyValueOf(350 / 105, "") : Base64.valueOf("", 27 * 61)));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 23 * 17), ssl ? Base64.valueOf("", -41 - -34) : (encrypted ? Base64.valueOf("", 45 * 47) : Base64.valueOf("", 295 / 95)));

		String uriStr = getUri();
		String queryStrValue = getQueryStr();
		// The query string is joined to the URI only when it is non-empty; the bare URI and query
		// are stored separately as well.
		if (queryStrValue.length() > 0)
			uriStr = uriStr + "" + queryStrValue;

		String referrerStr = getReferrer();
		// A null referrer is logged as an empty string.
		if (referrerStr == null)
			referrerStr = "";
		referrerStr.replace("", Base64.valueOf("", 878 / 185));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(-37 - 61, ""), uriStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(17 * 3, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(27 * 5, ""), queryStrValue);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(26 + 90, ""), referrerStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(775 / 152, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 25 * 59), new Integer(getClientId()));
		// Both address and port are logged as null when no server host port is set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(23 * 23, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 11 * 17), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(1694 / 245, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(976 / 164, ""), new Long(totalIOPerformance.getMessagesInBytes()));
	}

	/**
	 * Only worker threads of type VHostWorkerThread record the client; on any other thread this
	 * does nothing.
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
	}

	/**************************************************
	 * ping
	 **************************************************/
	private ClientPingResults pingResults = new ClientPingResults();

	/**
	 * The candidate id is the low 32 bits of the milliseconds since connect, cast to int, so
	 * 4294967301 ms gives 5 and 3000000000 ms gives -1294967296; while an id is still waiting for
	 * its result, pingTime is bumped by one and the id recomputed. The bumped pingTime is stored
	 * with the callback and the id returned.
	 */
	@NoMBean
	public int ping(IModulePingResult result)
	{
		long pingTime = System.currentTimeMillis() - connectTime;
		int pingId;
		// find a ping id that is not already waiting for a result
		for (pingId = (int)(pingTime % 4294967296L & 0xffffffffL); pingResults.exists(pingId); pingId = (int)(pingTime % 4294967296L & 0xffffffffL))
			pingTime++;

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(new byte[]{});
		this.getRespFunctions().add(respFunction);
		pingResults.add(pingTime, pingId, result);
		return pingId;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean success)
	{
		// Matching of the id to its callback is left to pingResults.
		pingResults.handleResult(this, pingId, success);
	}

	/**
	 * Timeouts are checked only when the session has no bytes waiting to be written, or there is
	 * no session, so a backed-up write queue does not count against the ping.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		if ((ioSession == null ? 0L : ioSession.getMessageBytesWaiting()) == 0L)
		{
			// Uses the same connect-relative clock as ping so both times are comparable.
			long currentTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, currentTime);
		}
	}

	/**************************************************
	 * validation
	 **************************************************/
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Setting the flag to true runs doIdle at once; false only stores it.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	/**************************************************
	 * connectTime
	 **************************************************/
	private long connectTime = 0;

	public long getConnectTime()
	{
		return connectTime;
	}

	/**************************************************
	 * pingRoundTripTime
	 **************************************************/
	private long pingRoundTripTime = 0;

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	/**************************************************
     * callResults
     **************************************************/
	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}

    /**************************************************
     * connectionHolder
     **************************************************/
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

    /**************************************************
     * timeStarted
     **************************************************/
	
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	/**************************************************
	 * getStreamFile
	 **************************************************/
	public File getStreamFile(String path)
	{
		return getStreamFile(path, FileChunk.copyValueOf( -56 - -16, ""), false);
	}
	
	public File getStreamFile(String path, String prefix)
	{
		return getStreamFile(path, prefix, false);
	}
	
	/**
	 * With createDir set, each directory named before the last path part is created in turn under
	 * the storage path, returning null as soon as one would fall outside it; mkdir failures are
	 * ignored. The final file is checked the same way, and null is returned when it escapes the
	 * storage root. Requires an application instance.
	 */
	public File getStreamFile(String path, String prefix, boolean createDir)
	{
		path = path.replace("", "");
		
		String[] tmp = path.split(FileChunk.copyValueOf(33 * 53, ""));
		
		File baseDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		
		if (createDir)
		{
			if (tmp.length > 1)
			{
				String curPath = getAppInstance().getStreamStoragePath();
				for(int i=0;i<tmp.length-1;i++)
				{
					curPath = curPath + File.separatorChar + tmp[i];
					File f = new File(curPath);
					if (!isInsideFolder(baseDir, f))
						return null;
					if (!f.exists())
					{
						try
						{
							f.mkdir();
						}
						catch (Exception e)
						{
							
						}
					}
				}
			}
		}

		// The prefix argument is appended after the path, not placed before it.
		path = getAppInstance().getStreamStoragePath() + File.separatorChar + path + "" + prefix;
		
		File file = new File(path);
		if (!isInsideFolder(baseDir, file))
			return null;
		
		return file;
	}
	
	/**
	 * Canonical paths resolve dot-dot segments and links before comparing; the base itself counts
	 * as inside. A separator is added before the prefix test so that a sibling like streams2 is
	 * not taken as inside streams. Any IOException gives false.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			if (target.equals(base))
				return true;
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**************************************************
	 * bufferTime
	 **************************************************/
	private int bufferTime = 0;
	
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for a channel past the list end and returns null for a
	 * freed group slot.
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int channel)
	{
		return this.respAMFObjs.get(channel);
	}

	/**************************************************
	 * queryStr
	 **************************************************/
	private String queryStr = "";
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**************************************************
	 * referrer
	 **************************************************/
	private String referrer = "";
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	/**************************************************
	 * pageUrl
	 **************************************************/
	private String pageUrl = "";
	
	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
	
	/**************************************************
	 * uri
	 **************************************************/
	private String uri = "";
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	 /**************************************************
	 * protocol
	 **************************************************/
	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	
///////
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}
	
	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	 /**************************************************
	 * isSecure
	 **************************************************/
	public boolean isSecure()
	{
		// True when either transport TLS or the encrypted flag is set.
		return (ssl || encrypted);
	}

	 /**************************************************
	 * ssl
	 **************************************************/
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	/**************************************************
	 * immediateIdle
	 **************************************************/
	private Object immediateIdleLock = new Object();
	private boolean immediateIdle = false;
	
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	/**
	 * Reads and clears the flag in one locked step, returning whether it was set.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean wasSet = false;
		synchronized(immediateIdleLock)
		{
			wasSet = immediateIdle;
			immediateIdle = false;
		}
		return wasSet;
	}
	
	/**************************************************
	 * ioSession
	 **************************************************/
	private IoSession ioSession = null;
	
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}
	
	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Runs an idle pass on the session: if the session's handler is active, a null message is
	 * queued for it instead of firing idle directly. The idle count rises in both cases and the
	 * touch time is refreshed before and after.
	 */
	@NoMBean
	public void doIdle()
	{
		// Copied to a local so a concurrent shutdownClientInternal clearing the field cannot make
		// this pass see null halfway through.
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			this.touch();
			
			boolean runIdle = false;
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.valueOf("",58+49));
			if (rtmpSessionInfo != null)
			{
				synchronized(ioSession)
				{
					// The check and the queueing happen under the session's monitor, so the
					// handler count cannot change between them.
					if (rtmpSessionInfo.getInHandler() > 0)
						rtmpSessionInfo.addMessageQueue(null);
					else
						runIdle = true;
				}
			}
			else
				runIdle = true;

			if (runIdle)
			{
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			}
			
			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			
			this.touch();
			
		}
	}

    /**************************************************
     * idleFrequency
     **************************************************/
	private int idleFrequency = 500;
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	/**************************************************
	 * GET/SETS
	 **************************************************/	
	private String streamVideoSampleAccess = "";
	/**
	 * These access strings are stored and returned as given; nothing in this class reads them.
	 */
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String videoSampleAccess)
	{
		this.streamVideoSampleAccess = videoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String audioSampleAccess)
	{
		this.streamAudioSampleAccess = audioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String readAccess)
	{
		this.streamReadAccess = readAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String writeAccess)
	{
		this.streamWriteAccess = writeAccess;
	}
	
	/**************************************************
	 * ClientWriteListener
	 **************************************************/
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	/**************************************************
	 * AcceptConnectAttributes
	 **************************************************/
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj obj)
	{
		// A later call with the same key replaces the earlier value.
		acceptConnectionAttributes.put(key, obj);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}
	
	
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	private long timebase = 0;
	public long getTimebase()
	{
		return timebase;
	}
	
	public void setTimebase(long asTimebase)
	{
		this.timebase = asTimebase;
	}
	
	public void incWaitingForIOCount() 
	{
		// The counter is a plain int, so isWaitingForIO is true whenever increments exceed
		// decrements; two increments and one decrement leave it true.
		waitingForIOCount++;
	}
	public void decWaitingForIOCount() 
	{
		waitingForIOCount--;
	}
	public boolean isWaitingForIO() 
	{
		return (waitingForIOCount != 0);
	}
	private int waitingForIOCount = 0;
	
	private String repeaterOriginUrl = null;
	/**
	 * A value set on the client wins; otherwise the application instance supplies one, and null is
	 * returned when neither is set.
	 */
	public String getRepeaterOriginUrl() 
	{
		String originUrl = repeaterOriginUrl;
		if (originUrl == null)			// default to app
			if (appInstance != null)
				originUrl = appInstance.getRepeaterOriginUrl();
		
		return originUrl;
	}
	public void setRepeaterOriginUrl(String value) 
	{
		repeaterOriginUrl = value;
	}
	
	/**
	 * The application instance's value is used whenever one is set, even if it is zero; the vhost
	 * is consulted only without an instance, and 12000 only without both.
	 */
	public int getPingTimeout() 
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vHost != null)
			return vHost.getPingTimeout();
		
		return 12000;
	}

	public int getValidationFrequency() 
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vHost != null)
			return vHost.getValidationFrequency();
		
		return VALIDATIONFREQUENCY;
	}
	
	public int getMaximumPendingWriteBytes() 
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();
		
		return MAXIMUMPENDINGWRITEBYTES;
	}

	
	public int getMaximumSetBufferTime() 
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vHost != null)
			return vHost.getMaximumSetBufferTime();
		
		return MAXIMUMSETBUFFERTIME;
	}
	
	/**
	 * Tri-state cache: 0 means not yet computed, 1 means yes, -1 means no.
	 */
	private int liveRepeaterState = 0;
	
	public boolean isLiveRepeater() 
	{
		if (liveRepeaterState == 0)
		{
			// Computed once from the referrer, so a later setReferrer does not change the answer.
			liveRepeaterState = ((referrer.equals(Base64.valueOf("",-23+71))) ? 1:-1);
		}
		return liveRepeaterState > 0;
	}

	private int h264CapableState = 0;
	/**
	 * Called with an empty array, testFlashVersion compares no parts, so it returns -1 when the
	 * version string cannot be split into two tokens and 0 otherwise; 0 is then stored as 1. The
	 * result is cached after the first call.
	 */
	public boolean isFlashVersionH264Capable() 
	{
		if (h264CapableState == 0)
		{
			int testVal[] = {};
			h264CapableState = testFlashVersion(testVal);
			if (h264CapableState == 0)
				h264CapableState = 1;					// default h264 on
		}
		
		return h264CapableState > 0;
	}
	

	private int flashVersion90115State = 0;
	/**
	 * Same caching and default as the H264 check: only an unparsable version string makes this
	 * false.
	 */
	public boolean isFlashVersion90115() 
	{
		if (flashVersion90115State == 0)
		{
			int testVal[] = {};
			flashVersion90115State = testFlashVersion(testVal);
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
		
		return flashVersion90115State > 0;
	}
	
	private int flashVersion10State = 0;
	/**
	 * Same pattern again, cached after the first call with an unparsable version string giving
	 * false.
	 */
	public boolean isFlashVersion10() 
	{
		if (flashVersion10State == 0)
		{
			int testVal[] = {};
			flashVersion10State = testFlashVersion(testVal);
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
		
		return flashVersion10State > 0;
	}
	
	private int flashMediaLiveEncoderState = 0;
	/**
	 * A null version string leaves the state at 0, so the check is repeated on the next call;
	 * otherwise the result is cached after a prefix test.
	 */
	public boolean isFlashMediaLiveEncoder() 
	{
		if (flashMediaLiveEncoderState == 0)
		{
			// is flash media live
			String flashMediaEncoderVer = getFlashVer();
			if (flashMediaEncoderVer != null)
			{
				
				if (flashMediaEncoderVer.startsWith(Base64.valueOf("", 11 * 33)) || flashMediaEncoderVer.startsWith(FileChunk.copyValueOf( 3+90, "")))
					flashMediaLiveEncoderState = 1;
				else
					flashMediaLiveEncoderState = -1;
			}
		}
		
		return flashMediaLiveEncoderState > 0;
	}

	/**
	 * Returns -1 when the version string is null, blank or has no second space-separated token,
	 * then compares its numeric parts with values in order and returns on the first difference.
	 * Parts 10, 0, 32 against 9, 0, 115 give 1 at the first part; against 10, 0, 45 they give -1
	 * at the third. Unparsable parts are skipped, and 0 means every compared part matched or none
	 * was compared.
	 */
	public int testFlashVersion(int[] values)
	{
		String flashVer = getFlashVer();
		if (flashVer == null)
			return -1;
		
		flashVer = flashVer.trim();
		if (flashVer.length() <= 0)
			return -1;
		
		String[] tmp = flashVer.split(" ");
		if (tmp.length < 2)
			return -1;
		
		flashVer = tmp[1].trim();
		if (flashVer.length() <= 0)
			return -1;
		
		String[] nums = flashVer.split(FileChunk.copyValueOf(945/150,""));
		
		for(int i=0;i<Math.min(values.length, nums.length);i++)
		{
			try
			{
				int ver = Integer.parseInt(nums[i]);
				if (ver < values[i])			// version is lower
					return -1;
				else if (ver > values[i])		// version is higher
					return 1;
				
			} 
			catch (Exception ex) 
			{
		    }
		}
		
		return 0; 
	}

	/**
	 * Any encoding other than AMF0 counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return (objectEncoding != AMFData.OBJECT_ENCODING_AMF0);
	}
	
	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding == AMFData.OBJECT_ENCODING_AMF0);
	}
	
	/**
	 * Updates the base object and every allocated response channel; freed slots are skipped, and
	 * groups allocated later pick up the field value.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;

		// update base
		this.baseAMFObj.setObjectEncoding(objectEncoding);
		
		// update processing lists
        Iterator<AMFObj> iter = this.respAMFObjs.iterator();
        AMFObj amfObj = null;
        while(iter.hasNext())
        {
        	if ((amfObj = iter.next()) == null)
        		continue;
        	amfObj.setObjectEncoding(objectEncoding);
        }
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	private int objectEncoding = 0;
	
	
	public RTPStream getRTPStream()
	{
		// Held in an AtomicReference so shutdownRTPStream and other threads see the latest stream
		// without extra locking.
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream stream)
	{
		rtpStream.set(stream);
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}
	
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHander)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHander;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}
	
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHander)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHander;
	}
	
	public boolean isEncrypted()
	{
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	/**************************************************
     * Private
     **************************************************/
	private AMFObj baseAMFObj = new AMFObj(5, 0);

	/**
	 * -1 until setLastPingWriteId stores a real id.
	 */
	private long lastPingWriteId = -1;
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	
	private String liveStreamPacketizerList = null;			// the packetizer list
	private String liveStreamTranscoderList = null;			// the transcoder list
	private int liveRepeaterCapabilities = 0;
	
	/**
	 * One entry per subscribed stream name: refCount counts subscribe calls that acquired a media
	 * caster item, and items holds those items in the order they were acquired.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful subscription.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	/**
	 * Resolves the stream type, preferring the client's own over the default, and looks up its
	 * definition. When no media caster name is given, it is read from the definition's properties
	 * and then from the application's stream properties, which can override it. Without a
	 * definition the name stays as passed and no name mapping happens. Requires an application
	 * instance.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamTypeName = Base64.valueOf("",-14-62);

		String clientStreamType = getStreamType();
		if (clientStreamType != null)
			streamTypeName = clientStreamType;					// client overrides app
		
		boolean mediaCaster = false;
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (si != null)
		{
			if (mediaCasterName == null)
			{
				// check stream def
				mediaCasterName = si.getProperties().getPropertyStr(FileChunk.copyValueOf(27*23,""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.copyValueOf(57+47,""), mediaCasterName);
			}
			
			mediaCaster = si.getProperties().getPropertyBoolean(Base64.valueOf("",16- -37), mediaCaster);
		}
		
		fcSubscribe(streamName, mediaCasterName, mediaCaster);
	}
	
	/**
	 * With mapping on, the name is rewritten first, so holders are keyed by the mapped name. The
	 * item is acquired under the media caster map's write lock; an unknown media caster or a
	 * failed acquire leaves no holder entry.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mediaCaster)
	{
		if (mediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		// setup media caster stream
		MediaCasterStreamItem mediaCasterStreamItem = null;
		MediaCasterItem mciEntry = null;
		if (mediaCasterName != null)
		{
			// setup mediacaster stream
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterMap.getLock();
			lock.writeLock().lock();
			try
			{
				mciEntry = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				
				if (mciEntry != null)
					mediaCasterStreamItem = mediaCasterMap.acquire(streamName, mciEntry);
			}
			catch(Exception err)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(13*49,"") + err.toString());
			}
			finally  
		    {
				lock.writeLock().unlock();
		    }
		}
	
		// add entry
		if (mediaCasterStreamItem != null)
		{
			// The holder map is updated only after the write lock is released, so the two locks
			// are never held together.
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(holder.streamName, holder);
				}
				
				holder.refCount++;
				holder.items.add(mediaCasterStreamItem);
			}
		}
	}

	/**
	 * Collects and clears every held item under fcSubscribeLock, then releases them under the
	 * map's write lock, keeping the two locks apart; an exception stops the remaining releases and
	 * is logged.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for (FCSubscribeHolder holder : fcSubscribeHolders.values())
				{
					items.addAll(holder.items);
					holder.items.clear();
				}
				
				fcSubscribeHolders.clear();
			}
		}

		if (items.size() > 0)
		{
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterMap.getLock();
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem item : items)
				{
					item.release();
				}
			}
			catch(Exception err)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.valueOf("",54- -61) + err.toString());
				err.printStackTrace();
			}
			finally  
		    {
				lock.writeLock().unlock();
		    }
		}
	}

	
	/**
	 * Resolves the stream type the same way as fcSubscribe but reads only the name-mapping flag.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamTypeName = Base64.valueOf("",715/170);

		String clientStreamType = getStreamType();
		if (clientStreamType != null)
			streamTypeName = clientStreamType;					// client overrides app
		
		boolean mediaCaster = false;
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (si != null)
		{
			mediaCaster = si.getProperties().getPropertyBoolean(FileChunk.copyValueOf(91+108,""), mediaCaster);
		}
		
		fcUnSubscribe(streamName, mediaCaster);
	}
	
	/**
	 * Decrements the holder's count and takes its oldest item, if any, under fcSubscribeLock; that
	 * item is released afterward under the media caster map's write lock. An unknown name does
	 * nothing.
	 */
	public void fcUnSubscribe(String streamName, boolean mediaCaster)
	{
		if (mediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					holder.refCount--;
					if (holder.items.size() > 0)
						mediaCasterStreamItem = holder.items.remove(0);
				}
				
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterMap.getLock();
			lock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch(Exception err)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.copyValueOf(775/195,"") + err.toString());
			}
			finally  
		    {
				lock.writeLock().unlock();
		    }
		}
	}
	
	
	/**
	 * Returned live by getStreamCache; this class neither fills nor clears it.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}
	
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}
	
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionObj)
	{
		this.acceptConnectionExObj = acceptConnectionObj;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList = packetizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String transcoderList)
	{
		this.liveStreamTranscoderList = transcoderList;
	}

	public ElapsedTimer getElapsedTime() 
	{
		return elapsedTime;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	private boolean validateFMLEConnections = false;
	
	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
}
