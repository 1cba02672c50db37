/*
 * Collects one packet as a list of byte fragments, tagged with its type and timecode, so it can
 * wait in a packet sorter; send() then returns it to the worker that built it, which writes it out
 * on its own thread.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	public long packetTimecode = 0;
	public long submitTimecode = 0;
	public long addIndex = 0;
	public RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
		// The submit timecode starts equal to the packet timecode; nothing in this class changes
		// either afterwards.
		this.submitTimecode = packetTimecode;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}

	// hands the sorted packet back to the worker that made it, which sends it on its own thread
	public void send()
	{
		sender.addSorterPacket(this);
	}
}
