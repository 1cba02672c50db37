/*
 * Tracks the bytes and write requests that make up each response on an RTP session's connection,
 * using MINA write callbacks. getPendingTracker creates a tracker on demand, and queued writes are
 * tied to it by write id. Written bytes reduce its remaining size, and completion of its last
 * write stamps the finish time. onResponseWriteStop detaches it so later writes go uncounted, and
 * unhook drops all state.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	/**
	 * Queued writes are charged to this tracker; while it is null they are ignored.
	 */
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	/**
	 * Holds each queued write id's tracker until that write completes; one tracker may own many
	 * ids.
	 */
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		if (pendingTracker == null)
			return;
		
		boolean logging = true;
		
		int messageLen = 0;

		Object message = request.getMessage();
		if (message instanceof ByteBuffer)
		{
			ByteBuffer buffer = (ByteBuffer) message;
			// Only ByteBuffer messages add bytes, sized by limit; any other message is logged and
			// tracked with zero bytes.
			messageLen = buffer.limit();
		}
		else
		{
            if (logging)
                WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(122 + 76, ""));
		}
		
		if (logging)
		{
	        long total = pendingTracker.incTotalSize(messageLen);
	        pendingTracker.incPacketCount();
			// A returned total equal to this message's length means nothing was counted before, so
			// the send time marks the first write.
			if (total == messageLen)
				pendingTracker.setSendTime(System.currentTimeMillis());
			trackersByWriteId.put(new Long(request.getWriteId()), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		
        RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
        if (tracker != null)
        {
            tracker.decRemaingSize(bytesWritten);
            lastTracker = tracker;
        }
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
			
        RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
        if (tracker != null)
        {
            tracker.decPacketCount();
            if (tracker.getPacketCount() == 0)
            {
                long writeRemaining = tracker.getRemaining();
                // After the last write completes, any leftover remaining size is subtracted so
                // remaining ends at zero before the complete time is set.
                if (writeRemaining != 0)
                {
                    tracker.decRemaingSize(writeRemaining);
                }
				tracker.setCompleteTime(System.currentTimeMillis());
            }
        }
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage request)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();

		return pendingTracker;
	}
}
