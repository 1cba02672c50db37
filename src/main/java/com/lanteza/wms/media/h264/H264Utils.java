/*
 * Static, stateless H.264 helpers that work over caller byte arrays. On the codec config path,
 * breakApartAVCC splits an avcC record and decodeAVCC hands its first SPS to decodeSPS. decodeSPS
 * strips emulation prevention bytes and walks the bit fields with exp-golomb readers to get size,
 * aspect ratio and frame rate. On the framing path, length prefixed frames become start code
 * fragments, mixed frames are rewritten with length prefixes, and SPS and PPS taken from frames
 * rebuild an avcC. Length checks stop each walk at the first NAL unit that runs past its range.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers (ISO/IEC 14496-10 and 14496-15): the codec config record (avcC), sequence parameter
 * sets, length prefixed and start code delimited NAL units.
 */
public class H264Utils
{
	/**
	 * NAL unit types, compared against the low 5 bits of the NAL header byte.
	 */
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	/**
	 * Four byte Annex B start code, written before every NAL unit this class emits.
	 */
	private static final byte[] START_CODE = {0x00, 0x00, 0x00, 0x01};

	/**
	 * Sample aspect ratios indexed by aspect_ratio_idc 0 to 16; decodeSPS looks up only 1 to 16,
	 * and reads 255 as explicit values.
	 */
	private static final int[][] SAR_TABLE = {
		{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}
	};

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		if (avcc == null)
			return null;
		return decodeAVCC(avcc, 0);
	}

	/**
	 * Reads the avcC record at offset and decodes its first sequence parameter set.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		// A null array is passed with length 0, which breakApartAVCC rejects, so the result is
		// null.
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc == null ? 0 : avcc.length - offset);
		if (parts == null || parts.sps == null)
			return null;

		// Only the first SPS is decoded; its header byte sits at index 0 of the copied array.
		return decodeSPS(parts.sps, 0, parts.sps.length);
	}

	/**
	 * Splits an avcC record into its SPS and PPS NAL units (first SPS kept).
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] buffer, int offset, int len)
	{
		// Seven bytes cover the six byte header plus one more byte; shorter input, or a range past
		// the array, gives null.
		if (buffer == null || offset < 0 || len < 7 || offset + len > buffer.length)
			return null;

		int end = offset + len;
		int pos = offset;
		// configurationVersion must be 1.
		if (buffer[pos] != 1)
			return null;

		H264CodecConfigParts parts = new H264CodecConfigParts();
		// lengthSizeMinusOne is in the low 2 bits of byte 4, so a 3 there gives 4 byte prefixes.
		parts.nalLengthSize = (buffer[pos + 4] & 0x03) + 1;
		pos += 5;

		// The SPS count is the low 5 bits; the top 3 bits are reserved.
		int spsCount = buffer[pos++] & 0x1f;
		for (int i = 0; i < spsCount; i++)
		{
			// A truncated SPS entry ends parsing; the record is still returned if an earlier SPS
			// was copied.
			if (pos + 2 > end)
				return parts.sps == null ? null : parts;
			int spsLen = ((buffer[pos] & 0xff) << 8) | (buffer[pos + 1] & 0xff);
			pos += 2;
			if (pos + spsLen > end)
				return parts.sps == null ? null : parts;
			// Later SPSs are stepped over but not kept.
			if (parts.sps == null)
			{
				parts.sps = new byte[spsLen];
				System.arraycopy(buffer, pos, parts.sps, 0, spsLen);
			}
			pos += spsLen;
		}

		// A record that ends after the SPSs is returned with no PPSs.
		if (pos >= end)
			return parts;

		int ppsCount = buffer[pos++] & 0xff;
		for (int i = 0; i < ppsCount; i++)
		{
			// A truncated PPS entry keeps the PPSs already read.
			if (pos + 2 > end)
				break;
			int ppsLen = ((buffer[pos] & 0xff) << 8) | (buffer[pos + 1] & 0xff);
			pos += 2;
			if (pos + ppsLen > end)
				break;
			byte[] pps = new byte[ppsLen];
			System.arraycopy(buffer, pos, pps, 0, ppsLen);
			parts.ppss.add(pps);
			pos += ppsLen;
		}

		return parts;
	}

	/**
	 * Builds an avcC record (4 byte NAL lengths) from an SPS and its PPSs.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		if (codecConfigInfo == null)
			return null;
		return spsPPSToAVCC(codecConfigInfo.sps, codecConfigInfo.ppss);
	}

	private static byte[] spsPPSToAVCC(byte[] sps, List<byte[]> ppss)
	{
		// Bytes 1 to 3 of the SPS (profile, constraint flags, level) are copied into the record,
		// so at least 4 bytes are needed.
		if (sps == null || sps.length < 4)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps[1] & 0xff);
		out.write(sps[2] & 0xff);
		out.write(sps[3] & 0xff);
		out.write(0xff);	// 6 bits reserved, 4 byte NAL lengths
		out.write(0xe1);	// 3 bits reserved, one SPS
		// Each parameter set length is written as 16 bits big endian, so each set must be shorter
		// than 65536 bytes.
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);

		int ppsCount = ppss == null ? 0 : ppss.size();
		// The PPS count is written in one byte.
		out.write(ppsCount & 0xff);
		for (int i = 0; i < ppsCount; i++)
		{
			byte[] pps = ppss.get(i);
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Start code delimited parameter sets (Annex B) as used for the codec private data of fragmented streams.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(START_CODE, 0, START_CODE.length);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(START_CODE, 0, START_CODE.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Turns a length prefixed frame into start code delimited fragments over the same buffer. A key frame
	 * that carries no SPS of its own gets the codec config's parameter sets first.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buffer, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		// Without parts, the frame is taken to use 4 byte length prefixes.
		int nalLengthSize = parts == null ? 4 : parts.nalLengthSize;
		int end = offset + len;

		List<int[]> nals = new ArrayList<int[]>();
		boolean hasSPS = false;
		int pos = offset;
		// Offsets and lengths of all NAL units are collected first, so the SPS check below sees
		// the whole frame before any fragment is built.
		while (pos + nalLengthSize <= end)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (buffer[pos + i] & 0xff);
			pos += nalLengthSize;
			// A zero length, or one that runs past the frame, ends the walk; units already found
			// are still emitted.
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if ((buffer[pos] & 0x1f) == NALTYPE_SPS)
				hasSPS = true;
			nals.add(new int[]{pos, nalLen});
			pos += nalLen;
		}

		// A frame with no complete NAL unit yields null rather than an empty list.
		if (nals.size() == 0)
			return null;

		RTPPacketFragmentList fragments = new RTPPacketFragmentList();
		// Parameter sets go ahead of the frame's own units, each behind a start code, only for key
		// frames (frameType 1) that lack an SPS.
		if (frameType == 1 && !hasSPS && parts != null && parts.sps != null)
		{
			fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
			fragments.addPacketFragment(new RTPPacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
				fragments.addPacketFragment(new RTPPacketFragment(pps, 0, pps.length));
			}
		}

		// Each unit's payload is taken from its position in the input; the length prefixes are not
		// emitted.
		for (int[] nal : nals)
		{
			fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
			fragments.addPacketFragment(new RTPPacketFragment(buffer, nal[0], nal[1]));
		}
		return fragments;
	}

	/**
	 * Rewrites a frame whose NAL units are partly length prefixed and partly start code delimited so that
	 * every NAL unit is prefixed by its length in nalLengthSize bytes. The bytes before offset are kept.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buffer, int offset, int len, int nalLengthSize)
	{
		int end = offset + len;
		// A frame that already chains cleanly comes back as a copy of buffer up to end, bytes
		// before offset included.
		if (isLengthPrefixed(buffer, offset, end, nalLengthSize))
		{
			byte[] out = new byte[end];
			System.arraycopy(buffer, 0, out, 0, end);
			return out;
		}

		List<int[]> nals = new ArrayList<int[]>();
		int pos = offset;
		while (pos < end)
		{
			// a length prefix that lands on the end, on a start code or on another valid length wins
			int nalLen = readLength(buffer, pos, end, nalLengthSize);
			// readLength rejects prefixes that are zero, overrun end or leave no payload byte, so
			// a positive value always names a unit inside the frame.
			if (nalLen > 0)
			{
				int next = pos + nalLengthSize + nalLen;
				// With nalLengthSize 4 the bytes 00 00 00 01 also read as length 1; they count as
				// a prefix only when the one byte unit is followed by end, a start code or a valid
				// length, and otherwise fall through to the start code branch.
				if (next == end || startCodeLength(buffer, next, end) > 0 || readLength(buffer, next, end, nalLengthSize) > 0)
				{
					nals.add(new int[]{pos + nalLengthSize, nalLen});
					pos = next;
					continue;
				}
			}

			int startCodeLen = startCodeLength(buffer, pos, end);
			if (startCodeLen > 0)
			{
				int nalStart = pos + startCodeLen;
				// The unit runs to the next start code, to three zero bytes, or to an embedded
				// length prefix that findMixedNALEnd confirms.
				int nalEnd = findMixedNALEnd(buffer, nalStart, end, nalLengthSize);
				// An empty unit, as between two touching start codes, is dropped, but pos still
				// moves past the start code.
				if (nalEnd > nalStart)
					nals.add(new int[]{nalStart, nalEnd - nalStart});
				pos = nalEnd;
				continue;
			}

			// neither: keep the rest as it is
			if (nalLen > 0)
				nals.add(new int[]{pos + nalLengthSize, Math.min(nalLen, end - pos - nalLengthSize)});
			// Bytes matching neither form end the walk; when a valid length prefix sat here, its
			// unit is still kept.
			break;
		}

		// The output length is the unchanged bytes before offset plus each unit with a fresh
		// nalLengthSize byte prefix.
		int outLen = offset;
		for (int[] nal : nals)
			outLen += nalLengthSize + nal[1];

		byte[] out = new byte[outLen];
		System.arraycopy(buffer, 0, out, 0, offset);
		int outPos = offset;
		for (int[] nal : nals)
		{
			// Big endian length in nalLengthSize bytes; e.g. 300 with 4 bytes gives 00 00 01 2C.
			for (int i = 0; i < nalLengthSize; i++)
				out[outPos + i] = (byte)((nal[1] >> (8 * (nalLengthSize - 1 - i))) & 0xff);
			outPos += nalLengthSize;
			System.arraycopy(buffer, nal[0], out, outPos, nal[1]);
			outPos += nal[1];
		}
		return out;
	}

	private static int readLength(byte[] buffer, int pos, int end, int nalLengthSize)
	{
		// At least one payload byte must follow the prefix.
		if (pos + nalLengthSize >= end)
			return -1;
		int nalLen = 0;
		for (int i = 0; i < nalLengthSize; i++)
			nalLen = (nalLen << 8) | (buffer[pos + i] & 0xff);
		// With 4 byte prefixes a set top bit gives a negative int, which is rejected here as well.
		if (nalLen <= 0 || pos + nalLengthSize + nalLen > end)
			return -1;
		return nalLen;
	}

	// true when 4 byte NAL lengths chain exactly to the end
	private static boolean isLengthPrefixed(byte[] buffer, int pos, int end, int nalLengthSize)
	{
		// An empty range returns true; a unit that is zero length or overruns end returns false.
		while (pos < end)
		{
			int nalLen = readLength(buffer, pos, end, nalLengthSize);
			if (nalLen <= 0)
				return false;
			pos += nalLengthSize + nalLen;
		}
		return pos == end;
	}

	private static int startCodeLength(byte[] buffer, int pos, int end)
	{
		// Matches 00 00 01 (3) or 00 00 00 01 (4) exactly at pos; anything else gives 0.
		if (pos + 3 <= end && buffer[pos] == 0 && buffer[pos + 1] == 0)
		{
			if (buffer[pos + 2] == 1)
				return 3;
			if (pos + 4 <= end && buffer[pos + 2] == 0 && buffer[pos + 3] == 1)
				return 4;
		}
		return 0;
	}

	// where the NAL unit that starts at pos ends: at the next start code or at three zero bytes, which no NAL unit holds
	private static int findStartCode(byte[] buffer, int pos, int end)
	{
		for (int i = pos; i + 3 <= end; i++)
		{
			// Returns i - 1 when a zero comes just before the match, so the leading zero of a 4
			// byte start code is not left at the tail of the unit.
			if (buffer[i] == 0 && buffer[i + 1] == 0 && (buffer[i + 2] == 1 || buffer[i + 2] == 0))
				return (i > pos && buffer[i - 1] == 0) ? i - 1 : i;
		}
		// With no delimiter the unit runs to end.
		return end;
	}

	// as findStartCode, but also ends the NAL unit at a length prefix that lands on a start code or chains to the end
	private static int findMixedNALEnd(byte[] buffer, int pos, int end, int nalLengthSize)
	{
		int nalEnd = findStartCode(buffer, pos, end);
		// Starts at pos + 1, so the unit keeps at least one byte; an embedded prefix ends the unit
		// only when a start code follows it or a clean length chain runs from it to end.
		for (int i = pos + 1; i < nalEnd; i++)
		{
			int nalLen = readLength(buffer, i, end, nalLengthSize);
			if (nalLen > 0)
			{
				int next = i + nalLengthSize + nalLen;
				if (startCodeLength(buffer, next, end) > 0 || isLengthPrefixed(buffer, next, end, nalLengthSize))
					return i;
			}
		}
		return nalEnd;
	}

	/**
	 * Frame type (1 key, 2 inter, 3 disposable inter) of a frame of 4 byte length prefixed NAL units.
	 */
	public static int extractFrameType(byte[] buffer, int offset, int len)
	{
		int end = offset + len;
		int pos = offset;
		int frameType = -1;
		// Needs 4 length bytes plus the NAL header byte.
		while (pos + 5 <= end)
		{
			int nalLen = ((buffer[pos] & 0xff) << 24) | ((buffer[pos + 1] & 0xff) << 16) | ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
			pos += 4;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			int nalHeader = buffer[pos] & 0xff;
			int nalType = nalHeader & 0x1f;
			// Any IDR unit makes the whole frame a key frame at once.
			if (nalType == NALTYPE_IDR)
				return 1;
			// nal_ref_idc sits in bits 5 and 6; 0 marks a non-reference slice (3), any other value
			// gives 2, and the last slice seen decides. -1 means no slice or IDR was found.
			if (nalType == NALTYPE_SLICE)
				frameType = ((nalHeader >> 5) & 0x03) == 0 ? 3 : 2;
			pos += nalLen;
		}
		return frameType;
	}

	/**
	 * Finds the SPS and PPSs in a frame, start code delimited or 4 byte length prefixed.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buffer, int offset, int len)
	{
		int end = offset + len;
		List<int[]> nals = new ArrayList<int[]>();

		// A leading start code is not enough on its own, since 00 00 00 01 is also a 4 byte length
		// of 1; a frame that chains cleanly as length prefixed is read that way.
		if (startCodeLength(buffer, offset, end) > 0 && !isLengthPrefixed(buffer, offset, end, 4))
		{
			int pos = offset;
			while (pos < end)
			{
				int scLen = startCodeLength(buffer, pos, end);
				// Stops when the scan does not land on a start code, e.g. after three zero bytes.
				if (scLen <= 0)
					break;
				int nalStart = pos + scLen;
				int nalEnd = findStartCode(buffer, nalStart, end);
				if (nalEnd > nalStart)
					nals.add(new int[]{nalStart, nalEnd - nalStart});
				pos = nalEnd;
			}
		}
		else
		{
			int pos = offset;
			while (pos + 4 <= end)
			{
				int nalLen = ((buffer[pos] & 0xff) << 24) | ((buffer[pos + 1] & 0xff) << 16) | ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
				pos += 4;
				if (nalLen <= 0 || pos + nalLen > end)
					break;
				nals.add(new int[]{pos, nalLen});
				pos += nalLen;
			}
		}

		byte[] sps = null;
		List<byte[]> ppss = new ArrayList<byte[]>();
		for (int[] nal : nals)
		{
			int nalType = buffer[nal[0]] & 0x1f;
			// Only the first SPS is kept; every PPS is collected in order.
			if (nalType == NALTYPE_SPS && sps == null)
			{
				sps = new byte[nal[1]];
				System.arraycopy(buffer, nal[0], sps, 0, nal[1]);
			}
			else if (nalType == NALTYPE_PPS)
			{
				byte[] pps = new byte[nal[1]];
				System.arraycopy(buffer, nal[0], pps, 0, nal[1]);
				ppss.add(pps);
			}
		}

		// Both an SPS and at least one PPS are required.
		if (sps == null || ppss.size() == 0)
			return null;

		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		info.sps = sps;
		info.ppss = ppss;
		return info;
	}

	/**
	 * Decodes a sequence parameter set NAL unit (header byte included).
	 */
	public static H264CodecConfigInfo decodeSPS(byte[] buffer, int offset, int len)
	{
		try
		{
			// Skips the NAL header byte and removes emulation prevention bytes before any bit is
			// read.
			BitReader r = new BitReader(toRBSP(buffer, offset + 1, len - 1));
			H264CodecConfigInfo info = new H264CodecConfigInfo();

			info.profileIDC = r.getInt(8);
			r.getInt(8);	// constraint flags
			info.levelIDC = r.getInt(8);
			ue(r);	// seq_parameter_set_id

			// 4:2:0 is assumed for profiles that do not code chroma_format_idc.
			int chromaFormatIDC = 1;
			int p = info.profileIDC;
			// These profiles carry chroma format, bit depths and scaling matrices ahead of the
			// common fields.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				chromaFormatIDC = ue(r);
				if (chromaFormatIDC == 3)
					r.getInt(1);	// separate_colour_plane_flag
				ue(r);	// bit_depth_luma_minus8
				ue(r);	// bit_depth_chroma_minus8
				r.getInt(1);	// qpprime_y_zero_transform_bypass_flag
				if (r.getInt(1) == 1)	// seq_scaling_matrix_present_flag
				{
					// 8 scaling lists, or 12 for chroma format 3; the first 6 are 4x4 (16
					// coefficients) and the rest 8x8 (64).
					int count = chromaFormatIDC != 3 ? 8 : 12;
					for (int i = 0; i < count; i++)
					{
						if (r.getInt(1) == 1)
							skipScalingList(r, i < 6 ? 16 : 64);
					}
				}
			}

			ue(r);	// log2_max_frame_num_minus4
			// Type 2 has no further fields here.
			int picOrderCntType = ue(r);
			if (picOrderCntType == 0)
				ue(r);	// log2_max_pic_order_cnt_lsb_minus4
			else if (picOrderCntType == 1)
			{
				r.getInt(1);	// delta_pic_order_always_zero_flag
				se(r);	// offset_for_non_ref_pic
				se(r);	// offset_for_top_to_bottom_field
				// The cycle length gives how many offset_for_ref_frame values follow.
				int cycle = ue(r);
				for (int i = 0; i < cycle; i++)
					se(r);
			}
			ue(r);	// max_num_ref_frames
			r.getInt(1);	// gaps_in_frame_num_value_allowed_flag
			// Sizes are coded minus one, in 16 pixel macroblocks: a coded 119 gives 120, i.e. 1920
			// pixels before crop.
			int widthInMbs = ue(r) + 1;
			int heightInMapUnits = ue(r) + 1;
			int frameMbsOnly = r.getInt(1);
			// frame_mbs_only 0 means field coding, where map units are field pairs, so the height
			// doubles below.
			if (frameMbsOnly == 0)
				r.getInt(1);	// mb_adaptive_frame_field_flag
			r.getInt(1);	// direct_8x8_inference_flag

			int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
			if (r.getInt(1) == 1)
			{
				cropLeft = ue(r);
				cropRight = ue(r);
				cropTop = ue(r);
				cropBottom = ue(r);
			}

			// Crop offsets are in chroma units: 2 horizontally for formats 1 and 2, 2 vertically
			// only for format 1, and 1 for format 0, with the vertical unit doubled for field
			// coding.
			int subWidthC = (chromaFormatIDC == 1 || chromaFormatIDC == 2) ? 2 : 1;
			int subHeightC = chromaFormatIDC == 1 ? 2 : 1;
			int cropUnitX = chromaFormatIDC == 0 ? 1 : subWidthC;
			int cropUnitY = (chromaFormatIDC == 0 ? 1 : subHeightC) * (2 - frameMbsOnly);

			info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
			// E.g. 68 map units, frame coding, format 1 and crop_bottom 4 give 68 * 16 - 2 * 4 =
			// 1080.
			info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

			if (r.getInt(1) == 1)	// vui_parameters_present_flag
			{
				if (r.getInt(1) == 1)	// aspect_ratio_info_present_flag
				{
					int aspectRatioIDC = r.getInt(8);
					// 255 brings an explicit 16 bit width and height; index 0 and unknown indexes
					// keep 1:1.
					if (aspectRatioIDC == 255)
					{
						info.sarWidth = r.getInt(16);
						info.sarHeight = r.getInt(16);
					}
					else if (aspectRatioIDC > 0 && aspectRatioIDC < SAR_TABLE.length)
					{
						info.sarWidth = SAR_TABLE[aspectRatioIDC][0];
						info.sarHeight = SAR_TABLE[aspectRatioIDC][1];
					}
				}
				if (r.getInt(1) == 1)	// overscan_info_present_flag
					r.getInt(1);
				if (r.getInt(1) == 1)	// video_signal_type_present_flag
				{
					r.getInt(3);
					r.getInt(1);
					if (r.getInt(1) == 1)	// colour_description_present_flag
						r.getInt(24);
				}
				if (r.getInt(1) == 1)	// chroma_loc_info_present_flag
				{
					ue(r);
					ue(r);
				}
				// Fields after timing info are not read.
				if (r.getInt(1) == 1)	// timing_info_present_flag
				{
					long numUnitsInTick = r.getInt(32) & 0xffffffffL;
					long timeScale = r.getInt(32) & 0xffffffffL;
					// The frame rate is time_scale / (2 * num_units_in_tick), e.g. 50 and 1 give
					// 25.0; a zero tick leaves 0.0.
					if (numUnitsInTick > 0)
						info.frameRate = (double)timeScale / (2.0 * numUnitsInTick);
				}
			}

			info.displayWidth = info.width;
			info.displayHeight = info.height;
			// Only the width is scaled: 1440 wide with SAR 4:3 shows as 1920.
			if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
				info.displayWidth = (int)Math.round((double)info.width * info.sarWidth / info.sarHeight);

			return info;
		}
		catch (Exception e)
		{
			// Any exception during parsing, including a bad exp-golomb code, is logged at debug
			// level and gives null.
			WMSLoggerFactory.getLogger(H264Utils.class).debug("H264Utils.decodeSPS: " + e.toString());
		}
		return null;
	}

	private static void skipScalingList(BitReader r, int size)
	{
		// Walks the deltas only to consume their bits, and the values are discarded; once
		// nextScale is 0, no more deltas are read for this list.
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int delta = se(r);
				nextScale = (lastScale + delta + 256) % 256;
			}
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	// the payload of a NAL unit with its emulation prevention bytes removed
	private static byte[] toRBSP(byte[] buffer, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = buffer[i] & 0xff;
			// An 03 after two zeros is an emulation prevention byte, so 00 00 03 01 becomes 00 00
			// 01; the zero count resets, so 00 00 03 00 00 03 drops both 03s.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	// unsigned exp-golomb code
	private static int ue(BitReader r)
	{
		// Counts leading zero bits, then reads that many bits: 00111 has 2 zeros and a suffix of
		// 3, giving 3 + 3 = 6.
		int leadingZeros = 0;
		while (r.getBit() == 0)
		{
			leadingZeros++;
			// More than 31 zeros cannot fit an int; the exception is caught in decodeSPS.
			if (leadingZeros > 31)
				throw new IllegalStateException("bad exp-golomb code");
		}
		if (leadingZeros == 0)
			return 0;
		return (int)((1L << leadingZeros) - 1 + (r.getInt(leadingZeros) & 0xffffffffL));
	}

	// signed exp-golomb code
	private static int se(BitReader r)
	{
		int k = ue(r);
		// Maps odd codes to positive values and even codes to negative ones: 1 gives 1, 2 gives
		// -1, 3 gives 2, 4 gives -2.
		return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
	}
}
