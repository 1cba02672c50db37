/*
 * Builds a media list reader by reflection from the media reader definition registered for a media
 * type.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	/**
	 * Creates the media list reader (a media reader definition whose class reads media lists,
	 * such as SMIL) defined for the given media type. Returns null when there is none.
	 */
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String mediaType)
	{
		MediaReaderItem item = mediaReaders == null ? null : mediaReaders.getMediaReaderDef(mediaType);
		if (item == null)
			return null;

		IMediaListReader reader = null;
		try
		{
			// The class needs a public no-argument constructor. A class that loads but is not an
			// IMediaListReader yields null without any log entry, whereas a class that cannot be
			// loaded or built is logged.
			Object obj = Class.forName(item.getBaseClass()).newInstance();
			if (obj instanceof IMediaListReader)
			{
				reader = (IMediaListReader)obj;

				WMSProperties props = new WMSProperties();
				// The definition's properties are copied first and the application's second,
				// layering application values over the definition's into a fresh object, so the
				// reader does not get the item's own property set.
				WMSProperties.cloneProperties(item.getProperties(), props);
				if (appInstance != null && appInstance.getMediaReaderProperties() != null)
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				reader.setProperties(props);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance[" + mediaType + "]: " + e.toString());
			reader = null;
		}

		return reader;
	}
}
