/*
 * Keeps a parsed movie atom together with the sample tables gathered from the fragments of a
 * fragmented file. Those tables are collected per track id through getFragmentTrakData. flush then
 * moves them into the sample tables of the movie atom's tracks and empties the collection. flush
 * does nothing until both setMoovAtom and setFragmented(true) have been called.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed MP4/QuickTime file: the movie atom and, for a fragmented file, the sample tables gathered
 * from its fragments.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Keyed by track id. A LinkedHashMap makes flush visit tracks in the order their ids were
	 * first requested.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates and stores an empty entry on first request, so it never returns null and repeated
	 * calls with one id share one object.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trakId);
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(trakId, data);
		}
		return data;
	}

	/**
	 * Moves the sample tables gathered from the fragments into the tracks of the movie atom.
	 */
	public void flush()
	{
		// Returning here leaves the gathered data in place, so a later flush can still move it.
		if (!fragmented || moovAtom == null)
			return;

		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			if (data.isEmpty())
				continue;

			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Tracks missing from the movie atom, or lacking mdia/minf/stbl, are skipped; their
			// data is still discarded by the clear below.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;

			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl == null)
				continue;

			long duration = data.flushTo(stbl);
			// The media duration is only ever raised: flushTo returning 9000 against 6000 gives
			// 9000, while 4000 leaves 6000.
			if (duration > trak.getMdiaAtom().getDuration())
				trak.getMdiaAtom().setDuration(duration);
		}
		fragmentTrakData.clear();
	}
}
