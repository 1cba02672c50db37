/*
 * Credits the bytes written on a session to the response that queued them. getPendingTracker
 * creates a tracker for the response now being written. Every write request queued while that
 * tracker is set adds its buffer length and one packet to it, and is mapped to it by write id.
 * Partial writes subtract bytes and make that tracker the last one; completion drops the mapping
 * and counts down packets. onResponseWriteStop ends the crediting, and all methods share this
 * object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

/*
 * Follows the bytes of each response through the session's write queue, so that players can tell how much of what they sent was written
 */
public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Holds one entry per queued write until its completion callback removes it, so several
	 * trackers can be live at once.
	 */
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		// Writes queued while no tracker is pending are never mapped, and the later callbacks
		// ignore them.
		if (this.pendingTracker == null)
			return;

		int messageLen = 0;
		Object message = request.getMessage();
		// Only ByteBuffer messages add bytes; any other message still counts as a packet, but with
		// length 0.
		if (message instanceof ByteBuffer)
			messageLen = ((ByteBuffer)message).limit();

		this.pendingTracker.incTotalSize(messageLen);
		this.pendingTracker.incPacketCount();
		this.trackersByWriteId.put(new Long(request.getWriteId()), this.pendingTracker);
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesWritten)
	{
		long writeId = request.getWriteId();
		// Negative write ids are never looked up or credited.
		if (writeId < 0)
			return;

		ClientResponseTracker tracker = this.trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			// The tracker that last saw bytes written, which may differ from the pending one when
			// older responses are still draining.
			this.lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;

		ClientResponseTracker tracker = this.trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet completes with bytes still counted as remaining, the rest is
			// taken off so the tracker ends at zero; for example, total 100 with 90 written has
			// the final completion subtract the other 10.
			if (tracker.getPacketCount() == 0 && tracker.getRemaining() != 0)
				tracker.decRemaingSize(tracker.getRemaining());
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		// Only the pending reference is cleared; the tracker stays mapped under its write ids, so
		// writes still queued keep counting against it.
		this.pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return this.lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		// Created lazily, so every response after a stop starts with a fresh tracker; repeated
		// calls before the stop return the same one.
		if (this.pendingTracker == null)
			this.pendingTracker = new ClientResponseTracker();
		return this.pendingTracker;
	}
}
