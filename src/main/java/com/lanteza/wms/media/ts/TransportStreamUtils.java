/*
 * Builds single 188-byte MPEG transport stream packets in place, starting at a given offset in a
 * caller's buffer. The codec-mapping methods turn codec ids into the stream-type values that
 * fillPMT and fillPMT2 write into program map entries. Each fill method writes its header bytes,
 * puts the low 4 bits of the continuity counter into byte 3 of the packet, and pads the rest of
 * the packet through fillBlock. The buffer must therefore hold at least offset+188 bytes.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
	/**
	 * Every fill method pads up to this length counted from offset, so a packet always ends at
	 * offset+188.
	 */
	public static final int TS_PACKETLEN = 188;
	
	/**
	 * Both unknown values are 0, and fillPMT tests against them: a 0 video type drops the video
	 * entry and moves the PCR PID to audio, and a 0 audio type drops the audio entry.
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;
	
	/**
	 * These values are written verbatim as the one-byte stream type of a program map entry.
	 */
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;
	public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05;
	public static final int STREAM_TYPE_PRIVATE_DATA = 0x06;
	public static final int STREAM_TYPE_AUDIO_AAC = 0x0f;
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAM_TYPE_VIDEO_H264 = 0x1b;
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8a;
	
	/**
	 * Only codec id 7 maps to a stream type, H.264. Any other id returns 0, which fillPMT treats
	 * as "no video stream".
	 */
	public static int videoCodecToStreamType(int codecId)
	{
		int streamType = STREAM_TYPE_VIDEO_UNKNOWN;
		switch (codecId)
		{
			// AVC
			case 7:
				streamType = STREAM_TYPE_VIDEO_H264;
				break;
			
			default:
				break;
		}
		return streamType;
	}
	
	/**
	 * Codec id 2 maps to the MPEG-2 audio type 0x04 and id 10 maps to AAC. Every other id returns
	 * 0, so fillPMT writes no audio entry.
	 */
	public static int audioCodecToStreamType(int codecId)
	{
		int streamType = STREAM_TYPE_AUDIO_UNKNOWN;
		switch (codecId)
		{
			// MP3
			case 2:
				streamType = STREAM_TYPE_AUDIO_MPEG2;
				break;
			
			// AAC
			case 10:
				streamType = STREAM_TYPE_AUDIO_AAC;
				break;
				
			default:
				break;
		}
		return streamType;
	}
	
	/**
	 * Copies the first len bytes of RTPMPEGTSFill.FILL into pkt, so FILL must be at least len
	 * bytes long.
	 */
	public static void fillBlock(byte[] pkt, int offset, int len)
	{
		System.arraycopy(RTPMPEGTSFill.FILL, 0, pkt, offset, len);
	}
	
	/**
	 * Writes a PCR-carrying packet: the continuity counter goes into byte 3, an optional flag into
	 * byte 5, and the scaled PCR into bytes offset+6 to offset+10, followed by padding from the
	 * end of the header.
	 */
	public static void fillPCR(byte[] pkt, int offset, long continuityCounter, boolean bScrambled, long pcr)
	{
		byte[] header = new byte[] {};

		System.arraycopy(header, 0, pkt, offset+0, header.length);
		
		// Clears the low nibble before OR-ing, so only counter mod 16 is kept (a counter of 17
		// writes 1) and the high nibble of byte 3 is preserved.
		pkt[offset+3] &= ~0x0F;
		pkt[offset+3] |= (byte)(continuityCounter&0x0F);
		
		// Sets the top bit of the byte at offset+5 and leaves its other bits as they were.
		if (bScrambled)
		{
			pkt[offset+5] |= (byte)0x80;
		}
		
		// The value is scaled by 90 and then shifted left 7 bits, so that bytes 3 to 7 of the
		// big-endian long hold the 33-bit result aligned to the top of 40 bits. For example, pcr=1
		// gives 90, and 90<<7 = 0x2D00, so pcrbuf[6]=0x2D and pcrbuf[7]=0x00.
		pcr *= 90;
		pcr <<= 7;
		
		byte[] pcrbuf = BufferUtils.longToByteArray(pcr);
		
		// The fifth byte takes the lowest PCR bit from the top of pcrbuf[7] and adds 0x7E for the
		// six set reserved bits. In the pcr=1 example this gives 0x7E, and the byte at offset+9
		// gets 0x2D.
		pkt[offset+6+4] = (byte)((pcrbuf[7]&0x80) + 0x7E);
		pkt[offset+6+3] = (byte)(pcrbuf[6]&0xFF);
		pkt[offset+6+2] = (byte)(pcrbuf[5]&0xFF);
		pkt[offset+6+1] = (byte)(pcrbuf[4]&0xFF); 
		pkt[offset+6+0] = (byte)(pcrbuf[3]&0xFF);

		int len = header.length;
		fillBlock(pkt, offset+len, TS_PACKETLEN-len);
	}
	
	/**
	 * Writes 0x47 and then copies one of two hex-decoded header templates, chosen by whether pmtId
	 * is 0, before padding the rest of the packet.
	 */
	public static void fillPATWrong(byte[] pkt, int offset, long continuityCounter, int pmtId, int streamId)
	{
		int pktOfs = 0;
		pkt[offset+pktOfs++] = 0x47;
	
		byte[] header;
		if (pmtId == 0)
		{
			header = BufferUtils.decodeHexString(FileChunk.copyValueOf(105 + 120, ""));
		}
		else
		{
			header = BufferUtils.decodeHexString(Base64.valueOf("", 49 - 38));
		}
		// The copy starts at offset, so a non-empty template overwrites the 0x47 written above.
		System.arraycopy(header, 0, pkt, offset, header.length);
		
		// pktOfs is 1 here, so the counter nibble goes into the byte at offset+4.
		pkt[offset+pktOfs+3] &= ~0x0F;
		pkt[offset+pktOfs+3] |= (byte)(continuityCounter&0x0F);

		int len = header.length;
		fillBlock(pkt, offset+len, TS_PACKETLEN-len);
	}
	
	/**
	 * Copies a single hex-decoded template, stamps the counter into byte 3, and pads from the end
	 * of the template.
	 */
	public static void fillPAT(byte[] pkt, int offset, long continuityCounter)
	{
		int pktOfs = 0;

		byte[] header = BufferUtils.decodeHexString(Base64.valueOf("", 28 - 48));
		
		System.arraycopy(header, 0, pkt, offset, header.length);
		
		pkt[offset+pktOfs+3] &= ~0x0F;
		pkt[offset+pktOfs+3] |= (byte)(continuityCounter&0x0F);

		int len = header.length;
		fillBlock(pkt, offset+len, TS_PACKETLEN-len);
	}
	
	/**
	 * Passes id3PID -1, so no ID3 descriptors or ID3 stream entry are written.
	 */
	public static void fillPMT(byte[] pkt, int offset, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(pkt, offset, continuityCounter, videoPID, audioPID, -1, videoStreamType, audioStreamType);
	}
	
	/**
	 * Writes a one-section program map packet: the header, the program fields, an optional ID3
	 * descriptor and ID3 stream entry, the video and audio entries, a back-patched section length,
	 * a CRC, and then padding.
	 */
	public static void fillPMT(byte[] pkt, int offset, long continuityCounter, int videoPID, int audioPID, int id3PID, int videoStreamType, int audioStreamType)
	{
		byte b = 0;
	
		// PID 0xFFF is split across two bytes: 0x40|0x0F = 0x4F, where 0x40 sets payload unit
		// start, and 0xFF.
		int program_id = 0xfff;

		int payloadOffset = 0;
		
		//header
		//	0x47
		pkt[offset+payloadOffset++] = 0x47;
		//	1 bit transport error indicator / 1 bit payload unit start indicator / 1 bit transport priority / 13 bits PID
		pkt[offset+payloadOffset++] = (byte)(0x40 | ((program_id >> 8)& 0x1F));							
		pkt[offset+payloadOffset++] = (byte)(program_id & 0xFF);
		//	2 bits transport scrambling control / 2 bits adaptation field control / 4 bits continuity counter
		//	01 == payload only no adaptation field - 10 == adaptation field only no payload - 11 == adaptation field followed by payload
		pkt[offset+payloadOffset++] = (byte)(0x10 | (continuityCounter & 0x0F));

		//payload
		// 8 bits pointer field
		pkt[offset+payloadOffset++] = b;

		//	8 bits TID
		pkt[offset+payloadOffset++] = (byte)0x02;
		// 1 bits section syntax indicator / 1 bit private indicator / 2 bits reserved / 2 bits sec length size / 6 bits sec length hi
		pkt[offset+payloadOffset++] = (byte)0xB0;
		// 8 bits sec length lo
		pkt[offset+payloadOffset++] = b;
		// Marks the first byte counted by the section length. The low length byte sits just before
		// it at offset+7 and is patched once all entries are written.
		int pktOfsSectionLength = payloadOffset;
		
		// 8 bits prog no hi
		// 8 bits prog no lo
		pkt[offset+payloadOffset++] = b;
		pkt[offset+payloadOffset++] = (byte)0x01;
		
		// 2 bits reserved / 5 bits version / 1 bit current/next indicator
		pkt[offset+payloadOffset++] = (byte)0xC1;
		// 8 bits sec number
		pkt[offset+payloadOffset++] = b;
		// 8 bits last sec no
		pkt[offset+payloadOffset++] = b;
		
		// 3 bits reserved / 13 bits PCR PID (video pid, or audio pid when there is no video)
		int pcrPid = videoPID;
		// With no video stream, the PCR PID falls back to the audio PID.
		if (videoStreamType == STREAM_TYPE_VIDEO_UNKNOWN)
			pcrPid = audioPID;
		// Adding 0xE0 sets the three reserved bits. It assumes the PID fits in 13 bits, since a
		// larger high part would carry into them.
		pkt[offset+payloadOffset++] = (byte)(0xE0 + (pcrPid >> 8));
		pkt[offset+payloadOffset++] = (byte)(pcrPid & 0xFF);
		// 4 bits reserved / 12 bits prog info len
		pkt[offset+payloadOffset++] = (byte)0xF0;
		// 0x11 = 17 is the program info length: a 2-byte descriptor header plus its 0x0f = 15 data
		// bytes. The 15 are 2 + 4 + 5 + 2 bytes, then 2 more.
		pkt[offset+payloadOffset++] = id3PID > 0 ? (byte)0x11: (byte)0x00;
		
		if (id3PID > 0)
		{
			pkt[offset+payloadOffset++] = (byte)0x25;// tag
			pkt[offset+payloadOffset++] = (byte)0x0f;// data size
			
			pkt[offset+payloadOffset++] = (byte)0xFF;
			pkt[offset+payloadOffset++] = (byte)0xFF;
			
			// 49 44 33 20 'ID3 '
			pkt[offset+payloadOffset++] = (byte)0x49;
			pkt[offset+payloadOffset++] = (byte)0x44;
			pkt[offset+payloadOffset++] = (byte)0x33;
			pkt[offset+payloadOffset++] = (byte)0x20;
			
			pkt[offset+payloadOffset++] = (byte)0xFF;
			pkt[offset+payloadOffset++] = (byte)0x49;
			pkt[offset+payloadOffset++] = (byte)0x44;
			pkt[offset+payloadOffset++] = (byte)0x33;
			pkt[offset+payloadOffset++] = (byte)0x20;
			pkt[offset+payloadOffset++] = (byte)0x00;
			pkt[offset+payloadOffset++] = (byte)0x1f;
			
			pkt[offset+payloadOffset++] = (byte)0x00;
			pkt[offset+payloadOffset++] = (byte)0x01;

			// ID3 elementary stream: stream type, pid, es info len
			pkt[offset+payloadOffset++] = (byte)0x15;
			pkt[offset+payloadOffset++] = (byte)(0xE0 + (id3PID >> 8));
			pkt[offset+payloadOffset++] = (byte)(id3PID & 0xFF);
			pkt[offset+payloadOffset++] = (byte)0xF0;
			pkt[offset+payloadOffset++] = (byte)0x0f;
			
			pkt[offset+payloadOffset++] = (byte)0x26;// tag
			pkt[offset+payloadOffset++] = (byte)0x0d;// descriptor data size
			
			pkt[offset+payloadOffset++] = (byte)0xFF;
			pkt[offset+payloadOffset++] = (byte)0xFF;
			
			pkt[offset+payloadOffset++] = (byte)0x49;// 49 44 33 20 'ID3 '
			pkt[offset+payloadOffset++] = (byte)0x44;
			pkt[offset+payloadOffset++] = (byte)0x33;
			pkt[offset+payloadOffset++] = (byte)0x20;
			
			pkt[offset+payloadOffset++] = (byte)0xFF;
			pkt[offset+payloadOffset++] = (byte)0x49;
			pkt[offset+payloadOffset++] = (byte)0x44;
			pkt[offset+payloadOffset++] = (byte)0x33;
			pkt[offset+payloadOffset++] = (byte)0x20;
			pkt[offset+payloadOffset++] = (byte)0x00;
			pkt[offset+payloadOffset++] = (byte)0x0f;
		}
		
		// 3 bits reserved / 13 bits elementary pid
		// 4 bits reserved / 12 bits es info len / 8 bits es info len
		
		if (videoStreamType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			// stream type 
			pkt[offset+payloadOffset++] = (byte)videoStreamType;
			pkt[offset+payloadOffset++] = (byte)(0xE0 + (videoPID >> 8));
			pkt[offset+payloadOffset++] = (byte)(videoPID & 0xFF);
			pkt[offset+payloadOffset++] = (byte)0xF0;
			pkt[offset+payloadOffset++] = b;  
		}
		
		if (audioStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			pkt[offset+payloadOffset++] = (byte)audioStreamType;
			pkt[offset+payloadOffset++] = (byte)(0xE0 + (audioPID >> 8));
			pkt[offset+payloadOffset++] = (byte)(audioPID & 0xFF);
			pkt[offset+payloadOffset++] = (byte)0xF0;
			pkt[offset+payloadOffset++] = b;
		}

		// Counts the bytes from offset+8 to the last entry, plus 4 for the CRC. With video and
		// audio and no ID3, payloadOffset reaches 27, so len = 19 + 4 = 23. With ID3 as well, len
		// is 60.
		int len = payloadOffset-pktOfsSectionLength;
		len += 4;	// i.e. 4 bytes used for the trailing CRC32
		// The byte starts at 0, so += stores len. Only the low byte is written, which holds
		// because len stays below 256.
		pkt[offset+pktOfsSectionLength-1] += len;
		
		// Starts at the table id (offset+5) and covers len-1 bytes. That is the 3 bytes before the
		// counted region plus everything counted except the 4 CRC bytes: 22 bytes in the 23-byte
		// example.
		int crc32 = BufferUtils.doCRC32(0xFFFFFFFF, pkt, offset+5, len-1);
		// The returned int is written least significant byte first.
		for (int i = 0; i < 4; i++)
		{
			pkt[offset+payloadOffset++] = (byte)(crc32 & 0xFF);
			crc32 >>= 8;
		}

		// Pads from just after the CRC to the end of the 188-byte packet.
		fillBlock(pkt, offset+payloadOffset, TS_PACKETLEN-payloadOffset);
	}
	
	/**
	 * Same layout as fillPMT with id3PID -1, but without any ID3 branch: header, program fields,
	 * optional video and audio entries, back-patched length, CRC, and padding.
	 */
	public static void fillPMT2(byte[] pkt, int offset, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		byte b = 0;
	
		int program_id = 0xfff;

		int payloadOffset = 0;
		
		//header
		pkt[offset+payloadOffset++] = 0x47;
		pkt[offset+payloadOffset++] = (byte)(0x40 | ((program_id >> 8)& 0x1F));
		pkt[offset+payloadOffset++] = (byte)(program_id & 0xFF);
		pkt[offset+payloadOffset++] = (byte)(0x10 | (continuityCounter & 0x0F));

		//payload
		pkt[offset+payloadOffset++] = b;
		//	TID
		pkt[offset+payloadOffset++] = (byte)0x02;
		//	section syntax indicator / sec length hi
		pkt[offset+payloadOffset++] = (byte)0xB0;
		//	sec length lo
		pkt[offset+payloadOffset++] = b;
		int pktOfsSectionLength = payloadOffset;
		// program no
		pkt[offset+payloadOffset++] = b;
		pkt[offset+payloadOffset++] = (byte)0x01;
		
		pkt[offset+payloadOffset++] = (byte)0xC1;
		// sec number
		pkt[offset+payloadOffset++] = b;
		// last number
		pkt[offset+payloadOffset++] = b;
		
		// PCR PID (video pid, or audio pid when there is no video)
		int pcrPid = videoPID;
		if (videoStreamType == STREAM_TYPE_VIDEO_UNKNOWN)
			pcrPid = audioPID;
		pkt[offset+payloadOffset++] = (byte)(0xE0 + (pcrPid >> 8));
		pkt[offset+payloadOffset++] = (byte)(pcrPid & 0xFF);
		// program info len
		pkt[offset+payloadOffset++] = (byte)0xF0;
		pkt[offset+payloadOffset++] = b;
		
		if (videoStreamType != STREAM_TYPE_VIDEO_UNKNOWN)
		{
			pkt[offset+payloadOffset++] = (byte)videoStreamType;					// stream types
			pkt[offset+payloadOffset++] = (byte)(0xE0 + (videoPID >> 8));
			pkt[offset+payloadOffset++] = (byte)(videoPID & 0xFF);
			pkt[offset+payloadOffset++] = (byte)0xF0;
			pkt[offset+payloadOffset++] = b;  
		}
		
		if (audioStreamType != STREAM_TYPE_AUDIO_UNKNOWN)
		{
			pkt[offset+payloadOffset++] = (byte)audioStreamType;
			pkt[offset+payloadOffset++] = (byte)(0xE0 + (audioPID >> 8));
			pkt[offset+payloadOffset++] = (byte)(audioPID & 0xFF);
			pkt[offset+payloadOffset++] = (byte)0xF0;
			pkt[offset+payloadOffset++] = b;
		}

		// adjust pmt section length
		int len = payloadOffset-pktOfsSectionLength;
		len += 4; // i.e. 4 bytes used for the trailing CRC
		// As in fillPMT, this relies on the length byte being 0 and len being below 256.
		pkt[offset+pktOfsSectionLength-1] += len;
		
		int crc32 = BufferUtils.doCRC32(0xFFFFFFFF, pkt, offset+5, len-1);
		for (int i = 0; i < 4; i++)
		{
			pkt[offset+payloadOffset++] = (byte)(crc32 & 0xFF);
			crc32 >>= 8;
		}

		fillBlock(pkt, offset+payloadOffset, TS_PACKETLEN-payloadOffset);
	}
}
