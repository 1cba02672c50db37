/*
 * Queues data packets and sorted packet holders under the session data lock, then sends them one
 * at a time on a pooled thread. Plain packets go to the session's packet sorter when there is one,
 * wrapped in a type-18 holder whose send() later returns it here through addSorterPacket.
 * Otherwise they are written straight to the destination's publisher. Holders coming back from the
 * sorter are written fragment by fragment.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

// Passes data packets (onMetaData and the like) of the source on to a destination's stream
public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * First-in, first-out queue of holders, each with either packet or sorterHolder set; guarded
	 * by lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestinationData.getDestination().getName();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// Shares the session data lock, so queueing here and the encode lookups in
		// TranscoderSessionData use one monitor.
		this.lock = transcodingSession.getSessionData().getLock();
	}

	// merges the source's onMetaData into the destination's, which hands the result back through addPassThroughOnMetadataUpdate
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long absTimecode, boolean isSharedObject)
	{
		sessionDestination.updateOnMetadata(packet, absTimecode, isSharedObject);
		sessionDestination.sendOnMetadataUpdate();
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		addPassThroughPacket(packet);
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			// Queued under the lock; runIfNeeded then starts a pooled run only if none is active.
			runIfNeeded();
		}
	}

	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// After deactivate this is false even with items queued, so those items are left
			// unsent.
			return active && frameQueue.size() > 0;
		}
	}

	private void sendPassThroughPacket(AMFPacket packet)
	{
		TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
		if (packetSorter != null)
		{
			// The holder carries this worker as its sender, so when the sorter calls send() it
			// comes back through addSorterPacket and is written by sendSorterHolder.
			TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 18, packet.getAbsTimecode());
			// The whole packet becomes a single fragment.
			packetHolder.addFragment(packet.getData(), 0, packet.getSize());
			packetSorter.addDataPacket(destinationName, packetHolder);
			return;
		}

		// Publisher writes hold the destination's lock; a null publisher drops the packet.
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
		}
	}

	private void sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				// The fragment count and packet timecode announce the packet, then each fragment
				// is appended in list order.
				publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
				for (RTPPacketFragment fragment : sorterHolder.fragmentList.getFragmentsInternal())
					publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
			}
		}
	}

	public void run()
	{
		int count = 0;
		while (true)
		{
			TranscoderEncodeFrameHolder frameHolder = null;
			synchronized (lock)
			{
				// Stops when deactivated, when this run has already handled more than
				// maxCycleCount items, or when the queue is empty; runIfNeeded then resubmits at
				// once if work remains, so a long queue is drained in pooled slices.
				if (!active || count > maxCycleCount || frameQueue.size() <= 0)
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				// Removed under the lock but sent outside it, so callers that queue packets do not
				// wait while the publisher writes.
				frameHolder = frameQueue.remove(0);
				count++;
			}

			try
			{
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
				if (frameHolder.sorterHolder != null)
					sendSorterHolder(frameHolder.sorterHolder);
			}
			catch (Exception e)
			{
				// Errors are logged per item, and the loop goes on with the next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerDataEncoder.class).error("TranscoderWorkerDataEncoder.run[" + destinationName + "]: " + e.toString());
			}
		}
	}
}
