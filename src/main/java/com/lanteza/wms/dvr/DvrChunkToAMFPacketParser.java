/*
 * Rebuilds audio (8) and video (9) AMF packets from a stored DVR chunk. It parses the chunk bytes
 * into an atom tree and reads the codec-info uuid atom, the duration uuid atom, and the sdtp and
 * trun atoms. It then slices the mdat payload into one packet per trun record, each prefixed with
 * header bytes chosen by codec. When codec config bytes exist, a config packet is emitted first.
 * extractHeaderInfo separately parses the chunk again and returns the data of its DVR header uuid
 * atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser 
{ 
	public DvrChunkToAMFPacketParser()
	{                                          
	}

	/**
	 * Every atom looked up here must be present in the chunk, because each lookup result is used
	 * without a null check.
	 */
	public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();

        byte[] inBuff = dvrChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom topAtom = atomBytesToTree.bytesToAtoms(inBuff);
		
		IAtom moofAtom = topAtom.getAtom(Base64.valueOf("", 1187 / 172));
		IAtom trafAtom = moofAtom.getAtom(Base64.valueOf("", 48 - -47));
		
		// The codec atom is matched by type and by CODEC_INFO_GUID_BYTES, the same uuid constant
		// that DvrChunkCreator defines.
		IAtom codecAtom = moofAtom.getAtom(FileChunk.copyValueOf(27 - -55, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		int iStartPackets = 0;
		UUIDCodecInfoData codecData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);	
		int avType = codecData.type;	// video(9) or audio(8);
		
		IAtom durationAtom = trafAtom.getAtom(Base64.valueOf("", 41 + 100), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(durationAtom);
		
		IAtom sdtpAtom = trafAtom.getAtom(Base64.valueOf("", 42 - -25));
		// The sdtp bytes are indexed by trun record number in the loop below, so there must be at
		// least as many of them as trun records.
		byte[] sdtpBytes = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
		
		IAtom trunAtom = trafAtom.getAtom(FileChunk.copyValueOf(29 - -32, ""));
		List<TrunDataRecord> trackInfoList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// Example: a startTime of 50,000,000 gives a starting absolute timecode of 5000.
		long baseDuration = durationData.startTime / 10000;
		long timecode = 0;
		
		// The config packet carries the chunk's starting absolute timecode and a relative timecode
		// of 0, and it precedes every data packet.
		AMFPacket codecPacket = createCodecConfigPacket(codecData);
		if (codecPacket != null)
		{
			codecPacket.setAbsTimecode(baseDuration);
			codecPacket.setTimecode(timecode);
			amfPackets.add(codecPacket);
		}		
		
		
		//Create packet for each trun data
		int trackInfoCount = trackInfoList.size();
		
		IAtom mdatAtom = topAtom.getAtom(Base64.valueOf("", 544 / 165));
		byte[] mdatBytes = mdatAtom.getData();
		// Samples sit back to back in mdat in trun order, so this offset advances by each record's
		// size.
		int mdatBytesOffset = 0;
			
        for(int i=0; i<trackInfoCount; i++)
        {
        	TrunDataRecord trun = trackInfoList.get(i);
        	int dataSize = trun.size;
        	
        	int packetOffset = 0;
        	byte[] outBuff = null;
    		
        	if (avType == 9)
        	{
        		// 0x17 = key frame, 0x27 = inter frame
        		packetOffset = 5;
        		outBuff = new byte[packetOffset+dataSize];
        		
        		// An sdtp byte of 0x24 selects the key-frame header byte; any other value selects
        		// the inter-frame one.
        		outBuff[0] = (sdtpBytes[i] == (byte)0x24 ? (byte)0x17 : (byte)0x27);
        		outBuff[1] = 0x01;			// 0x01 = NALU
        		// The trun ctts value, divided by 10000, fills the three-byte field at positions 2
        		// to 4.
        		BufferUtils.longToByteArray(trun.ctts/10000, outBuff, 2, 3);
        	}
        	else if (avType == 8)
        	{
        		// AAC data packets use 0xAF 0x01, where the config packet below uses 0xAF 0x00.
        		// Codec 2 uses the single byte 0x2F, and any other audio codec uses 0x00.
        		if (codecData.codec == 10)
    			{
        			// AAC
            		packetOffset = 2;
            		outBuff = new byte[packetOffset+dataSize];
            		outBuff[0] = (byte)0xAF;
            		outBuff[1] = 0x01;
        		}
        		else if (codecData.codec == 2)
        		{
            		packetOffset = 1;
            		outBuff = new byte[packetOffset+dataSize];
            		outBuff[0] = 0x2F;
        		}
        		else
        		{
            		packetOffset = 1;
            		outBuff = new byte[packetOffset+dataSize];
            		outBuff[0] = 0x00;
        		}
        	}
        	
			// The sample bytes go right after the header bytes, so each packet is packetOffset +
			// dataSize long.
			System.arraycopy(mdatBytes, mdatBytesOffset, outBuff, packetOffset, dataSize);
			mdatBytesOffset += dataSize;
			
	        AMFPacket dataPacket = new AMFPacket();
	        dataPacket.setDataBuffer(outBuff);
	        dataPacket.setAbsTimecode(baseDuration);
	        // The relative timecode is the previous sample's scaled duration, so the first data
	        // packet gets 0. With base 5000 and durations of 400,000 each, packet one is abs 5000
	        // rel 0 and packet two is abs 5040 rel 40.
	        dataPacket.setTimecode(timecode);
	        dataPacket.setType(avType);

	        amfPackets.add(dataPacket);
	        
			timecode = trun.duration / 10000;
	        baseDuration += timecode;
        } 
        
		return amfPackets;
    }    

	
	/**
	 * The whole chunk is parsed again here, and the header atom is found inside the top-level box
	 * by DVR_HEADER_INFO_GUID_BYTES.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		UUIDDvrHeaderData headerData = null;

        byte[] inBuff = dvrChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom topAtom = atomBytesToTree.bytesToAtoms(inBuff);
		IAtom moofAtom = topAtom.getAtom(FileChunk.copyValueOf(-43 - -19, ""));
		IAtom headerAtom = moofAtom.getAtom(FileChunk.copyValueOf(61 - 5, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		headerData = AtomDetailParser.parseUUIDDvrHeader(headerAtom);	
		
		return headerData;
	}
	
	
    /**
     * Returns null when the codec data, its codec info or its config bytes are missing.
     */
    private final AMFPacket createCodecConfigPacket(UUIDCodecInfoData inCodecData)
    {
	    AMFPacket packet = null;
	    if (inCodecData != null)
	    {
	    	IMediaCodecInfo inCodecInfo = inCodecData.codecInfo;
	    	if (inCodecInfo != null)
	    	{
		    	byte[] codecConfigBytes = inCodecInfo.getCodecConfig();
		        if (codecConfigBytes != null)
		        {
		            int configLen = codecConfigBytes.length;
		            packet = new AMFPacket();
		            packet.setType(inCodecData.type);
		            
		            byte[] outBuff = null;
		            int packetOffset = 0;
		            if (inCodecData.type == 9)
		            {
		                packetOffset = 5;
		                outBuff = new byte[packetOffset+configLen];
		                // The video header byte ORs the codec id into 0x10; codec 7, for example,
		                // gives 0x17. The four zero bytes that follow mark a config packet.
		                outBuff[0] = (byte)(0x10 | inCodecData.codec);
		                outBuff[1] = 0x00;
		                outBuff[2] = 0x00;
		                outBuff[3] = 0x00;
		                outBuff[4] = 0x00;
		            }
		            else if (inCodecData.type == 8)
		            {
		            	if (inCodecData.codec == 10)
		    			{
		             		packetOffset = 2;
		            		outBuff = new byte[packetOffset+configLen];
		            		outBuff[0] = (byte)0xAF;
		            		outBuff[1] = 0x00;
		        		}
		            	else if (inCodecData.codec == 2)
                        {
                            packetOffset = 1;
                            outBuff = new byte[packetOffset+configLen];
                            outBuff[0] = (byte)0x2F;                        
                        }
		            	else
		            	{
		            		packetOffset = 1;
		            		outBuff = new byte[packetOffset+configLen];
		            		outBuff[0] = 0x00;
		            	}
		        	}
		            // A zero-length config still yields a packet that holds only its header bytes.
		            if (configLen > 0)
		    			System.arraycopy(codecConfigBytes, 0, outBuff, packetOffset, configLen);
		            
		            packet.setDataBuffer(outBuff);
		        }                
		    }	    
	    }
        return packet;
	}  
}
