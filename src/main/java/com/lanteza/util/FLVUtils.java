/*
 * Reads, writes and inspects FLV data: the 13-byte file header, and tags made of an 11-byte
 * header, a payload and a 4-byte previous-tag size. It also reads the first payload bytes, which
 * carry codec and frame type. Readers fill either an AMFPacket or a caller-supplied int array
 * indexed by the FLV_CHUNKHEADER_ constants, with type 0x7F meaning nothing was read. Every tag is
 * written through writeChunk; interleavePackets and writePackets merge separate audio (type 8),
 * video (type 9) and data streams by timecode, and a caller-held lastTCs array carries each
 * stream's running timecode from one call to the next. Other helpers map codec ids to and from
 * strings, patch the duration in an existing file's first data tag, and rewrite a timecode field
 * inside AMF data packets.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils {

	/**
	 * Indices into the int array filled by readChunkHeader and readPrevChunkHeader: tag type,
	 * payload size, 32-bit timecode, and the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
 
	/**
	 * An FLV tag header is 11 bytes; the read buffer holds 2 more so the first two payload bytes,
	 * which carry codec and frame information, arrive in the same read.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2;
	/**
	 * Length of the frameHeaderInfo array, one slot for each index constant above.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Frame-type values as returned by getFrameType, taken from bits 4-5 of the first video
	 * payload byte.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;

	/**
	 * Returns one string for id 0 and another for every other id.
	 */
	public static String streamCodecToString(int codecId)
	{
		String codec = Base64.valueOf("", -2 - -4);
		if (codecId == 0) codec = Base64.valueOf("", 56 + 43);
		return codec;
	}
	
	/**
	 * Indices into the three-element lastTCs arrays used by interleavePackets and writePackets,
	 * holding the running timecode of the audio, video and data streams.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;
		
	/**
	 * Case-insensitive lookup of an audio codec name; several names map to the same id (three of
	 * them to 10), and an unknown name gives -1. A null name throws NullPointerException because
	 * equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String codecName)
	{
		int codecId = -1;
		
		if (codecName.equalsIgnoreCase(Base64.valueOf("", 124 + 45)))
			codecId = 10;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(774 / 194, "")))
			codecId = 10;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 372 / 62)))
			codecId = 10;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 31 * 19)))
			codecId = 2;		
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(268 / 59, "")))
			codecId = 9;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 541 / 166)))
			codecId = 11;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 390 / 125)))
			codecId = 0;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(39 * 35, "")))
			codecId = 1;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(-58 - 29, "")))
			codecId = 3;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(795 / 207, "")))
			codecId = 4;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(83 - 27, "")))
			codecId = 5;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(63 * 29, "")))
			codecId = 6;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", -3 - 36)))
			codecId = 7;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 91 - 17)))
			codecId = 8;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(5 * 41, "")))
			codecId = 15;
		
		return codecId;
	}

	/**
	 * The ifs are independent but test distinct ids, so at most one replaces the default; ids 0, 1
	 * and anything above 11 keep the string from the first assignment.
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
		String codec = Base64.valueOf("", 13 * 15);
		if (codecId == 2) codec = FileChunk.copyValueOf(7 + 115, "");
		if (codecId == 3) codec = FileChunk.copyValueOf(23 - -31, "");
		if (codecId == 4) codec = Base64.valueOf("", 55 + 105);
		if (codecId == 5) codec = FileChunk.copyValueOf(-55 - 2, "");
		if (codecId == 6) codec = FileChunk.copyValueOf(49 * 17, "");
		if (codecId == 7) codec = FileChunk.copyValueOf(25 + 14, "");
		if (codecId == 8) codec = Base64.valueOf("", 772 / 116);
		if (codecId == 9) codec = FileChunk.copyValueOf(47 * 17, "");
		if (codecId == 10) codec = FileChunk.copyValueOf(39 - -48, "");
		if (codecId == 11) codec = Base64.valueOf("", 1075 / 243);
		
		return codec;
	}

	/**
	 * Covers ids 0-11 and 15 with independent ifs; ids 12-14 and all others keep the default from
	 * the first assignment.
	 */
	public static String audioCodecToMetaDataString(int codecId)
	{			
		String codec = FileChunk.copyValueOf(49 - 38, "");

		if (codecId == 0) codec = FileChunk.copyValueOf(932 / 246, "");
		if (codecId == 1) codec = Base64.valueOf("", 535 / 118);
		if (codecId == 2) codec = FileChunk.copyValueOf(3 * 13, "");
		if (codecId == 3) codec = Base64.valueOf("", -22 - -61);
		if (codecId == 4) codec = Base64.valueOf("", 797 / 148);
		if (codecId == 5) codec = FileChunk.copyValueOf(16 - 3, "");
		if (codecId == 6) codec = Base64.valueOf("", 34 - 27);
		if (codecId == 7) codec = Base64.valueOf("", 8 - 50);
		if (codecId == 8) codec = Base64.valueOf("", 82 - 13);
		if (codecId == 9) codec = FileChunk.copyValueOf(-28 - 49, "");
		if (codecId == 10) codec = FileChunk.copyValueOf(56 - 4, "");
		if (codecId == 11) codec = Base64.valueOf("", 417 / 77);
		if (codecId == 15) codec = FileChunk.copyValueOf(170 / 33, "");
		
		return codec;
	}
	
	
	/**
	 * Same id set as audioCodecToMetaDataString but returns a separate set of strings.
	 */
	public static String audioCodecToString(int codecId)
	{			
		String codec = FileChunk.copyValueOf(541 / 117, "");

		if (codecId == 0) codec = Base64.valueOf("", 708 / 192);
		if (codecId == 1) codec = FileChunk.copyValueOf(49 * 17, "");
		if (codecId == 2) codec = FileChunk.copyValueOf(626 / 166, "");
		if (codecId == 3) codec = FileChunk.copyValueOf(3 * 43, "");
		if (codecId == 4) codec = FileChunk.copyValueOf(13 * 59, "");
		if (codecId == 5) codec = FileChunk.copyValueOf(359 / 61, "");
		if (codecId == 6) codec = Base64.valueOf("", -58 - 39);
		if (codecId == 7) codec = FileChunk.copyValueOf(884 / 160, "");
		if (codecId == 8) codec = Base64.valueOf("", 85 + 85);
		if (codecId == 9) codec = FileChunk.copyValueOf(-40 - -34, "");
		if (codecId == 10) codec = FileChunk.copyValueOf(47 + 20, "");
		if (codecId == 11) codec = FileChunk.copyValueOf(833 / 123, "");
		if (codecId == 15) codec = FileChunk.copyValueOf(40 + 101, "");
		
		return codec;
	}
	
	/**
	 * Reverse of the video id mappings: case-insensitive, the first match in the else-if chain
	 * wins, several names share ids 7, 9, 10 and 11, and an unmatched name gives -1.
	 */
	public static int videoCodecStringToId(String codecName)
	{
		int codecId = -1;
		
		if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(71 + 16, "")))
			codecId = 7;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 59 * 13)))
			codecId = 7;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 106 - 75)))
			codecId = 7;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 15 * 61)))
			codecId = 2;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 34 + 71)))
			codecId = 3;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 17 * 31)))
			codecId = 4;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", -52 + 107)))
			codecId = 5;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 94 - 54)))
			codecId = 6;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 59 - -41)))
			codecId = 8;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", -17 - 30)))
			codecId = 10;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 12 - -39)))
			codecId = 10;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(111 - 52, "")))
			codecId = 10;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(-20 - -25, "")))
			codecId = 10;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", -61 - -14)))
			codecId = 11;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 21 * 45)))
			codecId = 11;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", -14 - 45)))
			codecId = 11;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(1027 / 172, "")))
			codecId = 11;
		else if (codecName.equalsIgnoreCase(FileChunk.copyValueOf(15 * 55, "")))
			codecId = 9;
		else if (codecName.equalsIgnoreCase(Base64.valueOf("", 11 * 59)))
			codecId = 9;
		
		return codecId;
	}

	/**
	 * Video counterpart of audioCodecToString for ids 2-11, with the default for all other ids.
	 */
	public static String videoCodecToString(int codecId)
	{
		String codec = Base64.valueOf("", -23 - -17);
		if (codecId == 2) codec = FileChunk.copyValueOf(64 + 2, "");
		if (codecId == 3) codec = FileChunk.copyValueOf(608 / 118, "");
		if (codecId == 4) codec = Base64.valueOf("", 603 / 125);
		if (codecId == 5) codec = Base64.valueOf("", 29 * 59);
		if (codecId == 6) codec = Base64.valueOf("", 19 * 59);
		if (codecId == 7) codec = Base64.valueOf("", 596 / 105);
		if (codecId == 8) codec = FileChunk.copyValueOf(54 + 66, "");
		if (codecId == 9) codec = Base64.valueOf("", 46 - 37);
		if (codecId == 10) codec = FileChunk.copyValueOf(1189 / 198, "");
		if (codecId == 11) codec = FileChunk.copyValueOf(777 / 249, "");
		
		return codec;
	}

	public static String frameTypeToString(int codecId)
	{
		String codec = "";
		
		switch (codecId)
		{
			case FLV_KFRAME:
				codec = "";
				break;			
			case FLV_PFRAME:
				codec = "";
				break;			
			case FLV_DFRAME:
				codec = "";
				break;			
		}
		
		return codec;
	}
	

	/**
	 * Takes the first payload byte stored by readChunkHeader; bits 4-5 give the frame type, so
	 * 0x17 gives 1 (FLV_KFRAME) and 0x27 gives 2 (FLV_PFRAME).
	 */
	public static int getFrameType(int frameHeaderInfo[])
	{
		return (frameHeaderInfo[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}


	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}
	
	/**
	 * Upper nibble of the first audio payload byte; for example 0xAF gives 10 and 0x2F gives 2.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	/**
	 * Lower nibble of the first video payload byte; 0x17 gives 7.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return (firstByte) & 0x0F;
	}
	
	/**
	 * Works on a signed byte as well: 0x97 arrives as -105, the arithmetic shift gives 0xFFFFFFF9
	 * and the mask leaves 1, the same result as for the unsigned value.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * Reads one tag from a stream positioned at a tag start, just after the file header or a
	 * previous tag. It returns an AMFPacket, or null on null input, end of stream or a final read
	 * of -1. Only a -1 result from read counts as failure. Size and timecode are 24-bit values
	 * decoded by BufferUtils.byteArrayToInt; the four bytes after the timecode are read and
	 * discarded, so the extended timecode byte is dropped.
	 */
	public static AMFPacket readChunk(InputStream in)
	{
		byte[] props = new byte[4];
		AMFPacket dataPacket = null;

		if (in == null)
			return null;

		int len = -1;
		
		try
		{
			len = in.read(props, 0, 1);		
			if (len == -1) return null;		
			int type = 0xFF & props[0];


			len = in.read(props, 0, 3);
			if (len == -1) return null;		
			int packetlen = BufferUtils.byteArrayToInt(props, 0, 3, false);

			len = in.read(props, 0, 3);
			if (len == -1) return null;		
			long timecode = BufferUtils.byteArrayToInt(props, 0, 3, false);
			
			len = in.read(props, 0, 4);		

			if (len == -1) return null;		

			dataPacket = new AMFPacket(type, 0, packetlen);
			dataPacket.setTimecode(timecode);
			byte[] data = new byte[packetlen];
			
			// The trailing previous-tag-size is read after the payload so the stream is left at
			// the next tag; if that read hits end of stream the packet is dropped by the check
			// after the try block.
			len = in.read(data);
			if (len == -1) return null;		
			dataPacket.addData(data, 0, data.length);

			len = in.read(props, 0, 4);		
		}
		catch (Exception e)
		{
			// After an exception is logged, whatever packet was already built is returned, unless
			// the last read gave -1.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 28 - 63)+e.toString());
		}
		
		if (len == -1) dataPacket = null;		
		
		return dataPacket;
	}

	/**
	 * DataInput version of readChunk with the same field layout, including the discarded four
	 * bytes. readFully either fills each field or throws, EOFException at end of input, and every
	 * exception yields null without logging.
	 */
	public static AMFPacket readChunk(DataInput in)
	{
		byte[] props = new byte[4];
		AMFPacket dataPacket = null;

		if (in == null)
			return null;
		
		try
		{

			in.readFully(props, 0, 1);
			int type = 0xFF & props[0];

			in.readFully(props, 0, 3);
			int packetlen = BufferUtils.byteArrayToInt(props, 0, 3, false);

			in.readFully(props, 0, 3);
			long timecode = BufferUtils.byteArrayToInt(props, 0, 3, false);

			in.readFully(props, 0, 4);
			dataPacket = new AMFPacket(type, 0, packetlen);
			dataPacket.setTimecode(timecode);
			
			byte[] data = new byte[packetlen];
			in.readFully(data);
			dataPacket.addData(data, 0, data.length);

			in.readFully(props, 0, 4);
		}
		catch (Exception e)
		{
			return null;
		}
		
		return dataPacket;
	}

	
	/**
	 * Steps back one tag; the file pointer must be at a tag start, just after a previous-tag-size
	 * field. On success frameHeaderInfo holds the previous tag's header and the pointer sits at
	 * that tag's payload, where readChunkHeader would leave it. If the size field is zero or
	 * negative, the type stays 0x7F and the pointer is back where it started.
	 */
	public static void readPrevChunkHeader(RandomAccessFile in, byte header[], int frameHeaderInfo[])
	{		
		int pSize = 0;
		
		// 0x7F is set before any read, so callers see it on null input, on a zero size and on an
		// exception before the type is parsed.
		frameHeaderInfo[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		
		if (in == null)
			return;

		try
		{
	
			in.seek(in.getFilePointer() - 4);
			
			in.readFully(header, 0, 4);
			pSize = BufferUtils.byteArrayToInt(header, 0, 4, false);
			if (pSize > 0)
			{
				// After the 4-byte read the pointer is back at the start S, and the previous tag
				// spans pSize bytes ending 4 bytes before S. With S = 1000 and pSize = 311 this
				// seeks to 685, the start of that tag.
				in.seek(in.getFilePointer()-(pSize+4));
				
				in.readFully(header, 0, FLV_CHUNKHEADER_BUFFERSIZE);
					
				// get packet type
				frameHeaderInfo[FLV_CHUNKHEADER_ITYPE] = 0xFF & header[0];

				// get packet size 
				frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] = 0xFF & header[1];
				frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
				frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] |= 0xFF & header[2];
				frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
				frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] |= 0xFF & header[3];
				// get timecode 
				frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] = 0xFF & header[7];
				// Byte 7 is the high (extended) byte and bytes 4-6 the low 24 bits, so bytes 01 02
				// 03 00 give 0x00010203 = 66051; writeChunk writes the same order.
				frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] |= 0xFF & header[4];
				frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] |= 0xFF & header[5];
				frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] |= 0xFF & header[6];				
			
				// Unlike in readChunkHeader, these two bytes are masked to 0-255 here.
				frameHeaderInfo[FLV_CHUNKHEADER_FIRSTBYTE] = 0xFF & header[11];
				frameHeaderInfo[FLV_CHUNKHEADER_SECONDBYTE] = 0xFF & header[12];

				// The 13-byte read ended two bytes into the payload; moving back 2 (written as
				// -4+2) leaves the pointer just after the 11-byte header.
				in.seek(in.getFilePointer()-4+2);
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 108 - 25)+e.toString());
		}
	}

	/**
	 * Reads the tag header at the current pointer into frameHeaderInfo and also reads the first
	 * two payload bytes. It then seeks to just after the 11-byte header so the next read starts at
	 * the payload. It needs 13 readable bytes from the pointer, and any failure leaves type 0x7F,
	 * which callers treat as end of media.
	 */
	public static void readChunkHeader(RandomAccessFile in, byte header[], int frameHeaderInfo[])
	{		
		frameHeaderInfo[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if (in == null)
			return;

		long filePos = 0;
		
		try
		{
			filePos = in.getFilePointer();

			in.readFully(header, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				
			// get packet type
			frameHeaderInfo[FLV_CHUNKHEADER_ITYPE] = 0xFF & header[0];

			// get packet size 
			frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] = 0xFF & header[1];
			frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
			frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] |= 0xFF & header[2];
			frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] <<= 8;
			frameHeaderInfo[FLV_CHUNKHEADER_ISIZE] |= 0xFF & header[3];
			// get timecode 
			frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] = 0xFF & header[7];
			frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] |= 0xFF & header[4];
			frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] |= 0xFF & header[5];
			frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			frameHeaderInfo[FLV_CHUNKHEADER_ITIMECODE] |= 0xFF & header[6];				
		
			
			// These bytes are stored without masking, so values of 0x80 and above come out
			// negative. getFrameType and getVideoCodec still return the right bits, and
			// isVideoKeyFrame(int[]) masks the second byte itself.
			frameHeaderInfo[FLV_CHUNKHEADER_FIRSTBYTE] = header[11];
			frameHeaderInfo[FLV_CHUNKHEADER_SECONDBYTE] = header[12];
			
			in.seek(filePos+FLV_CHUNKHEADER_HEADERSIZE);
					
		}
		catch (Exception e)
		{
			// we failed to get the header... assume it's the end of the media and don't show error message
			frameHeaderInfo[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}

	/**
	 * Skips the 13-byte file header that writeShortHeader produces: 4 bytes of signature and
	 * version, 1 flag byte, 4 bytes of header length and the 4-byte zero previous-tag-size. The
	 * bytes are not checked; only reaching end of stream makes the result false.
	 */
	public static boolean readHeader(InputStream in)
	{
		byte[] props = new byte[4];

		if (in == null)
			return false;

		boolean headerOk = true;
		
		try
		{
			int len = 0;

			len = in.read(props, 0, 4);
			if (len == -1) headerOk = false;
			
			if (headerOk)
			{
				len = in.read(props, 0, 1);
				if (len == -1) headerOk = false;
			}

			if (headerOk)
			{
				len = in.read(props, 0, 4);
				if (len == -1) headerOk = false;
				
				if (headerOk)
				{
					len = in.read(props, 0, 4);
					if (len == -1) headerOk = false;
				}
			}
		}
		catch (Exception e)
		{
			// An exception is logged and the result stays at the value reached so far.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(728 / 139, "")+e.toString());
		}
		
		return headerOk;
	}

	/**
	 * Same 13-byte skip for DataInput; any exception, including end of input, returns false.
	 */
	public static boolean readHeader(DataInput in)
	{
		byte[] props = new byte[4];

		if (in == null)
			return false;

		boolean headerOk = false;

		try
		{
			in.readFully(props, 0, 4);
			headerOk = true;
			
			in.readFully(props, 0, 1);

			in.readFully(props, 0, 4);
			in.readFully(props, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(1454 / 253, "")+e.toString());
			headerOk = false;
		}
		
		return headerOk;
	}

	
	/**
	 * Writes the 13-byte header that readHeader skips and that writeDuration counts on: 'FLV',
	 * version 1, flag byte 0x05, header length 9 and a zero previous-tag-size. Errors are logged,
	 * not thrown.
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte[] props = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", -51 - -61));
			return;
		}

		try
		{
			props[0] = (byte) 'F';
			props[1] = (byte) 'L';
			props[2] = (byte) 'V';
			props[3] = (byte) 1;
			out.write(props);
			
			// 0x05 sets bits 0 and 2 of the flag byte, the audio and video bits in the FLV layout.
			props[0] = (byte) 0x05;
			out.write(props, 0, 1);
				
			props[0] = (byte) 0;
			props[1] = (byte) 0;
			props[2] = (byte) 0;
			props[3] = (byte) 0x09;
			out.write(props);

			props[0] = (byte) 0;
			props[1] = (byte) 0;
			props[2] = (byte) 0;
			props[3] = (byte) 0;
			out.write(props);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 126 - 36)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput copy of writeShortHeader that writes identical bytes.
	 */
	public static void writeShortHeader(DataOutput out)
	{
		byte[] props = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(57 * 5, ""));
			return;
		}

		try
		{
			props[0] = (byte) 'F';
			props[1] = (byte) 'L';
			props[2] = (byte) 'V';
			props[3] = (byte) 1;
			out.write(props);
			
			props[0] = (byte) 0x05;
			out.write(props, 0, 1);
				
			props[0] = (byte) 0;
			props[1] = (byte) 0;
			props[2] = (byte) 0;
			props[3] = (byte) 0x09;
			out.write(props);

			props[0] = (byte) 0;
			props[1] = (byte) 0;
			props[2] = (byte) 0;
			props[3] = (byte) 0;
			out.write(props);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 67 + 99)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passing -1 for width and height and null for the encoder name leaves those entries out of
	 * the metadata.
	 */
	public static void writeHeader(OutputStream out, double duration, Map metaData)
	{
		writeHeader(out, duration, -1, -1, null, metaData);
	}
	
	/**
	 * Writes the short header followed by one data tag (0x12 = 18) at timecode 0, holding an AMF
	 * list of a string and a mixed array. The array gets the duration and the current date,
	 * formatted with the default time zone and locale. Height and width are added only when not
	 * negative, the encoder name only when not null. Each metaData entry is then converted with
	 * AMFUtils.convertParams, and an entry that converts to null is skipped.
	 */
	public static void writeHeader(OutputStream out, double duration, int width, int height, String encoderName, Map metaData)
	{
		byte[] props = new byte[4];

		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(236 / 75, ""));
			return;
		}

		try
		{
			props[0] = (byte) 'F';
			props[1] = (byte) 'L';
			props[2] = (byte) 'V';
			props[3] = (byte) 1;
			out.write(props);
			
			props[0] = (byte) 0x05;
			out.write(props, 0, 1);
				
			props[0] = (byte) 0;
			props[1] = (byte) 0;
			props[2] = (byte) 0;
			props[3] = (byte) 0x09;
			out.write(props);

			props[0] = (byte) 0;
			props[1] = (byte) 0;
			props[2] = (byte) 0;
			props[3] = (byte) 0;
			out.write(props);				
			
			int firstByte = 0;

			firstByte = 0x12;

			Date currentDate = new Date();
			String humanReadableDate = FastDateFormat.getInstance(Base64.valueOf("", 22 - 46), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentDate);
			
			AMFDataList metaDataObject = new AMFDataList();

			AMFDataMixedArray array = new AMFDataMixedArray();
			array.put(FileChunk.copyValueOf(7 * 35, ""), new AMFDataItem(duration));
			array.put(FileChunk.copyValueOf(339 / 53, ""), new AMFDataItem(humanReadableDate));
			if (height >= 0)
				array.put(FileChunk.copyValueOf(678 / 111, ""), new AMFDataItem(height));
			if (width >= 0)
				array.put(FileChunk.copyValueOf(108 + 7, ""), new AMFDataItem(width));
			if (encoderName != null)
				array.put(FileChunk.copyValueOf(302 / 49, ""), new AMFDataItem(encoderName));
			
			if (metaData != null)
			{
		        // One reused one-element argument array lets convertParams convert each map value
		        // separately; only the first converted element is stored under the map key.
		        Object args[] = new Object[1];
		        for (String name : (Set<String>) metaData.keySet())
		        {
		        	args[0] = metaData.get(name);
			        AMFData[] mdParams = AMFUtils.convertParams(args);
			        if (mdParams != null)
		        		array.put(name, mdParams[0]);
		        }
			}
				
			metaDataObject.add(new AMFDataItem(FileChunk.copyValueOf(118 + 52, "")));
			metaDataObject.add(array);
				
			byte[] serializedMetadata = metaDataObject.serialize();

			// The whole serialized list is the payload, so its length is the tag size passed to
			// writeChunk.
			writeChunk(out, ByteBuffer.wrap(serializedMetadata), serializedMetadata.length, 0, (byte)firstByte);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 96 + 82)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one tag: the type byte, a 24-bit big-endian size, the timecode, three zero stream-id
	 * bytes, packetLen payload bytes and the 4-byte previous-tag-size. The payload comes from the
	 * buffer's backing array starting at arrayOffset, so the buffer's position is not used. A null
	 * buffer writes only the header and trailer. On error every argument is logged.
	 */
	public static void writeChunk(OutputStream out, ByteBuffer data, int packetLen, long timecode, byte packetId)
	{
		byte[] props = new byte[4];

		if (out == null)
			return;

		try
		{
			props[0] = packetId;
			out.write(props, 0, 1);

			props[0] = (byte)(0xFF & (packetLen >> 16));
			props[1] = (byte)(0xFF & (packetLen >> 8));
			props[2] = (byte)(0xFF & packetLen);
			out.write(props, 0, 3);

			// Timecode 0x12345678 is written as 34 56 78 12, the byte order readChunkHeader
			// decodes.
			props[0] = (byte)(0xFF & (timecode >> 16));
			props[1] = (byte)(0xFF & (timecode >> 8));
			props[2] = (byte)(0xFF & timecode);
			props[3] = (byte)(0xFF & (timecode >> 24));
			out.write(props, 0, 4);

			props[0] = (byte)0x00;
			props[1] = (byte)0x00;
			props[2] = (byte)0x00;
			out.write(props, 0, 3);
			
			if (data != null)
			{
				byte[] byteBuf = data.array();
				int offset = data.arrayOffset();
				if (byteBuf != null)
					out.write(byteBuf, offset, packetLen);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 27 * 43)+packetLen);
			}
			
			// Header plus payload size: a 300-byte payload gives 311, written as 00 00 01 37.
			// readPrevChunkHeader and getLastTC read this value to step back from the next tag or
			// from the end of the file.
			int prevLen = packetLen+FLV_CHUNKHEADER_HEADERSIZE;
			props[0] = (byte)(0xFF & (prevLen >> 24));
			props[1] = (byte)(0xFF & (prevLen >> 16));
			props[2] = (byte)(0xFF & (prevLen >> 8));
			props[3] = (byte)(0xFF & prevLen);
			out.write(props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 42 - 60)+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 106 + 50)+packetId);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(966 / 161, "")+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 548 / 146)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(451 / 121, "")+packetLen);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(75 + 124, "")+props);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 29 * 3)+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(29 * 57, "")+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * DataOutput copy of writeChunk with the same byte layout.
	 */
	public static void writeChunk(DataOutput out, ByteBuffer data, int packetLen, long timecode, byte packetId)
	{
		byte[] props = new byte[4];

		if (out == null)
			return;

		try
		{
			props[0] = packetId;
			out.write(props, 0, 1);

			props[0] = (byte)(0xFF & (packetLen >> 16));
			props[1] = (byte)(0xFF & (packetLen >> 8));
			props[2] = (byte)(0xFF & packetLen);
			out.write(props, 0, 3);

			props[0] = (byte)(0xFF & (timecode >> 16));
			props[1] = (byte)(0xFF & (timecode >> 8));
			props[2] = (byte)(0xFF & timecode);
			props[3] = (byte)(0xFF & (timecode >> 24));
			out.write(props, 0, 4);

			props[0] = (byte)0x00;
			props[1] = (byte)0x00;
			props[2] = (byte)0x00;
			out.write(props, 0, 3);
			
			if (data != null)
			{
				byte[] byteBuf = data.array();
				int offset = data.arrayOffset();
				if (byteBuf != null)
					out.write(byteBuf, offset, packetLen);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(4 + 44, "")+packetLen);
			}
			
			int prevLen = packetLen+FLV_CHUNKHEADER_HEADERSIZE;
			props[0] = (byte)(0xFF & (prevLen >> 24));
			props[1] = (byte)(0xFF & (prevLen >> 16));
			props[2] = (byte)(0xFF & (prevLen >> 8));
			props[3] = (byte)(0xFF & prevLen);
			out.write(props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(477 / 91, "")+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 86 - 28)+packetId);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(1163 / 203, "")+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 21 * 7)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 687 / 121)+packetLen);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(642 / 123, "")+props);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 39 * 51)+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 41 * 39)+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Passes null for allDataTypes, so every data packet gets type 18.
	 */
	public static List interleavePackets(List allAudioBuffs, 
											List allVideoBuffs, 
											List allDataBuffs,
											List allAudioTCs,
											List allVideoTCs,
											List allDataTCs,
											long lastTCs[])
	{
		return interleavePackets(allAudioBuffs, 
				allVideoBuffs, 
				allDataBuffs, 
				allAudioTCs, 
				allVideoTCs, 
				allDataTCs, 
				null, 
				lastTCs);
	}
	
	/**
	 * Merges three streams, each a pair of parallel lists of buffers and timecodes, into one
	 * time-ordered list of AMFPackets; the input lists are not changed. Each list timecode is a
	 * delta added to its stream's running value, which starts from lastTCs and becomes the chosen
	 * packet's absolute timecode. The packet keeps the delta as its timecode and the sum as its
	 * absolute timecode. lastTCs is updated at the end for the next call; after an exception the
	 * partial list is returned and lastTCs is left unchanged.
	 */
	public static List<AMFPacket> interleavePackets(List allAudioBuffs, 
											List allVideoBuffs, 
											List allDataBuffs,
											List allAudioTCs,
											List allVideoTCs,
											List allDataTCs,
											List allDataTypes,
											long lastTCs[])			
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		
		try
		{
			int audioTCIndex = 0;
			int videoTCIndex = 0;
			int dataTCIndex = 0;
			
			// last timecodes for data
			long lastAudioTC = lastTCs[FLV_TCINDEXAUDIO];
			long lastVideoTC = lastTCs[FLV_TCINDEXVIDEO];
			long lastDataTC = lastTCs[FLV_TCINDEXDATA];

	
			long audioTC, videoTC, dataTC;
			long audioInterleaveTC, videoInterleaveTC, dataInterleaveTC;
			
			while (true)
			{
				// Stops only when every stream's index has reached the size of its timecode list.
				if (allAudioTCs.size() == audioTCIndex &&
					allVideoTCs.size() == videoTCIndex &&
					allDataTCs.size() == dataTCIndex)
					break;
				
				// An exhausted stream keeps Long.MAX_VALUE, so it is never picked while another
				// stream still has entries.
				audioInterleaveTC = videoInterleaveTC = dataInterleaveTC = Long.MAX_VALUE;
				audioTC = videoTC = dataTC = 0;
				
				// the packet keeps the list timecode; the interleave timecode adds the last timecode
				if (allAudioTCs.size() > audioTCIndex)
					audioInterleaveTC = (audioTC = (Long)allAudioTCs.get(audioTCIndex)) + lastAudioTC;
				
				if (allVideoTCs.size() > videoTCIndex)
					videoInterleaveTC = (videoTC = (Long)allVideoTCs.get(videoTCIndex)) + lastVideoTC;
			
				if (allDataTCs.size() > dataTCIndex)
					dataInterleaveTC = (dataTC = (Long)allDataTCs.get(dataTCIndex)) + lastDataTC;
			
				AMFPacket dataPacket = null;
				
				// Ties go to data, then video, then audio. With audio last 1000 and deltas [0,
				// 23], video last 990 and delta [10] and no data, video is picked first at 1000,
				// then audio at 1000 and audio at 1023.
				if (dataInterleaveTC <= audioInterleaveTC && dataInterleaveTC <= videoInterleaveTC)
				{
					ByteBuffer dataBuff = (ByteBuffer)allDataBuffs.get(dataTCIndex);
					// Without a type list every data packet is type 18; otherwise the Integer at
					// the same index gives the type.
					byte type = allDataTypes==null?(byte)18:((Integer)allDataTypes.get(dataTCIndex)).byteValue();
					dataPacket = new AMFPacket();
					dataPacket.setType(type);
					dataPacket.setTimecode(dataTC);
					dataPacket.setAbsTimecode(dataInterleaveTC);	
					dataPacket.setDataBuffer(dataBuff);

					lastDataTC = dataInterleaveTC;
					dataTCIndex++;
				}
				else if (videoInterleaveTC <= audioInterleaveTC && videoInterleaveTC <= dataInterleaveTC)
				{
					ByteBuffer videoBuff = (ByteBuffer)allVideoBuffs.get(videoTCIndex);
					dataPacket = new AMFPacket();
					dataPacket.setType(9);
					dataPacket.setTimecode(videoTC);
					dataPacket.setAbsTimecode(videoInterleaveTC);	
					dataPacket.setDataBuffer(videoBuff);

					lastVideoTC = videoInterleaveTC;
					videoTCIndex++;
				}
				else
				{
					ByteBuffer audioBuff = (ByteBuffer)allAudioBuffs.get(audioTCIndex);
					dataPacket = new AMFPacket();
					dataPacket.setType(8);
					dataPacket.setTimecode(audioTC);
					dataPacket.setAbsTimecode(audioInterleaveTC);	
					dataPacket.setDataBuffer(audioBuff);

					lastAudioTC = audioInterleaveTC;
					audioTCIndex++;
				}

				if (dataPacket != null)
					packetList.add(dataPacket);
			}

			lastTCs[FLV_TCINDEXAUDIO] = lastAudioTC;
			lastTCs[FLV_TCINDEXVIDEO] = lastVideoTC;
			lastTCs[FLV_TCINDEXDATA] = lastDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(-66 - -61, "")+allAudioTCs.size()+FileChunk.copyValueOf(195 / 58, "")+allVideoTCs.size()+FileChunk.copyValueOf(-50 - 47, "")+allDataTCs.size()+Base64.valueOf("", 27 * 33)+e.toString());
			e.printStackTrace();
		}
		
		return packetList;
	}

	/**
	 * Writes already-merged packets, rebasing each absolute timecode by offsetTC; a result below
	 * zero is logged as a warning and written as 0. The tag length is the buffer's limit.
	 */
	public static void writePackets(OutputStream out, List packetList, long offsetTC)
	{
		try
		{
			for (AMFPacket dataPacket : (List<AMFPacket>) packetList)
			{
				ByteBuffer dataBuffer = dataPacket.getDataBuffer();
				
				long timecode = dataPacket.getAbsTimecode()-offsetTC;
				if (timecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.valueOf("", 498 / 155)+dataPacket.getAbsTimecode()+""+offsetTC);
					timecode = 0;
				}
				
				writeChunk(out, dataBuffer, dataBuffer.limit(), timecode, (byte)dataPacket.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(-16 - 45, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes null for allDataTypes, so data tags are written as type 18.
	 */
	public static void writePackets(OutputStream out, 
											List allAudioBuffs, 
											List allVideoBuffs, 
											List allDataBuffs,
											List allAudioTCs,
											List allVideoTCs,
											List allDataTCs,
											long lastTCs[])
	{
		writePackets(out, 
				allAudioBuffs, 
				allVideoBuffs, 
				allDataBuffs, 
				allAudioTCs, 
				allVideoTCs, 
				allDataTCs, 
				null, 
				lastTCs);
	}

	/**
	 * Passes no timecode adjuster, so data buffers are written unchanged.
	 */
	public static void writePackets(OutputStream out, 
			List allAudioBuffs, 
			List allVideoBuffs, 
			List allDataBuffs,
			List allAudioTCs,
			List allVideoTCs,
			List allDataTCs,
			List allDataTypes,
			long lastTCs[])
	{
		writePackets(out, 
				allAudioBuffs, 
				allVideoBuffs, 
				allDataBuffs, 
				allAudioTCs, 
				allVideoTCs, 
				allDataTCs, 
				allDataTypes, 
				lastTCs, 
				null);
	}
	
	/**
	 * Streaming form of interleavePackets. It keeps taking the head of whichever stream has the
	 * lowest running timecode (ties to data, then video, then audio), writes it with writeChunk at
	 * that absolute timecode and removes it from its lists, so on normal return the lists are
	 * empty. Tags are typed 8 for audio, 9 for video, and the type-list entry or 18 for data.
	 * lastTCs is written only after every list is drained.
	 */
	public static void writePackets(OutputStream out, 
											List allAudioBuffs, 
											List allVideoBuffs, 
											List allDataBuffs,
											List allAudioTCs,
											List allVideoTCs,
											List allDataTCs,
											List allDataTypes,
											long lastTCs[],
											IFLVWriterAdjustTimecode flvTimecodeAdjust)	
	{
		try
		{
			// last timecodes for data
			long lastAudioTC = lastTCs[FLV_TCINDEXAUDIO];
			long lastVideoTC = lastTCs[FLV_TCINDEXVIDEO];
			long lastDataTC = lastTCs[FLV_TCINDEXDATA];

	
			long audioTC, videoTC, dataTC;
			
			while (true)
			{
				// The lists shrink as packets are written, so the loop ends when all three
				// timecode lists are empty; each buffer list needs at least as many entries as its
				// timecode list.
				if (allAudioTCs.size() == 0 && allVideoTCs.size() == 0 && allDataTCs.size() == 0)
					break;
				
				audioTC = videoTC = dataTC = Long.MAX_VALUE;
				
				if (allAudioTCs.size() > 0)
					audioTC = ((Long)allAudioTCs.get(0)) + lastAudioTC;
				
				if (allVideoTCs.size() > 0)
					videoTC = ((Long)allVideoTCs.get(0)) + lastVideoTC;
			
				if (allDataTCs.size() > 0)
					dataTC = ((Long)allDataTCs.get(0)) + lastDataTC;
			
				if (dataTC <= videoTC && dataTC <= audioTC)
				{
					ByteBuffer dataBuff = (ByteBuffer)allDataBuffs.get(0);
					
					byte type = allDataTypes==null?(byte)18:((Integer)allDataTypes.get(0)).byteValue();
					// The adjuster may return a replacement data buffer for this timecode; null
					// keeps the original buffer.
					ByteBuffer adjBuff = flvTimecodeAdjust!=null?flvTimecodeAdjust.adjustDataTimecode(dataBuff, type, dataTC):null;
					if (adjBuff!=null)
						dataBuff = adjBuff;
					
					writeChunk(out, dataBuff, dataBuff.limit(), dataTC, type);
					lastDataTC = dataTC;

					// The type list shrinks with the data lists, which keeps its index 0 matched
					// to the next data buffer.
					if (allDataTypes != null)
						allDataTypes.remove(0);
					
					allDataBuffs.remove(0);
					allDataTCs.remove(0);
				}
				else if (videoTC <= audioTC && videoTC <= dataTC)
				{
					ByteBuffer videoBuff = (ByteBuffer)allVideoBuffs.get(0);

					writeChunk(out, videoBuff, videoBuff.limit(), videoTC, (byte)9);
					lastVideoTC = videoTC;
					
					allVideoBuffs.remove(0);
					allVideoTCs.remove(0);
				}
				else
				{
					ByteBuffer audioBuff = (ByteBuffer)allAudioBuffs.get(0);
					
					writeChunk(out, audioBuff, audioBuff.limit(), audioTC, (byte)8);
					lastAudioTC = audioTC;

					allAudioBuffs.remove(0);
					allAudioTCs.remove(0);
				}
			}

			lastTCs[FLV_TCINDEXAUDIO] = lastAudioTC;
			lastTCs[FLV_TCINDEXVIDEO] = lastVideoTC;
			lastTCs[FLV_TCINDEXDATA] = lastDataTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(673 / 209, "")+allAudioTCs.size()+Base64.valueOf("", 58 - 38)+allVideoTCs.size()+Base64.valueOf("", 41 - 6)+allDataTCs.size()+Base64.valueOf("", 65 - 32)+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Finds the smallest first timecode among the non-empty lists, subtracts it from each list's
	 * first entry and returns it. Audio first 5000 and video first 4980 with no data give 4980,
	 * leaving audio at 20 and video at 0. With all lists empty nothing changes and Long.MAX_VALUE
	 * is returned.
	 */
	public static long adjustFirstPacketTCs(List allAudioTCs, List allVideoTCs, List allDataTCs	)
	{
		long audioTC, videoTC, dataTC;
		long lastTC = 0;
	
		audioTC = videoTC = dataTC = Long.MAX_VALUE;
		
		if (allAudioTCs.size() > 0)
			audioTC = ((Long)allAudioTCs.get(0)).longValue();
		
		if (allVideoTCs.size() > 0)
			videoTC = ((Long)allVideoTCs.get(0)).longValue();
	
		if (allDataTCs.size() > 0)
			dataTC = ((Long)allDataTCs.get(0)).longValue();
		
		lastTC = Math.min(audioTC, Math.min(videoTC, dataTC));

		if (allAudioTCs.size() > 0)
		{
			audioTC = ((Long)allAudioTCs.get(0)).longValue();
			allAudioTCs.set(0, new Long(audioTC-lastTC));
		}
		
		if (allVideoTCs.size() > 0)
		{
			videoTC = ((Long)allVideoTCs.get(0)).longValue();
			allVideoTCs.set(0, new Long(videoTC-lastTC));
		}
	
		if (allDataTCs.size() > 0)
		{
			dataTC = ((Long)allDataTCs.get(0)).longValue();
			allDataTCs.set(0, new Long(dataTC-lastTC));
		}
		
		return lastTC;
	}
							
	// overwrites the duration value stored in the file's metadata packet
	public static void writeDuration(File file, double timecode)
	{
		// The duration is patched in place with writeDouble, an 8-byte big-endian double, so the
		// file must be opened for writing.
		RandomAccessFile in = null;
		try
		{
			in = new WowzaRandomAccessFile(file.toString(), FileChunk.copyValueOf(-32 - 1, ""));

			// First tries a fixed layout: 8 bytes read at offset 44 are compared with a constant
			// string, and on a match the double is written at 53, 9 bytes after that offset.
			in.seek(44);
			
			byte testBuf[] = new byte[8];
			in.read(testBuf);
			String testVal = "";
			try
			{
				// new String decodes with the platform default charset.
				testVal = new String(testBuf);
			}
			catch (Exception e) {}
			
			boolean hasOnMetadata = false;
			if (!hasOnMetadata && testVal != null && testVal.equals(Base64.valueOf("", 61 * 45)))
			{
				in.seek(53);
				in.writeDouble(timecode);
				hasOnMetadata = true;
			}
			
			
			// Otherwise reads the first tag after the 13-byte file header and scans its payload,
			// but only when its type is 18 or 15.
			if (!hasOnMetadata)
			{
				in.seek(13);	// skip flv header
				int frameHeaderInfo[] = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				byte[] props = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
				readChunkHeader(in, props, frameHeaderInfo);		
	
				if (frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
				{
				// find the duration property and overwrite its value
				byte data[] = new byte[frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					in.read(data, 0, data.length);
					// Looks for the 10-byte pattern 8, the characters of duration, 0: the low byte
					// of an AMF0 key length of 8, the key itself, and the number marker. The
					// 8-byte double therefore starts at i+10, and the loop bound keeps i+9 inside
					// data.
					for(int i=0; i<data.length-10; i++)
					{
						if (data[i+0] == 8 && data[i+1] == 'd' && data[i+2] == 'u' && data[i+3] == 'r' && data[i+4] == 'a' && data[i+5] == 't' && data[i+6] == 'i' && data[i+7] == 'o' && data[i+8] == 'n' && data[i+9] == 0)
						{
							// After the payload read the pointer is at payload start plus size, so
							// subtracting the size and adding i+10 lands on the double. For a
							// payload at 24 of size 200 and a match at i = 30, this seeks to 64.
							in.seek(in.getFilePointer()-frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]+i+10);
							in.writeDouble(timecode);	
							hasOnMetadata = true;
							break;
						}
					}
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(9 * 45, "")+e.toString());
			e.printStackTrace();
		}

		try
		{
			// Runs whether or not the update succeeded; a close failure is only logged.
			if (in != null)
				in.close();
			in = null;
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 62 - -62)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file's last timecode in milliseconds. It first tries a duration in seconds
	 * stored in the first tag's mixed array; otherwise it uses the timecode of the last tag, found
	 * through the trailing previous-tag-size. The result is 0 when neither works, and failures are
	 * logged.
	 */
	public static long getLastTC(File file)
	{
		long lastTC = 0;
		
		boolean hasOnMetadata = false;
		if (!hasOnMetadata)
		{					
			BufferedInputStream in = null;
			try
			{
				in = new BufferedInputStream(new FileInputStream(file));
				FLVUtils.readHeader(in);
				AMFPacket flvPacket = FLVUtils.readChunk(in);
				
				// A null packet, as from an empty file, throws here; the exception is logged and
				// the code falls through to reading the end of the file.
				if (flvPacket.getType() == 18)
				{
					AMFDataList dataList = new AMFDataList(flvPacket.getData());
					if (dataList.size() > 1)
					{
						if (dataList.get(1).getType() == 8)		// mixed array
						{
							AMFDataMixedArray dataArray = (AMFDataMixedArray)dataList.get(1);
							if (dataArray.containsKey(Base64.valueOf("", 41 - -62)))
							{
								double duration = dataArray.getDouble(Base64.valueOf("", 451 / 100));						
								// Seconds to milliseconds with rounding: 12.3456 gives 12346.
								lastTC = Math.round(duration*1000);
								hasOnMetadata = true;
							}
						}
					}
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(761 / 214, "")+e.toString());
			}
		
			try
			{
				if (in != null)
					in.close();
				in = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 37 * 7)+e.toString());
			}
		}
		
		if (!hasOnMetadata)
		{					
			RandomAccessFile in = null;
			try
			{
				in = new WowzaRandomAccessFile(file.toString(), "");

				long fileSize = in.length();
				// The file must be longer than the 13-byte header plus 4 bytes before a last tag
				// can exist.
				if (fileSize > 13+4)
				{
					in.seek(fileSize-4);
					int prevTagSize = in.readInt();
					if (prevTagSize > 0)
					{
						// The last 4 bytes hold the last tag's header-plus-payload size, so this
						// seeks to that tag's start; 311 in a 5000-byte file gives 4685.
						in.seek(fileSize-(prevTagSize+4));
						int frameHeaderInfo[] = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						byte[] props = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
						readChunkHeader(in, props, frameHeaderInfo);
						// Masked to unsigned, so a timecode with the high byte set does not come
						// out negative.
						lastTC = (long)frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] &  0x00000000FFFFFFFFL;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(13 * 41, "")+e.toString());
			}
		
			try
			{
				if (in != null)
					in.close();
				in = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 88 + 11)+e.toString());
			}
		}

		return lastTC;
	}
	
	/**
	 * True for a video tag of at least 2 bytes whose frame type is FLV_KFRAME. For codec 7 a
	 * second byte of 0, which isVideoCodecConfig treats as configuration, does not count.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean isKeyFrame = false;
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = packet.getSecondByte();
				// if h264, only a key frame when the second byte is 1
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		
		return isKeyFrame;
	}

	/**
	 * A configuration packet is a video tag of codec 7, 10 or 11 whose second byte is 0.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean isConfig = false;
		
		if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			
			if ((videoCodec == 7 || videoCodec == 10 || videoCodec == 11) && (secondByte == 0))
				isConfig = true;
		}
		
		return isConfig;
	}
	
	/**
	 * Audio counterpart: codec 10 with a second byte of 0.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean isConfig = false;
		
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			
			if (audioCodec == 10 && (secondByte == 0))
				isConfig = true;
		}
		
		return isConfig;
	}
	
	/**
	 * For codec 2 tags of at least 5 bytes, passes the payload after the first byte to
	 * MP3Utils.getLayer; otherwise returns -1.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int layer = -1;
		
		if (packet.getType() == 8 && packet.getSize() >= 2)
		{
			int audioCodec = getAudioCodec(packet.getFirstByte());
			if (audioCodec == 2 && packet.getSize() >= 5)
			{
				byte[] data = packet.getData();
				layer = MP3Utils.getLayer(data,1,packet.getSize()-1);
			}
		}
		
		return layer;
	}

	/**
	 * Returns -1 when the packet is not an audio tag or is empty.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		int audioCodecId = -1;
		
		if (packet.getType() == 8 && packet.getSize() >= 1)
			audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
		
		return audioCodecId;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		int videoCodecId = -1;
		
		if (packet.getType() == 9 && packet.getSize() >= 1)
			videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
		
		return videoCodecId;
	}

	/**
	 * For video codecs 7, 10 and 11, reads the 3 bytes after the first two payload bytes as an int
	 * through BufferUtils.byteArrayToInt; returns 0 for other packets. The size check of at least
	 * 5 keeps bytes 0-4 inside the data.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int tcOffset = 0;
		
		if (packet.getType() == 9 && packet.getSize() >= 5)
		{
			byte[] data = packet.getData();
			int videoCodecId = getVideoCodec(data[0]);
			if (videoCodecId == 7 || videoCodecId == 11 || videoCodecId == 10)
				tcOffset = BufferUtils.byteArrayToInt(data, 2, 3);
		}
		
		return tcOffset;
	}
	
	/**
	 * ByteBuffer form of the key-frame rule; reads absolute indices 0 and 1, so the buffer's
	 * position is neither used nor changed.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer buff)
	{
		boolean isKeyFrame = false;
		if (buff.limit() >= 2)
		{
			int firstByte = buff.get(0) & 0xFF;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = buff.get(1) & 0xFF;
				// if h264, only a key frame when the second byte is 1
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		
		return isKeyFrame;
	}

	/**
	 * Byte-array form of the same key-frame rule.
	 */
	public static boolean isVideoKeyFrame(byte[] buff)
	{
		boolean isKeyFrame = false;
		if (buff.length >= 2)
		{
			int firstByte = buff[0] & 0xFF;
			isKeyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = buff[1] & 0xFF;
				// if h264, only a key frame when the second byte is 1
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		
		return isKeyFrame;
	}


	/**
	 * Works on the header array from readChunkHeader or readPrevChunkHeader, so no size check is
	 * made; the two bytes read from the payload start are used instead of the payload.
	 */
	public static boolean isVideoKeyFrame(int[] frameHeaderInfo)
	{
		boolean isKeyFrame = false;
		if (frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = getFrameType(frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = (frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE]&0xFF);
				// if h264, only a key frame when the second byte is 1
				if (getVideoCodec(frameHeaderInfo[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		
		return isKeyFrame;
	}
	
	// updates the time in the onCuePoint packet
	
	public static AMFPacket updateOnCuePointTimecode(AMFPacket dataPacket, long newTimecode)
	{
		// Returns a new packet with the rewritten data and the original type, source and
		// timecodes. Returns null when the packet is empty, nothing changed or an error occurred.
		AMFPacket dataPacketResult = null;
		
		try
		{
			if (dataPacket.getSize() > 0)
			{
				ByteBuffer dataBuffer = dataPacket.getDataBuffer();
				ByteBuffer resultBuffer = null;
				if (dataBuffer != null)
				{
					resultBuffer = updateOnCuePointTimecode(dataBuffer, dataPacket.getType(), newTimecode);				
					if (resultBuffer != null)
					{
						// The array is sized to the limit; ByteBuffer.wrap starts at position 0,
						// so the whole serialized data is copied, and the position is restored
						// afterwards.
						byte[] dataBuf = new byte[resultBuffer.limit()];
						int pos = resultBuffer.position();
						resultBuffer.get(dataBuf);
						resultBuffer.position(pos);
						dataPacketResult = new AMFPacket(dataPacket.getType(), dataPacket.getSrc(), dataBuf.length);
						dataPacketResult.setTimecode(dataPacket.getTimecode());
						dataPacketResult.setAbsTimecode(dataPacket.getAbsTimecode());
						dataPacketResult.addData(dataBuf, 0, dataBuf.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.valueOf("", 378 / 123)+e.toString());		
		}
		
		return dataPacketResult;
	}
	
	/**
	 * Parses the buffer as an AMF list. The timecode is rewritten only when the first element is a
	 * string (type 2) equal to a constant and the second is an object (type 3) or mixed array
	 * (type 8) already holding a certain key. In that case newTimecode is stored in seconds and
	 * the list is serialized again. Returns null when nothing changed or on error.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int packetType, long newTimecode)
	{
		ByteBuffer resultBuffer = null;
		
		try
		{
			if (dataBuffer != null && dataBuffer.limit() > 0)
			{
				AMFDataList dataList = new AMFDataList(dataBuffer);
				if (dataList != null && dataList.size() >= 2)
				{
					if (dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(FileChunk.copyValueOf(19 * 35, "")))
					{
						int dataListObjType = dataList.get(1).getType();
						if (dataListObjType == 3 || dataListObjType == 8)
						{
							boolean madeChange = false;
							
							switch (dataListObjType)
							{
								case 3:
								{
									AMFDataObj dataObj = (AMFDataObj)dataList.get(1);
									if (dataObj.containsKey(Base64.valueOf("", 59 * 15)))
									{
										// Milliseconds to seconds as a double: 2500 gives 2.5.
										dataObj.put(FileChunk.copyValueOf(-30 - -53, ""), new AMFDataItem(((double)newTimecode)/1000));
										madeChange = true;
									}
								}
								break;								
								case 8:
								{
									AMFDataMixedArray dataArray = (AMFDataMixedArray)dataList.get(1);
									if (dataArray.containsKey(FileChunk.copyValueOf(602 / 121, "")))
									{
										dataArray.put(Base64.valueOf("", 59 * 9), new AMFDataItem(((double)newTimecode)/1000));
										madeChange = true;
									}
								}
								break;								
							}
							
							if (madeChange)
							{		
								// Serialized with argument 3 for type-15 packets and 0 otherwise.
								byte[] dataBuf = dataList.serialize(packetType==15?3:0);
								if (dataBuf != null)
									resultBuffer = ByteBuffer.wrap(dataBuf);									
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.copyValueOf(1668 / 243, "")+e.toString());		
		}
		
		return resultBuffer;
	}
	
	/**
	 * True when a type 18 or 15 packet's AMF data names a particular string. The name is the first
	 * element, or the second when the first matches another constant string, and at least one more
	 * element must follow it.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean hasOnMetadata = false;
		
		int packetType = packet.getType();
		if (packetType == 18 || packetType == 15)
		{
			byte[] data = packet.getData();
			if (data != null && data.length > 0)
			{
				int startIdx = 0;

				// skip a leading zero byte
				if (data[0] == 0)
					startIdx++;
					
				AMFDataList dataList = new AMFDataList(data, startIdx, data.length-startIdx);
				if (dataList.size() > 1)
				{
					if (dataList.get(0).getType() == 2)
					{
						String dataStr = dataList.getString(0);
						int dataArrayIndex = 0;
						// With that match the name is looked for at index 1, so the list needs at
						// least 3 elements; otherwise at index 0 with at least 2.
						if (dataStr.equals(FileChunk.copyValueOf(7 * 9, "")))
							dataArrayIndex++;

						if (dataList.size() > dataArrayIndex+1)
						{
							if (dataList.get(dataArrayIndex).getType() == 2 && dataList.getString(dataArrayIndex).equalsIgnoreCase(Base64.valueOf("", 26 - -48)))
								hasOnMetadata = true;
						}
					}
				}
			}
		}
					
		return hasOnMetadata;
	}
}
