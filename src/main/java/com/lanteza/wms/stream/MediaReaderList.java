/*
 * Registry of media reader definitions keyed by name, read by the reader factories.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaders = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaders;
	}

	/**
	 * Null gives null. Otherwise the exact name is tried first, then its lower-case form, so MP4
	 * finds a key stored as mp4, while a key stored in mixed case only matches exactly.
	 */
	public MediaReaderItem getMediaReaderDef(String name)
	{
		if (name == null)
			return null;
		MediaReaderItem item = mediaReaders.get(name);
		if (item == null)
			item = mediaReaders.get(name.toLowerCase());
		return item;
	}
}
