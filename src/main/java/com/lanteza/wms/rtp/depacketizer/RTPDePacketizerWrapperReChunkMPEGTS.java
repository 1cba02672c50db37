/*
 * Realigns RTP payloads that carry MPEG-TS so the wrapped depacketizer only receives runs of whole
 * 188-byte packets that start on the 0x47 sync byte. Bytes that cannot be delivered yet are copied
 * into pending and prepended to the next payload. Any bytes before the first confirmed sync
 * position are dropped, and a trailing partial packet is held back. There is no locking, so
 * packets must arrive one call at a time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	/**
	 * Leftover bytes owned by this instance, copied out of the caller's buffer.
	 */
	private byte[] pending = null;
	
	public RTPDePacketizerWrapperReChunkMPEGTS()
	{
	}

	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		boolean found = false;
		
		if (pending != null)
		{
			// Example: 100 pending bytes plus a 1316-byte payload become one 1416-byte buffer at
			// offset 0.
			byte[] newBytes = new byte[len+pending.length];
		    System.arraycopy(pending, 0, newBytes, 0, pending.length);
		    System.arraycopy(bytes, offset, newBytes, pending.length, len);
	    
		    bytes = newBytes;
			offset = 0; 
			len = bytes.length;
			pending = null;
		}
		
		int RM_SYNC = 0x47;
		int RM_SIZE = 188;
		
		for(int i=0; i<len; i++)
		{
			if (bytes[offset+i] == RM_SYNC)
			{
				// Counts the whole 188-byte packets from position i to the end.
				int packetCount = (len - i) / RM_SIZE;
				
				// Unless the data is perfectly aligned, at least three whole packets are needed to
				// trust a sync byte. For example, 400 bytes starting at 0 hold two packets plus 24
				// bytes, so all 400 are held.
				if ((i != 0 || len % RM_SIZE != 0) && packetCount < 3)
				{
					pending = new byte[len];
				    System.arraycopy(bytes, offset, pending, 0, pending.length);
				    
					len = 0; 
					found = true;
					break;
				}

				int p=0;
				boolean allFound = true;
				// A 0x47 byte inside payload data fails this stride check, and the scan then moves
				// on to the next byte.
				for(int j=0; j<packetCount; j++)
				{
						if (bytes[offset+i+p] != RM_SYNC)
						{
							allFound = false;
							break;
						}
						p += RM_SIZE;
				}
				
				if (allFound)
				{
					// Bytes before the confirmed sync position are discarded.
					offset += i;
					len -= i;
					
					found = true;
					break;
				}
			}
		}
		
		if (!found)
		{
			// With no confirmed sync position the whole buffer is held for the next call.
			pending = new byte[len];
		    System.arraycopy(bytes, offset, pending, 0, pending.length);
		    
			len = 0; 
		}		
		
		if (len >= RM_SIZE)
		{
		
			// Example: 1416 aligned bytes send 1316 (seven packets) and keep the last 100 as
			// pending.
			int l = (len % RM_SIZE);
	        if (l > 0)
	        {
	        	pending = new byte[l];
			    System.arraycopy(bytes, offset + (len - pending.length), pending, 0, pending.length);
			    
	        	len -= pending.length;
	        }

			depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		}
		else if (len > 0)
		{
			// Fewer than 188 bytes cannot form a packet, so they wait for the next payload.
			pending = new byte[len];
		    System.arraycopy(bytes, offset, pending, 0, pending.length);
		}
		
		
		if (pending  != null)
			;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		depacketizer.init(rtpContext, depacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
	}
}
