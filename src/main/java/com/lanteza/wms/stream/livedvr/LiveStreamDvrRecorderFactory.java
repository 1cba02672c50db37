/*
 * Creates a DVR recorder for a stream by loading the class named in the recorder item's base class
 * and constructing it through its no-argument constructor. It then ties the recorder to the
 * stream's application instance. The application instance is notified once before and once after
 * the recorder's init call, so listeners see the recorder both before and after it is set up.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	/**
	 * Returns null if the class cannot be loaded or constructed. A class that does not implement
	 * ILiveStreamDvrRecorder fails the cast with a ClassCastException, which is caught and logged
	 * below.
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dEvent)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		try
		{
			String streamName = stream.getName();
			String iEventName = dEvent.getName();
			String ilibClassName = dEvent.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
            Class<?> libClass = Class.forName(ilibClassName);

            if (libClass == null)
            {
            	WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(113 + 8, "") + ilibClassName);
            }
            else
            {
	            dvrRecorder = (ILiveStreamDvrRecorder) libClass.newInstance();
	            if (dvrRecorder == null)
	            {
	            	WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-57 - -14, "") + ilibClassName);
	            }
	            else
	            {
	         	    appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder,streamName);
	            	dvrRecorder.init(streamName, iEventName, appInstance, dEvent);
	         	    appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder,streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(1014 / 203, "") + e.toString());
		}
		return dvrRecorder;
	}
}
