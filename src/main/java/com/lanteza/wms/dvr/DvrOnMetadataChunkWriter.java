/*
 * Sizes and writes the uuid box that carries an onMetadata packet inside a DVR chunk, using the
 * atom helpers inherited from the Smooth Streaming fragment writer. getFragmentSize gives the
 * bytes the whole fragment takes. writeAtomUUIDMetadataInfo fills the uuid box into a caller's
 * buffer and returns the offset just after it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;

/**
 * Writes an onMetadata packet as a DVR chunk: a moof box holding one uuid box with the packet data. The
 * box's type and GUID are hidden, as DvrChunkCreator's are, and are left blank.
 */
public class DvrOnMetadataChunkWriter extends SmoothStreamingFragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(METADATA_INFO_GUID);

	private static int getMetadataSize(AMFPacket metadata)
	{
		// A missing packet, or one without data, counts as zero bytes, so both callers write an
		// empty payload instead of failing.
		return metadata == null || metadata.getData() == null ? 0 : metadata.getSize();
	}

	public static int getFragmentSize(AMFPacket metadata)
	{
		// Example: a 100-byte packet gives two atom headers, UUID_SIZE and eight bytes of version,
		// flags and length, plus 100.
		int size = ATOMHEADER_SIZE;										// moof
		size += ATOMHEADER_SIZE + UUID_SIZE + 4 + 4;					// uuid: version/flags, data length
		size += getMetadataSize(metadata);
		return size;
	}

	/**
	 * 
	 *  			 	<uuid atom >
	 *						<version [int8]/>
	 *						<flags [int24]/>
	 *						<dataSize [int32]/>
	 *						<data />
	 *			    	</uuid>
	 *
	 */
	public static int writeAtomUUIDMetadataInfo(byte[] outBuff, int offset, SmoothStreamingFragmentWriterContext fragmentContext, AMFPacket metadata)
	{
		// The value startAtom returns is both where writing goes on and the offset later handed to
		// stopAtom to close this box.
		int uuidLengthOffset = offset = startAtom(outBuff, offset, fragmentContext);

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, outBuff, offset, METADATA_INFO_GUID_BYTES.length);
		offset += UUID_SIZE;

		// version and flags
		outBuff[offset++] = (byte)0x01;
		// Three zero flag bytes complete the version/flags word.
		BufferUtils.intToByteArray(0x00, outBuff, offset, 3);
		offset += 3;

		int size = getMetadataSize(metadata);
		// The length field is written even when it is zero, so a reader always finds it before the
		// data.
		BufferUtils.intToByteArray(size, outBuff, offset, 4);
		offset += 4;

		if (size > 0)
		{
			// Only the first size bytes of the packet's data are copied, size being getSize and
			// not the array length.
			System.arraycopy(metadata.getData(), 0, outBuff, offset, size);
			offset += size;
		}

		stopAtom(outBuff, offset, fragmentContext, "", uuidLengthOffset);
		return offset;
	}
}
