/*
 * Base for media list readers that stores the values passed to init in protected fields for
 * subclasses. open, close, getMediaList and setProperties are left to the subclasses.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpSession = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	/**
	 * Starts as a private object. When init receives a stream, the stream replaces it, so readers
	 * of one stream synchronize on the stream itself, together with any code that synchronizes on
	 * that stream.
	 */
	protected Object lock = new Object();

	public MediaListReaderBase()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String extension, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaExtension = extension;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.httpSession = httpSession;
		if (stream != null)
			this.lock = stream;
	}
}
