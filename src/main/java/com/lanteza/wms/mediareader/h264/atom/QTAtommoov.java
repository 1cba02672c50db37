/*
 * Movie atom that holds the file's tracks, both in a list in the order added and in a map by id,
 * plus udta and PlayReady info. Tracks are sorted into audio, video and data by comparing each
 * track's minf type with the three string arrays. Lookups by index count only tracks of the
 * matching kind. The audio, video and data getters also reject a track whose sample table reports
 * an invalid format.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * A track is of a kind when its minf type equals any entry in that kind's array; data accepts
	 * two entries.
	 */
	public final static String[] MINFTYPES_AUDIO = new String[]{Base64.valueOf("pimb", 744 / 218)};
	public final static String[] MINFTYPES_VIDEO = new String[]{FileChunk.copyValueOf(958 / 241,"uimb")};
	public final static String[] MINFTYPES_DATA = new String[]{Base64.valueOf("", 105 + 42) , FileChunk.copyValueOf(-29 - -38,"")};
	
	/**
	 * The list and the map are filled by separate calls, addTrak and putTrack, and removeTrak only
	 * changes the list, so callers must keep the two in step.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;	
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom src)
	{
		super(src.type, src.offset, src.size, src.headerSize);
	}

	public void putTrack(int id, QTAtomtrak trak)
	{
		tracksById.put(new Integer(id), trak);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}

	public QTAtomtrak removeTrak(int pos)
	{
		return tracks.remove(pos);
	}
	
	public QTAtomtrak getTrak(int pos)
	{
		// Returns null for a position past the end; a negative position throws from the list.
		if (pos < tracks.size())
			return tracks.get(pos);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Returns the pos-th matching track counting from 0, skipping null entries. With fewer matches
	 * it returns the last match found, and null only when none match. Example: for tracks video,
	 * audio A, audio B and the audio types, pos 1 gives audio B and pos 5 also gives audio B.
	 */
	public QTAtomtrak getTrackByMinf(String[] minf, int pos)
	{
		QTAtomtrak trak = null;

		Set<String> set = new HashSet<String>();
		for(int i=0;i<minf.length;i++)
			set.add(minf[i]);
			
		// n counts the matches seen before the current one.
		for(int i=0,n=0;i<tracks.size();i++)
		{
			QTAtomtrak qTrak = tracks.get(i);
			if (qTrak == null)
				continue;
			if (set.contains(qTrak.getMinfType()))
			{
				trak = qTrak;
				if (n == pos)
					break;
				n++;
			}
		}
		
		return trak;
	}

	public int getTrackCountByMinf(String[] minf)
	{
		Set<String> set = new HashSet<String>();
		for(int i=0;i<minf.length;i++)
			set.add(minf[i]);

		int count = 0;
		for(int i=0;i<tracks.size();i++)
		{
			QTAtomtrak qTrak = tracks.get(i);
			if (qTrak == null)
				continue;
			if (set.contains(qTrak.getMinfType()))
				count++;
		}
		
		return count;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);		
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);		
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);		
	}

	// a track is only dropped when its sample table reports an invalid format
	public String getAudioTrackLanguage(int atrack)
	{
		// Gives the empty string when no such track exists or its format check fails.
		QTAtomtrak atrak = getTrackByMinf(MINFTYPES_AUDIO, atrack);

		boolean isValid = true;
		try
		{
			// If walking to the sample table throws, the exception is ignored and the track stays
			// valid; a null sample table also counts as valid.
			QTAtomstbl stbl = atrak == null ? null : atrak.getMdiaAtom().getMinfAtom().getStblAtom(); 
			if (stbl != null)
			{
				if (!stbl.isValidAudioFormat())
					isValid = false;
			}
		}
		catch (Exception e)
		{
		}

		if (!isValid)
			atrak = null;

		return atrak == null ? "" : atrak.getLanguageStr();
	}
	
	/**
	 * Same as the audio version, with the data types and isValidDataFormat.
	 */
	public String getDataTrackLanguage(int dtrack)
	{
		QTAtomtrak dtrak = getTrackByMinf(MINFTYPES_DATA, dtrack);

		boolean isValid = true;
		try
		{
			QTAtomstbl stbl = dtrak == null ? null : dtrak.getMdiaAtom().getMinfAtom().getStblAtom(); 
			if (stbl != null)
			{
				if (!stbl.isValidDataFormat())
					isValid = false;
			}
		}
		catch (Exception e)
		{
		}

		if (!isValid)
			dtrak = null;
			
		return dtrak == null ? "" : dtrak.getLanguageStr();
	}

	/**
	 * Returns null when there is no such video track or its sample table rejects the format; the
	 * same rules apply to audio and data below.
	 */
	public QTAtomtrak getVideoTrack(int vtrack)
	{
		QTAtomtrak vtrak = getTrackByMinf(MINFTYPES_VIDEO, vtrack);

		boolean isValid = true;
		try
		{
			QTAtomstbl stbl = vtrak == null ? null : vtrak.getMdiaAtom().getMinfAtom().getStblAtom(); 
			if (stbl != null)
			{
				if (!stbl.isValidVideoFormat())
					isValid = false;
			}
		}
		catch (Exception e)
		{
		}

		if (!isValid)
			vtrak = null;

		return vtrak;
	}

	public QTAtomtrak getAudioTrack(int atrack)
	{
		QTAtomtrak atrak = getTrackByMinf(MINFTYPES_AUDIO, atrack);

		boolean isValid = true;
		try
		{
			QTAtomstbl stbl = atrak == null ? null : atrak.getMdiaAtom().getMinfAtom().getStblAtom(); 
			if (stbl != null)
			{
				if (!stbl.isValidAudioFormat())
					isValid = false;
			}
		}
		catch (Exception e)
		{
		}

		if (!isValid)
			atrak = null;

		return atrak;
	}

	public QTAtomtrak getDataTrack(int dtrack)
	{
		QTAtomtrak dtrak = getTrackByMinf(MINFTYPES_DATA, dtrack);

		boolean isValid = true;
		try
		{
			QTAtomstbl stbl = dtrak == null ? null : dtrak.getMdiaAtom().getMinfAtom().getStblAtom(); 
			if (stbl != null)
			{
				if (!stbl.isValidDataFormat())
					isValid = false;
			}
		}
		catch (Exception e)
		{
		}

		if (!isValid)
			dtrak = null;

		return dtrak;
	}

	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}
}
