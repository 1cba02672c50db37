/*
 * Builds a stream and its optional player by reflection from the VHost's stream type definitions,
 * and always returns a stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	/**
	 * Creates the stream of the given stream type (as defined in the VHost's stream types): the
	 * stream's base class, initialized with the type's properties, and its player when the type
	 * names a play class.
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap parent, int src)
	{
		StreamItem streamDef = null;
		IVHost vhost = parent.getVHost();
		// With no VHost or no stream types, the definition stays null and the fallback below is
		// used.
		if (vhost != null && vhost.getStreamTypes() != null)
			streamDef = vhost.getStreamTypes().getStreamDef(streamType);

		MediaStream stream = null;
		try
		{
			if (streamDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not found: " + streamType);
			}
			else
			{
				stream = (MediaStream)Class.forName(streamDef.getClassBase()).newInstance();
				// The type is set before init. The player is created only after the stream is
				// initialized, and it is attached to the stream before its own init call.
				stream.setStreamType(streamType);
				stream.init(parent, src, streamDef.getProperties());

				String classPlay = streamDef.getClassPlay();
				if (classPlay != null && classPlay.length() > 0)
				{
					IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(classPlay).newInstance();
					stream.setPlayer(player);
					player.init(stream, parent);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
			// Any reflection or init failure discards the partly built stream instead of returning
			// it.
			stream = null;
		}

		// Callers never get null. An unknown type or a failed build yields a
		// MediaStreamDisconnected carrying the requested type and empty properties; for example, a
		// misspelled type name still gives a usable stream object.
		if (stream == null)
		{
			stream = new MediaStreamDisconnected();
			stream.setStreamType(streamType);
			stream.init(parent, src, new WMSProperties());
		}

		return stream;
	}
}
