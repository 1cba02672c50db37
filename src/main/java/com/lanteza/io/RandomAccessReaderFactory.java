/*
 * Builds a reader from a class name through reflection and runs its init with the media location.
 * When the reader also tracks performance and a stream is given, it attaches the stream's counter
 * and, if the stream has one, the client's counter. Every failure is logged, never thrown.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	private static final Class<RandomAccessReaderFactory> logClass = RandomAccessReaderFactory.class;

	// a reader of the named class, set up for the media file; null where the class cannot be made
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String classStr, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			// Needs an accessible no-argument constructor; a missing or inaccessible one, or an
			// unknown class, throws into the catch below and leaves reader null.
			Object instance = Class.forName(classStr).getDeclaredConstructor().newInstance();
			if (!(instance instanceof IRandomAccessReader))
			{
				WMSLoggerFactory.getLogger(logClass).error("RandomAccessReaderFactory.createInstance: not an IRandomAccessReader: " + classStr);
				return null;
			}

			reader = (IRandomAccessReader)instance;
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);

			// Without a stream, no counters are attached; without a client, only the stream
			// counter is.
			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
			{
				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
				IClient client = stream.getClient();
				if (client != null)
					((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
			}
		}
		catch (Exception e)
		{
			// An exception from init or the tracker calls arrives after reader was assigned, so
			// that partly set up reader is still returned rather than null.
			WMSLoggerFactory.getLogger(logClass).error("RandomAccessReaderFactory.createInstance[" + classStr + "]: " + e.toString());
		}

		return reader;
	}
}
