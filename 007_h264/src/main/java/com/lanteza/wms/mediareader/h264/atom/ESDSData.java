package com.lanteza.wms.mediareader.h264.atom;

/**
 * What the elementary stream descriptor (esds, ISO/IEC 14496-1 ES_Descriptor) of an audio sample
 * description tells; specData is the DecoderSpecificInfo (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int esId = 0;
	public int objectTypeIndication = 0;
	public int streamType = 0;
	public int bufferSizeDB = 0;
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	public byte[] specData = null;
}
