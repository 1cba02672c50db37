/*
 * Builds a media writer by reflection from the definition registered under a media type and binds
 * it to a stream; every failure is logged and returned as null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	/**
	 * Creates the media writer defined for the given media type (file extension), bound to the
	 * stream whose packets it writes. Returns null when no writer is defined for the type.
	 */
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String mediaType, IMediaStream stream)
	{
		// A missing list is handled like a missing definition, so both log and return null.
		MediaWriterItem item = mediaWriters == null ? null : mediaWriters.getMediaWriterDef(mediaType);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance: no media writer for: " + mediaType);
			return null;
		}

		IMediaWriter mediaWriter = null;
		try
		{
			// The definition's class needs a public no-argument constructor and must implement
			// IMediaWriter; a failed load, construction or cast ends in the catch below.
			mediaWriter = (IMediaWriter)Class.forName(item.getBaseClass()).newInstance();
			mediaWriter.setMediaWriterItem(item);
			mediaWriter.setParent(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance[" + mediaType + "]: " + e.toString());
			// A writer whose setters threw is dropped rather than returned half set up.
			mediaWriter = null;
		}

		return mediaWriter;
	}
}
