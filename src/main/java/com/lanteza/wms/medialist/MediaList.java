/*
 * Holds a named, ordered list of MediaListSegment objects and an optional WMSProperties holder,
 * all guarded by one lock object. Adding a segment gives it this list's lock and a back-reference
 * to this list, so the segment and any renditions added to it afterwards synchronize on the same
 * monitor. Readers get snapshot copies of the segment list, and toString and toSMILString walk
 * those copies, with each segment producing its own text.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared with every segment added through addSegment; getLock exposes it so a caller can hold
	 * it across several calls.
	 */
	protected Object lock = new Object();
	
	public MediaList()
	{

	}

	/**
	 * Writes the name, then each property key and value, using a fixed placeholder piece for a
	 * null value, then each segment's toString. The properties block appears only when properties
	 * is non-null.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(FileChunk.copyValueOf(1013 / 188, ""));
		s.append(Base64.valueOf("", -25 - 20)+name+FileChunk.copyValueOf(-54 - -6, ""));
		
		if (properties != null)
		{
			s.append(FileChunk.copyValueOf(-20 - 50, ""));
			Set<String> keys = properties.keySet();
			for(String key : keys)
			{
				Object value = properties.get(key);
				s.append(key+Base64.valueOf("", 31 - 39)+(value == null?Base64.valueOf("", 62 - -5):""+value.toString()+"")+"");
			}			
			s.append(Base64.valueOf("", 277 / 40));
		}
		
		s.append(FileChunk.copyValueOf(102 + 41, ""));
		for(MediaListSegment segment : getSegment())
			s.append(segment.toString()+"");
		s.append("");
		
		s.append("");
		return s.toString();
	}
	
	/**
	 * Wraps the SMIL text of each segment, in list order, between fixed opening and closing
	 * pieces; an empty list yields just those two pieces.
	 */
	public String toSMILString()
	{
		StringBuffer s = new StringBuffer();

		s.append(FileChunk.copyValueOf(20 - 53, ""));
		for(MediaListSegment segment : getSegment())
		{
			s.append(segment.toSMILString());
		}
		s.append(Base64.valueOf("", 8 + 37));
			
		return s.toString();
	}
	
	/**
	 * Clears segments and drops properties in one locked step; the name is kept.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();		
			properties = null;	
		}
	}
	
	/**
	 * The copy is filled under the lock, so callers can iterate or change it without racing adders
	 * or touching this list.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> copy = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			copy.addAll(segments);
		}
		return copy;
	}	
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	/**
	 * An index at or past the end appends; a negative index still reaches ArrayList.add and throws
	 * IndexOutOfBoundsException.
	 */
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);				
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	/**
	 * Matches by equals; the removed segment keeps this list's lock and back-reference.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	/**
	 * Returns null for an index at or past the end; a negative index throws from ArrayList.remove.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment removedSegment = null;
		synchronized(lock)
		{
			if (segments.size()>index)
				removedSegment = segments.remove(index);
		}
		return removedSegment;
	}	
	
	/**
	 * Unlike reset, leaves properties and name untouched.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment firstSegment = null;
		synchronized(lock)
		{
			if (segments.size()>0)
				firstSegment = segments.get(0);
		}
		return firstSegment;
	}		
	
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size()>index)
				segment = segments.get(index);
		}
		return segment;
	}		

	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With true, creates the holder on first use so toString then prints it; with false it behaves
	 * like getProperties().
	 */
	public WMSProperties getProperties(boolean createIfNeeded)
	{
		synchronized(lock)
		{
			if (createIfNeeded && properties == null)
			{
				properties = new WMSProperties();
			}
			
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;	
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
