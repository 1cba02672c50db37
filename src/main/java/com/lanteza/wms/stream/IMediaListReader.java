/*
 * Contract for readers that turn a named media item into a MediaList, with separate setup, open
 * and close steps.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void setProperties(WMSProperties props);
	/**
	 * Supplies the context that open and getMediaList work from; MediaListReaderBase stores each
	 * value in a field.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String extension, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void open(String streamName, String options);
	public void close();
	public MediaList getMediaList();
}
