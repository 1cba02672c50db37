package com.lanteza.wms.media.h263;

/**
 * The picture header of an H.263 frame (ITU-T H.263 5.1): picture start code, temporal reference,
 * source format and picture coding type.
 */
public class H263Frame
{
	private static final int[][] SOURCE_FORMAT_SIZES = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int width = 0;
	public int height = 0;
	public boolean isKeyFrame = false;

	/**
	 * Reads the picture header at offset; false when no picture start code is there.
	 */
	public boolean decode(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 5 || offset + 5 > buffer.length)
			return false;

		// 22 bit picture start code: 0000 0000 0000 0000 1000 00
		if (buffer[offset] != 0 || buffer[offset + 1] != 0 || (buffer[offset + 2] & 0xfc) != 0x80)
			return false;

		temporalReference = ((buffer[offset + 2] & 0x03) << 6) | ((buffer[offset + 3] & 0xfc) >> 2);
		// PTYPE bits 6-8 source format, bit 9 picture coding type (0: INTRA)
		int ptype = ((buffer[offset + 3] & 0x03) << 8) | (buffer[offset + 4] & 0xff);
		sourceFormat = (ptype >> 2) & 0x07;
		isKeyFrame = ((ptype >> 1) & 0x01) == 0;
		if (sourceFormat < SOURCE_FORMAT_SIZES.length)
		{
			width = SOURCE_FORMAT_SIZES[sourceFormat][0];
			height = SOURCE_FORMAT_SIZES[sourceFormat][1];
		}
		return true;
	}
}
