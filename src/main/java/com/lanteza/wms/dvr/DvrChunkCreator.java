/*
 * Extends the Smooth Streaming fragment writer with two extra uuid atoms for DVR chunks. One is a
 * header atom carrying timecodes, stream id and type, and serialized encryption info. The other is
 * a codec-info atom carrying serialized codec data. getFragmentSize reports the space a fragment
 * needs with both atoms added to the base fragment, so a caller can size its buffer before
 * writing. Each write method opens an atom with startAtom and writes its fields in order. It
 * closes the atom with stopAtom, passing both the saved start offset and the end offset, and
 * returns the end offset so the caller can keep writing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class DvrChunkCreator extends SmoothStreamingFragmentWriter
{
	public static final String CODEC_INFO_GUID				= ""; 	
	public static final byte[] CODEC_INFO_GUID_BYTES 		= BufferUtils.decodeHexString(FileChunk.copyValueOf(231 / 50, "")); 
	
	public static final String DVR_HEADER_INFO_GUID			= ""; 
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES 	= BufferUtils.decodeHexString(Base64.valueOf("", 45 * 45)); 
	
	/**
	 * The fixed constants 68 and 36 must stay in step with the fixed fields written by the two
	 * write methods below. With no encryption holder and no codec info the result is the base
	 * fragment size plus 68 + 4 + 36 = 108 bytes.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, DvrPacketHolder packet, boolean singleFragment)
	{
		int size = SmoothStreamingFragmentWriter.getFragmentSize(media, singleFragment);

		size += 68;											// dvr chunk header atom without encryption data
		size += Integer.SIZE / 8;							// serialize size of DvrEncryptionInfoHolder

		// getSerializeSize is 0 for an empty holder, which matches the header writer putting no
		// encryption bytes after its length field in that case.
		DvrEncryptionInfoHolder info = packet.getEncryptions();
		if (info != null)
			size += info.getSerializeSize();

		size += 36;											// codec info atom without codec data

		IMediaCodecInfo codec = packet.getCodecInfo();	
		// A null codec adds nothing, matching the zero length field and absent payload that
		// writeAtomUUIDCodecInfo writes for null info.
		if (codec != null)
			size += codec.getSerializeSize();	

		return size;
	}


	/**
	 * 
	 *  			 	<uuid atom >
	 *						<version [int8]/>
	 *						<flags [int24]/>
	 *						<startTimecode [long]/>
	 *						<realTimecode [long]/>
	 *						<packetTimecode [long]/>
	 *						<packetTimecode90 [long]/>
	 *						<streamId [int]/>
	 *						<streamType [int]/>
	 *						<encryptsSize [int]/>
	 *						<encrypts byte[]/>
     *			    </uuid>				    	
	 *
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext fragmentContext, DvrPacketHolder packet
		, long startTimecode, int streamID, int streamType)
	{
		// The offset returned by startAtom is kept so stopAtom can close this atom once the final
		// end offset is known.
		int uuidLengthOffset = offset = startAtom(outBuff, offset, fragmentContext);
		
		// These uuid bytes are decoded on every call rather than taken from a static constant.
		byte[] UUIDBytes = BufferUtils.decodeHexString(FileChunk.copyValueOf(33 * 51, ""));
		System.arraycopy(UUIDBytes, 0, outBuff, offset, UUIDBytes.length);
		offset += UUIDBytes.length;
		
		// version
		outBuff[offset++] = (byte)0x02;
		// Three zero bytes fill the flags field that follows the version byte.
		BufferUtils.intToByteArray(0x00, outBuff, offset, 3);
		offset += 3;

		// start timecode
		BufferUtils.longToByteArray(startTimecode, outBuff, offset, Long.SIZE/8);
		offset += (Long.SIZE/8);

		// real timecode
		BufferUtils.longToByteArray(packet.getRealTimecode(), outBuff, offset, Long.SIZE/8);
		offset += (Long.SIZE/8);
		
		// packet timecode
		BufferUtils.longToByteArray(packet.getPacketTimecode(), outBuff, offset, Long.SIZE/8);
		offset += (Long.SIZE/8);
		
		// packet timecode 90
		BufferUtils.longToByteArray(packet.getPacketTimecode90(), outBuff, offset, Long.SIZE/8);
		offset += (Long.SIZE/8);

		// stream id
		BufferUtils.intToByteArray(streamID, outBuff, offset, 4);
		offset += (Integer.SIZE/8);

		// stream type
		BufferUtils.intToByteArray(streamType, outBuff, offset, 4);
		offset += (Integer.SIZE/8);

		// serialize info
	    int size = 0;
	    byte[] outBytes = null;
		// A missing or empty holder yields a zero length and no following bytes, so a reader must
		// treat length 0 as no encryption info.
		DvrEncryptionInfoHolder info = packet.getEncryptions();
	    if (info != null && !info.isEmpty())
	    {
	    	outBytes = info.serialize();
	    	size = outBytes.length;
	    }
	    
		// The length is written even when it is zero, which keeps the field layout fixed for the
		// parser.
		BufferUtils.intToByteArray(size, outBuff, offset, 4);
		offset += (Integer.SIZE/8);
	    
	    if (size > 0)
	    {
	    	System.arraycopy(outBytes, 0, outBuff, offset, size);
	    	offset += size;
	    }
		
		// stopAtom runs only after every field is written, so the end offset it receives covers
		// the whole payload.
		stopAtom(outBuff, offset, fragmentContext, FileChunk.copyValueOf(51 * 17, ""), uuidLengthOffset);
		return offset;
	}

	/**
	 * 
	 *  			 	<uuid atom >
	 *						<version [int8]/>
	 *						<flags [int24]/>
	 *						<streamType [int16]/>
	 *						<streamId [int32]/>
	 *						<codecSize [int16]/>
	 *						<codecData />
	 *			    	</uuid>				    	
	 *
	 */
	public static int writeAtomUUIDCodecInfo(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext fragmentContext
		, IMediaCodecInfo info, int codecSize, int streamId)
	{
		int uuidLengthOffset = offset = startAtom(outBuff, offset, fragmentContext);

		// The uuid bytes that identify the codec atom are decoded on every call.
		byte[] UUIDBytes = BufferUtils.decodeHexString(Base64.valueOf("", 88 - 22));
		System.arraycopy(UUIDBytes, 0, outBuff, offset, UUIDBytes.length);
		offset += UUIDBytes.length;

		// version
		outBuff[offset++] = (byte)0x01;
		BufferUtils.intToByteArray(0x00, outBuff, offset, 3);
		offset += 3;
		
		// streamType
		BufferUtils.intToByteArray(codecSize, outBuff, offset, 2);
		offset += (Short.SIZE/8);
		
		BufferUtils.intToByteArray(streamId, outBuff, offset, 4);
		offset += (Integer.SIZE/8);

		// serialize info
	    int size = 0;
	    // The codec data length comes from info itself, not from the codecSize argument; null info
	    // gives length 0 and no codec bytes.
	    if (info != null)
	    {
		    size = info.getSerializeSize();
	    }

		// This field is two bytes wide, so the serialized codec data must fit in that width.
		BufferUtils.intToByteArray(size, outBuff, offset, 2);
		offset += (Short.SIZE/8);
	    		
	    if (size > 0)
	    {
	    	// info.serialize writes straight into outBuff and returns the offset just past the
	    	// codec data.
	    	offset = info.serialize(outBuff, offset);
	    }

		stopAtom(outBuff, offset, fragmentContext, Base64.valueOf("", 8 + 93), uuidLengthOffset);
		return offset;
	}	
}
