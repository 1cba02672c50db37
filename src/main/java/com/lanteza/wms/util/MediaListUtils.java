/*
 * Opens a media list for a named item through a reader chosen for the application. parseMediaList
 * builds a disconnected stream bound to the application's stream map, then calls the reader's
 * init, open, getMediaList and close in that order. It returns null when the factory supplies no
 * reader.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils 
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String name, String fileVersionDelegateName, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();
		
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), fileVersionDelegateName);
		if (reader != null)
		{
			// The reader's init takes a stream, so a disconnected stream with fresh properties is
			// initialised and named, then passed in.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(name, null, fileVersionDelegateName, null, 0.0, -1.0, 1);
	
			String storagePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, fileVersionDelegateName, storagePath, name, httpSession);
			reader.open(storagePath, name);
			// getMediaList is called before close. Exceptions from init or open are not caught
			// here and reach the caller.
			mediaList = reader.getMediaList();
			reader.close();
		}
		
		return mediaList;
	}
}
