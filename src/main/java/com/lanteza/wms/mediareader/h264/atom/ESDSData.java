/*
 * Bare holder whose specData stays null until code reading the descriptor sets it.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The DecoderSpecificInfo of an audio sample description's elementary stream descriptor (esds,
 * ISO/IEC 14496-1): for AAC the AudioSpecificConfig.
 */
public class ESDSData
{
	public byte[] specData = null;
}
