/*
 * Fallback stream that MediaStreamFactory returns when the requested stream type cannot be built.
 */
package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client or publisher: used to open media files
 * (duration, metadata, index building) outside of a playing session. It is
 * marked as a play stream so that naming it does not register it in the
 * application's published stream names.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		// Set in the constructor, so the flag is already in place when the factory calls init.
		this.isPlay = true;
	}

	public void trim()
	{
		// holds no packets
	}

	public void publish()
	{
		// never published
	}
}
