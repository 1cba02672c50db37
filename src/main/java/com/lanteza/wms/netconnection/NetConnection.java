/*
 * Drives one outgoing connection through its life. connect resets the per-session state under
 * writeLock and opens a session, after which the adapter sends createHandshakeRequest and feeds
 * the peer's bytes to addHandshakeBytes until the handshake completes. Calls, pings and replies
 * are built as ResponseFunction objects and queued in respFunctions, and flush drains that queue
 * into a single session write under writeLock. Pings are tracked in a map by id until an answer or
 * checkPingTimeout removes them. close drops the session and removes every registered stream from
 * the application instance's stream map.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection of the server to another RTMP server (the live repeater's edge side).
 * It connects, does the plain RTMP handshake, sends calls and pings, and hands what the peer sends to
 * NetConnectionProcessData and NetConnectionProcessFunctions (through NetConnectionAdapter).
 */
public class NetConnection implements INetConnection
{
	/**
	 * Size in bytes of each handshake block after the version byte; C1, S1 and S2 each have this
	 * length.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int SEND_CHUNK_SIZE = 128;
	/**
	 * Milliseconds a ping may wait for its answer before checkPingTimeout reports it as failed.
	 */
	public static final long PING_TIMEOUT = 12000;
	/**
	 * Milliseconds of quiet before checkLastIdlePing sends a keep-alive ping.
	 */
	public static final long IDLE_PING_INTERVAL = 30000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = 0;
	private IoSession session = null;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	private String streamType = null;
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	/**
	 * Matches the value that connect restores for each new session.
	 */
	private int receiveChunkSize = 128;

	/**
	 * Five slots are created in the constructor and set back to null on every connect; the list's
	 * length never changes.
	 */
	private List reqAMFObjs = new ArrayList();
	private List respAMFObjs = new ArrayList();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	/**
	 * Functions whose message has not fully arrived yet, keyed by an Integer that the processing
	 * code chooses.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private byte[] leftOverData = null;
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private boolean handshakeDone = false;
	/**
	 * Collects the peer's S0, S1 and S2 until all 1 + 2 × 1536 = 3073 bytes have arrived.
	 */
	private ByteArrayOutputStream handshakeBytes = new ByteArrayOutputStream();

	/**
	 * Reference time for the handshake timestamp and for ping ids; connect resets it.
	 */
	private long connectTime = System.currentTimeMillis();
	private Map<Integer, PingHolder> pings = new HashMap<Integer, PingHolder>();
	/**
	 * A value of zero means the idle ping clock has not started yet.
	 */
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Guards session, the handshake reset and the draining of respFunctions, so two threads never
	 * interleave their writes.
	 */
	private Object writeLock = new Object();

	/**
	 * Holds a ping's result callback together with its send time in milliseconds, which
	 * checkPingTimeout measures against PING_TIMEOUT.
	 */
	class PingHolder
	{
		INetConnectionPingResult result = null;
		long sendTime = 0;

		PingHolder(INetConnectionPingResult result, long sendTime)
		{
			this.result = result;
			this.sendTime = sendTime;
		}
	}

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Fills indices 0 to 4 so that set(i) on those slots works before anything has been
		// stored.
		for (int i = 0; i <= 4; i++)
		{
			reqAMFObjs.add(null);
			respAMFObjs.add(null);
		}
	}

	/**
	 * Opens the TCP session to the peer; the handshake starts when the session opens and
	 * handshakeResult is called when it is done.
	 */
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		// A reconnect starts clean: bytes, partial functions and queued responses left from a
		// previous session are dropped, so none of them go to the new peer.
		synchronized (writeLock)
		{
			handshakeDone = false;
			handshakeBytes.reset();
			leftOverData = null;
			partialFunctions.clear();
			respFunctions.clear();
			for (int i = 0; i < reqAMFObjs.size(); i++)
				reqAMFObjs.set(i, null);
			for (int i = 0; i < respAMFObjs.size(); i++)
				respAMFObjs.set(i, null);
			receiveChunkSize = 128;
			// Handshake time and ping ids now count from this connect.
			connectTime = System.currentTimeMillis();
		}
		NetConnectionConnection connector = ((VHost) appInstance.getVHost()).getNetConnectionConnection();
		// Blocks until the connect completes and returns null on failure; session handler events
		// may arrive before the field below is set.
		IoSession newSession = connector.connect(host, port, connectTimeout, new NetConnectionSessionHandler(this));
		synchronized (writeLock)
		{
			session = newSession;
		}
		// flush returns early while session is null, so calls queued before the session existed
		// are written now.
		flush();
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public boolean isHandshakeDone()
	{
		return handshakeDone;
	}

	/**
	 * C0 and C1: the version byte and 1536 bytes of time, zero and random bytes.
	 */
	public byte[] createHandshakeRequest()
	{
		// Makes 1537 bytes: the version byte followed by one 1536-byte block.
		byte[] bytes = new byte[1 + HANDSHAKE_SIZE];
		// The whole array is filled with random bytes first; the first nine are then overwritten.
		new Random().nextBytes(bytes);
		bytes[0] = 0x03;
		// Milliseconds since connect, truncated to int, written high byte first; for example, 1000
		// ms gives bytes 1 to 4 as 00 00 03 E8.
		int time = (int) (System.currentTimeMillis() - connectTime);
		bytes[1] = (byte) (time >> 24);
		bytes[2] = (byte) (time >> 16);
		bytes[3] = (byte) (time >> 8);
		bytes[4] = (byte) time;
		bytes[5] = 0;
		bytes[6] = 0;
		bytes[7] = 0;
		bytes[8] = 0;
		totalIOPerformance.incrementMessagesOut(bytes.length);
		return bytes;
	}

	/**
	 * Takes handshake bytes (S0, S1 and S2) from the peer and returns how many of them were used; once
	 * all have come it queues C2 (the echo of S1) and calls the handshake result.
	 */
	public int addHandshakeBytes(byte[] data, int offset, int len)
	{
		// Takes only what the handshake still lacks. For example, with 1000 bytes buffered and
		// 4000 arriving, it takes 2073, and the adapter reads the other 1927 as RTMP messages.
		int needed = 1 + 2 * HANDSHAKE_SIZE - handshakeBytes.size();
		int used = Math.min(needed, len);
		handshakeBytes.write(data, offset, used);
		if (handshakeBytes.size() == 1 + 2 * HANDSHAKE_SIZE)
		{
			byte[] all = handshakeBytes.toByteArray();
			byte[] c2 = new byte[HANDSHAKE_SIZE];
			// Copies bytes 1 to 1536, which is S1 right after the S0 byte, to send back as C2.
			System.arraycopy(all, 1, c2, 0, HANDSHAKE_SIZE);
			ResponseFunction c2Function = new ResponseFunction(this);
			c2Function.addBytes(c2);
			respFunctions.add(c2Function);
			handshakeDone = true;
			handshakeBytes.reset();
			// C2 is written before the result callback runs, so anything the callback queues, such
			// as the connect call, reaches the peer after C2.
			flush();
			if (handshakeResult != null)
				handshakeResult.onResult(this, null, null);
		}
		return used;
	}

	/**
	 * Writes the waiting messages to the session.
	 */
	public void flush()
	{
		synchronized (writeLock)
		{
			// With no session the queue is left untouched, so waiting messages go out on a later
			// flush.
			if (session == null || respFunctions.isEmpty())
				return;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			respFunctions.write(out, SEND_CHUNK_SIZE);
			// Writing is repeated until the queue reports empty, so every waiting message goes out
			// in one buffer and one session write.
			while (!respFunctions.isEmpty())
				respFunctions.write(out, SEND_CHUNK_SIZE);
			if (out.size() > 0)
			{
				session.write(ByteBuffer.wrap(out.toByteArray()));
				totalIOPerformance.incrementMessagesOut(out.size());
			}
		}
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		// A stream type set on this connection overrides the application instance's type.
		return streamType != null ? streamType : appInstance.getStreamType();
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Ignores a stream that is already registered, so close removes each stream only once.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int start, int size)
	{
		leftOverData = new byte[size];
		System.arraycopy(data, start, leftOverData, 0, size);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	/**
	 * A call of the peer on the connection itself: the close call closes it; any other call with a
	 * transaction id is answered with an empty result.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		// A message that is empty, or whose first item is not a string, is ignored.
		if (message == null || message.size() == 0 || message.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String name = message.getString(0);
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + name);
		if ("".equals(name))
		{
			close();
			return;
		}
		// Only a numeric transaction id above zero gets a reply; for example, id 3 is answered
		// with a message that carries 3 and one empty body item.
		if (message.size() > 1 && message.get(1).getType() == AMFData.DATA_TYPE_NUMBER)
		{
			double id = message.getDouble(1);
			if (id > 0)
			{
				ResponseFunction response = new ResponseFunction(this);
				response.createDefaultMessage("", id);
				response.addBody(new AMFDataItem());
				respFunctions.add(response);
				flush();
			}
		}
	}

	private void sendCall(String name, IMediaStream stream, INetConnectionCallResult result, Object[] params)
	{
		// With no result handler the id is 0 and the answer is not tracked; otherwise callResults
		// issues 1, 2, 3 and so on.
		double id = result == null ? 0 : callResults.add(result);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(name, id);
		if (stream != null)
			function.setSrc(stream.getSrc());
		// A null conversion adds no body items.
		AMFData[] data = AMFUtils.convertParams(params);
		if (data != null)
		{
			for (int i = 0; i < data.length; i++)
				function.addBody(data[i]);
		}
		respFunctions.add(function);
		// Sent at once if a session exists; otherwise it waits in the queue.
		flush();
	}

	public void call(String name, INetConnectionCallResult result, Object... params)
	{
		sendCall(name, null, result, params);
	}

	public void call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		sendCall(name, stream, result, params);
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectProps)
	{
		double id = result == null ? 0 : callResults.add(result);
		ResponseFunction function = new ResponseFunction(this);
		// The connect message is always built as AMF0, whatever objectEncoding holds, and
		// connectProps goes into body slot 2.
		function.setForceAMF0(true);
		function.createDefaultMessage("", id);
		function.setBody(2, connectProps);
		respFunctions.add(function);
		flush();
	}

	/**
	 * Sends a ping request (user control event 6) and returns its id; the result is called when the
	 * answer (event 7) comes or with false after PING_TIMEOUT.
	 */
	public int ping(INetConnectionPingResult result)
	{
		long now = System.currentTimeMillis();
		int pingId;
		synchronized (pings)
		{
			// The id starts from the milliseconds since connect and is raised until it is free;
			// for example, if 5000 is taken, the id becomes 5001.
			long pingTime = now - connectTime;
			pingId = (int) pingTime;
			while (pings.containsKey(Integer.valueOf(pingId)))
				pingId++;
			// The holder is stored before the ping is written, so an answer cannot arrive before
			// its entry exists.
			pings.put(Integer.valueOf(pingId), new PingHolder(result, now));
		}
		// The last four bytes carry pingId high byte first.
		byte[] pingBytes = new byte[]
		{
			0x02, 0, 0, 0, 0, 0, 0x06, 0x04, 0, 0, 0, 0, 0x00, 0x06,
			(byte) (pingId >> 24), (byte) (pingId >> 16), (byte) (pingId >> 8), (byte) pingId
		};
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(pingBytes);
		respFunctions.add(function);
		flush();
		return pingId;
	}

	public void handlePingResult(int pingId, boolean success)
	{
		PingHolder holder;
		synchronized (pings)
		{
			// The entry is removed, so an answer with an unknown id, or one that arrives after a
			// timeout, reports nothing.
			holder = pings.remove(Integer.valueOf(pingId));
		}
		if (holder != null && holder.result != null)
			holder.result.onResult(this, pingId, 0, success);
	}

	public void checkPingTimeout()
	{
		long now = System.currentTimeMillis();
		List<Integer> expired = new ArrayList<Integer>();
		List<PingHolder> holders = new ArrayList<PingHolder>();
		synchronized (pings)
		{
			Iterator<Map.Entry<Integer, PingHolder>> iter = pings.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<Integer, PingHolder> entry = iter.next();
				// For example, a ping sent at 10000 expires at a check made at 22000, since 12000
				// reaches PING_TIMEOUT.
				if (now - entry.getValue().sendTime >= PING_TIMEOUT)
				{
					expired.add(entry.getKey());
					holders.add(entry.getValue());
					iter.remove();
				}
			}
		}
		// Callbacks run after the lock is released, so a slow result does not block other threads
		// that ping.
		for (int i = 0; i < expired.size(); i++)
		{
			if (holders.get(i).result != null)
				holders.get(i).result.onResult(this, expired.get(i).intValue(), 0, false);
		}
	}

	/**
	 * Keeps a quiet connection alive with a ping every IDLE_PING_INTERVAL.
	 */
	public void checkLastIdlePing()
	{
		// Does nothing until the handshake is done and a session exists.
		if (!handshakeDone || session == null)
			return;
		long now = System.currentTimeMillis();
		// The first call only starts the clock; a ping is sent only on a later call made 30000 ms
		// or more after it.
		if (lastIdlePingTime == 0)
			lastIdlePingTime = now;
		else if (now - lastIdlePingTime >= IDLE_PING_INTERVAL)
		{
			lastIdlePingTime = now;
			// Sent without a result, so a lost answer simply expires without being reported.
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void doIdle()
	{
		// Reads the handler once, so one value is both checked and used.
		INetConnectionIdle handler = idleHandler;
		if (handler != null && session != null)
			handler.onIdle(this, session);
		// Writes out whatever the idle handler queued.
		flush();
	}

	public long getIdleFrequency()
	{
		return appInstance.getVHost().getClientIdleFrequency();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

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

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	// adds the change in totals since the last call to the given counter
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		IOPerformanceCounter current = totalIOPerformance.clone();
		counter.addDifference(current, lastIOPerformance);
		lastIOPerformance = current;
		// Returns the running totals, not the difference that was added.
		return totalIOPerformance;
	}

	/**
	 * Closes the session and the streams opened over it.
	 */
	public void close()
	{
		IoSession oldSession;
		// Clearing session under the lock makes later flush calls write nothing.
		synchronized (writeLock)
		{
			oldSession = session;
			session = null;
			handshakeDone = false;
		}
		if (oldSession != null)
			oldSession.close();
		List<IMediaStream> streams;
		synchronized (registeredStreams)
		{
			// Copies and clears the list under its lock, then removes each stream from the
			// application instance's map by its src.
			streams = new ArrayList<IMediaStream>(registeredStreams);
			registeredStreams.clear();
		}
		MediaStreamMap streamMap = getStreams();
		for (IMediaStream stream : streams)
		{
			if (streamMap != null)
				streamMap.removeStream(this, stream.getSrc());
		}
	}
}
