/*
 * Callback for one log event, carrying the level, message, related stream, category, event name,
 * status code and description.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int statusCode, String statusDescription);
}
