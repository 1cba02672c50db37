/*
 * Carries one media packet, or a group of them, with timing and codec flags for the Cupertino
 * packetizer. A holder built around a packet records that packet's payload size in dataLen. A
 * group holder gathers children through addHolder and takes its packet and timecodes from the
 * first child. It tracks packet count, summed data length and the duration from the first to the
 * latest child. Codec-config children are kept in the group but add nothing to packetCount or
 * dataLen.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder {
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
		
	}
	/**
	 * codecConfig stays false with this constructor, so any non-null packet counts toward dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet,long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			dataLen += packetDataSize(packet);
	}
	
	public CupertinoPacketHolder(AMFPacket packet,int type,int codec,boolean codecConfig,long timecode,long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec-config packets are left out of dataLen, matching the rule in addHolder.
		if (packet != null && !codecConfig)
			dataLen += packetDataSize(packet);
	}
	
	private final int packetDataSize(AMFPacket packet) {
		int len = packet.getSize();
		// Only packets of type 8 are checked for extra bytes; every other packet counts getSize
		// alone.
		if (packet.getType() == 8) {
			int codec = FLVUtils.getAudioCodec(packet);
			if (codec == 10) {
				len = len + 5;	// audio codec 10 takes 5 extra bytes
			}
		}
		return len;
	}
	
	public AMFPacket getPacket()
	{
		return this.packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	public void setTimecode90(long timecode)
	{
		this.timecode90 = timecode;
	}
	public long getTimecode()
	{
		return this.timecode;
	}
	public long getTimecode90()
	{
		return this.timecode90;
	}
	
	/**
	 * packetDataSize is called on the child's packet, so a non-config child must carry a packet.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (this.holders == null)
			this.holders = new ArrayList<CupertinoPacketHolder>();
		this.holders.add(holder);
		if (!holder.isCodecConfig()) {
			packetCount++;
			dataLen += packetDataSize(holder.getPacket());
		}
		
		// The first child supplies packet and timecodes; each later child sets duration to its
		// timecode minus the first, so children at 1000, 1033 and 1066 give 66.
		if (this.holders.size() == 1) {
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (this.holders.size() > 1) {
			this.duration = (int)(holder.timecode - this.timecode);
		}
	}
	
	/**
	 * A holder is a group once addHolder has run at least once, whatever the children hold.
	 */
	public boolean isGroup()
	{
		if (this.holders != null)
			return true;
		return false;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public List<CupertinoPacketHolder> getHolders()
	{
		return this.holders;
	}
	
	public int getPacketCount()
	{
		return this.packetCount;
	}
	
	public int getCodec()
	{
		return this.codec;
	}
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return this.type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return this.codecConfig;
	}
	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey()
	{
		return this.key;
	}
	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public boolean isForceFlush()
	{
		return this.forceFlush;
	}
	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}
	
	public int getDataLen()
	{
		return this.dataLen;
	}
	/**
	 * Overwrites the accumulated total; later addHolder calls add to the new value.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}	
	
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}	
	
	@Override
	public String toString()
	{
		return String.format(Base64.valueOf("", 1014 / 185),type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen);
	}

}
