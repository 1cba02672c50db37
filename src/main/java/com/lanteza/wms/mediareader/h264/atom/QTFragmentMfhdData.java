/*
 * Mutable fields read and written directly; setMdatFileOffset reads startSampleOffset and
 * trunSampleOffset to size this track's bytes in the fragment, and clears doFileoffset once it has
 * added the chunk offset.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * Per track state of one movie fragment (moof): the track fragment header (tfhd) values and where
 * the fragment's samples start in the track.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
