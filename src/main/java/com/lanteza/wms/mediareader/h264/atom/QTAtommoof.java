/*
 * Collects a fragment's per track state while its track fragments are read, then, once the media
 * data position is known, setMdatFileOffset gives a chunk offset to each track still lacking one,
 * by summing sample sizes from the track's QTFragmentTrakData.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment: its file position and the per track fragment state of its track fragments.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * A LinkedHashMap keeps tracks in the order first asked for, which is the order
	 * setMdatFileOffset lays their bytes out.
	 */
	private Map<Integer, QTFragmentMfhdData> trakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom src)
	{
		super(src);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = trakData.get(trakId);
		// The first request for a track creates its state, so later calls share one object.
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			trakData.put(trakId, data);
		}
		return data;
	}

	/**
	 * Places the runs of this fragment that carry no data offset of their own: their samples follow
	 * each other in the media data atom starting at mdatFileOffset, track after track.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaCont)
	{
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData data : trakData.values())
		{
			QTFragmentTrakData fragmentTrakData = mediaCont.getFragmentTrakData(data.trakId);
			// This is the size of this fragment's samples for the track: samples
			// [startSampleOffset, startSampleOffset + trunSampleOffset).
			long bytes = fragmentTrakData.getSampleBytes(data.startSampleOffset, data.startSampleOffset + data.trunSampleOffset);
			if (data.doFileoffset)
			{
				// If mdat starts at 1000 and track 1 has 3 samples of 100 bytes, track 1 gets
				// offset 1000 and the next track 1300.
				fragmentTrakData.addChunkFileOffset(offset);
				// Cleared so a repeated call adds no second chunk offset, while the offset still
				// moves past the track's bytes.
				data.doFileoffset = false;
			}
			offset += bytes;
		}
	}
}
