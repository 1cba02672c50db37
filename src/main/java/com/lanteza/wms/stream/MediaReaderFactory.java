/*
 * Builds media readers by reflection from the definition found for a media type. Each reader gets
 * its own merged property set and is announced to the application instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	/**
	 * Creates the media reader defined for the given media type (file extension or stream
	 * prefix), with the definition's properties under the application's media reader properties.
	 * Returns null when no reader is defined for the type.
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String mediaType)
	{
		MediaReaderItem item = mediaReaders == null ? null : mediaReaders.getMediaReaderDef(mediaType);
		if (item == null)
		{
			// Unlike MediaListReaderFactory, a type with no definition is logged, as a warning.
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).warn("MediaReaderFactory.getInstance: no media reader for: " + mediaType);
			return null;
		}

		IMediaReader mediaReader = null;
		try
		{
			// A class that is not an IMediaReader fails the cast with ClassCastException, which
			// the catch turns into a logged error and a null result.
			mediaReader = (IMediaReader)Class.forName(item.getBaseClass()).newInstance();

			WMSProperties props = new WMSProperties();
			WMSProperties.cloneProperties(item.getProperties(), props);
			if (appInstance != null && appInstance.getMediaReaderProperties() != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

			// Item and properties are both set before the creation notice below, so listeners
			// receive a configured reader.
			mediaReader.setMediaReaderItem(item);
			mediaReader.setProperties(props);

			// Only the concrete ApplicationInstance offers notifyMediaReaderCreate; other
			// IApplicationInstance implementations get no creation notice.
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaReaderCreate(mediaReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + mediaType + "]: " + e.toString());
			mediaReader = null;
		}

		return mediaReader;
	}
}
