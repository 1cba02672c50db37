/*
 * Carries one media packet on its way to being stored, with its type, codec, config and key flags,
 * packet timecodes and duration; a holder built without a packet holds a list of such holders
 * instead. addHolder keeps durations consistent as holders are appended in timecode order. A
 * group's packet count and duration are worked out from its members on each call rather than
 * stored. Encryption info is collected lazily and stays null until a non-empty list is added.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one packet on its way into a DVR chunk, or (without a packet of its own) a group of such holders
 * that together make up a chunk. Timecodes are -1 until set.
 */
public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private int type = -1;
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long realTimecode = -1;
	private int duration = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = null;
	/**
	 * Always non-null; getPacketCount and getDuration read it only when the holder is a group.
	 */
	private List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
	}

	/**
	 * A holder without a packet of its own holds a group of holders.
	 */
	public boolean isGroup()
	{
		// A holder built with a null packet, including through the full constructor, is also a
		// group.
		return packet == null;
	}

	/**
	 * Adds a holder to this group. The duration of the holder before it becomes the time between the two;
	 * the new holder takes that duration as its estimate until one more follows.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (holder == null)
			return;

		// The first holder added gets no duration here and keeps whatever it had.
		if (!holders.isEmpty())
		{
			DvrPacketHolder lastHolder = holders.get(holders.size() - 1);
			// Example: last at 1000 and new at 1040 gives delta 40, so the last holder's duration
			// becomes 40, and the new one also takes 40 if it had none. A nested group uses its
			// own timecode field here, which stays -1 unless set.
			long delta = holder.getPacketTimecode() - lastHolder.getPacketTimecode();
			// A zero or negative delta, from equal or backward timecodes, leaves both durations as
			// they were.
			if (delta > 0)
			{
				lastHolder.setDuration((int)delta);
				if (holder.getDuration() <= 0)
					holder.setDuration((int)delta);
			}
		}
		holders.add(holder);
	}

	public List<DvrPacketHolder> getHolders()
	{
		// The live list is returned; holders added through it skip the duration update in
		// addHolder.
		return holders;
	}

	/**
	 * @return the number of packets held: one for a single packet, the packets of all held holders for a group.
	 */
	public int getPacketCount()
	{
		if (!isGroup())
			return 1;

		// Nested groups are counted by recursion, so a group of two groups of three packets gives
		// 6, and an empty group gives 0.
		int count = 0;
		for (DvrPacketHolder holder : holders)
			count += holder.getPacketCount();
		return count;
	}

	/**
	 * @return for a single packet the time to the packet after it; for a group the time from its first to its last packet.
	 */
	public int getDuration()
	{
		if (!isGroup())
			return duration;

		if (holders.isEmpty())
			return 0;

		DvrPacketHolder firstHolder = holders.get(0);
		DvrPacketHolder lastHolder = holders.get(holders.size() - 1);
		// The last member's own duration is not included: members at 1000, 1040 and 1080 give 80,
		// not 120.
		return (int)(lastHolder.getPacketTimecode() - firstHolder.getPacketTimecode());
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		if (encrypts == null || encrypts.isEmpty())
			return;

		// Created on the first non-empty add, so getEncryptions returns null for a holder that
		// never received any.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encrypts);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getRealTimecode()
	{
		return realTimecode;
	}

	public void setRealTimecode(long realTimecode)
	{
		this.realTimecode = realTimecode;
	}

	public String toString()
	{
		return "DvrPacketHolder: type:" + type + " codec:" + codec + " group:" + isGroup() + " packets:" + getPacketCount() + " packetTimecode:" + packetTimecode + " packetTimecode90:" + packetTimecode90
				+ " realTimecode:" + realTimecode + " duration:" + getDuration() + " key:" + isKey + " codecConfig:" + isCodecConfig;
	}
}
