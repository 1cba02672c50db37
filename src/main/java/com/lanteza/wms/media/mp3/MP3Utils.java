/*
 * Helps a stream reader find MP3 audio inside raw bytes and describe it. decodeFirstChunkMP3 scans
 * every byte position for a frame header, groups the headers by their masked sync word and picks
 * the group whose frames most often have another recorded header right after them. The returned
 * offset is relative to chunkOffset, or -1 when no group qualifies. mp3FrameToWaveFormatEX builds
 * an 18-byte WAVEFORMATEX block from one frame header, while getLayer and layerToObjectType map
 * the layer bits to a layer number and an object type.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
    /**
     * Any decoded frame size above this is treated as a false header match and skipped.
     */
    public static final int LARGEST_FRAMESIZE = 2889;

    public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
    public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
    public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;

    public static final String CODECSTR_MPEG1_LAYER1 = "";
    public static final String CODECSTR_MPEG1_LAYER2 = "";
    public static final String CODECSTR_MPEG1_LAYER3 = "";
    
    /**
     * Layers other than 1, 2 or 3 fall back to the layer 3 object type.
     */
    public static int layerToObjectType(int layer)
    {
    	int objectType = OBJECTTYPE_MPEG1_LAYER3;
    	switch (layer)
    	{
    		case 1:
    			objectType = OBJECTTYPE_MPEG1_LAYER1;
    			break;
    		case 2:
    			objectType = OBJECTTYPE_MPEG1_LAYER2;
    			break;
    		case 3:
    			objectType = OBJECTTYPE_MPEG1_LAYER3;
    			break;
    	}
    	
    	return objectType;
    }
    
    /**
     * Reads chunk from chunkOffset up to chunkLen bytes; the caller must keep that range inside
     * the array, or arraycopy throws.
     */
    public static int decodeFirstChunkMP3(byte[] chunk, int chunkOffset, long chunkLen, int chunkNumber)
    {
        int chunkMP3Offset = -1;
        
    	byte[] header = new byte[4];
        MP3HeaderData headerData = new MP3HeaderData();
        Map<String, MP3Utils.FrameInfo> headerMap = new HashMap<String, MP3Utils.FrameInfo>();
        MP3Utils.FrameInfo frameInfoPreset = null;
        
        // Loop thru chunk data looking for one or more binary strings that indicate 
        // the start of an MP3 header
        for (int i = 0; i < (chunkLen - 4); i++)
        {
            // Copy 4 bytes
            System.arraycopy(chunk, chunkOffset + i, header, 0, 4);
                    
            // Sync the header to the buffered decoder
            int syncWord = MP3BufferedDecoder.syncHeader((byte) 0,header,headerData);
            // A non-zero sync word means the four bytes parse as a header; its decoded size,
            // samples and bitrate still have to pass the range check below.
            if (syncWord != 0) 		// Found MP3 Frame Header
            {
                MP3BufferedDecoder.decodeHeader(syncWord,0,headerData);

                int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
                int frameSamples = MP3BufferedDecoder.samples_per_frame(headerData);
                int frameBitRate = headerData.bitrate_instant(); 
                
                if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || frameBitRate <= 0 || frameSamples <= 0)
                	continue;

                // Headers that differ only in the masked-off bits share one FrameInfo, so frames
                // of one stream with varying bitrate and padding are counted together.
                String hash = Integer.toHexString(syncWord & 0xfff80c00);	 // masks off the bitrate and padding bits, among others
                
                MP3Utils.FrameInfo frameInfo = null;
                if (headerMap.containsKey(hash))
                {
                	frameInfo = headerMap.get(hash);
                }
                else
                {
                	// A new group remembers the first offset where its header was seen, which is
                	// the fallback answer for this group.
                	frameInfo = new MP3Utils.FrameInfo(i);
                	frameInfo.info = Base64.valueOf("", 559 / 146) + frameSize + Base64.valueOf("", 76 + 46) + frameSamples + Base64.valueOf("", 41 * 31) + frameBitRate;
                	headerMap.put(hash, frameInfo);
                }

                if(frameInfo != null)
                	frameInfo.addFrame(i,frameSize);
            }
        }

        // Find second header in sequence
        Iterator it = headerMap.keySet().iterator();
        while (it.hasNext())
        {
        	String hashKey = (String)it.next();
        	MP3Utils.FrameInfo frameInfo = headerMap.get(hashKey);
        	// For each recorded frame, checks whether another recorded header starts at offset +
        	// framesize + 4; a frame at 10 with size 417 counts only if a header was recorded at
        	// 431.
        	for(int i=0;i<frameInfo.offsets.size()-1;i++)
        	{
        		int offset = ((Integer)frameInfo.offsets.get(i)).intValue();
        		int framesize = ((Integer)frameInfo.framesizes.get(i)).intValue();
        		Integer secondframeoffset = new Integer(offset+framesize+4);
            	if (frameInfo.offsetMap.containsValue(secondframeoffset))
            	{
            		frameInfo.count++;
            		// offsetGood keeps the earliest offset in list order that has such a follower.
            		if (frameInfo.offsetGood == -1) 
            			frameInfo.offsetGood = offset;
            	}
			}
        }
        
        // Find header with the most matches
        MP3Utils.FrameInfo frameInfoBest = frameInfoPreset;
		int leading = 0;
        if (frameInfoBest == null)
        {
	        it = headerMap.keySet().iterator();
	        while (it.hasNext())
	        {
	        	String hashKey = (String)it.next();
	        	MP3Utils.FrameInfo frameInfo = headerMap.get(hashKey);
	        	// The comparison is strict and starts from zero, so a group with no followers is
	        	// never picked, and among tied groups the first met in HashMap iteration order
	        	// wins.
	        	if (frameInfo.count > leading)
	        	{
	        		leading = frameInfo.count;
	        		frameInfoBest = frameInfo;
	        	}
	        }
        } 

        if (frameInfoBest != null)
        {
        	// Prefers the first confirmed offset and falls back to the group's first offset.
        	chunkMP3Offset = frameInfoBest.offsetGood == -1 ? frameInfoBest.offset : frameInfoBest.offsetGood;
        	
            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.copyValueOf(59 + 50, "") + frameInfoBest.info + FileChunk.copyValueOf(31 * 5, "") + chunkNumber + FileChunk.copyValueOf(2 + 55, "") + chunkMP3Offset + FileChunk.copyValueOf(386 / 82, "") + frameInfoBest.count + Base64.valueOf("", 41 * 29) + frameInfoPreset); 
        }
        
        return chunkMP3Offset;
    }
    
    // Return WAVEFORMATEX
    public static byte[] mp3FrameToWaveFormatEX(byte[] frame)
    {
        // Returns null when the frame does not start with a recognisable header.
        byte[] wfx = null;
        
        MP3HeaderData headerData = new MP3HeaderData();
        int syncWord = MP3BufferedDecoder.syncHeader((byte) 0,frame,headerData);
        
        if (syncWord != 0) 		// Found MP3 Frame Header
        {
        	wfx = new byte[18];
        	
            MP3BufferedDecoder.decodeHeader(syncWord,0,headerData);

            int pos = 0;

            // Format tag is 80 for layers below 3 and 85 otherwise; this field and nBlockAlign and
            // wBitsPerSample below are written low byte first, as WAVEFORMATEX stores its fields.
            int wFormatTag = headerData.h_layer < 3 ? 80 : 85 ;
            wfx[pos+0] = (byte)wFormatTag;
            wfx[pos+1] = (byte)(wFormatTag >> 8);
            pos += 2;
            
        	int frequency = MP3BufferedDecoder.frequency(headerData);
        	MP3BufferedDecoder.samples_per_frame(headerData);
        	
            // Single-channel mode (3) gives one channel, and every other mode gives two.
            int channels = 2;
            switch (headerData.h_mode)
            {
	            case 0: //MODE_STEREO:
	                channels = 2;
	                break;
	            case 1: //MODE_JOINT_STEREO:
	                channels = 2;
	                break;
	            case 2: //MODE_DUAL_CHANNEL:
	                channels = 2;
	                break;
	            case 3: //MODE_SINGLE_CHANNEL:
	                channels = 1;
	                break;
            }

            BufferUtils.intToByteArray(channels,wfx,pos,2,true); pos += 2;
        	BufferUtils.intToByteArray(frequency,wfx,pos,4,true); pos += 4; // samples per second set by frequency
        	// Average bytes per second and bits per sample are left at zero, and cbSize is zero
        	// because no extra bytes follow the 18-byte block.
        	BufferUtils.intToByteArray(0,wfx,pos,4,true); pos += 4; // average number of bytes per second
        	
        	int nBlockAlign = 1;
        	wfx[pos+0] = (byte)nBlockAlign;
        	wfx[pos+1] = (byte)(nBlockAlign >> 8);
        	pos += 2;
        	
        	int wBitsPerSample = 0;
        	wfx[pos+0] = (byte)wBitsPerSample;
        	wfx[pos+1] = (byte)(wBitsPerSample >> 8);
        	pos += 2;
        	
        	int cbSize = 0;
        	BufferUtils.intToByteArray(cbSize,wfx,pos,2,true); pos+=2;
        }
        
        return wfx;
    }

    
    /**
     * Takes bits 1 and 2 of the header's second byte and subtracts them from 4: byte 0xFB gives
     * bits 01 and layer 3, and bits 00 give 4; frames shorter than 2 bytes give -1.
     */
    public static int getLayer(byte[] frame,int offset,int frameSize)
    {
    	int layer = -1;
    	if (frameSize >= 2)
    		layer = 4 - ((frame[offset+1] >> 1) & 0x3);
    	
    	return layer;
    }
    
    /**
     * Collects every accepted header position for one masked sync word, along with its match count
     * and first confirmed offset.
     */
    static class FrameInfo
    {
    	public FrameInfo(int offset) { this.offset = offset; }
    	public String info;
    	public int offset = 0;
    	public int count = 0;
    	public int offsetGood = -1;
    	/**
    	 * offsets and framesizes are parallel lists indexed together, and offsetMap holds the same
    	 * offsets for membership checks.
    	 */
    	public List offsets = new ArrayList();
    	public Map offsetMap = new HashMap();
    	public List framesizes = new ArrayList();
    	
    	public void addFrame(int offset,int framesize)
    	{
    		Integer key = new Integer(offset);
    		offsets.add(key);
    		offsetMap.put(key,key);
    		framesizes.add(new Integer(framesize));
    	}
    }

}
