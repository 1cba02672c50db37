/*
 * Scans MPEG-4 Part 2 byte streams for 00 00 01 start codes. decodeConfigBytes reads profile,
 * level and picture facts from the config headers, extractCodecBytes cuts those headers out of an
 * RTP packet, and formatPacket marks a packet's frame type. Each caller of isStartCode keeps three
 * bytes readable from i.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * MPEG-4 Part 2 (ISO/IEC 14496-2) video helpers: configuration headers and VOP types.
 */
public class MPEG4Utils
{
	private static final int VOS_START_CODE = 0xB0;
	private static final int VOP_START_CODE = 0xB6;

	private static final int[][] PAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] buf, int i)
	{
		return buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1;
	}

	/**
	 * Decodes the visual object sequence (profile and level) and video object layer (size, pixel aspect,
	 * frame rate) headers found in buffer[offset, offset+buflen).
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buffer, int offset, int buflen)
	{
		if (buffer == null || buflen < 5)
			return null;

		MPEG4CodecConfigInfo config = new MPEG4CodecConfigInfo();
		boolean foundVOL = false;
		int end = offset + buflen;
		for (int i = offset; i + 4 < end; i++)
		{
			if (!isStartCode(buffer, i))
				continue;

			int code = buffer[i + 3] & 0xff;
			if (code == VOS_START_CODE)
			{
				int pli = buffer[i + 4] & 0xff;
				// High nibble is profile, low nibble level: 0xF5 gives 15 and 5.
				config.profile = pli >> 4;
				config.level = pli & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f && !foundVOL)
			{
				try
				{
					// The bit reader starts just after the 4-byte start code; a VOL that fails to
					// decode is logged and the scan goes on to a later one.
					decodeVOL(new BitReader(buffer, i + 4, end - (i + 4)), config);
					foundVOL = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MPEG4Utils.class).debug("MPEG4Utils.decodeConfigBytes: " + e.toString());
				}
			}
		}

		if (!foundVOL)
			return null;

		config.displayWidth = config.frameWidth;
		config.displayHeight = config.frameHeight;
		// e.g. 720x480 with PAR 10:11 gives display width round(7200 / 11) = 655; height is never
		// scaled.
		if (config.parWidth > 0 && config.parHeight > 0 && config.parWidth != config.parHeight)
			config.displayWidth = (int)Math.round((double)config.frameWidth * config.parWidth / config.parHeight);

		return config;
	}

	private static void decodeVOL(BitReader br, MPEG4CodecConfigInfo config)
	{
		br.skip(1);	// random_accessible_vol
		config.objectType = br.getInt(8);
		int verid = 1;
		if (br.getInt(1) == 1)	// is_object_layer_identifier
		{
			verid = br.getInt(4);
			br.skip(3);
		}
		int aspectRatioInfo = br.getInt(4);
		// 15 means the ratio follows as two 8-bit values; 0 and indexes past the table keep 1:1.
		if (aspectRatioInfo == 15)
		{
			config.parWidth = br.getInt(8);
			config.parHeight = br.getInt(8);
		}
		else if (aspectRatioInfo > 0 && aspectRatioInfo < PAR_TABLE.length)
		{
			config.parWidth = PAR_TABLE[aspectRatioInfo][0];
			config.parHeight = PAR_TABLE[aspectRatioInfo][1];
		}
		if (br.getInt(1) == 1)	// vol_control_parameters
		{
			br.skip(2);	// chroma_format
			br.skip(1);	// low_delay
			// The VBV parameters take 79 bits in all and are skipped unread.
			if (br.getInt(1) == 1)	// vbv_parameters
				br.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		int shape = br.getInt(2);
		if (shape == 3 && verid != 1)
			br.skip(4);
		br.skip(1);	// marker
		int timeIncrementResolution = br.getInt(16);
		br.skip(1);	// marker
		if (br.getInt(1) == 1)	// fixed_vop_rate
		{
			int bits = 1;
			// The increment uses the fewest bits, at least 1, whose range reaches the resolution:
			// 30000 needs 15 bits, and an increment of 1001 then gives 30000 / 1001 ≈ 29.97.
			while ((1 << bits) < timeIncrementResolution)
				bits++;
			int fixedIncrement = br.getInt(bits);
			if (fixedIncrement > 0)
				config.frameRate = (double)timeIncrementResolution / fixedIncrement;
		}
		// Width and height are read only for rectangular shape; other shapes leave them 0.
		if (shape == 0)	// rectangular
		{
			br.skip(1);
			config.frameWidth = br.getInt(13);
			br.skip(1);
			config.frameHeight = br.getInt(13);
		}
	}

	/**
	 * The configuration headers (everything before the first VOP) of a packet that starts with them.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int bufSize = packet.getSize();
		byte[] buf = packet.toArray();
		if (buf == null)
			return null;

		int configStart = -1;
		boolean foundVOL = false;
		for (int i = 0; i + 3 < bufSize; i++)
		{
			if (!isStartCode(buf, i))
				continue;
			int code = buf[i + 3] & 0xff;
			// The first VOP ends the config: the bytes before it are returned if a VOL came first,
			// and a VOP with no VOL before it gives null.
			if (code == VOP_START_CODE)
			{
				if (foundVOL && configStart >= 0)
				{
					byte[] dst = new byte[i - configStart];
					System.arraycopy(buf, configStart, dst, 0, dst.length);
					return dst;
				}
				return null;
			}
			// Only a VOS code or a code at or below 0x2f opens the range; later headers with other
			// codes are kept inside it.
			if (configStart < 0 && (code == VOS_START_CODE || code <= 0x2f))
				configStart = i;
			if (code >= 0x20 && code <= 0x2f)
				foundVOL = true;
		}

		if (foundVOL && configStart >= 0)
		{
			byte[] dst = new byte[bufSize - configStart];
			System.arraycopy(buf, configStart, dst, 0, dst.length);
			return dst;
		}
		return null;
	}

	/**
	 * Sets the packet's frame type from its first VOP (I: key, P/S: inter, B: disposable) and
	 * gathers its data into one fragment.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] inBuffer)
	{
		int bufSize = packet.getSize();
		byte[] buf = packet.toArray();
		if (buf == null)
			return false;

		// 2 is kept when no VOP is found or its coding type is 1 or 3.
		int frameType = 2;
		for (int i = 0; i + 4 < bufSize; i++)
		{
			if (isStartCode(buf, i) && (buf[i + 3] & 0xff) == VOP_START_CODE)
			{
				// Top two bits of the byte after the start code; the mask drops sign extension, so
				// byte 0x80 gives 2 and thus frame type 3.
				int vopCodingType = (buf[i + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				break;
			}
		}

		packet.setFrameType(frameType);
		// Whatever fragments the packet had are replaced by one covering the array up to its size.
		packet.clearFragments();
		packet.addFragment(new RTPPacketFragment(buf, 0, bufSize));
		return true;
	}
}
