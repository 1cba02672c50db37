package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.Arrays;

/**
 * Contains the iv and subsample segment information for encrypted data.
 */
public class PlayReadyEncryptionResult {
	
	private int[][] segments = null;
	private int segmentCount = 0;
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	
	/**
	 * Indicates if there is any subsample segment information stored in this object.
	 * @return boolean true if there is subsample information to write
	 */
	public boolean isSubSampleInfo() {
		return segmentCount>0;
	}

	/**
	 * gets the size of all the subsample segment and iv information
	 * @return int size
	 */
	public int getSize() {
		// subsample entry (segment count + ( clear + encrypted * segments )) 
		return (iv==null?0:iv.length) + (segmentCount>0?2 + 6*segmentCount:0);
	}
	
	/**
	 * Adds subsample segment and iv information to the given buffer starting at offset.
	 * @param data buffer to initialize with data
	 * @param offset starting position within buffer
	 */
	public void getBytes(byte[] data,int offset) {
		int pos = 0;
		// iv is optional in the subsample header
		if ( iv!=null ) {
			System.arraycopy(iv, 0, data, offset+pos, iv.length);
			pos += iv.length;
		}
		if ( segmentCount>0 ) {
			BufferUtils.intToByteArray(segmentCount, data,offset+pos, 2);
			pos += 2;
			for( int i=0;i<segmentCount;i++) {
				BufferUtils.intToByteArray(segments[i][0], data,offset+pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(segments[i][1], data,offset+pos, 4);
				pos += 4;
			}			
		}
	}
	
	/**
	 * Adds clear and encrypted segments to the list of segments for the current sample.
	 * @param clear number of clear bytes
	 * @param encrypted number of encrypted bytes
	 */
	public void addSegment(int clear,int encrypted) {
		if ( segments==null )
			segments = new int[12][];
		boolean add = true;
		if ( segmentCount>0 && segments[segmentCount-1][1]==0 ) {
			// if the last segment has no encrypted bytes, combine the new segment with the last
			segments[segmentCount-1][0] += clear;
			segments[segmentCount-1][1] += encrypted;
			add = false;
		}
		if ( add ) {
			if ( segmentCount==segments.length )
				segments = Arrays.copyOf(segments, segmentCount*2);
			segments[segmentCount] = new int[2];
			segments[segmentCount][0] = clear;
			segments[segmentCount][1] = encrypted;
			segmentCount++;
		}
	}
	
	/**
	 * Gets the total bytes (clear and encrypted) represented by the current subsample segment info
	 * @return int total
	 */
	public int getSegmentTotal() {
		int total = 0;
		for( int i=0;i<segmentCount;i++) {
			total += segments[i][0]+segments[i][1];
		}
		return total;
	}

	public RTPPacketFragmentList getFragments() {
		return fragments;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}
	
}
