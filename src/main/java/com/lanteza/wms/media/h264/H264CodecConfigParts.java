/*
 * Holds the parameter sets split out of an avcC record and renders them as the profile-level-id
 * and sprop-parameter-sets values of RFC 6184. H264Utils.breakApartAVCC fills the public fields,
 * and other callers may set them directly.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an H.264 codec config (avcC): the sequence parameter set and the picture parameter sets.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	/**
	 * Bytes per NAL length prefix, taken from lengthSizeMinusOne in avcC; 4 when no record was
	 * read.
	 */
	public int nalLengthSize = 4;

	/**
	 * profile-level-id of RFC 6184: profile_idc, constraint flags and level_idc as six hex digits.
	 */
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		// Skips byte 0, the NAL header, and formats the next three bytes; e.g. SPS bytes 67 64 00
		// 28 give 640028.
		return String.format("%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
	}

	/**
	 * sprop-parameter-sets of RFC 6184: the base64 parameter sets, SPS first, comma separated.
	 */
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuilder ret = new StringBuilder(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		// PPSs follow in list order; with none, the result is the SPS alone.
		for (byte[] pps : ppss)
		{
			ret.append(',');
			ret.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		}
		return ret.toString();
	}
}
